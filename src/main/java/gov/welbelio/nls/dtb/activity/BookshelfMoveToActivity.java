/*
 * Shows the bookshelf folders as destinations for moving the selected files or a book, and returns
 * the chosen folder to the calling activity as its result. onCreate reads the selection and book
 * details from intent extras, loads root categories from BookshelfService and gives them to
 * BookshelfMoveToAdapter along with the last-downloaded folder and its parents. moveTo asks for
 * confirmation and, on Yes, packs the folder id and move details into a RESULT_OK intent and
 * finishes. onDestroy stops the adapter's speech.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.BookshelfMoveToAdapter;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;
import java.util.Set;

public class BookshelfMoveToActivity extends BaseActivity {
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	Context mContext = this;
	private BookshelfService bookshelfService;
	List<BookshelfItem> items;
	List<BookshelfItem> groups;
	Set<BookshelfItem> totalItems;
	/**
	 * Starts as an empty array so the adapter and the result intent always get an array.
	 */
	int[] selectedFileIds = new int[0];
	private ListView listView;
	private BookshelfMoveToAdapter adapter;

	String filename = null;
	String bookpath = null;
	String book_id;
	String bookType;
	String bookFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the views are
		// inflated with it.
		if(AppUtils.getCurrentTheme(this).equals(AppUtils.THEME_BLACK)){
			setTheme(R.style.BlackTheme);
		} else {
			setTheme(R.style.BlueTheme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookshelf_move_to);

		Toolbar toolbar = (Toolbar)findViewById (R.id.toolbar);
		setSupportActionBar (toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.book_shelf_move_to_folder);

		bookshelfService = BookshelfService.getInstance(mContext);
		bookshelfService = BookshelfService.getInstance(mContext);

		Bundle bundle = getIntent().getExtras();
		this.selectedFileIds = bundle.getIntArray("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST");
		// A missing id list is replaced by an empty array rather than left null.
		if (this.selectedFileIds == null) {
			selectedFileIds = new int[0];
		}
		HelpScreen.CURRENT_SCREEN_ID = "no_help";

		bundle.getString("BOOKSHELF_CURRENT_ROOT_CATEGORY_TYPE");
		filename = bundle.getString("BOOKSHELF_BOOK_FILENAME");
		bookpath = bundle.getString("BOOKSHELF_EXTSTORAGE_PATH");
		book_id = bundle.getString("BOOKSHELF_SELECTED_MOVEABLE_BOOK_ID");
		bookType = bundle.getString("BOOKSHELF_BOOK_TYPE");
		bookFormat = bundle.getString("BOOKSHELF_BOOK_FORMAT");
		String showAllBrailleCategoriesString = bundle.getString("SHOW_ALL_BRAILL_CATEGORIES");
		// Any non-empty value enables all categories, whatever its text: both "1" and "false" turn
		// it on, while null or "" leave it off.
		boolean showAllCategories = (showAllBrailleCategoriesString != null && showAllBrailleCategoriesString.length() > 0);

		// Set the title text
		TextView contTextview = (TextView) this.findViewById(R.id.title);
		contTextview.setText(R.string.book_shelf_move_to_folder);

		// initial view
		listView = (ListView) this.findViewById(R.id.bookshelf_move_to_list);
		// The click listener is this activity, so taps on the menu go to the activity's own click
		// handling.
		menu = (RelativeLayout) findViewById(R.id.menu);
		menu.setOnClickListener(this);

		items = bookshelfService.getBookRootCategory(bookFormat, this.bookType, showAllCategories);
		// The last-downloaded folder id and its parent ids for this type and format go to the
		// adapter together with the selection.
		List<Integer> parents = bookshelfService.getLastDownloadedFolderParents(this.bookType, this.bookFormat);
		int fileId = bookshelfService.getLastDownloadedFolder(this.bookType, this.bookFormat);
		int viewId = R.layout.bookshelf_move_to_item;
		// The black theme uses its own row layout so the rows match the theme chosen above.
		if(AppUtils.getCurrentTheme(mContext).equals(AppUtils.THEME_BLACK)){
			viewId = R.layout.bookshelf_move_to_item_black;
		}
		adapter = new BookshelfMoveToAdapter(mContext, items, this.selectedFileIds, parents, fileId, viewId);
		listView.setAdapter(adapter);

		// The saved destination is looked up only when an external storage path was passed; -1 is
		// the default when nothing is stored, so any negative value skips the search.
		if (this.bookpath != null) {
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
			if (preference != null) {
				Integer lastParentId = preference.getInt("LAST_REMOVABLE_FOLDER_TO", -1);
				if (lastParentId >= 0) {
					findFolder(items, lastParentId);
				}
			}
		}

	}

	// Searches the folder tree depth-first for the folder with the given file id
	private BookshelfItem findFolder(List<BookshelfItem> categoryItems, int fileId) {
		// Each item is checked before its children. The children are fetched from the service per
		// item, so null is returned for an empty list or when the id is absent. For example, with
		// roots A(1) and B(2) and A's child C(5), a search for 5 returns C before B is visited.
		for (BookshelfItem item : categoryItems) {
			if (item.getFileId() == fileId) {
				return item;
			}
			List<BookshelfItem> subitems = bookshelfService.getFoldersByParentId(item.getFileId());
			BookshelfItem found  = findFolder(subitems, fileId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter stays null if onCreate stopped before creating it.
		if (adapter != null) {
			adapter.stopTTS();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	public void moveTo(final BookshelfItem parent) {
		// parent must be non-null because its name is read while the message is built.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to move to \"" + parent.getFileName()+ "\"?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent();
						intent.putExtra("BOOKSHELF_MOVE_TO_FOLDER_ID", parent.getFileId());
						
						// The book extras are sent only when both filename and path are present,
						// and book_id is sent with them even if it is null.
						if (filename != null && bookpath != null) {
							intent.putExtra("BOOKSHELF_BOOK_FILENAME", filename);
							intent.putExtra("BOOKSHELF_EXTSTORAGE_PATH", bookpath);
							intent.putExtra("BOOKSHELF_SELECTED_MOVEABLE_BOOK_ID", book_id);
						}
						
						// The selection is always returned, possibly as an empty array.
						intent.putExtra("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST", selectedFileIds);
						
						// The result is set before finish so the caller receives RESULT_OK with
						// this intent.
						setResult(RESULT_OK, intent );
						finish();
					}
				}
		).setNegativeButton("No", new DialogInterface.OnClickListener() {
			// No only closes the dialog, and the list stays open for another choice.
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do
			}
		});
			AlertDialog alert = builder.create();
			alert.show();

	}
}
