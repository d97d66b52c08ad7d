/*
 * Lets the user pick a place to jump to in the current audio book from one of three lists:
 * contents entries, pages or bookmarks. The book id, facade flag and starting list come from the
 * launching intent's extras. Each tab button rebuilds the single list view with its own adapter
 * and a row layout chosen by the contrast setting. It records the shown list in mType, which
 * onClick checks to decide how to read the object an adapter passes back. A pick goes back to the
 * caller through setResult with a result type and either a SMIL file name and id or a bookmark row
 * id, and the screen then finishes. An options menu item edits the book's stored skippable
 * setting.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import gov.welbelio.nls.dtb.adapter.BookmarkAdapter;
import gov.welbelio.nls.dtb.adapter.NavigableBookAdapter2;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.NavPage;
import gov.welbelio.nls.playbackengine.model.NavPoint;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.service.BookmarkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PlayAudioNavigationActivity extends AppCompatActivity implements CustomAdapterListener {

	/**
	 * Extra key in the result intent that tells the caller which list the pick came from; its
	 * value is one of the three result constants below (1 to 3).
	 */
	public final static String AUDIO_NAVIGATION_RESULT_TYPE = "AUDIO_NAVIGATION_RESULT_TYPE";
	public final static int AUDIO_NAVIGATION_RESULT_TYPE_CONTENTS = 1;
	public final static int AUDIO_NAVIGATION_RESULT_TYPE_PAGE = 2;
	public final static int AUDIO_NAVIGATION_RESULT_TYPE_BOOKMARK = 3;

	private final Logger log = Logger
			.getLogger(getClass().getSimpleName());

	Context mContext;
	Button mButtonContents;
	Button mButtonPage;
	Button mButtonBookmark;
	ListView mListViewAudioPlayerNavigate;
	NavigableBookAdapter2 mNavigableBookAdapter;
	BookmarkAdapter mBookmarkAdapter;

	boolean mIsFacadeBook;
	String mBookId;

	BookmarkService mBookmarkService;
	List<Bookmark> mBookmarks;

	/**
	 * List types read from the PLAY_AUDIO_NAVIGATION_TYPE extra and kept in mType; they run 0 to
	 * 2, so they cannot be swapped with the result constants above.
	 */
	public static int TYPE_CONTENTS = 0;
	public static int TYPE_PAGE = 1;
	public static int TYPE_BOOKMARK = 2;
	/**
	 * Set by each list builder and read by onClick, so it always names the list currently on
	 * screen.
	 */
	int mType = TYPE_CONTENTS;

	private ArrayAdapter<String> mPageAdapter;
	/**
	 * Parallel to the page labels shown in the page list: index i holds the jump target for row i.
	 */
	private ArrayList<String> mPageSmilFileNameAndID;

	TextView title;

	/**
	 * Loaded from BookplaystateDao when the contents list is built, or on first use of the
	 * skippable dialog; stays null if the DAO finds no stored state.
	 */
	Bookplaystate playstate;
	/**
	 * Pending checkbox value from the skippable dialog; only the OK button writes it to storage.
	 */
	boolean itemChecked = false;
	private Boolean abort = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance is marked so that onResume closes it instead of leaving it shown.
		if (savedInstanceState != null) {
			abort = true;
		}

		LayoutInflater inflater = getLayoutInflater();
		// The black-and-white layout is the default when the contrast setting matches none of the
		// four names below.
		int playaudiolayoutid = R.layout.play_audio_navigation_bw;
		String contrast = AppUtils.getContrast(getApplicationContext());

		if (contrast.equals("Black & White")) {
			playaudiolayoutid = R.layout.play_audio_navigation_bw;
		} else if (contrast.equals("White & Black")) {
			playaudiolayoutid = R.layout.play_audio_navigation_wb;
		} else if (contrast.equals("Black & Yellow")) {
			playaudiolayoutid = R.layout.play_audio_navigation_by;
		} else if (contrast.equals("Yellow & Black")) {
			playaudiolayoutid = R.layout.play_audio_navigation_yb;
		}
		setContentView(inflater.inflate(playaudiolayoutid, null));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.navigable_page_title);

		// -1 is MATCH_PARENT, so the window fills the screen in both directions.
		this.getWindow().setLayout(-1, -1);

		mContext = getApplicationContext();
		HelpScreen.CURRENT_SCREEN_ID = "no_help";

		// Must run before the list builders, because it reads mType from the extras and looks up
		// the buttons and list view that they use.
		PlayAudioNavigationOnCreate();

		// Any unknown type from the extras falls back to the contents list.
		if(this.mType == TYPE_CONTENTS){
			AudioPlayerAdapterListViewContents();
		} else if(this.mType == TYPE_PAGE){
			AudioPlayerAdapterListViewPage();
		} else if(this.mType == TYPE_BOOKMARK ){
			AudioPlayerAdapterListViewBookmark();
		} else{
			AudioPlayerAdapterListViewContents();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recolors every menu title cyan each time the menu is prepared; returning true keeps the
		// menu shown.
		for(int i=0; i< menu.size(); i++) { 
			 MenuItem mi = menu.getItem(i);
			String title = mi.getTitle().toString();
			Spannable newTitle = new SpannableString(title);
			newTitle.setSpan(new ForegroundColorSpan(Color.CYAN), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mi.setTitle(newTitle);
			} 
		return true;
	}
	
	private Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.navigation_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Up/home acts like back, so the caller gets no OK result from this path.
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.skippable_item:

			final CharSequence[] options = { getString(R.string.Skip_items_marked_as_skippable) };
			final ArrayList<Integer> seletedItems = new ArrayList<Integer>();
			// When the screen opened directly on pages or bookmarks, playstate has not been loaded
			// yet, so it is fetched here; it may still be null.
			if (playstate == null) {
				playstate = new BookplaystateDao(getApplicationContext())
						.getBookplaystate(mBookId, mIsFacadeBook);
			}
			// Seeds the pending value from the stored setting, so pressing OK without touching the
			// checkbox changes nothing.
			itemChecked = playstate != null && playstate.isSkippable();
		
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PlayAudioNavigationActivity.this);
			
			builder.setTitle(getString(R.string.Skippable_items_settings));
			
			// A single option, pre-checked from the stored setting; a missing playstate shows it
			// unchecked.
			builder.setMultiChoiceItems(options, new boolean[] {playstate != null && playstate.isSkippable()},
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							// Only records the latest checkbox state; nothing is saved until OK is
							// pressed.
							itemChecked = isChecked;
							if (isChecked) {
								// If user selected the item then add it in List
								seletedItems.add(which);
							} else if (seletedItems.contains(which)) {
							}
						}
					}).setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							// Writes only when a playstate exists and the value actually changed.
							// Cancel leaves the stored value as it was.
							if (playstate != null) {
								if (playstate.isSkippable() != itemChecked) {
									playstate.setSkippable(itemChecked);
									BookplaystateDao bookplaystateDao = new BookplaystateDao(
											getApplicationContext());
									bookplaystateDao
											.updateBookplaystate(playstate);
								}
							}
							
						}
						
					})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

			AlertDialog dialog = builder.create();
			dialog.show();

			break;

			
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes a restored instance as soon as it comes to the front.
		if (abort) {
			finish();
		}
	}

	/**
	 * Receive callback from adapter to receive result of Navigation.
	 * 
	 */
	@Override
	public void onClick(Object object) {

		// Called by an adapter through CustomAdapterListener; the object is a NavPoint for the
		// contents list and a Bookmark for the bookmark list, chosen by mType. Picks from the page
		// list go through that list's own item click listener instead.
		if (mType == TYPE_CONTENTS) {

			log.debug("Received onClick from Adapter.");

			NavPoint navPoint = (NavPoint)object;
			if (navPoint != null) {
				log.debug("user selected navPoint - "+navPoint.getNavID());
				Intent returnIntent = new Intent();
				// A contents result carries type 1 and the NavPoint's SMIL file name and id under
				// NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID; page results use the same key with type
				// 2.
				returnIntent.putExtra(AUDIO_NAVIGATION_RESULT_TYPE,
						AUDIO_NAVIGATION_RESULT_TYPE_CONTENTS);
				returnIntent.putExtra(
						"NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID",
						navPoint.getSmilFileNameAndId());
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		} else if (mType == TYPE_PAGE) {

		} else if (mType == TYPE_BOOKMARK) {
			Bookmark bookmark = (Bookmark)object;
			if (bookmark != null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(AUDIO_NAVIGATION_RESULT_TYPE,
						AUDIO_NAVIGATION_RESULT_TYPE_BOOKMARK);
				// The caller must read the bookmark row id with this exact key spelling.
				returnIntent.putExtra("BOOKMAR_ID",
						bookmark.getRowID());
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	@Override
	public void showDeleteBookmarkDialog(int position) {
	}

	/**
	 * Click handler for a view; it behaves the same as pressing back.
	 */
	public void goback(View view) {
		onBackPressed();
	}

	/**
	 * Reads the launch extras, wires the three tab buttons and looks up the list view. The intent
	 * must carry extras, because a null bundle throws here.
	 */
	public void PlayAudioNavigationOnCreate() {

		Bundle extras = getIntent().getExtras();
		mBookId = extras.getString("PLAY_AUDIO_NAVIGATION_BOOK_ID");
		mIsFacadeBook = extras.getBoolean("PLAY_AUDIO_NAVIGATION_BOOK_FACADE_STATUS");
		// Bundle.getInt returns 0 when the key is missing, which selects the contents list.
		mType = extras.getInt("PLAY_AUDIO_NAVIGATION_TYPE");

		// Contents Button
		mButtonContents = (Button) findViewById(R.id.button_contents);
		// Rebuilds the contents list; the builder also sets the tab colors, so the colors set here
		// give the same result.
		mButtonContents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AudioPlayerAdapterListViewContents();
				getResources();

				mButtonContents.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));
				mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
				mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
			}
		});

		// Page Button
		mButtonPage = (Button) findViewById(R.id.button_page);
		mButtonPage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AudioPlayerAdapterListViewPage();

				getResources();

				mButtonContents.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
				mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));
				mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
			}
		});
		
		// Disable the page button when the book has no pages
		AudioPlayerControl audioPlayerControl = AudioPlayerControl.getCurrentAudioPlayerControl();
		// Disables and grays the page tab when the playing book has no page-ref pages; the check
		// is made only when a player control exists.
		if(audioPlayerControl != null && audioPlayerControl.getNavigableBook().getPageRefBasedNavPages().size() == 0){
				mButtonPage.setEnabled(false);
				mButtonPage.setTextColor(ContextCompat.getColor(this.mContext, R.color.gray_48));
		}
		// Bookmark Button
		mButtonBookmark = (Button) findViewById(R.id.button_bookmark);
		// The bookmark tab rebuilds the bookmark list, which reloads bookmarks from the service
		// each time.
		mButtonBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AudioPlayerAdapterListViewBookmark();

				getResources();

				mButtonContents.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
				mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
				mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));
			}
		});

		// Every list builder sets its adapter on this view, so they can only run after this
		// lookup.
		mListViewAudioPlayerNavigate = (ListView) findViewById(R.id.list_book);

	}

	/**
	 * Builds the contents list: it picks the contrast row layout, binds a new
	 * NavigableBookAdapter2 to the list, loads playstate and scrolls to the item being read.
	 */
	public void AudioPlayerAdapterListViewContents() {
		Bundle extras = getIntent().getExtras();
		mBookId = extras.getString("PLAY_AUDIO_NAVIGATION_BOOK_ID");
		mIsFacadeBook = extras.getBoolean("PLAY_AUDIO_NAVIGATION_BOOK_FACADE_STATUS");

		mType = TYPE_CONTENTS;

		int navigatecontentslayoutid = R.layout.play_audio_navigation_item_contents_bw;
		String contrast = AppUtils.getContrast(mContext);

		if (contrast.equals("Black & White")) {
			navigatecontentslayoutid = R.layout.play_audio_navigation_item_contents_bw;
		} else if (contrast.equals("White & Black")) {
			navigatecontentslayoutid = R.layout.play_audio_navigation_item_contents_wb;
		} else if (contrast.equals("Black & Yellow")) {
			navigatecontentslayoutid = R.layout.play_audio_navigation_item_contents_by;
		} else if (contrast.equals("Yellow & Black")) {
			navigatecontentslayoutid = R.layout.play_audio_navigation_item_contents_yb;
		}

		// Passing this as the listener routes taps back through onClick with a NavPoint.
		mNavigableBookAdapter = new NavigableBookAdapter2(mContext, this, mListViewAudioPlayerNavigate, navigatecontentslayoutid);
		mListViewAudioPlayerNavigate.setAdapter(mNavigableBookAdapter);

		BookplaystateDao bookplaystateDao = new BookplaystateDao(getApplicationContext());
		// playstate is loaded here when the contents list is built. If the screen opens directly
		// on pages or bookmarks, the skippable dialog loads it when first opened.
		playstate = bookplaystateDao.getBookplaystate(mBookId, mIsFacadeBook);

		// The tree must be built for the current item before its row position is asked for; a
		// result of -1 means it was not found, and no scroll is done.
		mNavigableBookAdapter.buildTreeForCurrentlyReadingItem();
		final int currentlyReadingListPosition = mNavigableBookAdapter.getPositionOfCurrentlyReadingListItem();
		
		mNavigableBookAdapter.notifyDataSetChanged();

		if (currentlyReadingListPosition > -1) {
			// The scroll is posted 100 ms after the data change, so the list can lay out the
			// rebuilt rows first; the 20 pixel offset places the current item just below the top
			// edge.
			mListViewAudioPlayerNavigate.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mListViewAudioPlayerNavigate.smoothScrollToPositionFromTop(currentlyReadingListPosition, 20);
					
				}
			}, 100);
			
		}

		// The selected state and dark background mark the active tab; the other two get the plain
		// primary color.
		mButtonContents.setSelected(true);
		mButtonContents.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));
		
		mButtonPage.setSelected(false);
		mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

		mButtonBookmark.setSelected(false);
		mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
	}

	/**
	 * Builds the page list from the book's page-ref pages as plain labels, and maps each row to a
	 * SMIL target.
	 */
	public void AudioPlayerAdapterListViewPage() {
		Bundle extras = getIntent().getExtras();
		mBookId = extras.getString("PLAY_AUDIO_NAVIGATION_BOOK_ID");
		mIsFacadeBook = extras
				.getBoolean("PLAY_AUDIO_NAVIGATION_BOOK_FACADE_STATUS");

		mType = TYPE_PAGE;

		int navigatepagelayoutid = R.layout.play_audio_navigation_item_page_bw;
		String contrast = AppUtils.getContrast(mContext);

		if (contrast.equals("Black & White")) {
			navigatepagelayoutid = R.layout.play_audio_navigation_item_page_bw;
		} else if (contrast.equals("White & Black")) {
			navigatepagelayoutid = R.layout.play_audio_navigation_item_page_wb;
		} else if (contrast.equals("Black & Yellow")) {
			navigatepagelayoutid = R.layout.play_audio_navigation_item_page_by;
		} else if (contrast.equals("Yellow & Black")) {
			navigatepagelayoutid = R.layout.play_audio_navigation_item_page_yb;
		}

		mNavigableBookAdapter = new NavigableBookAdapter2(mContext, this,
				mListViewAudioPlayerNavigate, navigatepagelayoutid);

		Map<String, NavPage> navPages = NavigableBookAdapter2
				.getCurrentReadingBookNcxFile().getPageRefBasedNavPages();

		// Needs a non-empty page map, because next() on an empty key set throws. The walk starts
		// from the first key in the map's iteration order.
		String currentNavID = navPages.keySet().iterator().next();

		ArrayList<String> pageNumbers = new ArrayList<String>();
		mPageSmilFileNameAndID = new ArrayList<String>();
		// Follows each page's next-page id, not map order. The map size caps the loop so it cannot
		// run forever, and a null next id ends it early. Example: with three pages chained p1 to
		// p2 to p3, and p3's next id null, rows come out p1, p2, p3.
		for (int i = 0; i < navPages.size(); i++) {

			NavPage page = navPages.get(currentNavID);
			pageNumbers.add(page.getValue());
			mPageSmilFileNameAndID.add(page.getSmilFileNameAndId());

			currentNavID = page.getNextPageId();

			if (currentNavID == null) {
				break;
			}
		}

		// With this ArrayAdapter constructor, the row layout must be a single TextView that
		// receives each page label.
		mPageAdapter = new ArrayAdapter<String>(mContext, navigatepagelayoutid,
				pageNumbers);
		mListViewAudioPlayerNavigate.setAdapter(mPageAdapter);

		// The row position indexes mPageSmilFileNameAndID, which was filled in the same order as
		// the labels.
		mListViewAudioPlayerNavigate
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Intent returnIntent = new Intent();
						returnIntent.putExtra(AUDIO_NAVIGATION_RESULT_TYPE,
								AUDIO_NAVIGATION_RESULT_TYPE_PAGE);
						returnIntent
								.putExtra(
										"NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID",
										mPageSmilFileNameAndID.get(position));
						setResult(Activity.RESULT_OK, returnIntent);
						finish();

					}
				});

		mButtonContents.setSelected(false);
		mButtonContents.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

		mButtonPage.setSelected(true);
		mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));

		mButtonBookmark.setSelected(false);
		mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the bookmark adapter's speech so it does not outlive the screen.
		if (mBookmarkAdapter != null) {
			mBookmarkAdapter.stopTTS();
		}
	}

	/**
	 * Builds the bookmark list for the book and marks the bookmark at or before the current
	 * reading position.
	 */
	public void AudioPlayerAdapterListViewBookmark() {
		Bundle extras = getIntent().getExtras();
		mBookId = extras.getString("PLAY_AUDIO_NAVIGATION_BOOK_ID");
		mIsFacadeBook = extras.getBoolean("PLAY_AUDIO_NAVIGATION_BOOK_FACADE_STATUS");

		mType = TYPE_BOOKMARK;

		mBookmarkService = BookmarkService.getInstance(this);
		// This list backs both the adapter and the click listener, so row positions index it
		// directly.
		mBookmarks = mBookmarkService.getBookmarks(mBookId, mIsFacadeBook);

		Bookmark currentBookmark = getCurrentReadingBookmark();
		// -1 is passed to the adapter when no current bookmark is found.
		int currentBookmarkId = -1;
		if (currentBookmark != null) {
			currentBookmarkId = currentBookmark.getRowID();
		}

		int navigatebookmarklayoutid = R.layout.play_audio_navigation_item_bookmark_bw;

		String contrast = AppUtils.getContrast(mContext);

		if (contrast.equals("Black & White")) {
			navigatebookmarklayoutid = R.layout.play_audio_navigation_item_bookmark_bw;
		} else if (contrast.equals("White & Black")) {
			navigatebookmarklayoutid = R.layout.play_audio_navigation_item_bookmark_wb;
		} else if (contrast.equals("Black & Yellow")) {
			navigatebookmarklayoutid = R.layout.play_audio_navigation_item_bookmark_by;
		} else if (contrast.equals("Yellow & Black")) {
			navigatebookmarklayoutid = R.layout.play_audio_navigation_item_bookmark_yb;
		}

		// Stops speech from the adapter being replaced, so it does not keep talking after the list
		// changes.
		if (mBookmarkAdapter != null) {
			mBookmarkAdapter.stopTTS();
		}
		mBookmarkAdapter = new BookmarkAdapter(mContext, this, mBookId,
				mBookmarks, currentBookmarkId, navigatebookmarklayoutid);
		mListViewAudioPlayerNavigate.setAdapter(mBookmarkAdapter);

		mListViewAudioPlayerNavigate
				.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListViewAudioPlayerNavigate
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Intent returnIntent = new Intent();
						returnIntent.putExtra(AUDIO_NAVIGATION_RESULT_TYPE,
								AUDIO_NAVIGATION_RESULT_TYPE_BOOKMARK);
						returnIntent.putExtra("BOOKMAR_ID",
								mBookmarks.get(position).getRowID());
						setResult(Activity.RESULT_OK, returnIntent);
						finish();

					}
				});

		mButtonContents.setSelected(false);
		mButtonContents.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

		mButtonPage.setSelected(false);
		mButtonPage.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));

		mButtonBookmark.setSelected(true);
		mButtonBookmark.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));

	}

	/**
	 * Looks first for a bookmark at the exact absolute position in milliseconds, and only if none
	 * is found asks the service for the previous one; it returns null if neither exists. It needs
	 * a current AudioPlayerControl, which it uses without a null check.
	 */
	private Bookmark getCurrentReadingBookmark() {

		AudioPlayerControl audioPlayerControl = AudioPlayerControl.getCurrentAudioPlayerControl();
		ReadingPos currentReadingPos = audioPlayerControl.getPosition();

		Bookmark currentReadingBookmark = mBookmarkService.getBookmark(
				mBookId, mIsFacadeBook,
				currentReadingPos.getAbsolutePositionMS());
		if (currentReadingBookmark == null) {
			currentReadingBookmark = mBookmarkService.getPreviousBookmark(
					mBookId, mIsFacadeBook,
					currentReadingPos.getAbsolutePositionMS());
		}
		if(currentReadingBookmark!=null){
			log.debug("found current bookmark."+currentReadingBookmark.getRowID());
		}
		return currentReadingBookmark;
	}
	
}
