/*
 * Lets the user pick a braille navigation target (a volume, a page of the current volume, or a
 * bookmark) from one list, and hands the choice back to the launching activity through setResult
 * before finishing. onCreate sets the theme and contrast layout, then
 * PlayBrailleNavigationOnCreate reads the intent extras, wires the three tab buttons, finds the
 * list and loads the book's lines. Each BraillePlayerAdapterListView method replaces the list's
 * adapter and item-click listener and highlights its own button, so the most recently shown tab
 * decides what a tap returns. A tap returns the tab's type code and the zero-based row position. A
 * restored instance is finished in onResume without showing anything.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import gov.welbelio.nls.android.listener.CustomAdapterListener;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.NavigableBookAdapter2;
import gov.welbelio.nls.dtb.exception.DTBFileNotFoundException;
import gov.welbelio.nls.dtb.exception.DTBFileReadException;
import gov.welbelio.nls.dtb.exception.DTBInvalidBookVolumeException;
import gov.welbelio.nls.dtb.helper.BrailleBookHelper;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.model.BrailleBookVolume;
import gov.welbelio.nls.dtb.model.BrailleLine;
import gov.welbelio.nls.dtb.model.BraillePage;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.NavPoint;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PlayBrailleNavigationActivity  extends AppCompatActivity implements CustomAdapterListener {
    /**
     * Logger named after the runtime class's simple name.
     */
    private final Logger log = Logger.getLogger(this.getClass().getSimpleName());
    ListView mListView = null;
    boolean itemChecked = false;
    /**
     * Read only in onResume; once true, the activity finishes on every resume.
     */
    private Boolean abort = false;
    private Menu menu;
    private int itemId;
    Context mContext;

    /**
     * Volume count from the intent; the volume tab lists exactly this many rows.
     */
    int mVolumes;
    /**
     * Zero-based current volume; it is shown as mVolume + 1 in page labels.
     */
    int mVolume;
    /**
     * Number of rows the page tab lists for the current volume.
     */
    int mPages;

    /**
     * The default is overwritten from the extras before onCreate branches on it; Bundle.getInt
     * yields 0 for a missing key, which equals TYPE_VOLUME.
     */
    int mType = TYPE_VOLUME;

    /**
     * Bookmark display strings; a tapped row's position is returned as an index into this list.
     */
    ArrayList<String> mBookmarks;
    String mBookId;
    boolean isFacadeBook;

    ListView mBraillePlayerNavigateListView;
    Button mButtonVolume, mButtonPage, mButtonBookmark;
    TextView title;

    /**
     * Stays null when the book cannot be opened, in which case the line tables below stay empty.
     */
    private BrailleBookHelper braillePlayerBookHelper;
    /**
     * Parallel to mBraillePlayerLineDatas: entry i of each describes the same braille line.
     */
    private ArrayList<String> mBraillePlayerLines;
    private int mBraillePlayerLine;
    private ArrayList<BraillePlayerLineData> mBraillePlayerLineDatas;
    private ArrayAdapter<CharSequence> mAdapter;
    Bookplaystate playstate;

    NavigableBookAdapter2 mNavigableBookAdapter;

    /**
     * Type codes written into the result intent; the caller tells the tabs apart by them.
     */
    static public int TYPE_VOLUME = 0;
    static public int TYPE_PAGE = 1;
    static public int TYPE_BOOKMARK = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A restored instance is closed again in onResume
        if (savedInstanceState != null) {
            this.abort = true;
        }

        // The theme is set before super.onCreate so that views inflated afterwards use it.
        if (AppUtils.getCurrentTheme(this).equals(AppUtils.THEME_BLACK)) {
            setTheme(R.style.BlackTheme);
        } else {
            setTheme(R.style.BlueTheme);
        }

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        View view = null;

        // The contrast setting picks one of four layout variants; any other value falls back to
        // the black-and-white layout.
        String currentContrast = AppUtils.getContrast(this.getApplicationContext());
        if (currentContrast.equals("Black & White")) {
            view = inflater.inflate(R.layout.play_braille_navigation_bw, null);
        } else if (currentContrast.equals("White & Black")) {
            view = inflater.inflate(R.layout.play_braille_navigation_wb, null);
        } else if (currentContrast.equals("Black & Yellow")) {
            view = inflater.inflate(R.layout.play_braille_navigation_by, null);
        } else if (currentContrast.equals("Yellow & Black")) {
            view = inflater.inflate(R.layout.play_braille_navigation_yb, null);
        } else {
            view = inflater.inflate(R.layout.play_braille_navigation_bw, null);
        }

        setContentView(view);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true); // show or hide the default home button
        ab.setIcon(R.drawable.ic_launcher);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.navigable_page_title);

        // Makes the window fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        mContext = getApplicationContext();
        // Writes a shared static marking that this screen has no help page.
        HelpScreen.CURRENT_SCREEN_ID = "no_help";
        // Must run before the branch below: it sets mType from the extras and binds the buttons
        // and list view that every list method uses.
        PlayBrailleNavigationOnCreate();

        // An unknown type code falls through to the volume list.
        if (mType == TYPE_VOLUME) {
            BraillePlayerAdapterListViewVolume();
        } else if (mType == TYPE_PAGE) {
            BraillePlayerAdapterListViewPage();
        } else if (mType == TYPE_BOOKMARK) {
            BraillePlayerAdapterListViewBookmark();
        } else {
            BraillePlayerAdapterListViewVolume();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navigation_option, menu);
        // The shared navigation menu has an item this screen does not offer, so it is removed
        // after inflation.
        menu.removeItem(R.id.skippable_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back; returning true consumes every item, so any other item
        // does nothing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.abort) {
            finish();
            return;
        }
    }

    protected void bindViews() {
    }


    @Override
    public void showDeleteBookmarkDialog(int itemId) {

    }

    @Override
    public void onClick(Object object) {
        log.debug("Received onClick from Adapter.");

        NavPoint navPoint = (NavPoint) object;
        if (navPoint != null) {
            log.debug("user selected navPoint - " + navPoint.getNavID());

            Intent data = new Intent();
            // Unlike the list taps, this result carries the nav point's SMIL file name and id
            // instead of a type and position.
            data.putExtra("NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID", navPoint.getSmilFileNameAndId());
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Takes a View so a layout click handler can call it; behaves exactly like back.
     */
    public void goback(View view) {
        onBackPressed();
    }

    public void PlayBrailleNavigationOnCreate() {

        // The launching intent must carry extras; the reads below call methods on this bundle
        // directly.
        Bundle extras = this.getIntent().getExtras();

        // Keys are matched literally, and the bookmark key is spelled differently from the others,
        // so callers must use each spelling exactly as written here.
        mBookId = extras.getString("PLAY_BRAIILE_NAVIGATION_BOOK_ID");

        mVolumes = extras.getInt("PLAY_BRAIILE_NAVIGATION_VOLUMES");
        mVolume = extras.getInt("PLAY_BRAIILE_NAVIGATION_VOLUME");
        mPages = extras.getInt("PLAY_BRAIILE_NAVIGATION_PAGES");
        mBookmarks = new ArrayList<String>();
        // Replaces the list created just above with the caller's list, which must be present
        // before the bookmark tab is shown because that tab reads its size.
        mBookmarks = extras.getStringArrayList("PLAY_BRAILLE_NAVIGATION_BOOKMARKS");
        mType = extras.getInt("PLAY_BRAIILE_NAVIGATION_TYPE");

        mButtonVolume = (Button) findViewById(R.id.button_volume);
        // Each tab button rebuilds the list for its tab; the colour calls repeat what the list
        // methods already set.
        mButtonVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BraillePlayerAdapterListViewVolume();
                getResources();

                mButtonVolume.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));
                mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
                mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

            }
        });

        mButtonPage = (Button) findViewById(R.id.button_page);
        mButtonPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BraillePlayerAdapterListViewPage();
                getResources();
                mButtonVolume.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
                mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));
                mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

            }
        }
        );

        mButtonBookmark = (Button) findViewById(R.id.button_bookmark);
        mButtonBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BraillePlayerAdapterListViewBookmark();
                getResources();

                mButtonVolume.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
                mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
                mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));

            }
        }
        );
        // The list view must be bound before any BraillePlayerAdapterListView method runs.
        mBraillePlayerNavigateListView = (ListView) findViewById(R.id.list_book);

        BraillePlayerBookHelper();
    }

    public void BraillePlayerBookHelper() {

        // Failures to open the book are only logged; execution continues with the helper unset and
        // the method returns empty tables.
        try {
            braillePlayerBookHelper = new BrailleBookHelper(mContext, mBookId);
        } catch (DTBFileNotFoundException e) {
            log.error("Braille book <" + mBookId + "> not found", e);
        } catch (DTBFileReadException e) {
            log.error("Braille book <" + mBookId + "> error while reading", e);
        } catch (DTBInvalidBookVolumeException e) {
            log.error("Braille book <" + mBookId + "> volume contained no pages", e);
        }

        // Both tables are recreated on every call, so repeated calls do not accumulate lines.
        mBraillePlayerLineDatas = new ArrayList<BraillePlayerLineData>();
        mBraillePlayerLines = new ArrayList<String>();
        if (this.braillePlayerBookHelper == null) {
            return;
        }
        ArrayList<BrailleBookVolume> braillevolumes = this.braillePlayerBookHelper.getBrailleBook().getBrailleBookVolumes();
        // Flattens volume, page and line into one table of zero-based coordinates; two volumes
        // each with one page of two lines yield (0,0,0), (0,0,1), (1,0,0), (1,0,1).
        for (int v = 0; v < braillevolumes.size(); v++) {
            ArrayList<BraillePage> brailleVolumePages = braillevolumes.get(v).getPages();
            for (int p = 0; p < brailleVolumePages.size(); p++) {
                ArrayList<BrailleLine> brailleLines = brailleVolumePages.get(p).getLines();
                for (int l = 0; l < brailleLines.size(); l++) {
                    String brailleLine = brailleLines.get(l).getLine();
                    BraillePlayerLineData brailleplayerLineData = new BraillePlayerLineData();
                    brailleplayerLineData.volume = v;
                    brailleplayerLineData.page = p;
                    brailleplayerLineData.line = l;
                    // Lines always start unbookmarked here.
                    brailleplayerLineData.bookmark = false;
                    mBraillePlayerLineDatas.add(brailleplayerLineData);
                    mBraillePlayerLines.add(brailleLine);
                }
            }
        }
    }

    public void BraillePlayerAdapterListViewVolume() {
        // Recorded so the current tab is known; the bookmark method does not change this field.
        mType = TYPE_VOLUME;

        // Set up adapter on list view
        ArrayList<CharSequence> volumes = new ArrayList<CharSequence>();
        // Labels are one-based: with mVolumes = 3, row 0 reads the Volume_ text, "1", the _of_
        // text, "3".
        for (int i = 0; i < mVolumes; i++) {
            volumes.add(getString(R.string.Volume_) + String.valueOf(i + 1) +
                    getString(R.string._of_) + String.valueOf(mVolumes));
        }

        // The same contrast-to-layout mapping is repeated in all three list methods; a new
        // contrast needs all of them changed.
        String currentContrast = AppUtils.getContrast(this.getApplicationContext());
        int listItemLayout;

        if (currentContrast.equals("Black & White")) {
            listItemLayout = R.layout.play_braille_navigation_item_bw;
        } else if (currentContrast.equals("White & Black")) {
            listItemLayout = R.layout.play_braille_navigation_item_wb;
        } else if (currentContrast.equals("Black & Yellow")) {
            listItemLayout = R.layout.play_braille_navigation_item_by;
        } else if (currentContrast.equals("Yellow & Black")) {
            listItemLayout = R.layout.play_braille_navigation_item_yb;
        } else {
            listItemLayout = R.layout.play_braille_navigation_item_bw;
        }

        mAdapter = new ArrayAdapter<CharSequence>(mContext, listItemLayout, volumes);

        mBraillePlayerNavigateListView.setAdapter(mAdapter);

        // Replacing the listener on each call means only the latest tab's handler answers taps.
        mBraillePlayerNavigateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {

                Intent data = new Intent();

                data.putExtra("PLAY_BRAIILE_NAVIGATION_TYPE", TYPE_VOLUME);
                // Zero-based: tapping the third row returns volume 2.
                data.putExtra("PLAY_BRAIILE_NAVIGATION_VOLUME", pos);

                setResult(RESULT_OK, data);
                finish();

            }
        });

        // setSelected plus the darker background marks the active tab; the other two are reset.
        mButtonVolume.setSelected(true);
        mButtonVolume.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));

        mButtonPage.setSelected(false);
        mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

        mButtonBookmark.setSelected(false);
        mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

    }

    public void BraillePlayerAdapterListViewPage() {
        mType = TYPE_PAGE;

        // Set up adapter on list view
        ArrayList<CharSequence> pages = new ArrayList<CharSequence>();
        // Every row uses the current volume: with mVolume = 0 and mPages = 2 the labels end in
        // volume 1 page 1 and volume 1 page 2.
        for (int i = 0; i < mPages; i++) {
            pages.add(getString(R.string.Volume_) + String.valueOf(mVolume + 1) +
                    getString(R.string._Page_) + String.valueOf(i + 1));
        }

        String currentContrast = AppUtils.getContrast(this.getApplicationContext());
        int listItemLayout;

        if (currentContrast.equals("Black & White")) {
            listItemLayout = R.layout.play_braille_navigation_item_bw;
        } else if (currentContrast.equals("White & Black")) {
            listItemLayout = R.layout.play_braille_navigation_item_wb;
        } else if (currentContrast.equals("Black & Yellow")) {
            listItemLayout = R.layout.play_braille_navigation_item_by;
        } else if (currentContrast.equals("Yellow & Black")) {
            listItemLayout = R.layout.play_braille_navigation_item_yb;
        } else {
            listItemLayout = R.layout.play_braille_navigation_item_bw;
        }

        mAdapter = new ArrayAdapter<CharSequence>(mContext, listItemLayout, pages);

        mBraillePlayerNavigateListView.setAdapter(mAdapter);

        mBraillePlayerNavigateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {

                Intent data = new Intent();

                data.putExtra("PLAY_BRAIILE_NAVIGATION_TYPE", TYPE_PAGE);
                // Zero-based page index within the current volume.
                data.putExtra("PLAY_BRAIILE_NAVIGATION_PAGE", pos);

                setResult(RESULT_OK, data);
                finish();
            }

        });

        mButtonVolume.setSelected(false);
        mButtonVolume.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

        mButtonPage.setSelected(true);
        mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));

        mButtonBookmark.setSelected(false);
        mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

    }

    /**
     * Unlike the volume and page methods, this leaves mType as it was.
     */
    public void BraillePlayerAdapterListViewBookmark() {

        ArrayList<CharSequence> listOfBookmark = new ArrayList<CharSequence>();

        /* Define the new typeface to use */


        Typeface brailleTypeface = Typeface.createFromAsset(this.getResources().getAssets(), "APHShadowBraille.ttf");

        for (int i = 0; i < mBookmarks.size(); i++) {

            // Show the bookmark text from the line break on in the braille font
            String bookmark = mBookmarks.get(i);
            Spannable bookmarkSpan = new SpannableString(bookmark);

            // The braille typeface covers the text from the newline to the end; with "abc\ndef"
            // the index is 3 and the span runs from 3 to 7.
            int index = bookmark.indexOf("\n");

            // With no newline, or a newline as the last character as in "abc\n", the text is shown
            // entirely in the default font.
            if (index >= 0 && index < (bookmark.length() - 1)) {
                bookmarkSpan.setSpan(
                        new TypefaceSpan(brailleTypeface),
                        index,
                        bookmarkSpan.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            listOfBookmark.add(bookmarkSpan);

        }


        String currentContrast = AppUtils.getContrast(this.getApplicationContext());
        int listItemLayout;

        if (currentContrast.equals("Black & White")) {
            listItemLayout = R.layout.play_braille_navigation_item_bw;
        } else if (currentContrast.equals("White & Black")) {
            listItemLayout = R.layout.play_braille_navigation_item_wb;
        } else if (currentContrast.equals("Black & Yellow")) {
            listItemLayout = R.layout.play_braille_navigation_item_by;
        } else if (currentContrast.equals("Yellow & Black")) {
            listItemLayout = R.layout.play_braille_navigation_item_yb;
        } else {
            listItemLayout = R.layout.play_braille_navigation_item_bw;
        }

        mAdapter = new ArrayAdapter<CharSequence>(mContext, listItemLayout, listOfBookmark);


        mBraillePlayerNavigateListView.setAdapter(mAdapter);

        mBraillePlayerNavigateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                Intent data = new Intent();

                data.putExtra("PLAY_BRAIILE_NAVIGATION_TYPE", TYPE_BOOKMARK);
                // Position in the bookmark list as received from the caller.
                data.putExtra("PLAY_BRAILLE_NAVIGATION_BOOKMARK", pos);

                setResult(RESULT_OK, data);
                finish();

            }

        });


        mButtonVolume.setSelected(false);
        mButtonVolume.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

        mButtonPage.setSelected(false);
        mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

        mButtonBookmark.setSelected(true);
        mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));

    }

    /**
     * One entry per braille line in the flattened table, holding its volume, page and line
     * coordinates and a bookmark flag.
     */
    private class BraillePlayerLineData {
        public int volume, page, line;
        public boolean bookmark;
    }

    /**
     * Volume, page and line coordinates for a bookmark, using the same fields as the line table.
     */
    public class PlayBrailleNavigationBookmark {
        public int volume, page, line;
    }

}
