/*
 * Lets the user pick the destination folder for shelf items being moved, then hands the choice
 * back to the caller. onCreate applies the theme, reads the selected file ids and optional book
 * details from the intent extras, and lists the categories under the given root category type with
 * a themed adapter. moveTo asks for confirmation and, on Yes, returns the folder id, the id list
 * and the book details with RESULT_OK before finishing; the home button finishes without a result.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.BookshelfMoveWithinAdapter;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;
import java.util.Set;

public class BookshelfMoveWithinActivity extends AppCompatActivity {
	private ListView listView;

	private BookshelfService bookshelfService;
	List<BookshelfItem> groups;
	List<BookshelfItem> items;
	Set<BookshelfItem> totalItems;
	private BookshelfMoveWithinAdapter adapter;
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
	Context mContext = this;
	String bookType;
	String bookFormat;
	/**
	 * Ids of the items being moved; after onCreate it is an empty array, not null, when the extra
	 * is absent.
	 */
	int[] in = {};
	/**
	 * filename, bookpath and book_id are optional extras, passed back only when filename and
	 * bookpath are both set.
	 */
	String filename = null;
	String bookpath = null;
	String book_id = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so the inflated layout picks it up.
		String theme = AppUtils.getCurrentTheme(this);
		if(theme.equals(AppUtils.THEME_BLACK)) {
			setTheme(R.style.BlackTheme);		
		}
		else {
			setTheme(R.style.BlueTheme);
		}
		setContentView(R.layout.bookshelf_move_to);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);


		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.book_shelf_move_to_folder);

		AppData.setCurrentActivity(this);
		this.bookshelfService = BookshelfService.getInstance(mContext);

		Bundle extras = getIntent().getExtras();

		// Assigns and tests in one step; a missing extra becomes an empty array, so the adapter
		// and the result always get a non-null list.
		if ((in = extras.getIntArray("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST")) == null) {
			in = new int[] {};
		}

		HelpScreen.CURRENT_SCREEN_ID = "no_help";

		String rootCategoryType = extras.getString("BOOKSHELF_CURRENT_ROOT_CATEGORY_TYPE");

		filename = extras.getString("BOOKSHELF_BOOK_FILENAME");
		bookpath = extras.getString("BOOKSHELF_EXTSTORAGE_PATH");
		book_id = extras.getString("BOOKSHELF_SELECTED_MOVEABLE_BOOK_ID");

		listView = (ListView) findViewById(R.id.bookshelf_move_to_list);
		String contrast = AppUtils.getContrast(mContext);
		// Contrast recolors the list background; an unmatched contrast keeps the layout's default.
		if (contrast.equals("Black & White")) {
			listView.setBackgroundColor(this.getColor(R.color.contrast_bw_background));
		} else if (contrast.equals("White & Black")) {
			listView.setBackgroundColor(this.getColor(R.color.contrast_wb_background));
		} else if (contrast.equals("Black & Yellow")) {
			listView.setBackgroundColor(this.getColor(R.color.contrast_by_background));
		} else if (contrast.equals("Yellow & Black")) {
			listView.setBackgroundColor(this.getColor(R.color.contrast_yb_background));
		}

		invalidateOptionsMenu();

		items = bookshelfService.getBookCategories(rootCategoryType);
		String theme1 = AppUtils.getCurrentTheme(mContext);

		// The adapter gets the selected ids and both the theme and the contrast setting.
		adapter = new BookshelfMoveWithinAdapter(mContext, items, in, theme1, contrast);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		// Unregisters from AppData before the superclass teardown, then stops the adapter's
		// speech.
		AppData.removeActivity(this);

		super.onDestroy();
		if (adapter != null) {
			adapter.stopTTS();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Yes builds the result intent and finishes. No only closes the dialog, so the activity stays
	 * open for another choice.
	 */
	public void moveTo(final BookshelfItem bookshelfItem) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(getString(R.string.Do_you_want_to_move_to_) + bookshelfItem.getFileName() + "\"?")
				.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent();
						intent.putExtra("BOOKSHELF_MOVE_TO_FOLDER_ID", bookshelfItem.getFileId());
						if (filename != null && bookpath != null) {
							intent.putExtra("BOOKSHELF_BOOK_FILENAME", filename);
							intent.putExtra("BOOKSHELF_EXTSTORAGE_PATH", bookpath);
							intent.putExtra("BOOKSHELF_SELECTED_MOVEABLE_BOOK_ID", book_id);
						}
						// Sent even when empty, so the caller always finds the key.
						intent.putExtra("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST", in);
						setResult(RESULT_OK, intent);
						finish();
					}
				}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Finishing without setResult gives the caller the default cancelled result.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
