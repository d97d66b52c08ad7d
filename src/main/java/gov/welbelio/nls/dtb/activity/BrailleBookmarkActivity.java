/*
 * Shows the bookmarks saved for one braille book and returns the chosen bookmark's row ID to the
 * caller as the activity result. onCreate inflates the layout. It then calls bindViews, which
 * reads the book ID from the launching intent, loads the bookmarks through BrailleBookmarkService
 * and builds the adapter. Next it calls bindAdapter, which attaches that adapter; the order
 * matters because bindAdapter uses the adapter and title view that bindViews sets. The adapter
 * calls back through onClick to return a choice and through showDeleteBookmarkDialog to confirm a
 * deletion, after which mBookmarks and the adapter are updated together.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gov.welbelio.nls.android.listener.CustomAdapterListener;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.BrailleBookmarkAdapter;
import gov.welbelio.nls.dtb.helper.BrailleBookHelper;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BrailleBookmark;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.model.Item;
import gov.welbelio.nls.dtb.service.BrailleBookmarkService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;

public class BrailleBookmarkActivity extends BaseActivity implements CustomAdapterListener {

  BrailleBookmarkService mBrailleBookmarkService;
  private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
  Context mContext;
  String mBookId;

  List<BrailleBookmark> mBookmarks;
  ListView bookmarkListView;
  BrailleBookmarkAdapter mAdapter;

  TextView bookmark_title;
  private TextView page_title;
  BrailleBookHelper helper;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // All setup is inside one try block, so a failure at any step is logged and the screen is
      // left partly built rather than crashing the app.
      setContentView(getLayoutInflater().inflate(R.layout.braille_bookmark, null));
      // Record that the user has gone to this screen
      HelpScreen.CURRENT_SCREEN_ID = "no_help";

      getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.MATCH_PARENT);

      // Must be assigned before bindViews, because bindViews passes mContext to the adapter
      // constructor.
      mContext = getApplicationContext();
      bindViews();
      bindAdapter();
      // A long press on a row opens the menu inflated in onCreateContextMenu.
      registerForContextMenu(bookmarkListView);

      setTitle(R.string.bookmark_list);
      menu = (RelativeLayout) findViewById(R.id.menu);
      menu.setOnClickListener(this);
    } catch (Exception e) {
      log.error("Error occurred while initializng bookmark list, error:" + e.getMessage(), e);
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.bookmark_options, menu);
  }

  /**
   * Gets the row position from the menu info, and returns false if that info is not an
   * AdapterContextMenuInfo. For the delete entry it only shows a toast with the item's display
   * name. Any other entry is accepted with true and nothing else happens.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info;
    try {
      info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    } catch (ClassCastException e) {
      log.error("Error occurred while selecting the context menu item.", e);
      return false;
    }
    Item bookshelfItem = (Item) mAdapter.getItem(info.position);
    if (item.getItemId() == R.id.bookmark_menu_delete) {
      Toast.makeText(getApplicationContext(), "DELETE " + bookshelfItem.getDisplayName(),
          Toast.LENGTH_SHORT).show();
    }
    return true;
  }

  /**
   * The launching intent must carry the "BRAILLE_BOOK_TO_LIST_ID" extra. Without extras, getExtras
   * returns null and the getString call throws, which the try block in onCreate catches and logs.
   */
  @Override protected void bindViews() {
    bookmarkListView = (ListView) findViewById(R.id.braille_bookmark_list);

    bookmark_title = (TextView) findViewById(R.id.list_item_braille_bookmark_title);
    page_title = (TextView) findViewById(R.id.title);
    Bundle bundle = getIntent().getExtras();
    mBookId = bundle.getString("BRAILLE_BOOK_TO_LIST_ID");
    mBrailleBookmarkService = BrailleBookmarkService.getInstance(this);

    // The same list reference is handed to the adapter, and the delete dialog later removes
    // entries from mBookmarks before it calls notifyDataSetChanged.
    mBookmarks = mBrailleBookmarkService.getBrailleBookmarks(mBookId);
    mAdapter = new BrailleBookmarkAdapter(mContext, this, bookmark_title, mBookId, mBookmarks);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // The null check covers the case where onCreate failed before the adapter was built.
    if (mAdapter != null) {
      mAdapter.stopTTS();
    }
  }

  private void bindAdapter() {
    bookmarkListView.setAdapter(mAdapter);
    // 1 is ListView.CHOICE_MODE_SINGLE, so at most one row is checked at a time.
    bookmarkListView.setChoiceMode(1);
    page_title.setText(R.string.bookmark_page_title);
  }

  /**
   * The adapter calls this when a row is chosen. A null object leaves the activity open with no
   * result set.
   */
  @Override public void onClick(Object object) {
    BrailleBookmark bookmark = (BrailleBookmark) object;
    if (bookmark != null) {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("BRAILLE_BOOKMARK_ID", bookmark.getRowID());
      setResult(RESULT_OK, returnIntent);
      finish();
    }
  }

  /**
   * The dialog cannot be cancelled by back or by tapping outside, so the user must answer Yes or
   * No. No just closes it.
   */
  @Override public void showDeleteBookmarkDialog(final int position) {
    new AlertDialog.Builder(this).setMessage("Are you sure you want to delete bookmark?")
        .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

      @Override public void onClick(DialogInterface dialog, int id) {
        if (deleteBookmark(position)) {
          mAdapter.speakText(mContext.getString(R.string.delete_bookmark));
          // The bookmark is removed from the in-memory list only after deleteBookmark has read it
          // at this position. If the order were swapped, the position would point at the next
          // bookmark.
          mBookmarks.remove(position);
          AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.bookmark_deleted);
          mAdapter.notifyDataSetChanged();
        }
      }
    }).setNegativeButton("No", null).create().show();
  }

  /**
   * Returns true once the service has been asked to delete the row ID, and false when the list
   * entry is null. The position must be inside the list, or get throws.
   */
  private boolean deleteBookmark(int position) {
    boolean bookmark_deleted = false;
    BrailleBookmark mbookmark = mBookmarks.get(position);
    if (mbookmark != null && mBookmarks.size() > 0) {
      mBrailleBookmarkService.deleteBrailleBookmark(mbookmark.getRowID());
      bookmark_deleted = true;
    }
    return bookmark_deleted;
  }
}
