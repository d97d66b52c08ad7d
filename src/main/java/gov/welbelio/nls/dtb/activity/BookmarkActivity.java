/*
 * Lists the bookmarks of one book and returns the chosen one to the screen that launched it.
 * onCreate applies the theme, picks a page layout from the contrast setting, sets up the toolbar
 * and calls bindViews and then bindAdapter. bindViews reads the book id and facade flag from the
 * intent and loads the bookmarks. It marks the bookmark at or before the current playback position
 * and picks a row layout for the adapter. The adapter calls back into onClick, which returns the
 * selected row id with RESULT_OK, and into showDeleteBookmarkDialog; onDestroy stops the adapter's
 * speech.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.android.listener.CustomAdapterListener;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.BookmarkAdapter;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.service.BookmarkService;

import java.util.List;

import org.apache.log4j.Logger;

public class BookmarkActivity extends AppCompatActivity implements CustomAdapterListener {
    private final Logger log = Logger.getLogger(getClass().getSimpleName());
	ListView bookmarkListView;
	List<Bookmark> mBookmarks;
	BookmarkService mBookmarkService;
	String mBookId;

	/**
	 * The facade flag is passed with the book id to every BookmarkService query.
	 */
	boolean mIsFacadeBook;

	BookmarkAdapter mAdapter;

	Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // This class does not extend BaseActivity, so it repeats the theme selection, again before
        // super.onCreate.
        String theme = AppUtils.getCurrentTheme(this);
        if(theme.equals(AppUtils.THEME_BLACK)) {
            this.setTheme(R.style.BlackTheme);
        }else {
            this.setTheme(R.style.BlueTheme);
        }
		
		super.onCreate(savedInstanceState);

        String contrast = AppUtils.getContrast(getApplicationContext());
        // bookmark_bw is the default when the contrast matches none of the four strings; for
        // example, a value equal to contrastYB_text selects bookmark_yb.
        int layout_id = R.layout.bookmark_bw;
        if(contrast.equals(getString(R.string.contrastBW_text))){
            layout_id = R.layout.bookmark_bw;
        }

        if(contrast.equals(getString(R.string.contrastWB_text))){
            layout_id = R.layout.bookmark_wb;
        }

        if(contrast.equals(getString(R.string.contrastBY_text))){
            layout_id = R.layout.bookmark_by;
        }

        if(contrast.equals(getString(R.string.contrastYB_text))){
            layout_id = R.layout.bookmark_yb;
        }

        setContentView(layout_id);

        // Toolbar
        Toolbar mToolbar= (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.bookmark_page_title);
        HelpScreen.CURRENT_SCREEN_ID = "no_help";
        // Forces the window to fill the screen in both width and height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mContext = getApplicationContext();
        // bindViews must run first, because bindAdapter and registerForContextMenu use the list
        // view and the adapter it creates.
        bindViews();

        bindAdapter();
		// A long press on a row shows the bookmark_options menu through onCreateContextMenu.
		registerForContextMenu(bookmarkListView);

		invalidateOptionsMenu();

        AppData.setCurrentActivity(this);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.bookmark_options, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// If the item's menu info is not adapter context info, the method returns false before
		// reaching the switch; otherwise only the home item acts, as a back press.
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			log.error("Error occurred while selecting the context menu item.", e);
			return false;
		}

        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
		return true;
	}

	protected void bindViews() {

		bookmarkListView = (ListView) findViewById(R.id.bookmark_list);

		Bundle bundle = getIntent().getExtras();
		// The caller must supply extras; if getExtras returns null, this line throws.
		mBookId = bundle.getString("BOOK_TO_NAVIGABLE_ID");
		mIsFacadeBook = bundle.getBoolean("BOOK_FACADE_STATUS");
		mBookmarkService = BookmarkService.getInstance(this);

        mBookmarks = mBookmarkService.getBookmarks(mBookId, mIsFacadeBook);

		// currentBookmarkId stays -1 when no bookmark is found, and the adapter receives it to
		// mark the current row.
		Bookmark currentBookmark = getCurrentReadingBookmark();
		int currentBookmarkId = -1;
		if(currentBookmark != null) {
			currentBookmarkId = currentBookmark.getRowID();
		}

        // Row layouts follow the same contrast mapping as the page, with bookmark_item_bw as the
        // default.
        int ITEM_LAYOUT_ID = R.layout.bookmark_item_bw;
        AppUtils.getCurrentTheme(mContext);
        String contrast = AppUtils.getContrast(mContext);
        if(contrast.equals(getString(R.string.contrastBW_text))) {
            ITEM_LAYOUT_ID = R.layout.bookmark_item_bw;
        }else if(contrast.equals(getString(R.string.contrastBY_text))) {
            ITEM_LAYOUT_ID = R.layout.bookmark_item_by;
        }else if(contrast.equals(getString(R.string.contrastYB_text))) {
            ITEM_LAYOUT_ID = R.layout.bookmark_item_yb;
        }else if(contrast.equals(getString(R.string.contrastWB_text))) {
            ITEM_LAYOUT_ID = R.layout.bookmark_item_wb;
        }

		mAdapter = new BookmarkAdapter(mContext, this, mBookId, mBookmarks, currentBookmarkId, ITEM_LAYOUT_ID);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			// The adapter holds its own speech output, which is stopped when the screen is
			// destroyed.
			mAdapter.stopTTS();
		}
	}

	private void bindAdapter() {
		bookmarkListView.setAdapter(mAdapter);
		bookmarkListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onClick(Object object) {
		// A null bookmark is ignored and the screen stays open; otherwise the row id goes back
		// under the "BOOKMAR_ID" extra.
		Bookmark bookmark = (Bookmark) object;
		if(bookmark != null) {
			Intent data = new Intent();
			data.putExtra("BOOKMAR_ID", bookmark.getRowID());
			setResult(RESULT_OK, data);
			finish();
		}
	}

    public void goback(View v) {
        onBackPressed();
    }

	@Override
	public void showDeleteBookmarkDialog(final int position) {
		
	    // The dialog cannot be cancelled by back or an outside tap; "Yes" deletes and "No" only
	    // closes it.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Are you sure you want to delete bookmark?")
	           .setCancelable(false)	          
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   	           
	               public void onClick(DialogInterface dialog, int id) {
	            	   // After the store delete, the bookmark at position is removed from
	            	   // mBookmarks and notifyDataSetChanged redraws the list.
	            	   if(deleteBookmark(position)) {
                           mAdapter.speakText(mContext.getString(R.string.delete_bookmark));
	            		   mBookmarks.remove(position);
                           AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.bookmark_deleted);
	            		   mAdapter.notifyDataSetChanged();
	            	   } 
	               }

	           })
	           .setNegativeButton("No", null);
	    AlertDialog alert = builder.create();        
	    alert.show();		
	}

	private boolean deleteBookmark(int position) {
		boolean deleted = false;
		// The row is deleted by its row id, and true is returned whenever the element at position
		// is non-null; an index out of range throws from get.
		Bookmark selectedBookmark = mBookmarks.get(position);
		if(selectedBookmark != null && mBookmarks.size() > 0) {
			mBookmarkService.deleteBookmark(selectedBookmark.getRowID());
			deleted = true;
		}
		return deleted;
	}

	private Bookmark getCurrentReadingBookmark() {

		// Needs a current AudioPlayerControl; its absolute position in milliseconds is used for
		// both lookups below.
		ReadingPos position = AudioPlayerControl.getCurrentAudioPlayerControl().getPosition();
		
		Bookmark bookmark = mBookmarkService.getBookmark(mBookId, mIsFacadeBook, position.getAbsolutePositionMS());
		if(bookmark == null) {
			// When no bookmark matches the exact position, the lookup falls back to
			// getPreviousBookmark for the same position, and null is returned if that also finds
			// none.
			bookmark = mBookmarkService.getPreviousBookmark(mBookId, mIsFacadeBook, position.getAbsolutePositionMS());
		}
		if(bookmark != null) {
			log.debug("found current bookmark." + bookmark.getRowID());
		}
		return bookmark;
	}

}
