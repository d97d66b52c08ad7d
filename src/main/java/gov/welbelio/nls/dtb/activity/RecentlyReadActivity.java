/*
 * Shows the first twenty recently read bookshelf entries that have a formatted reading time, and
 * returns the chosen book's id, type and format to the caller as an OK result. onCreate picks the
 * theme and a contrast layout and sets up the toolbar. It then calls RecentlyReadOnCreate, which
 * loads the list from BookshelfDao, and then RecentlyReadAdapterListView, which turns that list
 * into RecentlyReadListItem rows drawn by RecentlyReadListAdapter. The list must be loaded before
 * the adapter method runs, because that method reads mRecentlyReadList. When created from saved
 * state, the activity closes itself in onResume.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookshelfDao;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handles recently read book
 */
public class RecentlyReadActivity extends AppCompatActivity {
	Context mContext;

	private final Logger log = Logger.getLogger(this.getClass().getSimpleName());
	private BookshelfDao mBookshelfDao = null;
	private List<BookshelfItem> mRecentlyReadList = null;
	private ArrayAdapter<String> mAdapter;
	private ListView mRecentlyReadListView;
	/**
	 * Set in onCreate when there is saved state and read in onResume, so a recreated instance
	 * finishes as soon as it resumes.
	 */
	private Boolean abort = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			//
			// The activity is being recreated; it is closed again in onResume.
			//
			abort = true;
		}
		// The theme is set before super.onCreate so that the views inflated afterwards use it.
		if (AppUtils.getCurrentTheme(this).equals(AppUtils.THEME_BLACK)) {
			setTheme(R.style.BlackTheme);
		} else {
			setTheme(R.style.BlueTheme);
		}

		super.onCreate(savedInstanceState);

		LayoutInflater factory = getLayoutInflater();
		String contrast = AppUtils.getContrast(getApplicationContext());

		// Black & White is the default, and any contrast value that matches none of the three
		// other names also falls back to this layout.
		int layout_id = R.layout.recently_read_bw;

		if (! (contrast.equals("Black & White"))) {
			if(contrast.equals("White & Black")) {
				layout_id = R.layout.recently_read_wb;
			} else if(contrast.equals("Black & Yellow")) {
				layout_id = R.layout.recently_read_by;
			} else if(contrast.equals("Yellow & Black")) {
				layout_id = R.layout.recently_read_yb;
			}
		}

		View rootView = factory.inflate(layout_id, null);
		setContentView(rootView);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.ic_launcher);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.recently_read_title);

		Window window = getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// RecentlyReadOnCreate builds its BookshelfDao from mContext, so this assignment must come
		// before that call.
		mContext = this.getApplicationContext();
		HelpScreen.CURRENT_SCREEN_ID = "no_help";

		// Order matters: the first call fills mRecentlyReadList and mRecentlyReadListView, and the
		// second call reads both.
		RecentlyReadOnCreate();
		RecentlyReadAdapterListView();
	}

	/**
	 * Loads the recently read books and looks up the list view.
	 */
	public void RecentlyReadOnCreate() {
		mBookshelfDao = new BookshelfDao(mContext);
		mRecentlyReadList = mBookshelfDao.getFilesSortByRecentActivity();

		// This is the same ListView that RecentlyReadAdapterListView looks up again, and the click
		// listener is attached through this reference.
		mRecentlyReadListView = (ListView) this.findViewById(R.id.list_book);

	}

	/**
	 * This method will display items in ListView.
	 */
	public void RecentlyReadAdapterListView() {
		ArrayList<RecentlyReadListItem> list = new ArrayList<RecentlyReadListItem>();
		// shownItems is kept index for index with list, so a clicked row position maps back to its
		// bookshelf item. If entry 0 has no reading time and entry 1 has one, row 0 maps to entry
		// 1.
		final List<BookshelfItem> shownItems = new ArrayList<BookshelfItem>();

		// The limit of twenty counts scanned entries, not shown ones, so skipped entries still use
		// up the limit and fewer than twenty rows can appear.
		for (int i = 0; i < mRecentlyReadList.size() && i < 20; i++) {
			if (mRecentlyReadList.get(i).getFormatReadingTime() != null) {
				Bitmap bmp;

				// Every format other than "audio" gets the braille icon.
				if (mRecentlyReadList.get(i).getBookFormat().equals("audio"))
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_audio_80);
				else
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_braille_80);

				String fileName = mRecentlyReadList.get(i).getFileName();
				String formatCC = mRecentlyReadList.get(i).getBookFormat();
				// The file name becomes the row title, and the format is later read aloud through
				// the content description.
				list.add(new RecentlyReadListItem(bmp, fileName, formatCC));
				shownItems.add(mRecentlyReadList.get(i));
			}
		}

		ListView listView = (ListView) this.findViewById(R.id.list_book);

		String contrast = AppUtils.getContrast(getApplicationContext());

		int layout_id = R.layout.recently_read_item_bw;

		if (! (contrast.equals("Black & White"))) {
			if (contrast.equals("White & Black")) {
				layout_id = R.layout.recently_read_item_wb;
			} else if (contrast.equals("Black & Yellow")) {
				layout_id = R.layout.recently_read_item_by;
			} else if (contrast.equals("Yellow & Black")) {
				layout_id = R.layout.recently_read_item_yb;
			}
		}

		RecentlyReadListAdapter adapter = new RecentlyReadListAdapter(this, layout_id, list);
		listView.setAdapter(adapter);

		mRecentlyReadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// These three extras carry the chosen book, and setResult followed by finish
				// delivers them to the activity that started this one.
				data.putExtra("PLAY_BRAIILE_RECENTLY_READ_BOOK_ID", shownItems.get(position).getBookId());
				data.putExtra("PLAY_BRAIILE_RECENTLY_READ_BOOK_TYPE", shownItems.get(position).getBookType());
				data.putExtra("PLAY_BRAIILE_RECENTLY_READ_BOOK_FORMAT",
					shownItems.get(position).getBookFormat());
				RecentlyReadActivity.this.setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (abort) {
			this.finish();
		}
	}

	/*
	 * A single entry of the recently read list
	 */
	public class RecentlyReadListItem {

		private Bitmap mIcon;
		private String mTitle;
		private String mFormat;

		public RecentlyReadListItem() {
		}

		public RecentlyReadListItem(Bitmap icon, String title, String format) {
			mIcon = icon;
			mTitle = title;
			mFormat = format;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public Bitmap getIcon() {
			return mIcon;
		}

		public void setIcon(Bitmap icon) {
			mIcon = icon;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setFormat(String format) {
			mFormat = format;
		}

		public String getFormat() {
			return mFormat;
		}
	}

	/**
	 * Each row is inflated from the contrast layout passed in as resource, reusing a recycled row
	 * when one is given. The row shows the icon and title and gets a spoken description that adds
	 * the format.
	 */
	public class RecentlyReadListAdapter extends ArrayAdapter<RecentlyReadListItem> {
		private int mResource;
		private List<RecentlyReadListItem> mItems;
		private LayoutInflater mInflater;

		public RecentlyReadListAdapter(Context context, int resource, List<RecentlyReadListItem> items) {
			super(context, resource, items);
			mResource = resource;
			mItems = items;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = mInflater.inflate(mResource, null);
			} else {
				view = convertView;
			}

			RecentlyReadListItem item = mItems.get(position);

			ImageView icon = (ImageView) view.findViewById(R.id.content_icon);
			icon.setImageBitmap(item.getIcon());

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.getTitle());

			//
			//  Add text indicating whether this is an audio or braille book
			//
			String titleText = item.getTitle().trim();
			StringBuilder tts = new StringBuilder(titleText);
			// A ". " separator is added unless the trimmed title already ends with a period. For
			// example, "Moby Dick" with audio gives "Moby Dick. audio", and "Vol. 2." gives "Vol.
			// 2. audio".
			if (titleText.charAt(titleText.length() - 1) != '.') {
				tts.append(". ");
			} else {
				tts.append(" ");
			}
			tts.append(item.getFormat());
			// Screen readers announce this description instead of the visible title.
			title.setContentDescription(tts.toString());

			return view;
		}

	}
}
