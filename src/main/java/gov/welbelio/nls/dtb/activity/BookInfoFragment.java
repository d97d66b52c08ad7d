/*
 * Shows one book's details, taken from the fragment arguments, in a layout picked by the contrast
 * setting. It offers Download or Read, wish-list and "more actions" that browse by author, subject
 * or series or change a subscription. onStart binds views and listeners, fills the screen and
 * builds two lists: titles shown in the host menu (mMoreList) and keys at the same indexes
 * (moreActionList), which menu clicks are resolved against. Wish-list changes run as a WorkManager
 * REST request whose result flips mWishList and rebuilds the menu. A local receiver registered in
 * onStart and unregistered in onStop turns the screen into Read once a download finishes. A
 * package-only subscribe receiver registered in onResume and unregistered in onPause runs
 * subscription calls off the UI thread.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.exception.DTBExceptionHandler;
import gov.welbelio.nls.dtb.helper.RESTMagTitlesHelper;
import gov.welbelio.nls.dtb.helper.RESTResponderHelper;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.parser.BookParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows the details of a single book together with its download, wish list and more actions.
 */

public class BookInfoFragment extends Fragment {
	private static final Log4jHelper log = Log4jHelper.getLog4JLogger(BookInfoFragment.class.getSimpleName());
	private Context mContext = null;
	private View mRootview = null;
	/**
	 * Values of the BOOK_TO_LISTEN_BOOK_INFO_FROM argument: clickListenNow opens a shelved book
	 * directly only when it came from the get-books screen, and onResume shows the deleted-book
	 * dialog only when it came from the bookshelf.
	 */
	public static final String BOOK_INFO_FROM_BOOKSHELF = "bookshelf";
	public static final String BOOK_INFO_FROM_GET_BOOKS = "getBooks";

	/**
	 * Extra keys and action of the broadcast that sendResponseToSubscribeActivity sends and
	 * SubscribeResponseReceiver receives within this app package.
	 */
	public static final String SUBSCRIBE_ITEM = "item";
	public static final String SUBSCRIBE_WHICH = "which";
	public static final String SUBSCRIBE_RESPONSE_RECEIVER = "gov.welbelio.nls.dtb.activity.SubscribeResponseReceiver";

	/**
	 * Menu group for the more actions; onOptionsItemSelected handles only items in this group and
	 * subtracts it from the item order to get the moreActionList index, so order 23 maps to index
	 * 3.
	 */
	public static int detailsGroupId = 20;
	
	String mBookTitle;
	String mBookFormat;
	String mBookType;
	String mAuthor;
	String mNarrator;
	String mBookDesc;
	String mSubject;
	String mBookSize;
	// all volume numbers in braille
	String mNumOfVolumes;

	String mSeriesItem;	
	/**
	 * Book id without the seven-character "US-NLS-" prefix (e.g. "US-NLS-DB123" becomes "DB123");
	 * used for bookshelf and download lookups, while mFullBookId keeps the id as passed and goes
	 * into wish list URLs.
	 */
	String mBookId;
	String mFullBookId;

	/**
	 * Set when a browse or download fragment is pushed; onBackPressed pops whichever one is
	 * non-null and clears it.
	 */
	private GetAndShowBooksFragment mGetAndShowBooksFragment = null;
	private BookshelfDownloadToFragment mBookshelfDownloadToFragment = null;

	/**
	 * Parsed from a string argument; formatted as hours and minutes for browse-by-magazine types
	 * and passed on to the download fragment.
	 */
	long mBookTotalTimeInMS;
	String mTypeGetBook;
	// BOOK Info is from which activity
	String mBookInfoFrom;
	int mInfoPosition;
	String mTotalTime;
	/**
	 * "yes" when the book is on the wish list, otherwise "no"; decides add or delete in
	 * manageWishList and is flipped by restResponderHelper after a successful request.
	 */
	String mWishList;
	String mItemURL;
	String mUrlExpiresUTC;

	TextView mTextViewBookTitle;
	TextView mTextViewBookSummary;
	TextView mTextViewBookId;
	TextView mTextViewAuthor;
	TextView mTextViewNarrator;
	TextView mTextViewReadingTime;
	TextView mTextViewListenNow;
	TextView mTextViewWishList;

	ImageButton mImageButtonListenNow;
	ImageButton mImageButtonWishList;

	LinearLayout mAudioContentsInfo;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on the annotation WebView; the scroll
	 * listener stops pager paging only while it is set.
	 */
	private boolean webViewTouchDown = false;

	/**
	 * Cleared when the user leaves through Download, Read or Home; while true, onPause records
	 * this screen in the "detailScreen" preference.
	 */
	private boolean isSaveInfoActivity = true;
	/**
	 * Host activity cast in onAttach; supplies the container id, the action-bar title, the
	 * more-actions menu and book opening.
	 */
	GetBooksFragment.ActivityCallback mCallback;

	/**
	 * Reused lookup key: id, type and format are set again before each isBookExists query.
	 */
	BookshelfItem newBookshelfItem = new BookshelfItem();
	/**
	 * Names split from author, subject and series; createMoreActionList fills them and
	 * moreActionOnClick matches titles and adds up their lengths to map a menu index to an action.
	 */
	private String[] moreActionAuthorListTitle;
	private String[] moreActionSubjectListTitle;
	private String[] moreActionSeriesListTitle;
	//search parameters for Browse Bard activity
	private String searchText = "";

	// filter, could be for author, subject, series, bookshelf, default for new search
	private String searchFilter = "";
	/**
	 * Subscription entries: the series names, or only the magazine issue when magazine titles are
	 * known.
	 */
	private String[] moreActionSubscriptionListTitle;
	
	/**
	 * Menu titles shown by the host; moreActionList holds the keys at the same indexes, leading
	 * actions first, then authors, subjects, series and subscription entries.
	 */
	private String[] mMoreList;
	private ArrayList<String> moreActionList;

	/**
	 * Magazine base name and issue; both must be set for the magazine subscription entry and for
	 * the subscription lookup in bindSubscribeAction.
	 */
	String mKeyBrowsMagTitle;
	String mKeyBrowsMagTitle2;
	/**
	 * Subscribe or unsubscribe prefix text per subscription entry; mSubscriptionsnum ends as the
	 * last index written while building titles and is the slot the magazine branch updates.
	 */
	String[] mSubscriptions;
	int mSubscriptionsnum;
	
	/**
	 * Non-null only while registered, so repeated onResume calls register it once and onPause
	 * unregisters it only if present.
	 */
	SubscribeResponseReceiver subscribeResponseReceiver;
	/**
	 * Called from the WorkManager observer in manageWishList. Only HTTP 200 with a body flips
	 * mWishList and the label and icon, rebuilds the more actions and broadcasts the change; any
	 * other code leaves everything as it was.
	 */
	RESTResponderHelper restResponderHelper = new RESTResponderHelper() {
		@Override
		public void onRESTResult(int code, String result) {
			log.debug("***** onRESTResult is called() **** code: " + code);
			if (code == HttpURLConnection.HTTP_OK && result != null) {
				if (mWishList.equals("no")) {
					mTextViewWishList.setText(R.string.delete_wish_list);
					Drawable mDrawable_delete = getActivity().getDrawable(R.drawable.btn_detail_delete);
					mImageButtonWishList.setImageDrawable(mDrawable_delete);
					mWishList = "yes";
				} else {
					mTextViewWishList.setText(R.string.add_wish_list);
					Drawable mDrawable_add = getActivity().getDrawable(R.drawable.btn_detail_add);
					mImageButtonWishList.setImageDrawable(mDrawable_add);
					mWishList = "no";
				}				
				createMoreActionList();
				mCallback.setMoreActions(detailsGroupId, mMoreList);
				sendWishlistChangeMessage(mBookId, mWishList);
			}				
		}
	};
	/**
	 * Registered at the end of setBookInfo during onStart and unregistered in onStop.
	 */
	BookInfoResponseReceiver bookInfoResponseReceiver = new BookInfoResponseReceiver();
	
