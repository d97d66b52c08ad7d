/*
 * Lists a book's navigation points and returns the chosen point's SMIL file name and ID to the
 * caller. onCreate picks the screen layout and the row layout from the contrast setting. It also
 * reads the book ID and facade flag from the intent, creates NavigableBookAdapter2 over the
 * ListView and loads the book's saved play state. onResume calls bindViews each time the screen
 * returns, which rebuilds the tree around the item currently being read and scrolls to it. The
 * options menu opens a dialog for skipping items marked as skippable, and the play state is saved
 * only when that choice changes.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.android.listener.CustomAdapterListener;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.NavigableBookAdapter2;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.NavPoint;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class NavigableBookActivity2 extends AppCompatActivity implements CustomAdapterListener {

  private final Logger log =
      Logger.getLogger(this.getClass().getSimpleName());
  NavigableBookAdapter2 mNavigableBookAdapter;
  Context mContext;
  ListView mListView = null;
  TextView title;
  private Menu menu;
  String mBookId;
  boolean isFacadeBook;
  Bookplaystate playstate;
  boolean itemChecked = false;

  @Override public void onCreate(Bundle savedInstanceState) {

    // The theme is chosen before super.onCreate so that it applies to the inflated views.
    String themeColor = AppUtils.getCurrentTheme(this);
    if (themeColor.equals(AppUtils.THEME_BLACK)) {
      this.setTheme(R.style.BlackTheme);
    } else {
      this.setTheme(R.style.BlueTheme);
    }

    super.onCreate(savedInstanceState);
    // The black-on-white layout is the default. Each contrast check that matches overwrites
    // layoutId, so a contrast name that matches none of the four falls back to this layout.
    int layoutId = R.layout.navigable_book2_bw;

    // Get contrast setting
    LayoutInflater layoutInflater = getLayoutInflater();
    String contrastValue = AppUtils.getContrast(this.getApplicationContext());

    if (contrastValue.equals(getString(R.string.contrastBW_text))) {
      layoutId = R.layout.navigable_book2_bw;
    }

    if (contrastValue.equals(getString(R.string.contrastWB_text))) {
      layoutId = R.layout.navigable_book2_wb;
    }

    if (contrastValue.equals(getString(R.string.contrastBY_text))) {
      layoutId = R.layout.navigable_book2_by;
    }

    if (contrastValue.equals(getString(R.string.contrastYB_text))) {
      layoutId = R.layout.navigable_book2_yb;
    }

    setContentView(layoutInflater.inflate(layoutId, null));

    // add toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setIcon(R.drawable.ic_launcher);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.navigable_page_title);

    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);

    mContext = getApplicationContext();
    HelpScreen.CURRENT_SCREEN_ID = "no_help";
    mListView = (ListView) findViewById(R.id.list_book);
    // getString returns null when the ID extra is missing. getExtras returns null when the intent
    // has no extras at all, and then this line throws.
    Bundle bundle = getIntent().getExtras();
    mBookId = bundle.getString("BOOK_TO_NAVIGABLE_ID");
    isFacadeBook = bundle.getBoolean("BOOK_FACADE_STATUS");
    log.debug("book id :" + mBookId);
    invalidateOptionsMenu();

    // The same contrast checks are repeated to choose the row layout, reusing layoutId with the
    // black-on-white row as the default.
    layoutId = R.layout.navigable_book_item2_bw;
    log.debug("currentTheme:" + themeColor);
    // Get contrast setting
    String contrast = AppUtils.getContrast(mContext);
    if (contrast.equals(getString(R.string.contrastBW_text))) {
      layoutId = R.layout.navigable_book_item2_bw;
    }

    if (contrast.equals(getString(R.string.contrastWB_text))) {
      layoutId = R.layout.navigable_book_item2_wb;
    }

    if (contrast.equals(getString(R.string.contrastBY_text))) {
      layoutId = R.layout.navigable_book_item2_by;
    }

    if (contrast.equals(getString(R.string.contrastYB_text))) {
      layoutId = R.layout.navigable_book_item2_yb;
    }
    mNavigableBookAdapter = new NavigableBookAdapter2(mContext, this, mListView, layoutId);
    mListView.setAdapter(mNavigableBookAdapter);

    // This is loaded after the adapter and read by the skippable-items dialog each time it opens.
    playstate = new BookplaystateDao(getApplicationContext()).getBookplaystate(mBookId, isFacadeBook);
  }

  /**
   * Called from onResume, which runs after onCreate, so the adapter already exists.
   * getPositionOfCurrentlyReadingListItem returns -1 when there is no current item, and then the
   * list is not scrolled.
   */
  protected void bindViews() {

    mNavigableBookAdapter.buildTreeForCurrentlyReadingItem();
    final int currentlyReadingListPosition =
        mNavigableBookAdapter.getPositionOfCurrentlyReadingListItem();
    mNavigableBookAdapter.notifyDataSetChanged();
    if (currentlyReadingListPosition > -1) {
      // Scroll to the currently reading item once the list has been laid out
      mListView.postDelayed(new Runnable() {
        @Override public void run() {
          mListView.smoothScrollToPositionFromTop(currentlyReadingListPosition, 20);
        }
      }, 100);
    }
  }

  /**
   * On KitKat and later, every menu title is wrapped in a SpannableString with one cyan span over
   * its full length. Returning true keeps the menu shown.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      for (int i = 0; i < menu.size(); i++) {
        MenuItem mi = menu.getItem(i);
        String title = mi.getTitle().toString();
        Spannable newTitle = new SpannableString(title);
        newTitle.setSpan(new ForegroundColorSpan(Color.CYAN), 0, newTitle.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mi.setTitle(newTitle);
      }
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.menu = menu;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.navigation_option, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home:
        this.onBackPressed();
        break;
      case R.id.skippable_item:
        // Builds a dialog with a single checkbox whose first state comes from the saved play
        // state.
        final CharSequence[] items = { "Skip items marked as skippable" };

        // Creating and Building the Dialog
        final ArrayList seletedItems = new ArrayList();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Skippable items settings");
        // itemChecked starts from the stored value, so pressing OK without touching the box writes
        // nothing.
        itemChecked = playstate.isSkippable();
        builder.setMultiChoiceItems(items, new boolean[] { playstate.isSkippable() },
            new DialogInterface.OnMultiChoiceClickListener() {
              @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                itemChecked = isChecked;
                if (isChecked) {
                  seletedItems.add(which);
                } else if (seletedItems.contains(which)) {
                  seletedItems.contains(which);
                }
              }
            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            // Save the setting only when it has changed
            if (playstate != null) {
              // The value is written only when it differs from the stored one. For example, with
              // false stored, checking the box and pressing OK saves true. Checking and then
              // unchecking it leaves the two equal, so nothing is saved.
              if(playstate.isSkippable() != itemChecked) {
                playstate.setSkippable(itemChecked);
                BookplaystateDao dao = new BookplaystateDao(getApplicationContext());
                dao.updateBookplaystate(playstate);
              }
            }
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          // Cancel discards the choice. The next time the dialog opens, itemChecked is reseeded
          // from the stored value.
          @Override public void onClick(DialogInterface dialog, int which) {
          }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        break;
      default:
    }
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    bindViews();
  }

  @Override
  public void onClick(Object object) {
    log.debug("Received onClick from Adapter.");
    NavPoint navPoint = (NavPoint) object;
    if (navPoint != null) {
      log.debug("user selected navPoint - " + navPoint.getNavID());
      Intent returnIntent = new Intent();
      returnIntent.putExtra("NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID",
          navPoint.getSmilFileNameAndId());
      setResult(RESULT_OK, returnIntent);
      finish();
    }
  }

  @Override
  public void showDeleteBookmarkDialog(int position) {
  }

  /**
   * Takes a View so that it matches the click-handler signature, and behaves the same as the back
   * button.
   */
  public void goback(View view) {
    this.onBackPressed();
  }
}
