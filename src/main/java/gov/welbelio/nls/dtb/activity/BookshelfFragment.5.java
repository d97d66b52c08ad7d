package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.swipelistview.SwipeListView;
import gov.welbelio.nls.dtb.util.AppUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener  {
	private List<BookshelfItem> items;
	/**
	 * This is static, so every instance of the fragment shares the same current folder.
	 */
	private static BookshelfItem currentBookShelfFolder;
	private String bookTypeName;
	BookshelfAdapter mAdapter;
	Button mButtonAuthor;
	Button mButtonLatest;
	Button mButtonTitle;
	ActivityCallback mCallback;
	Context mContext;
	ImageButton mImageButtonListenNow;
	ListView mListView1;
	TextView mTextViewAuthor;
	TextView mTextViewBookId;
	TextView mTextViewBookSummary;
	TextView mTextViewBookTitle;
	TextView mTextViewListenNow;
	TextView mTextViewNarrator;
	TextView mTextViewReadingTime;
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
	BookshelfService bookshelfService = null;
	View rootview = null;
	private String currentContrast = null;
	private String currentShowMe = null;
	private EditText mSearchView = null;
	private boolean isDown = false;
	private boolean disableResume = false;
	private boolean mScrollBusy = false;
	private int mSwipeMode = 0;
	String mTextChanged = "";
	boolean bookDetailShown = false;
	private BookshelfItem newBookshelfItem = new BookshelfItem();

	public class SettingUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String reason = intent.getStringExtra("reason");
			
			// The reason extra must be present, since equals on a null reason throws.
			if (reason.equals("contrast")) {
				String newContrast = AppUtils.getContrast(getContext());
				
				// The list is rebound before the new value is stored.
				bindList();
				
				currentContrast = newContrast;
			}

			if (reason.equals("show_me")) {
				String newShowMe = PreferenceConnector.readString(mContext, "show_me_value", "Both audio and braille");
				
				bindList();
				
				currentShowMe = newShowMe;
			}
		}
	}

    @Override
    public void onPause(){
    	super.onPause();
		try {
			SharedPreferences preferences = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			preferenceEditor.putString("lastSearchViewText", mTextChanged);
			preferenceEditor.putString("currentSortItem", currentSortItem);
			// currentItem is read only when navigated down, because the saved position is the file
			// id of the item that was opened.
			if(isDown){
				preferenceEditor.putInt("bookTypePosition", mAdapter.currentItem.getFileId());
			}
			preferenceEditor.putString("bookTypeName", bookTypeName);
			preferenceEditor.putBoolean("navigateDown", isDown);
			// commit() writes synchronously, so the values are on disk before the fragment leaves
			// the foreground.
			preferenceEditor.commit();
			// This marks that the detail screen was showing when the fragment paused.
			if (bookDetailShown) {
				preferences = getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE);
				preferenceEditor = preferences.edit();
				preferenceEditor.putString("detailActivity", "bookInfoActivity");
				preferenceEditor.commit();
			}
		} catch (Exception e) {
			log.error("Failed to save view status: " + e.getMessage(), e);
		}
		// The receiver is unregistered after the state is saved, so no subscription response
		// arrives while paused.
		unregisterSubscribeResponseReceiver();
				
		disableResume = false;
    }
    
    String[] mSubscriptions;
    private BookInfoData detailsBookData;
    int mSubscriptionsnum;
	private String searchText = "";   //$NON-NLS-1$
	private String searchFilter = "";   //$NON-NLS-1$
	GetAndShowBooksFragment mGetAndShowBooksFragment = null;

	private void changeSortButton(String currentSortItem) {
		// Exactly one of the three buttons is highlighted. Any sort key other than title or author
		// is treated as latest.
		if (currentSortItem.equals("file_definite_name")) {
			mButtonTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
			mButtonTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
			mButtonTitle.setSelected(true);

			mButtonAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
			mButtonAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
			mButtonAuthor.setSelected(false);

			mButtonLatest.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
			mButtonLatest.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
			mButtonLatest.setSelected(false);
		} else if (currentSortItem.equals("file_author")) {
			mButtonTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
			mButtonTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
			mButtonTitle.setSelected(false);

			mButtonAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
			mButtonAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
			mButtonAuthor.setSelected(true);

			mButtonLatest.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
			mButtonLatest.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
			mButtonLatest.setSelected(false);
		} else {
			// The section header is made visible only for the latest sort. The other branches do
			// not hide it.
			rootview.findViewById(R.id.list_item_section_text).setVisibility(View.VISIBLE);
			mButtonTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
			mButtonTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
			mButtonTitle.setSelected(false);

			mButtonAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
			mButtonAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
			mButtonAuthor.setSelected(false);

			mButtonLatest.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
			mButtonLatest.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
			mButtonLatest.setSelected(true);
		}
    }

	private void sortTheItems(String currentSortItem) {
		try {
			int parentId = currentBookShelfFolder.getFileId();
			// Assigning a new list to items is visible to the adapter because its getCount and
			// getItem read this field rather than the list passed to its constructor.
			items = bookshelfService.getFilesByParentId(parentId, currentSortItem);
			// The folder is reloaded after the list. If fetching the list throws, items and the
			// folder stay unchanged.
			currentBookShelfFolder = bookshelfService.getFile(parentId);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			log.error("failed to sort the items by title, error:" + e.getMessage());
		}
	}

	private void searchViewClearFocus() {
		mSearchView.clearFocus();
	}

	protected void bindBookInfo() {
		mTextViewBookTitle = (TextView) rootview.findViewById(R.id.bookshelf_info_tv_title_id);
		mTextViewBookSummary = (TextView) rootview.findViewById(R.id.bookshelf_info_tv_book_summary_id);
		mTextViewBookId = (TextView) rootview.findViewById(R.id.bookshelf_info_book_id);
		mTextViewAuthor = (TextView) rootview.findViewById(R.id.bookshelf_info_tv_book_author_id);
		mTextViewNarrator = (TextView) rootview.findViewById(R.id.bookshelf_info_tv_book_narrator_id);
		mTextViewReadingTime = (TextView) rootview.findViewById(R.id.bookshelf_info_tv_book_reading_time_id);
		mTextViewListenNow = (TextView) rootview.findViewById(R.id.bookshelf_info_tv_listen_now_id);
		mImageButtonListenNow = (ImageButton) rootview.findViewById(R.id.bookshelf_info_ib_listen_now_id);
	}

    List<Integer> itemSectionList=new ArrayList<>();
    String currentSortItem="file_definite_name";
    
    public void sectionTitleDates(String lastModified) {
        // lastModified must begin with a yyyy-MM-dd date. A string shorter than 10 characters
        // throws.
        String d=lastModified.substring(0,10);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = null;
		try {
			date = sdf.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        Date today = new Date();
        int numDays=dateDiff(today,date);
        // Ages are bucketed 0 to 7, where 7 means a week or more. For example, a file modified 3
        // days ago gives 3, and one modified 20 days ago gives 7. A future date gives a negative
        // value, which is not clamped.
        if(numDays>=7)
        	numDays=7;
        itemSectionList.add(numDays);
    }

    public int dateDiff(Date date1, Date date2) {
        long diff = date1.getTime() - date2.getTime();
        // The division truncates toward zero. For example, 36 hours is 129,600,000 ms, which gives
        // 1 day. A day is 86,400,000 ms, which fits in an int.
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        return days;
    }
    
    public class BookInfoData {
    	String bookId;
    	String bookType;
    	String bookFormat;
    	String bookTitle;
    	String bookDesc;
    	String bookTotalTime;
    	String author;
    	String narrator;
    	String[] subscriptions;
        long bookTotalTimeInMS;
        int numOfVolumes;
        String seriesItem;
        String issue;
        Boolean skippable;
        String subject;
    }

    SubscribeResponseReceiver subscribeResponseReceiver;

	private void moreAction(BookInfoData currentBookInfoData) {
		createMoreActionList(currentBookInfoData);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.More_action));
		builder.setItems(mMoreList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moreActionOnClick(which);
			}
		});
		builder.setNegativeButton(getString(R.string.cancel),null);
		AlertDialog dialog = builder.create();
		//设置分割线
		ListView listView = dialog.getListView();
		listView.setDivider(new ColorDrawable(Color.LTGRAY)); //设置颜色
		listView.setDividerHeight(2); //设置分割线的高度
		dialog.show();
	}

	private String[] moreActionAuthorListTitle;
	private String[] moreActionSubjectListTitle;
	private String[] moreActionSeriesListTitle;
	private String[] moreActionSubscriptionListTitle;
	private ArrayList<String> moreActionList;
	private String[] mMoreList;

	private void bindMoreAction(BookInfoData currentBookInfoData){
		ImageButton moreActionButton = (ImageButton)rootview.findViewById(R.id.book_info_btn_more_action);
		// The button is hidden and its listener cleared, but the list is still rebuilt so that
		// detailsBookData and the menu follow the current book.
		moreActionButton.setVisibility(View.GONE);
		moreActionButton.setOnClickListener(null);
		createMoreActionList(currentBookInfoData);
	}

	private void createMoreActionList(BookInfoData currentBookInfoData){
		 // Every list is reset so that entries from the previously shown book never carry over. A
		 // null book yields an empty menu.
		 moreActionAuthorListTitle = null;
		 moreActionSubjectListTitle = null;
		 moreActionSeriesListTitle = null;
		 moreActionSubscriptionListTitle = null;
		 moreActionList = new ArrayList<String>();
		List<String> moreActionTitleList = new ArrayList<String>();
		 if (currentBookInfoData == null) {
			 mMoreList = moreActionTitleList.toArray(new String[moreActionTitleList.size()]);
			 return;
		 }
		detailsBookData = currentBookInfoData;
		 newBookshelfItem.setBookId(detailsBookData.bookId);
		 newBookshelfItem.setBookType(detailsBookData.bookType);
		 newBookshelfItem.setBookFormat(detailsBookData.bookFormat);
		 BookshelfService bookshelfService = BookshelfService.getInstance(getContext());

		if (detailsBookData.author != null && !detailsBookData.author.equals("")){
			// Values are split on " , " with the spaces. For example, "A , B" gives ["A", "B"],
			// while "A,B" stays one entry.
			moreActionAuthorListTitle = detailsBookData.author.split(" , ");
			Collections.addAll(moreActionList, moreActionAuthorListTitle);
		}
		if (detailsBookData.subject != null && !detailsBookData.subject.equals("")) {
			moreActionSubjectListTitle = detailsBookData.subject.split(" , ");
			Collections.addAll(moreActionList, moreActionSubjectListTitle);
		}
		if (detailsBookData.seriesItem != null && !detailsBookData.seriesItem.equals("")) {
			// Each series value is added twice: once as a series search entry and once as a
			// subscription entry.
			moreActionSeriesListTitle = detailsBookData.seriesItem.split(" , ");
			Collections.addAll(moreActionList, moreActionSeriesListTitle);
			moreActionSubscriptionListTitle = detailsBookData.seriesItem.split(" , ");
			Collections.addAll(moreActionList, moreActionSubscriptionListTitle);
		}

		if (detailsBookData.issue != null && !detailsBookData.issue.equals("")) {
			// An issue replaces any subscription entries taken from the series with a single
			// entry.
			moreActionSubscriptionListTitle = new String[1];
			moreActionSubscriptionListTitle[0] = detailsBookData.issue;
			Collections.addAll(moreActionList, moreActionSubscriptionListTitle);
		}

		 if (moreActionAuthorListTitle != null) {
			 for (int i = 0; i < moreActionAuthorListTitle.length; i++) {
				 moreActionTitleList.add(getString(R.string.All_books_by_) + moreActionAuthorListTitle[i]);
			 }
		 }

		 if (moreActionSubjectListTitle != null) {
			 for (int i = 0; i < moreActionSubjectListTitle.length; i++) {
				 moreActionTitleList.add(getString(R.string.All_books_in_) + moreActionSubjectListTitle[i]);
			 }
		 }

		if (moreActionSeriesListTitle != null) {
			for (int i = 0; i < moreActionSeriesListTitle.length; i++) {
				moreActionTitleList.add((getString(R.string.All_books_in_the_) + moreActionSeriesListTitle[i] + getString(R.string._series)).replace(getString(
						R.string.series_series_text),getString(R.string.replace_series_text)));
			}
			// Subscription titles are added only when mSubscriptions pairs one to one with the
			// entries by index. mSubscriptionsnum ends as the last index used.
			if (moreActionSubscriptionListTitle != null && mSubscriptions != null && mSubscriptions.length == moreActionSubscriptionListTitle.length) {
				for (int i = 0; i < moreActionSubscriptionListTitle.length; i++) {
					moreActionTitleList.add((mSubscriptions[i] + moreActionSubscriptionListTitle[i] + getString(R.string._series)).replace(getString(
							R.string.series_series_text),getString(R.string.replace_series_text)));
					mSubscriptionsnum = i;
				}
			}
		}
		else if (moreActionSubscriptionListTitle != null && mSubscriptions != null && mSubscriptions.length == moreActionSubscriptionListTitle.length) {
			for (int i = 0; i < moreActionSubscriptionListTitle.length; i++) {
				moreActionTitleList.add(mSubscriptions[i] + moreActionSubscriptionListTitle[i]);
				mSubscriptionsnum = i;
			}
		}

		if (bookshelfService.isBookExists(newBookshelfItem)) {
			BookdownloadDao bookdownloadDao = new BookdownloadDao(getContext());
			if (bookdownloadDao.getBookdownload(detailsBookData.bookId) == null) {
				// Read or Download is inserted at index 0 of both lists after everything else,
				// shifting every other entry by one. Read is offered only when the book exists and
				// has no download record. Download is offered only when the book does not exist.
				moreActionTitleList.add(0, getString(R.string.read));
				moreActionList.add(0, "Read");
			}
		} else {
			moreActionTitleList.add(0, getString(R.string.download));
			moreActionList.add(0, "Download");
		}
		mMoreList = moreActionTitleList.toArray(new String[moreActionTitleList.size()]);
 	}

 	private void moreActionOnClick(int which){

		// moreActionList and mMoreList are built in the same order, so "which" indexes both. Read
		// or Download, when present, is at 0, then authors, subjects, series and subscription
		// entries. If the item matches no author, subject or series, searchFilter keeps its
		// previous value.
		String item = moreActionList.get(which);
		if (which == 0) {
			handleOnClick(null);
		}
		// number of leading entries that start a search by author, subject or series
		int searchItemCount = 0;
		if (moreActionAuthorListTitle != null) {
			searchItemCount += moreActionAuthorListTitle.length;
			for (String authorItem:moreActionAuthorListTitle) {
				if (authorItem.equals(item)) {
					searchFilter = "Author";   //$NON-NLS-1$
					break;
				}
			}
		}
		if (moreActionSubjectListTitle != null){
			searchItemCount += moreActionSubjectListTitle.length;
			for (String subjectItem:moreActionSubjectListTitle) {
				if (subjectItem.equals(item)) {
					searchFilter = "Subject";   //$NON-NLS-1$
					break;
				}
			}
		}
		 if (moreActionSeriesListTitle != null){
			searchItemCount += moreActionSeriesListTitle.length;
			for (String seriesItem:moreActionSeriesListTitle) {
				if (seriesItem.equals(item)) {
					searchFilter = "Series";   //$NON-NLS-1$
					break;
				}
			}
		 }
		 if (!moreActionList.contains("Read") && !moreActionList.contains("Download")) {
			 if (searchItemCount > which) {
				 searchText = item;
				 // The receiver stays unregistered while the search is open and is registered
				 // again when the search fragment is removed.
				 unregisterSubscribeResponseReceiver();

				 launchActivity("BROWSE_BARD", detailsBookData.bookFormat);
			 } else{
				 sendResponseToSubscribeActivity(which, item);
			 }
		}
		else if (which != 0)
		{
			// the first entry is "Read" or "Download"
			searchItemCount ++;

			if (searchItemCount > which)
			{
				searchText = item;
				unregisterSubscribeResponseReceiver();
				launchActivity("BROWSE_BARD", detailsBookData.bookFormat);
			}else{
				sendResponseToSubscribeActivity(which, item);
			}
		}
	}

	private void launchActivity(String typeOfAction, String bookFormatType){
		FragmentManager fm = getParentFragmentManager();
		if(fm != null){
			mGetAndShowBooksFragment = GetAndShowBooksFragment.newInstance("");
			Bundle bundle = new Bundle();
			bundle.putString("TYPE_OF_GET_BOOK", typeOfAction);
			bundle.putString("BROWSE_BARD_SEARCH_TEXT", searchText);
			bundle.putString("BROWSE_BARD_SEARCH_FILTER", searchFilter);
			bundle.putString("BROWSE_BARD_FORMAT_TYPE", bookFormatType);
			mGetAndShowBooksFragment .setArguments(bundle);

			// The info panel is hidden while the search results replace it, and made visible again
			// in removeGetAndShowBooksFragment.
			rootview.findViewById(R.id.bookshelf_info).setVisibility(View.INVISIBLE);

			FragmentTransaction t = fm.beginTransaction();
			// The name "bookshelf" is what onUnfocused and removeGetAndShowBooksFragment pop
			// inclusively to return here.
			t.addToBackStack("bookshelf");
			t.replace(mCallback.getContainerViewID(), mGetAndShowBooksFragment);
			t.commit();
		}
	}

	private void sendResponseToSubscribeActivity(int which, String item){
		Intent intent = new Intent();
		intent.setAction("gov.welbelio.nls.dtb.activity.SubscribeResponseReceiver");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The package restricts delivery to this app. The action and the DEFAULT category match
		// the filter in registerSubscribeResponseReceiver.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("which", which);
        intent.putExtra("item",item);
		mContext.sendBroadcast(intent);
	}
	
	private void registerSubscribeResponseReceiver() {
		// The null check prevents the same receiver from being registered twice.
		if (subscribeResponseReceiver == null) {

			IntentFilter intentFilterSubscribed = new IntentFilter("gov.welbelio.nls.dtb.activity.SubscribeResponseReceiver");
			intentFilterSubscribed.addCategory(Intent.CATEGORY_DEFAULT);

			subscribeResponseReceiver= new SubscribeResponseReceiver();
			mContext.registerReceiver(subscribeResponseReceiver, intentFilterSubscribed, Context.RECEIVER_NOT_EXPORTED);
		}
	}
	
	private void unregisterSubscribeResponseReceiver() {
		// The field is cleared after unregistering, so a second call does nothing.
		if (subscribeResponseReceiver != null) {
			mContext.unregisterReceiver(subscribeResponseReceiver);
			subscribeResponseReceiver = null;
		}
	}

	public boolean onUnfocused() {
		boolean unfocused = false;
		// While the child fragment is busy, it stays in place and false is returned.
		if (mGetAndShowBooksFragment != null && mGetAndShowBooksFragment.busy()) {
			unfocused = false;
		} else {
			FragmentManager fm = getParentFragmentManager();
			if(fm != null){
				fm.popBackStack("bookshelf", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mGetAndShowBooksFragment = null;
				unfocused = true;
			}
		}
		return unfocused;
	}

	public boolean checkGetAndShowBooksFragment() {
		return mGetAndShowBooksFragment != null;
	}

	public void removeGetAndShowBooksFragment() {
		if (mGetAndShowBooksFragment != null) {
			FragmentManager fm = getParentFragmentManager();
			if(fm != null){
				fm.popBackStack("bookshelf", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mGetAndShowBooksFragment = null;

				rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);

				mCallback.setActionbarTitle(getString(R.string.detail), 0);
				registerSubscribeResponseReceiver();
			}
		}
	}
	
	private void tabPagerEnablePaging(boolean enablePaging) {
		if (!enablePaging) {
			((MainActivity)getActivity()).enablePaging(false);
		} else {
			// Paging and the swipe mode come back only when the list is not scrolling. The host
			// must be MainActivity and the list must be a SwipeListView.
			if (!mScrollBusy) {
				((SwipeListView)mListView1).setSwipeMode(mSwipeMode);
				((MainActivity)getActivity()).enablePaging(true);
			}
		}
	}

	public interface ActivityCallback {
		void encryptExistingContents(String path);

		int getContainerViewID();

		void onBookDeleted();

		void onBookSelected(BookInfoData bookInfoData);

		void setActionbarTitle(String title);

		void setActionbarTitle(String title, int type);

		void setBookshelfFragmentTag(String tag);

		void setCurrentTabItem(int item);

		void setMoreActions(int type, String[] actions);

		void viewRefreshed();
	}

	public class BookshelfAdapter extends ArrayAdapter<BookshelfItem> implements View.OnClickListener {
		boolean mRootLevel;
		private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
		BookshelfItem currentItem = null;
		Activity activity = null;
		boolean bookInfoScreenShown = false;
		int layoutResourceId;
		Context mContext;
		boolean callFromMenu;
		LayoutInflater mInflater;
		BookshelfService bookshelfService;

		public BookshelfAdapter(Activity activity, Context mContext, int layoutResourceId, boolean callFromMenu) {
			super(mContext, layoutResourceId, BookshelfFragment.this.items);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.callFromMenu = callFromMenu;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			bookshelfService = BookshelfService.getInstance(mContext);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// This reads the fragment's current list so that lists replaced by sorting are
			// counted.
			return BookshelfFragment.this.items.size();
		}

		@Override
		public BookshelfItem getItem(int position) {
			return BookshelfFragment.this.items.get(position);
		}

		@Override
		public void onClick(View view) {
			BookshelfFragment.this.handleOnClick(view);
		}
	}
}