	/**
	 * Method is used to get callback from host activity
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			//This fragment is attached to another activity - will use it's callback 
			mCallback = (GetBooksFragment.ActivityCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getArguments();
		setHasOptionsMenu(true);
		mContext = getActivity().getApplicationContext();
	}
	
	/**
	 * Method is used to set layout dynamically
	 */
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState){
		int layout_id = R.layout.book_info_bw;
		String contrastValue = AppUtils.getContrast(mContext);
		if(contrastValue.equals("Black & White")) {
			layout_id = R.layout.book_info_bw;
		}else if(contrastValue.equals("White & Black")) {
			layout_id = R.layout.book_info_wb;
		}else if(contrastValue.equals("Black & Yellow")) {
			layout_id = R.layout.book_info_by;
		}else if(contrastValue.equals("Yellow & Black")) {
			layout_id = R.layout.book_info_yb;
		}
		mRootview = inflator.inflate(layout_id, container, false);
		return mRootview;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in setBookInfo so progress broadcasts are not handled while
		// stopped.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(bookInfoResponseReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Method is used to bind the views for BookInfoFragment
	 */
	protected void bindViews() {
		mTextViewBookTitle = (TextView) mRootview.findViewById(R.id.book_info_tv_title_id);	
		mTextViewBookSummary = (TextView) mRootview.findViewById(R.id.book_info_tv_book_summary_id);	
		mTextViewBookId = (TextView) mRootview.findViewById(R.id.book_info_book_id);
		mTextViewAuthor = (TextView) mRootview.findViewById(R.id.book_info_tv_book_author_id);
		mTextViewNarrator = (TextView) mRootview.findViewById(R.id.book_info_tv_book_narrator_id);
		mTextViewReadingTime = (TextView) mRootview.findViewById(R.id.book_info_tv_book_reading_time_id);
		mTextViewListenNow = (TextView) mRootview.findViewById(R.id.book_info_tv_listen_now_id);
		mImageButtonListenNow = (ImageButton) mRootview.findViewById(R.id.book_info_ib_listen_now_id);
		mAudioContentsInfo = (LinearLayout) mRootview.findViewById(R.id.book_info_contents);
		mTextViewWishList = (TextView) mRootview.findViewById(R.id.book_info_tv_wish_list);
		mImageButtonWishList = (ImageButton) mRootview.findViewById(R.id.book_info_ib_wish_list);
	}
	
	/**
	 * Method is used to set values for BookInfoFragment to display
	 */
	private void setBookInfo() {
		try {
			BookshelfService bookshelfService = BookshelfService.getInstance(this.getContext());
			
			mFullBookId = getArguments().getString("BOOK_TO_LISTEN_ID");
			if (mFullBookId != null && mFullBookId.startsWith("US-NLS-")) {
				// Seven characters is the length of "US-NLS-".
				mBookId = mFullBookId.substring(7);
			} else {
				mBookId = mFullBookId;
			}
			mBookTitle = getArguments().getString("BOOK_TO_LISTEN_TITLE");
			mBookTotalTimeInMS = Long.valueOf(getArguments().getString("BOOK_TO_LISTEN_TOTAL_TIME_IN_MS"));
			mBookType = getArguments().getString("BOOK_TO_LISTEN_TYPE");
			mBookFormat = getArguments().getString("BOOK_TO_LISTEN_FORMAT");
			mAuthor = getArguments().getString("BOOK_TO_LISTEN_AUTHOR");
			mNarrator = getArguments().getString("BOOK_TO_LISTEN_NARRATOR");
			mTotalTime = getArguments().getString("BOOK_TO_LISTEN_TOTAL_TIME");
			mBookDesc = getArguments().getString("BOOK_TO_LISTEN_DESC");
			mSubject = getArguments().getString("BOOK_TO_LISTEN_SUBJECT");
			mSeriesItem = getArguments().getString("BOOK_TO_LISTEN_SERIESITEM");
			mBookSize = getArguments().getString("BOOK_TO_LISTEN_SIZE");
			mNumOfVolumes = getArguments().getString("BOOK_TO_LISTEN_NUM_OF_VOLUMES");
			mBookInfoFrom = getArguments().getString("BOOK_TO_LISTEN_BOOK_INFO_FROM");
			mTypeGetBook = getArguments().getString("TYPE_OF_GET_BOOK");
			mInfoPosition = getArguments().getInt("BOOK_INFO_POSITION", 0);
			mWishList = getArguments().getString("BOOK_TO_LISTEN_WISHLIST");
			mItemURL = getArguments().getString("BOOK_TO_LISTEN_ITEMURL");
			mUrlExpiresUTC = getArguments().getString("BOOK_TO_LISTEN_URL_EXPIRES_UTC");
			mKeyBrowsMagTitle = getArguments().getString("browse_mag_title");
			mKeyBrowsMagTitle2 = getArguments().getString("browse_mag_title2");
			mSubscriptions = getArguments().getStringArray("BOOK_TO_LISTEN_SUBSCRIPTIONS");
			String bookIssue =  getArguments().getString("BOOK_TO_LISTEN_ISSUE");
			// A magazine reached without a browse title: the issue's base name is looked up, and
			// if one is found it becomes the browse title and the single subscription label says
			// subscribe or unsubscribe depending on the current subscription list.
			if (mBookType.equals("magazine") && mKeyBrowsMagTitle == null && bookIssue != null) { // looking for proper magazine title
				String baseFileName = RESTMagTitlesHelper.getInstance().getBaseFileName(bookIssue);
				if (baseFileName != null) {
					mKeyBrowsMagTitle = baseFileName ;
					mKeyBrowsMagTitle2 = bookIssue;
					mSubscriptions = new String[1];
					if (RESTSubscription.getInstance().searchMagazineFromSubscriptionList(baseFileName, bookIssue)) {
						mSubscriptions[0] = getString(R.string.unsubscribe_from_magazine_text);
					} else {
						mSubscriptions[0] = getString(R.string.subscribe_to_magazine_text);
					}
				}
			}
			
			mTextViewBookTitle.setText(mBookTitle);
			// An empty author leaves the author view as the layout defines it.
			if (!mAuthor.equals("")) {
				mTextViewAuthor.setText(getString(R.string.Author__) + mAuthor);
			}
			if (mBookFormat.equals("audio")) {
				mTextViewNarrator.setText(getString(R.string.Narrator__) + mNarrator);
				// Browse-by-magazine types format the milliseconds: 5,400,000 ms gives 1 hour and
				// 90 % 60 = 30 minutes.
				if (mBookType.equals("BROWSE_BOOKS_BYMAG_TITLE_AUDIO") || mBookType.equals("BROWSE_BOOKS_BYMAG_TITLE_BRAILLE")) {
					String bookReadInfo = String.format(getString(R.string.Total_time_hh_hours_mm_minutes),
							TimeUnit.MILLISECONDS.toHours(mBookTotalTimeInMS),
							TimeUnit.MILLISECONDS.toMinutes(mBookTotalTimeInMS) % TimeUnit.HOURS.toMinutes(1));
					
					mTextViewReadingTime.setText(bookReadInfo);
				} else if (mBookType.equals("magazine") && mTotalTime.equals("")) {
					// A magazine without a total time gets the format resource with no values
					// filled in, and its contents panel stays visible.
					mTextViewReadingTime.setText(getString(R.string.Total_time_hh_hours_mm_minutes));
					mAudioContentsInfo.setVisibility(View.VISIBLE);
				} else {
					mTextViewReadingTime.setText(getString(R.string.Total_time__) + mTotalTime);
					mAudioContentsInfo.setVisibility(View.VISIBLE);
				}
			} else {
				// Non-audio books reuse the narrator view for the volume count, clear the reading
				// time and hide the audio contents panel.
				mTextViewNarrator.setText(getString(R.string.Volume__) + mNumOfVolumes);
				mTextViewReadingTime.setText("");
				mAudioContentsInfo.setVisibility(View.GONE);
			}
			
			// No title and no size marks the book as unavailable; the same test hides the download
			// action below, empties the more actions and makes showDownloadtoDialog show an alert.
			if ((mBookTitle == null && mBookSize == null)) {
			    mTextViewWishList.setVisibility(View.GONE);
			    mImageButtonWishList.setVisibility(View.GONE);
			} else {
				if (mWishList.equals("yes")) {
				    mTextViewWishList.setText(R.string.delete_wish_list);
					Drawable mDrawable_delete = getActivity().getDrawable(R.drawable.btn_detail_delete);
					mImageButtonWishList.setImageDrawable(mDrawable_delete);
				} else {
					mTextViewWishList.setText(R.string.add_wish_list);
					Drawable mDrawable_add = getActivity().getDrawable(R.drawable.btn_detail_add);
					mImageButtonWishList.setImageDrawable(mDrawable_add);
				}
			}			
			// Book number label built from the id without the "US-NLS-" prefix.
			StringBuilder fullBookId = new StringBuilder();
			fullBookId.append(getString(R.string.Book_number__));
			if (mBookId.startsWith("US-NLS-")) {
				fullBookId.append(mBookId.substring(7));
			} else {
				fullBookId.append(mBookId);
			}
			
			mTextViewBookId.setText(fullBookId);
			// A null or empty description hides the summary text and the button that opens the
			// annotation view.
			if(mBookDesc != null && !mBookDesc.equals("")) {
				mTextViewBookSummary.setText(mBookDesc);
			}else {
				mTextViewBookSummary.setVisibility(View.GONE);
				mRootview.findViewById(R.id.book_info_ib_book_summary_id).setVisibility(View.GONE);
			}
			newBookshelfItem.setBookId(mBookId);
			newBookshelfItem.setBookType(mBookType);
			newBookshelfItem.setBookFormat(mBookFormat);
			
			// Four states in order: unavailable hides the action; on the shelf with a download
			// record shows a greyed, disabled "downloading"; on the shelf without a record shows
			// Read with the play icon; otherwise shows Download.
			if ((mBookTitle == null && mBookSize == null)) {
				mTextViewListenNow.setVisibility(View.GONE);
				mImageButtonListenNow.setVisibility(View.GONE);
			} else if (bookshelfService.isBookExists(newBookshelfItem) && new BookdownloadDao(mContext).getBookdownload(mBookId) != null) {
				mTextViewListenNow.setText(R.string.downloading);
			    mTextViewListenNow.setTextColor(Color.GRAY);
				mTextViewListenNow.setEnabled(false);
				mImageButtonListenNow.setVisibility(View.GONE);
				mImageButtonListenNow.setEnabled(false);
				BookdownloadDao bookdownloadDAO = new BookdownloadDao(mContext);
				if (bookdownloadDAO.getBookdownload(mBookId) != null) {
					mTextViewListenNow.setText(R.string.downloading);
					mImageButtonListenNow.setVisibility(View.GONE);
				}
			} else if (bookshelfService.isBookExists(newBookshelfItem)) {
				mTextViewListenNow.setText(R.string.read_show_book);
				Drawable mDrawable_play = getActivity().getDrawable(R.drawable.btn_detail_play);
				mImageButtonListenNow.setImageDrawable(mDrawable_play);
				mImageButtonListenNow.setVisibility(View.VISIBLE);
				// enable this action
				mImageButtonListenNow.setEnabled(true);
			} else {
				mTextViewListenNow.setVisibility(View.VISIBLE);
				mTextViewListenNow.setText(R.string.download);
			    // Download text colour follows the contrast setting, with black and white as the
			    // default.
			    String contrastValue = AppUtils.getContrast(getContext());
			    int textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
			    if(contrastValue.equals("Black & White")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
			    }else if(contrastValue.equals("White & Black")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_wb_text));
			    }else if(contrastValue.equals("Black & Yellow")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_by_text));
			    }else if(contrastValue.equals("Yellow & Black")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_yb_text));
			    }
				mTextViewListenNow.setTextColor(textColor);				
				mTextViewListenNow.setEnabled(true);
				Drawable mDrawable_download = getActivity().getDrawable(R.drawable.btn_detail_download);
				mImageButtonListenNow.setImageDrawable(mDrawable_download);
				mImageButtonListenNow.setVisibility(View.VISIBLE);
				mImageButtonListenNow.setEnabled(true);
			}
			
			// Receives download progress; it also receives this fragment's own wish-list
			// broadcast, which the receiver ignores because it carries no status.
			LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(bookInfoResponseReceiver, new IntentFilter("download-progress-update-broadcasted-message"));

		} catch (Exception ex) {
			DTBExceptionHandler.handleException(mContext, ex);
		}
	}
	
	/**
	 * Method is used to listen for Clicks 
	 */
	private void bindListeners() {
		mTextViewListenNow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				clickListenNow();				
			}
		});
		mImageButtonListenNow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				clickListenNow();				
			}
		});	
		
		mTextViewWishList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				manageWishList();
			}
		});
		mImageButtonWishList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				manageWishList();	
			}
		});
		
		mRootview.findViewById(R.id.book_info_ib_book_summary_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Swaps the info panel for the annotation panel and renders the description as
				// HTML in the WebView.
				mRootview.findViewById(R.id.get_books_info).setVisibility(View.GONE);
				mRootview.findViewById(R.id.get_books_annotations).setVisibility(View.VISIBLE);		
				
				int backGroundColor = mContext.getColor(R.color.contrast_bw_background);
				int textColor = mContext.getColor(R.color.contrast_bw_text);
				String contrastValue = AppUtils.getContrast(getContext());
				if(contrastValue.equals("Black & White")) {
					textColor = mContext.getColor(R.color.contrast_bw_text);
					backGroundColor = mContext.getColor(R.color.contrast_bw_background);
				}
				else if (contrastValue.equals("White & Black")) {
					textColor = mContext.getColor(R.color.contrast_wb_text);
					backGroundColor = mContext.getColor(R.color.contrast_wb_background);
				}
				else if (contrastValue.equals("Black & Yellow")) {
					textColor = mContext.getColor(R.color.contrast_by_text);
					backGroundColor = mContext.getColor(R.color.contrast_by_background);
				}
				else if (contrastValue.equals("Yellow & Black")) {
					textColor = mContext.getColor(R.color.contrast_yb_text);
					backGroundColor = mContext.getColor(R.color.contrast_yb_background);
				}
				
				// Drops the alpha byte so the colour can be written as hex: 0xFFFFFF00 becomes
				// "ffff00".
				textColor = 0xFFFFFF & textColor;
				String sText = mBookDesc;
				// Each line of the description becomes its own paragraph.
				String[] sTexts = sText.split(System.lineSeparator());
				String htmlResult = "<html><font color=" + Integer.toString(textColor, 16) + ">";
				// every sentence of the annotation is wrapped into its own span
				for (int textIndex = 0; textIndex < sTexts.length; textIndex++) {
					htmlResult = htmlResult + "<p><a name=\"\"></a>";
					int dotIndex = 0;
					// Wraps each sentence, through its ". ", "? " or "! " and the following space,
					// in a span, taking the earliest delimiter each pass and moving two past it;
					// the rest goes in unwrapped. "Hi. Go! End" gives <span>Hi. </span><span>Go!
					// </span>End, each part HTML-encoded.
					while (true) {
						int foundDelimiter1 = sTexts[textIndex].indexOf(". ", dotIndex);
						int foundDelimiter2 = sTexts[textIndex].indexOf("? ", dotIndex);
						int foundDelimiter3 = sTexts[textIndex].indexOf("! ", dotIndex);
						if ((foundDelimiter1 == -1) && (foundDelimiter2 == -1) && (foundDelimiter3 == -1)) {
							htmlResult = htmlResult + TextUtils.htmlEncode(sTexts[textIndex].substring(dotIndex));
							htmlResult = htmlResult + "</p>";
							break;
						}
						// do we have .?! 
						if (foundDelimiter1 != -1 && (foundDelimiter2 == -1 || foundDelimiter1 < foundDelimiter2)
								&& (foundDelimiter3 == -1 || foundDelimiter1 < foundDelimiter3)) {
							htmlResult = htmlResult + "<span>" + TextUtils.htmlEncode(sTexts[textIndex].substring(dotIndex, foundDelimiter1 + 2)) + "</span>";
							dotIndex = foundDelimiter1 + 2;
						}

						if (foundDelimiter2 != -1 && (foundDelimiter1 == -1 || foundDelimiter2 < foundDelimiter1)
								&& (foundDelimiter3 == -1 || foundDelimiter2 < foundDelimiter3)) {
							htmlResult = htmlResult + "<span>" + TextUtils.htmlEncode(sTexts[textIndex].substring(dotIndex, foundDelimiter2 + 2)) + "</span>";
							dotIndex = foundDelimiter2 + 2;
						}
						if (foundDelimiter3 != -1 && (foundDelimiter1 == -1 || foundDelimiter3 < foundDelimiter1)
								&& (foundDelimiter2 == -1 || foundDelimiter3 < foundDelimiter2)) {
							htmlResult = htmlResult + "<span>" + TextUtils.htmlEncode(sTexts[textIndex].substring(dotIndex, foundDelimiter3 + 2)) + "</span>";
							dotIndex = foundDelimiter3 + 2;
						}
					}
				}
				htmlResult = htmlResult + "</font></html>";

				WebView webView = (WebView) mRootview.findViewById(R.id.get_books_annotations_wv_annotation);
				// The HTML string is loaded directly with the text/html MIME type.
				webView.loadData(htmlResult, "text/html", null);
				//To set background color of webview to given hex color
				webView.setBackgroundColor(backGroundColor);
				//Turn scroll ON or OFF
				webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
					@Override
					public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
						if(webViewTouchDown==true) {
							tabPagerEnablePaging(false);
						}
					}
				});
				// Release or cancel turns paging back on; returning false lets the WebView still
				// handle the touch and scroll.
				webView.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        if(event.getAction() == MotionEvent.ACTION_DOWN) {
		            		webViewTouchDown = true;
				        }
				        if(event.getAction() == MotionEvent.ACTION_UP) {
				            tabPagerEnablePaging(true);
		            		webViewTouchDown = false;
				        }
				        if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				            tabPagerEnablePaging(true);
		            		webViewTouchDown = false;
				        }
				        return false;
				    }
				});	
			}		
		});	

		mRootview.findViewById(R.id.get_books_annotations_ib_book_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns to the info panel; the annotation panel is made invisible rather than
				// removed.
				mRootview.findViewById(R.id.get_books_info).setVisibility(View.VISIBLE);
				mRootview.findViewById(R.id.get_books_annotations).setVisibility(View.INVISIBLE);		
			}		
		});	
	}
	
	public void handleOnClick(View view) {}
	
	/**
	 * Method is used to manage Download button action
	 */
	public void clickListenNow() {
		SharedPreferences details_spf = getActivity().getSharedPreferences("detailScreen", Context.MODE_PRIVATE);		
		if (details_spf != null) {
			SharedPreferences.Editor editor = details_spf.edit();
			editor.putString("detailActivity", "");
			editor.commit();
		}
		isSaveInfoActivity = false;
		
		newBookshelfItem.setBookId(mBookId);
		newBookshelfItem.setBookType(mBookType);
		newBookshelfItem.setBookFormat(mBookFormat);
		
		BookshelfService bookshelfService = BookshelfService.getInstance(this.getContext());
		if (mBookInfoFrom.equals(BOOK_INFO_FROM_GET_BOOKS) && bookshelfService.isBookExists(newBookshelfItem)) {
			returnShowBook(newBookshelfItem);
		} else {
			showDownloadtoDialog();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		BookshelfService bookshelfService = BookshelfService.getInstance(mContext);
		// getBook uses the stripped id, while the state check below uses newBookshelfItem as set
		// earlier.
		BookshelfItem existingBook = bookshelfService.getBook(mBookId);
		if (existingBook == null && mBookInfoFrom.equals(BOOK_INFO_FROM_BOOKSHELF)) {
			mTextViewListenNow.setEnabled(false);
			mImageButtonListenNow.setEnabled(false);

			String messageText = getString(R.string.book_deleted);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(messageText);

			// Add the button
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked OK button
					FragmentManager fm = getParentFragmentManager();
					if (fm != null) {
						fm.popBackStack();
					}
				}
			});

			final AlertDialog dialog = builder.create();
			// Focuses the OK button once shown so keyboard and accessibility users land on it.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					Button btnPositive = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
					btnPositive.setFocusable(true);
					btnPositive.setFocusableInTouchMode(true);
					btnPositive.requestFocus();
				}
			});
			dialog.show();
		}

		if (existingBook != null && mBookInfoFrom.equals(BOOK_INFO_FROM_GET_BOOKS)) {
			if (bookshelfService.isBookExists(newBookshelfItem)) {
				mTextViewWishList.setVisibility(View.VISIBLE);
				mImageButtonWishList.setVisibility(View.VISIBLE);
				mTextViewListenNow.setVisibility(View.VISIBLE);
				mImageButtonListenNow.setVisibility(View.VISIBLE);

				// A download record means the book is still downloading; in both cases the
				// wish-list action is hidden because the book is already on the shelf.
				BookdownloadDao bookdownloadDAO = new BookdownloadDao(mContext);
				if (bookdownloadDAO.getBookdownload(mBookId) != null) {
					mTextViewWishList.setVisibility(View.GONE);
					mImageButtonWishList.setVisibility(View.GONE);
					mTextViewListenNow.setText(R.string.downloading);
					mTextViewListenNow.setTextColor(Color.GRAY);
					mTextViewListenNow.setEnabled(false);
					mImageButtonListenNow.setVisibility(View.GONE);
					mImageButtonListenNow.setEnabled(false);
				} else {
					mTextViewWishList.setVisibility(View.GONE);
					mImageButtonWishList.setVisibility(View.GONE);

					mTextViewListenNow.setText(R.string.read_show_book);
					String contrastValue = AppUtils.getContrast(getContext());
					int textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
					if(contrastValue.equals("Black & White")){
						textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
					}else if(contrastValue.equals("White & Black")){
						textColor = (ContextCompat.getColor(getContext(), R.color.contrast_wb_text));
					}else if(contrastValue.equals("Black & Yellow")){
						textColor = (ContextCompat.getColor(getContext(), R.color.contrast_by_text));
					}else if(contrastValue.equals("Yellow & Black")){
						textColor = (ContextCompat.getColor(getContext(), R.color.contrast_yb_text));
					}
					mTextViewListenNow.setTextColor(textColor);
					mTextViewListenNow.setEnabled(true);
					Drawable drawableIcon = getActivity().getDrawable(R.drawable.btn_detail_play);
					mImageButtonListenNow.setImageDrawable(drawableIcon);
					mImageButtonListenNow.setVisibility(View.VISIBLE);
					mImageButtonListenNow.setEnabled(true);
				}
			} else {
				mTextViewListenNow.setVisibility(View.VISIBLE);
				mTextViewListenNow.setText(R.string.download);
				String contrastValue = AppUtils.getContrast(getContext());
				int textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
				if(contrastValue.equals("Black & White")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
				}else if(contrastValue.equals("White & Black")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_wb_text));
				}else if(contrastValue.equals("Black & Yellow")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_by_text));
				}else if(contrastValue.equals("Yellow & Black")){
					textColor = (ContextCompat.getColor(getContext(), R.color.contrast_yb_text));
				}
				mTextViewListenNow.setTextColor(textColor);
				mTextViewListenNow.setEnabled(true);
				Drawable drawableIcon = getActivity().getDrawable(R.drawable.btn_detail_download);
				mImageButtonListenNow.setImageDrawable(drawableIcon);
				mImageButtonListenNow.setVisibility(View.VISIBLE);
				mImageButtonListenNow.setEnabled(true);
			}
		}
		// register subscribe response receiver
		registerSubscribeResponseReceiver();
	}

	// ActionBar menu item action and return back button event
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home clears the detail-screen marker and consumes the event. Item id 0 in detailsGroupId
		// is a more action, indexed by its order minus the group id; an item with id 0 in another
		// group falls through to return false.
		int id = item.getItemId();
		SharedPreferences details_spf = null;
		SharedPreferences.Editor editor = null;
		switch (id) {
		case android.R.id.home:
			isSaveInfoActivity = false;
			details_spf = getActivity().getSharedPreferences("detailScreen", Context.MODE_PRIVATE);
			if (details_spf != null) {
				editor = details_spf.edit();
				editor.putString("detailActivity", "");
				editor.commit();
			}
			return true;
		case 0:
			if  (item.getGroupId() == detailsGroupId) {
				moreActionOnClick(item.getOrder() - detailsGroupId);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Method is used to detect about to leave event
	 * set Shared Preference
	 */
	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences details_spf = null;
		SharedPreferences.Editor editor;

		if (isSaveInfoActivity) {
			details_spf = getActivity().getSharedPreferences("detailScreen", Context.MODE_PRIVATE);
			editor = details_spf.edit();
			editor.putString("detailActivity", "bookInfoActivity");
			editor.commit();
		}		
		//unregister subscribe response receiver
		unregisterSubscribeResponseReceiver();
	}

	/**
	 * The more-actions button stays hidden with no listener; the list built here reaches the host
	 * menu through onCreateOptionsMenu.
	 */
	private void bindMoreAction() {
		ImageButton mImageButtonMoreAction = (ImageButton) mRootview.findViewById(R.id.book_info_btn_more_action);
		// the more action button stays hidden, the actions are offered through the options menu
		mImageButtonMoreAction.setVisibility(View.GONE);
		mImageButtonMoreAction.setOnClickListener(null);
		createMoreActionList();
	}
	
	/**
	 * Rebuilds both lists from the current fields; the arrays are reset first so no names from an
	 * earlier build remain. An unavailable book returns early and leaves both lists as they were.
	 * For a book not on the shelf, authors "A , B" and subject "S" give titles Download, Add to
	 * wish list, All books by A, All books by B, All books in S, with keys Download, Add to wish
	 * list, A, B, S.
	 */
	private void createMoreActionList() {
		moreActionAuthorListTitle = null;
		moreActionSubjectListTitle = null;
		moreActionSeriesListTitle = null;
		moreActionSubscriptionListTitle = null;
		if(mBookTitle == null && mBookSize == null){
			return;
		}
		moreActionList = new ArrayList<String>();
		List<String> titleList = new ArrayList<String>();
		
		newBookshelfItem.setBookId(mBookId);
		newBookshelfItem.setBookType(mBookType);
		newBookshelfItem.setBookFormat(mBookFormat);
		BookshelfService bookshelfService = BookshelfService.getInstance(getActivity());
		
		if (mAuthor != null && !mAuthor.equals("")) {
			// Names are separated by " , " with spaces on both sides.
			moreActionAuthorListTitle = mAuthor.split(" , ");
			Collections.addAll(moreActionList, moreActionAuthorListTitle);
		}
		if (mSubject != null && !mSubject.equals("")) {
			moreActionSubjectListTitle = mSubject.split(" , ");
			Collections.addAll(moreActionList, moreActionSubjectListTitle);
		}
		if (mSeriesItem != null && !mSeriesItem.equals("")) {
			moreActionSeriesListTitle = mSeriesItem.split(" , ");
			Collections.addAll(moreActionList, moreActionSeriesListTitle);
			// Series names are added twice: once as browse entries and once as subscription
			// entries.
			moreActionSubscriptionListTitle  = mSeriesItem.split(" , ");
			Collections.addAll(moreActionList, moreActionSubscriptionListTitle);
		}
		// With known magazine titles the subscription entries become only the issue.
		if (mKeyBrowsMagTitle != null && mKeyBrowsMagTitle2 != null) {
			moreActionSubscriptionListTitle = new String[1];
			moreActionSubscriptionListTitle[0] = mKeyBrowsMagTitle2;
			Collections.addAll(moreActionList, moreActionSubscriptionListTitle);
		}

		// Empty arrays replace null ones so the length sums in moreActionOnClick can be taken.
		if (moreActionAuthorListTitle != null) {
			for (int index = 0;index < moreActionAuthorListTitle.length; index++) {
				titleList.add(getString(R.string.All_books_by_) + moreActionAuthorListTitle[index]);
			}
		} else {
			moreActionAuthorListTitle = new String[0];
		}			
		if (moreActionSubjectListTitle != null) {
			for (int index = 0;index < moreActionSubjectListTitle.length; index++) {
				titleList.add(getString(R.string.All_books_in_) + moreActionSubjectListTitle[index]);
			}
		} else {
			moreActionSubjectListTitle = new String[0];
		}			
		if (moreActionSeriesListTitle != null) {
			for (int index = 0;index < moreActionSeriesListTitle.length; index++) {
				String actionTitle = getString(R.string.All_books_in_the_) + moreActionSeriesListTitle[index] + getString(R.string._series);
				// In each series title, series_series_text is replaced with replace_series_text.
				actionTitle = actionTitle.replace(getString(R.string.series_series_text), getString(R.string.replace_series_text));
				titleList.add(actionTitle);
			}
			// Subscription titles are built only when there is one prefix per entry; each is
			// prefix plus name plus the series suffix, and mSubscriptionsnum ends at the last
			// index.
			if (moreActionSubscriptionListTitle != null && mSubscriptions != null && mSubscriptions.length == moreActionSubscriptionListTitle.length) {
				for (int index = 0;index < moreActionSubscriptionListTitle.length; index++) {
					String actionTitle = mSubscriptions[index] + moreActionSubscriptionListTitle[index] + getString(R.string._series);
					actionTitle = actionTitle.replace(getString(R.string.series_series_text), getString(R.string.replace_series_text));
					titleList.add(actionTitle);
					mSubscriptionsnum = index;
				}
			}
		} else {
			moreActionSeriesListTitle = new String[0];
			if (moreActionSubscriptionListTitle != null && mSubscriptions != null && mSubscriptions.length == moreActionSubscriptionListTitle.length) {
				for (int index = 0;index < moreActionSubscriptionListTitle.length; index++) {
					String actionTitle = mSubscriptions[index] + moreActionSubscriptionListTitle[index];
					titleList.add(actionTitle);
					mSubscriptionsnum = index;
				}
			}
		}
		// Leading actions: on the shelf and not downloading puts Read at index 0; on the shelf and
		// downloading adds none; not on the shelf puts Download at index 0 and the wish-list
		// action at index 1.
		if (bookshelfService.isBookExists(newBookshelfItem)) {
			BookdownloadDao bookdownloadDAO = new BookdownloadDao(mContext);
			if (bookdownloadDAO.getBookdownload(mBookId) == null) {
				titleList.add(0, getString(R.string.read));
				moreActionList.add(0, "Read");
			}			
		} else {
			// download and wishlist actions
			if (mWishList.equals("no")) {
				titleList.add(0, getString(R.string.add_wish_list));
				moreActionList.add(0, "Add to wish list");
			} else {
				titleList.add(0, getString(R.string.delete_wish_list));
				moreActionList.add(0, "Delete from wish list");
			}
			titleList.add(0, getString(R.string.download));
			moreActionList.add(0, "Download");
		}
		mMoreList = titleList.toArray(new String[titleList.size()]);
	}
	// perform More Action looking for title in subject series author booklists, more actions

	// position -- order of item in list of row items
	private void moreActionOnClick(int position) {
		String title = moreActionList.get(position);
		if (position == 0) {
			// compare if action is about reading book
			if (title.equals("Read")) {
				returnShowBook(newBookshelfItem);
				return;
			}
			// compare if action is about to download
			if (title.equals("Download")) {
				showDownloadtoDialog();
				return;
			}
		}
		if (position == 1 && moreActionList.contains("Download")) {
			// add to or delete from wish list was pressed
			manageWishList();
			return;
		}
		if (moreActionAuthorListTitle != null) {
			for (int titleIndex = 0; titleIndex < moreActionAuthorListTitle.length; titleIndex++) {
				if (moreActionAuthorListTitle[titleIndex].equals(title)) {
					// remember that we search for author
					searchFilter = "Author";
					break;
				}
			}
		}
		if (moreActionSubjectListTitle != null) {
			for (int titleIndex = 0; titleIndex < moreActionSubjectListTitle.length; titleIndex++) {
				if (moreActionSubjectListTitle[titleIndex].equals(title)) {
					// remember that we search for subject
					searchFilter = "Subject";
					break;
				}
			}
		}
		if (moreActionSeriesListTitle != null) {
			for (int titleIndex = 0; titleIndex < moreActionSeriesListTitle.length; titleIndex++) {
				if (moreActionSeriesListTitle[titleIndex].equals(title)) {
					// remember that we search for series
					searchFilter = "Series";
					break;
				}
			}
		}
		// With Read at index 0, indexes below 1 + authors + subjects + series browse and the
		// following subscription indexes broadcast.
		if (moreActionList.contains("Read")) {
			if ((moreActionAuthorListTitle.length
					+ moreActionSubjectListTitle.length
					+ moreActionSeriesListTitle.length
					+ 1           // read action
				) > position) {
				searchText = title;
				launchActivity("BROWSE_BARD");
			} else if ((moreActionAuthorListTitle.length
					+ moreActionSubjectListTitle.length
					+ moreActionSeriesListTitle.length
					+ moreActionSubscriptionListTitle.length
					+ 1           // read action
				) > position) {
				// subscription action, send result back
				sendResponseToSubscribeActivity(position, title);
			}
		} else if (moreActionList.contains("Download")) {
			// With two leading actions and 2 authors, 1 subject, no series, indexes 2 to 4 browse
			// (below 5) and index 5 with one subscription entry broadcasts.
			if ((moreActionAuthorListTitle.length
					+ moreActionSubjectListTitle.length
					+ moreActionSeriesListTitle.length
					+ 2           // add to wishlist and download options added
				) > position) {
				searchText = title;
				launchActivity("BROWSE_BARD");
			} else if ((moreActionAuthorListTitle.length
					+ moreActionSubjectListTitle.length
					+ moreActionSeriesListTitle.length
					+ moreActionSubscriptionListTitle.length
					+ 2           // add to wishlist and download options added
				) > position) {
				// subscription action, send result back
				sendResponseToSubscribeActivity(position, title);
			}
		} else {
			if (moreActionAuthorListTitle.length
					+ moreActionSubjectListTitle.length
					+ moreActionSeriesListTitle.length
				> position) {
				searchText = title;
				launchActivity("BROWSE_BARD");
			} else if (moreActionAuthorListTitle.length
					+ moreActionSubjectListTitle.length
					+ moreActionSeriesListTitle.length
					+ moreActionSubscriptionListTitle.length
				> position) {
				// subscription action, send result back
				sendResponseToSubscribeActivity(position, title);
			}
		}
	}

	/**
	 * Replaces the host container with a browse fragment carrying searchText, searchFilter and the
	 * book format, and adds it to the back stack so onBackPressed can return here.
	 */
	private void launchActivity(String launchType) {
		FragmentManager fm = getParentFragmentManager();
		if (fm != null) {
			mGetAndShowBooksFragment = GetAndShowBooksFragment.newInstance("");
			Bundle functions = new Bundle();
			functions.putString("TYPE_OF_GET_BOOK", launchType);
			functions.putString("BROWSE_BARD_SEARCH_TEXT", searchText);
			functions.putString("BROWSE_BARD_SEARCH_FILTER", searchFilter);
			functions.putString("BROWSE_BARD_FORMAT_TYPE", mBookFormat);
			mGetAndShowBooksFragment.setArguments(functions);
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.replace(mCallback.getContainerViewID(), mGetAndShowBooksFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Method is used to manage Download button action
	 */
	private void showDownloadtoDialog() {
		if (mBookTitle == null && mBookSize == null) {
			AppUtils.showAlertMessage(getActivity(), R.string.book_is_not_available);
			return;
		}
		Bundle functions = new Bundle();
		functions.putString("BOOKSHELF_BOOK_ID", mBookId);
		if(mBookType!=null && mBookType.equals("magazine")){
			functions.putString("BOOKSHELF_BOOK_AUTHOR", mBookDesc);
		} else {
			functions.putString("BOOKSHELF_BOOK_AUTHOR", mAuthor);
		}
		functions.putString("BOOKSHELF_BOOK_NAME", mBookTitle);
		functions.putString("BOOKSHELF_BOOK_TYPE", mBookType);
		functions.putString("BOOKSHELF_BOOK_SIZE", mBookSize);
		functions.putString("BOOKSHELF_BOOK_FORMAT", mBookFormat);
		functions.putLong("BOOKSHELF_BOOK_FORMAT_READING_TIME", mBookTotalTimeInMS);
		functions.putString("BOOKSHELF_BOOK_BRAIILE_VOLUMES", mNumOfVolumes);
		functions.putString("BOOKSHELF_BOOK_SUBJECT", mSubject);
		functions.putString("BOOKSHELF_BOOK_SERIESITEM", mSeriesItem);
		functions.putString("BOOKSHELF_BOOK_WISH_LIST", mWishList);
		functions.putString("BOOKSHELF_BOOK_ITEM_URL", mItemURL);
		functions.putString("BOOKSHELF_BOOK_URL_EXPIRES_UTC", mUrlExpiresUTC);
		functions.putString("BOOKSHELF_MAGAZINE_ISSUE", mKeyBrowsMagTitle2);
		
		mBookshelfDownloadToFragment = new BookshelfDownloadToFragment();
		mBookshelfDownloadToFragment.setArguments(functions);
		
		FragmentManager fm = getParentFragmentManager();
		if (fm != null) {
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.replace(mCallback.getContainerViewID(), mBookshelfDownloadToFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Package-restricted broadcast that SubscribeResponseReceiver picks up through the matching
	 * action and default category; which is the menu index and item its key.
	 */
	private void sendResponseToSubscribeActivity(int which, String item) {
		Intent intent = new Intent();
		intent.setAction(SUBSCRIBE_RESPONSE_RECEIVER);
		intent.setPackage(mContext.getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(SUBSCRIBE_WHICH, which);
		intent.putExtra(SUBSCRIBE_ITEM, item);
		mContext.sendBroadcast(intent);
	}

	private void registerSubscribeResponseReceiver() {
		if (subscribeResponseReceiver == null) {
			// Register the listener
			IntentFilter filter = new IntentFilter(SUBSCRIBE_RESPONSE_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			subscribeResponseReceiver = new SubscribeResponseReceiver();
			// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
			mContext.registerReceiver(subscribeResponseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
	}

	private void unregisterSubscribeResponseReceiver() {
		// unregister subscribe response receiver
		if (subscribeResponseReceiver != null) {
			mContext.unregisterReceiver(subscribeResponseReceiver);
			subscribeResponseReceiver = null;
		}
	}
	
	/**
	 * Builds the add or delete URL from mWishList and posts it with the user credential through
	 * RESTWorker. The WorkInfo is observed for this fragment's lifecycle; once finished, the
	 * status (0 when missing) and the result body, taken and removed from RESTWorker's shared map
	 * by id, go to restResponderHelper.
	 */
	private void manageWishList() {
		String url;
		Uri uri;
		if (mWishList.equals("no")) {
			url = addToWishList(mFullBookId);
		} else {
			url = deleteFromWishList(mFullBookId);
		}
		uri = AppUtils.getBARDUrl(getActivity().getApplicationContext(), url);
		Bundle newData = createRequestData();
		String params = "Credential=" + newData.getString("Credential");

		Data data = new Data.Builder()
				.putString("gov.welbelio.nls.dtb.EXTRA_URL", uri.toString())
				.putInt(RESTWorker.EXTRA_HTTP_VERB, RESTWorker.POST)
				.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", params)
				.build();

		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RESTWorker.class)
				.setInputData(data)
				.build();
		WorkManager.getInstance(getActivity().getApplicationContext()).enqueue(request);
		WorkManager.getInstance(getActivity().getApplicationContext())
				.getWorkInfoByIdLiveData(request.getId())
				.observe(this, new Observer<WorkInfo>() {
					@Override
					public void onChanged(WorkInfo workInfo) {
						if (workInfo != null && workInfo.getState().isFinished()) {
							int myResult = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
							String dataId = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
							String myData = RESTWorker.resultHashMap.get(dataId);
							RESTWorker.resultHashMap.remove(dataId);
							restResponderHelper.onRESTResult(myResult, myData);
						}
					}
				});
	}	

	private Bundle createRequestData() {
		Bundle newData = new Bundle();
		String credential = SecurityUtil.getUserCredential(mContext);
		newData.putString("Credential", credential);
		return newData;
	}
	
	/**
	 * Fills the book id into the delete URL template. Ids without the "US-NLS-" prefix replace
	 * "uid:[BOOK_ID]" entirely, while prefixed ids replace only "[BOOK_ID]" and keep "uid:";
	 * "US-NLS-DB123" keeps it, "DB123" drops it.
	 */
	private String deleteFromWishList(String bookId) {
		StringBuilder requestUrlBuilder = new StringBuilder();
    	String baseUrl = AppUtils.getApiServerUrl(getContext());
		requestUrlBuilder.append(baseUrl);
		requestUrlBuilder.append(this.getString(R.string.nls_bard_deletefromwishlist_rest_url));
		log.debug("original wishlist url:" + requestUrlBuilder.toString());
		
		String requestUrl = "";
		if (bookId.startsWith("BR") || !bookId.startsWith("US-NLS-")) {
			requestUrl = requestUrlBuilder.toString().replace("uid:[BOOK_ID]", AppUtils.getEncodedUrlParameter(bookId));
		} else {
			requestUrl = requestUrlBuilder.toString().replace("[BOOK_ID]", AppUtils.getEncodedUrlParameter(bookId));			
		}		
		return requestUrl;	
	}


	/**
	 * Same id substitution as deleteFromWishList, applied to the add-to-wish-list template.
	 */
	private String addToWishList(String bookId) {
		StringBuilder requestUrlBuilder = new StringBuilder();
    	String baseUrl = AppUtils.getApiServerUrl(getContext());
		requestUrlBuilder.append(baseUrl);
		requestUrlBuilder.append(this.getString(R.string.nls_bard_addtowishlist_rest_url));
		log.debug("original wishlist url:" + requestUrlBuilder.toString());
		String requestUrl = "";
		if (bookId.startsWith("BR") || !bookId.startsWith("US-NLS-")) {
			requestUrl = requestUrlBuilder.toString().replace("uid:[BOOK_ID]", AppUtils.getEncodedUrlParameter(bookId));
		} else {
			requestUrl = requestUrlBuilder.toString().replace("[BOOK_ID]", AppUtils.getEncodedUrlParameter(bookId));			
		}	
		return requestUrl;	
	}
	/**
	* Method parses the books out of a BARD response
	* @param resultString: Bard response
	*/
	public List<BardBook> getBooksFromResult(String resultString) {
		BookParser bp = new BookParser();
		return (bp.getBooks(resultString));
	}	
	
	/**
	 * Method is used to notify the host activity that the book should be shown
	 */
	public void returnShowBook(BookshelfItem newbook) {
		if(newbook.getBookFormat() != null) {
			mCallback.onBookSelectedFromGetBooks(newbook.getBookId());
		}
	}

	/**
	 * Sets isSubscribeExist from the subscription list when both magazine titles are known;
	 * otherwise leaves it unchanged.
	 */
	private void bindSubscribeAction() {
		if (mKeyBrowsMagTitle != null && mKeyBrowsMagTitle2 != null) {
			if (RESTSubscription.getInstance().searchMagazineFromSubscriptionList(mKeyBrowsMagTitle, mKeyBrowsMagTitle2)) {
				isSubscribeExist = true;
			} else {
				isSubscribeExist = false;
			}
		}
	}
	
	Boolean isSubscribeExist = false;
	/**
	 * Method is used to detect additional user input or any requirement specific to this activity
	 */
	@Override
	public void onStart() {
		super.onStart();
		bindViews();
		bindListeners();
		setBookInfo();
		// bind more actions
		bindMoreAction();	
		bindSubscribeAction();

		AppData.setCurrentActivity(getActivity());		
		mCallback.setActionbarTitle(getString(R.string.book_details_title));
		HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID = "details_help";
		
		if(AppUtils.isAccessibilityEnabled(getActivity())){
			mRootview.postDelayed(new Runnable() {
				@Override
				public void run() {
					setAccessibilityFocus();
				}
			}, 50); 
		}
	}	

    /**
     * Moves accessibility focus to the title when the summary is hidden or shows only the
     * Annotation label, otherwise to the summary. It retries every 50 ms until the target reports
     * focus, and stops once detached or when accessibility is off.
     */
    private void setAccessibilityFocus() {
    	Context context = getActivity();
    	if(context == null) {
    		return;
    	}
    	if(AppUtils.isAccessibilityEnabled(context)){
    		if((mTextViewBookSummary.getVisibility() == View.GONE)  || mTextViewBookSummary.getText().toString().equals(context.getString(R.string.Annotation))){
				if(mTextViewBookTitle.isAccessibilityFocused() == false){
					mTextViewBookTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					mTextViewBookTitle.requestFocus();
					mRootview.postDelayed(new Runnable() {
						@Override
						public void run() {
							setAccessibilityFocus();
						}
					}, 50); 
    			}
    		}else{
				if(mTextViewBookSummary.isAccessibilityFocused() == false){
    				mTextViewBookSummary.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    				mTextViewBookSummary.requestFocus();
    				mRootview.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						setAccessibilityFocus();
    					}
    				}, 50); 
    			}
    		}
    	}
    }
    
	/**
	 * Called by the host. Pops the download fragment if one was pushed; otherwise lets the browse
	 * fragment handle back first and pops it only if it did not. Either way it restores this
	 * screen's title and help id. False lets the host handle back.
	 */
	public boolean onBackPressed() {
		if (mBookshelfDownloadToFragment != null) {
			FragmentManager fm = getParentFragmentManager();
			if (fm != null) {
				fm.popBackStack();
				mCallback.setActionbarTitle(getString(R.string.book_details_title));
				HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID = "details_help";
				mBookshelfDownloadToFragment = null;
				return true;
			}
		}
		if (mGetAndShowBooksFragment != null) {
			if (mGetAndShowBooksFragment.onBackPressed()) {
				return true;
			}
			FragmentManager fm = getParentFragmentManager();
			if (fm != null) {
				fm.popBackStack();
				mCallback.setActionbarTitle(getString(R.string.book_details_title));
				HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID = "details_help";
				mGetAndShowBooksFragment = null;
				return true;
			}
		}
		return false;
	}
	
	// Called after menu items are initialized
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (mMoreList != null) {
			mCallback.setMoreActions(detailsGroupId, mMoreList);
		}
    }	
	/**
	 * Reuses the download-progress action so listeners on it learn the wish-list state of this
	 * book.
	 */
	private void sendWishlistChangeMessage(String bookid, String wishlist) {
		Intent broadcastIntent = new Intent("download-progress-update-broadcasted-message");
		broadcastIntent.putExtra("bookid", bookid);
		broadcastIntent.putExtra("wishlist", wishlist);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
	}

    /**
     * The host must be a MainActivity.
     */
    private void tabPagerEnablePaging(boolean onOff) {
		if (onOff == false) {
			((MainActivity)getActivity()).enablePaging(false);
		} else {
			((MainActivity)getActivity()).enablePaging(true);
		}
	} 
	
	/**
	 * Acts only on broadcasts for this book with no percent or a negative one. A status of
	 * "Downloaded", in any case, switches the action to Read with the play icon, marks the book
	 * available and rebuilds the more actions; other statuses are ignored.
	 */
	public class BookInfoResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String percent = intent.getStringExtra("percent");
				String bookId = intent.getStringExtra("bookid");
				String receivedStatus = intent.getStringExtra("status");

				if (mBookId != null && bookId != null && mBookId.equals(bookId)
						&& (percent == null || percent.startsWith("-"))) {
					if (receivedStatus != null && receivedStatus.length() > 0) {
						if (receivedStatus.equalsIgnoreCase("Downloaded")) {
							// turn into Read Book state
							mTextViewListenNow.setText(R.string.read);
							String contrastValue = AppUtils.getContrast(getContext());
							int textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
							if(contrastValue.equals("Black & White")){
								textColor = (ContextCompat.getColor(getContext(), R.color.contrast_bw_text));
							}else if(contrastValue.equals("White & Black")){
								textColor = (ContextCompat.getColor(getContext(), R.color.contrast_wb_text));
							}else if(contrastValue.equals("Black & Yellow")){
								textColor = (ContextCompat.getColor(getContext(), R.color.contrast_by_text));
							}else if(contrastValue.equals("Yellow & Black")){
								textColor = (ContextCompat.getColor(getContext(), R.color.contrast_yb_text));
							}
							mTextViewListenNow.setTextColor(textColor);
							mTextViewListenNow.setEnabled(true);
							Drawable drawableIcon = getActivity().getDrawable(R.drawable.btn_detail_play);
							mImageButtonListenNow.setImageDrawable(drawableIcon);
							mImageButtonListenNow.setVisibility(View.VISIBLE);
							mImageButtonListenNow.setEnabled(true);
							newBookshelfItem.setBookAvailableFlag("Y");
							// update more actions to indicate any possible change
							createMoreActionList();
							mCallback.setMoreActions(detailsGroupId, mMoreList);
						}
					}
				}
			} catch(Exception ex) {
				DTBExceptionHandler.handleException(mContext, ex);
			}
		}
	}	

	/**
	 * Takes a snapshot of mMoreList and bounds-checks the index, then runs the subscription call
	 * on a new thread. A title containing the subscribe text subscribes, any other title
	 * unsubscribes. A magazine updates the mSubscriptionsnum slot. A series updates the slot
	 * counted from the end, since subscription titles are last: with 6 titles and 2 subscriptions,
	 * index 5 updates slot 1. The menu is rebuilt on the UI thread through the root view.
	 */
	public class SubscribeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final int which = intent.getIntExtra(SUBSCRIBE_WHICH, 0);
			final String item = intent.getStringExtra(SUBSCRIBE_ITEM);
			final String[] moreList = mMoreList;
			if (moreList == null || which < 0 || which >= moreList.length) {
				return;
			}
			
			new Thread() {
				@Override
				public void run() {
					// subscribing to series
					if(moreList[which].contains(context.getString(R.string.subscribe_to_magazine_text)) || moreList[which].contains(context.getString(R.string.subscribe_to_series_text))) {
						// subscribing to magazine
						if(mBookType.equals("magazine")){
							if(RESTSubscription.getInstance().subscribeToMagazineTask(mKeyBrowsMagTitle, mKeyBrowsMagTitle2, getActivity())){
								mSubscriptions[mSubscriptionsnum] = context.getString(R.string.unsubscribe_from_magazine_text);
							}
						}else if(RESTSubscription.getInstance().subscribeToBookSeriesTask(item, mBookFormat, item, getActivity())){
							mSubscriptions[which - (moreList.length - mSubscriptions.length)] = context.getString(R.string.unsubscribe_from_series_text);
						}
					} else {
						// unsubscribing from series magazine
						if(mBookType.equals("magazine")){
							if(RESTSubscription.getInstance().unsubscribeFromMagazineTask(mKeyBrowsMagTitle, mKeyBrowsMagTitle2, getActivity())){
								mSubscriptions[mSubscriptionsnum] = context.getString(R.string.subscribe_to_magazine_text);
							}
						}else if(RESTSubscription.getInstance().unsubscribeFromBookSeriesTask(item, mBookFormat, item, getActivity())){
							mSubscriptions[which - (moreList.length - mSubscriptions.length)] = context.getString(R.string.subscribe_to_series_text);
						}
					}
					// Menu rebuild runs through the root view because the subscription work ran
					// off the UI thread.
					mRootview.post(new Runnable() {
					    public void run() {
							createMoreActionList();
							mCallback.setMoreActions(detailsGroupId, mMoreList);
					    }
					});
				}
			}.start();	
		}
	}
}
