/*
 * Backs a scrolling list of catalogue books, with one row per BardBook plus an optional trailing
 * load-more row, and drives downloading, info screens and accessibility from those rows. getView
 * builds or recycles a ViewHolder and fills it from the book, the local bookshelf and the download
 * queue. It also registers the holder as a local broadcast receiver, so progress messages for its
 * book id rewrite the row title. A tap, a long press or the info button may first refetch the book
 * through WorkManager when its download URL, wish list or expiry is missing, then replay itself.
 * Long work runs on plain threads while the window ignores touches and a progress bar shows;
 * stopProgressBar undoes both. The hosting fragment is cast to ListFragmentInterface for its page
 * size, container id and scroll position.
 */
package gov.welbelio.nls.dtb.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import gov.welbelio.nls.dtb.CustomApplication;
import gov.welbelio.nls.dtb.Interfaces.ListFragmentInterface;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.BookInfoFragment;
import gov.welbelio.nls.dtb.activity.BookshelfDownloadToFragment;
import gov.welbelio.nls.dtb.activity.GetAndShowBooksFragment;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.activity.UserLoginActivity;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.helper.RESTBookDownloadHelper;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.parser.BookParser;
import gov.welbelio.nls.dtb.parser.ResponseParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShowBooksAdapter  extends BaseAdapter {
    /**
     * Shared by every instance of the adapter; getCount compares it with the host fragment's page
     * size to decide whether a load-more row may be added.
     */
    public static int maxCount;
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    private Activity mActivity = null;
    /**
     * The list type string; it picks which row buttons show, whether the format icon shows, the
     * magazine navigation type and what the info screen receives.
     */
    private String mTypeOfBook = null; 

    public  List<BardBook> bookItems;
    /**
     * Number of books available in total; when it exceeds bookItems.size() and maxCount has
     * reached the page size, getCount reports one extra row.
     */
    public int totalCount = 0;
    private int textViewResourceId = 0;
    
    private ProgressBar mProgressBar = null;
    
    /**
     * The last screen of each kind opened from a row, kept so onBackPressed can pop it and then
     * clear the reference.
     */
    BookshelfDownloadToFragment mBookshelfDownloadToFragment= null;
    BookInfoFragment mBookInfoFragment = null;
    GetAndShowBooksFragment mGetAndShowBooksFragment = null;
    private String magTitle = null;
    /**
     * When false, the load-more row also hides its layout and icon, so that extra position renders
     * empty.
     */
    private  Boolean refreshingVisibleFlg = true;
    /**
     * Only the value "file_latest" changes anything: it makes rows show the load date instead of
     * the reading time when the book has one.
     */
    private String sortItem = "";

    /**
     * Every holder that has registered for progress broadcasts, mapped to its latest book id;
     * releaseAllReceivers walks it to unregister them.
     */
    public HashMap<ViewHolder, String> holderReceivers = new HashMap<ViewHolder, String>();
    private BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<Runnable>(1);
    private ThreadPoolExecutor tpexec = new ThreadPoolExecutor(1, 20, 60, TimeUnit.SECONDS, worksQueue);

    /**
     * Set by each getView from the isCheckBoxEnable preference, so it follows the most recently
     * bound row; onClick reads it to choose between toggling the checkbox and starting a download.
     */
    private boolean isCheckable = false;
    private int mResource;
    /**
     * Used for fragment navigation, string lookup and the view lifecycle that getBookByID
     * observes, and cast to ListFragmentInterface at each use.
     */
    private Fragment mFragment = null;

    /**
     * The constructor for ShowBooksAdapter
     * @param context The context
     * @param fragment The fragment hosting the list
     * @param textViewResourceId The resource id of the view
     * @param bookItems The book list
     * @param type The type of the book list
     */
	public ShowBooksAdapter(Activity context, Fragment fragment, 
			int textViewResourceId,
			List<BardBook> bookItems,
			String type) {
		this.textViewResourceId = textViewResourceId;
		this.mActivity = context;
		mResource = textViewResourceId;
        this.mTypeOfBook = type;  
        this.bookItems = bookItems;
        this.mFragment = fragment;
	}
	/**
	 * Together with magTitle, sent to the info screen and used for the subscription lookup when
	 * the list shows a magazine's books.
	 */
	private String browseMagTitle;
  
	
	/**
	 * Holds one row's views and book and is that row's receiver for download progress broadcasts.
	 * getView re-points a holder at its current book through setBookId and setBardBook each time
	 * it binds it. The index field is the list position last bound, and the click, long press and
	 * info handlers all read it.
	 */
	public class ViewHolder extends BroadcastReceiver implements View.OnClickListener
	{
		private BardBook bardBook= null;
	    private TextView tvBookTitle;
	    private TextView tvBookAuthor;
	    private TextView tvBookDuration;
	    private TextView tvDescription;
	    private ImageView ivContentIcon;
	    private CheckBox checkBox_IV;
	    private LinearLayout loadMoreLayout;
		private  ImageButton infoButton;
		private RelativeLayout infoLayout;
	    private LinearLayout titleLayout;
	    private ImageButton goButton;
	    private LinearLayout showBooksItemLayout;
		private LinearLayout itemLayout;
	    private RelativeLayout goLayout;
	    private LinearLayout annotationsLayout;
	    private View v;
		/**
		 * The plain title; status prefixes such as download progress are prepended to this value
		 * rather than to the current title text, so repeated updates do not pile up.
		 */
		private String titleTemp;
		private int index;
	    private LayoutInflater mInflater;
	    private String bookId;
	    /**
	     * Whether the description line is expanded; getView resets it to false when a holder is
	     * reused.
	     */
	    private boolean show=false;
	    private ProgressBar progress;
	    private Handler longPressHandler;
	    private Runnable longPressUpdater;
	    /**
	     * Set once a long press has run or a touch was canceled, so the UP that follows is passed
	     * on as a cancel instead of a click.
	     */
	    private boolean handledPress;
	    
	    public ViewHolder(Context context) {
	       mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	    /**
	     * A null id leaves any earlier registration in place. Unregistering before registering
	     * keeps a recycled holder at a single registration, and the map entry is overwritten with
	     * the new id because the holder is the key.
	     */
	    public void setBookId(String bookId) {
	       this.bookId = bookId;
	       if (bookId != null) {	    
	    	   LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
			   LocalBroadcastManager.getInstance(mActivity).registerReceiver(this, new IntentFilter("download-progress-update-broadcasted-message"));
			   holderReceivers.put(this, this.bookId);
	       }
		}
	    
	    /*
	     * Init UI view with view holder
	     */
		public View initHolder(final int position)
		{			
			v = mInflater.inflate(textViewResourceId, null);
			tvBookTitle = (TextView) v.findViewById(R.id.title);
			tvBookAuthor = (TextView) v.findViewById(R.id.author);
			tvBookDuration = (TextView) v.findViewById(R.id.duration);
			tvDescription = (TextView) v.findViewById(R.id.description);
	        loadMoreLayout = (LinearLayout) v.findViewById(R.id.loadmorelayout);
	        titleLayout = (LinearLayout) v.findViewById(R.id.tittlelayout);
	        showBooksItemLayout = (LinearLayout) v.findViewById(R.id.show_books_item_layout);
	        itemLayout= (LinearLayout) v.findViewById(R.id.item_layout);
	        annotationsLayout = (LinearLayout) v.findViewById(R.id.annotations_layout);
			ivContentIcon = (ImageView) v.findViewById(R.id.content_icon);
			checkBox_IV = (CheckBox) v.findViewById(R.id.checkboxIV1);
			infoButton = (ImageButton) v.findViewById(R.id.btn_info);
			infoLayout = (RelativeLayout) v.findViewById(R.id.layout_info);
			goButton = (ImageButton) v.findViewById(R.id.btn_go);
			goLayout = (RelativeLayout) v.findViewById(R.id.layout_go);
			// A generic description is set first; getView replaces it with the row's dynamic
			// description once a book is bound.
			v.setContentDescription(mFragment.getString(R.string.accessibility_setting_summary));
			// A position past the list is the load-more row: the view is returned without any
			// listeners, which leaves longPressHandler null, the signal getView uses to refuse
			// reusing this view for a book.
			if (position >= bookItems.size()) {
				v.setTag(this);
				return v;
			}
			final BardBook bardBook = bookItems.get(position);
			// Magazine-title rows only navigate on a tap; all other rows get the long-click, touch
			// and holder click handling below.
			if (!bardBook.isFromBrowseMagazine()) {
			v.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					log.debug("onLongClick()");				
					
					return false;
				}
				
			});
			}				
			if (!bardBook.isFromBrowseMagazine()) {
			
			v.setOnClickListener(this);
			} else {
				// Tapping a magazine title opens a book list for that magazine in place of this
				// list. The audio title list asks for audio books and every other type asks for
				// braille, and the title's base file name and display title go in as the two
				// browse keys.
				v.setOnClickListener(new View.OnClickListener() {
					String typeOfBook = mTypeOfBook;
					
					@Override
					public void onClick(View v) {
						new Thread() {
							@Override
							public void run() {
								FragmentManager fragmentManager = mFragment.getParentFragmentManager(); 
								if (fragmentManager != null) {
									mGetAndShowBooksFragment = GetAndShowBooksFragment.newInstance("");
									Bundle bundle = new Bundle();
									
									if (typeOfBook.equals("BROWSE_LIST_MAG_TITLES_AUDIO")) {
										bundle.putString("TYPE_OF_GET_BOOK", "BROWSE_BOOKS_BYMAG_TITLE_AUDIO");
									} else
									{
										bundle.putString("TYPE_OF_GET_BOOK", "BROWSE_BOOKS_BYMAG_TITLE_BRAILLE");
									}
									// Reads the holder's current book, which getView updates on
									// every bind, rather than the book captured when the row was
									// inflated.
									bundle.putString("browse_mag_title" ,ViewHolder.this.bardBook.getBaseFileName());
									bundle.putString("browse_mag_title2" ,ViewHolder.this.bardBook.getTitle());
									mGetAndShowBooksFragment.setArguments(bundle);
									
						    		((ListFragmentInterface) mFragment).saveScrollPosition(position);
									
									FragmentTransaction transaction = fragmentManager.beginTransaction();
									transaction.addToBackStack(null);
									transaction.replace(((ListFragmentInterface) mFragment).getContainerViewID(), mGetAndShowBooksFragment);
				    		        transaction.commit(); 
								}
							}
						}.start();
					}
				});
			}
						
				if (!bardBook.isFromBrowseMagazine()) {
		v.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
                // ACTION_DOWN arms the long-press runnable and UP or CANCEL disarms it. Returning
                // false lets the normal click and long-click handling run as well, except that an
                // UP after a handled long press is passed on as a cancel.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	log.debug("onTouch: DOWN, pointerCount: " + event.getPointerCount());
					handledPress = false;
					// The long-press action runs only if the finger stays down for 400 ms without
					// an UP or CANCEL removing it.
					longPressHandler.postDelayed(longPressUpdater, 400);
                    break;
                case MotionEvent.ACTION_MOVE:
                	log.debug("onTouch: MOVE");
                    break;
                case MotionEvent.ACTION_UP:
            		log.debug("onTouch: UP");
            		longPressHandler.removeCallbacks(longPressUpdater);
            		if (!handledPress) {
            			log.debug("onTouch: fallback to click action");
            		} else {
            			event.setAction(MotionEvent.ACTION_CANCEL);
            			log.debug("onTouch: already handled");            			
            		}
                	break;
                case MotionEvent.ACTION_CANCEL:
                	log.debug("onTouch: CANCEL, canceling...");
					longPressHandler.removeCallbacks(longPressUpdater);
					handledPress = true;
                	break;
                default:
                	log.debug("onTouch: action: " + event.getAction());
                	break;
                }
                
				return false;
			}}
        );
				}
		// Created on the looper of the thread running initHolder, which is where getView runs, so
		// the long-press runnable and its re-posts run there too.
		longPressHandler = new Handler(Looper.myLooper());
		// Runs 400 ms after a touch down. It does nothing in checkbox mode, and otherwise either
		// opens the info screen or downloads the book straight into the last used folder.
		longPressUpdater = new Runnable() {
			public void run() {
				log.debug("******* do long press action *********");
				final BardBook bardBook = ViewHolder.this.bardBook;

				if (checkBox_IV.getVisibility() == View.VISIBLE) {
					return;
				}
				// a book already on the bookshelf without a download record only shows its info screen
				boolean doShowBookInfoScreen = false;
				
				// Only id, type and format are filled in, which is all the shelf existence check
				// is given.
				BookshelfItem bookshelfItem = new BookshelfItem();
				bookshelfItem.setBookId(bardBook.getBookId());
				bookshelfItem.setBookType(bardBook.getItemType());
				bookshelfItem.setBookFormat(bardBook.getItemFormat());
				if (BookshelfService.getInstance(mActivity).isBookExists(bookshelfItem)) {
					BookdownloadDao bookdownloadDao = new BookdownloadDao(mActivity);
					Bookdownload dbdl = bookdownloadDao.getBookdownload(bardBook.getBookId());
					if (dbdl == null) {
						doShowBookInfoScreen = true;
					}
				}
				if (!doShowBookInfoScreen) {
					// On a missing download field, the book is fetched, the fields are copied and
					// this runnable is posted again once all are set. A null fetch result ends the
					// long press with getBookByID's failure alert.
					if (bardBook != null && !checkBookIsDownloadEnable(bardBook)) {
						getBookByID(bardBook, new getBookByIDCallback() {
							@Override
							public void onEvent(BardBook bardBook2, int status) {
								if (bardBook2 != null) {
									bardBook.setItemURL(bardBook2.getItemURL());
									bardBook.setWishList(bardBook2.getWishList());
									bardBook.setUrlExpiresUTC(bardBook2.getUrlExpiresUTC());
									if (checkBookIsDownloadEnable(bardBook)) {
										longPressHandler.post(longPressUpdater);
									} else {
										AppUtils.showAlertMessage(mActivity, R.string.book_is_not_available);
									}
								}
							}});
						handledPress = true;
						return;	
					}
					// The destination is the last folder downloaded to for this type and format,
					// or else the first root category; with no categories at all the info screen
					// opens instead.
					BookshelfItem bookFolder_long_tap = getDownloadFolder(index);
					if (bookFolder_long_tap != null) {
						goButton.setVisibility(View.GONE);
						executeDirectDownload(index, bookFolder_long_tap);
					} else {
						doShowBookInfoScreen = true;
					}
				}
				if (doShowBookInfoScreen) {
					showBookInfoScreen(index);
				}
				// Marks the press handled before the delayed long click, so the touch UP that ends
				// this press is passed on as a cancel.
				handledPress = true;
				// After 250 ms the row's own long click is fired, which runs the long-click
				// listener set above for non-magazine rows.
				new Handler(Looper.myLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						v.performLongClick();
					}					
				}, 250);
			}
		};
		handledPress = false;

				// Like the long press, a book missing its download fields is refetched first. When
				// all three arrive the click is replayed on the button; a null fetch result leaves
				// only getBookByID's failure alert, and the info screen does not open.
				v.findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {								
						final BardBook bardBook = ViewHolder.this.bardBook;
						if (bardBook != null && !checkBookIsDownloadEnable(bardBook)) {
	    					getBookByID(bardBook, new getBookByIDCallback() {
								@Override
								public void onEvent(BardBook bardbook2, int status) {
									if (bardbook2 != null) {
										bardBook.setItemURL(bardbook2.getItemURL());
										bardBook.setWishList(bardbook2.getWishList());
										bardBook.setUrlExpiresUTC(bardbook2.getUrlExpiresUTC());
										if (checkBookIsDownloadEnable(bardBook)) {
											// Here v is the info button itself, and findViewById
											// matches the view's own id, so this replays the click
											// on the same button.
											v.findViewById(R.id.btn_info).callOnClick();
										} else {
											AppUtils.showAlertMessage(mActivity, R.string.book_is_not_available);
										}
									}
								}});
	    					return;	
						}
						showBookInfoScreen(index);
					}

				});
				final TextView tvAnnotations = (TextView) v.findViewById(R.id.list_item_get_books_annotations);
				// One beep player per row, created at inflate time and used by the info button's
				// long-click listener below.
				final BeepPlayer beepPlayer = new BeepPlayer(CustomApplication.getContext(), R.raw.beep, R.raw.beep_dull, R.raw.double_beep);
				
		        // With accessibility on, a long press swaps the row for its annotations. The text
		        // view gets the item layout's inner height, its height minus top and bottom
		        // padding, so the row keeps its size, and text that overflows ends with an
		        // ellipsis. The long press is consumed whether or not accessibility is on.
		        v.findViewById(R.id.btn_info).setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						AccessibilityManager am = (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
						boolean isAccessibilityEnabled = am.isEnabled();
						if (isAccessibilityEnabled) 
						{
							// Reads the book at the holder's current index, so it follows
							// recycling.
							BardBook bardBook = bookItems.get(index);
							String annotations = bardBook.getAnnotationsInText();
							if (annotations.length() == 0)
							{
								speakText(CustomApplication.getContext().getString(R.string.No_Annotations));
							} else {
								beepPlayer.doBeep();
								int itemLayoutHeight = itemLayout.getHeight() - itemLayout.getPaddingTop() - itemLayout.getPaddingBottom();
								tvAnnotations.setHeight(itemLayoutHeight);
								tvAnnotations.setText(annotations);
								tvAnnotations.setEllipsize(TextUtils.TruncateAt.END);
								itemLayout.setVisibility(View.GONE);
								annotationsLayout.setVisibility(View.VISIBLE);
								// Focus moves to the annotations, and the rest of the row is
								// hidden from accessibility until a tap or loss of focus restores
								// it.
								annotationsLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
								showBooksItemLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
							}
						}
						return true;
					}
		        	
		        });
		        
		        annotationsLayout.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						BardBook bardBook = bookItems.get(index);
						itemLayout.setVisibility(View.VISIBLE);
						annotationsLayout.setVisibility(View.GONE);
						showBooksItemLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
					}
		        	
		        });
		        
				v.findViewById(R.id.btn_go).setOnClickListener(this);
				v.setTag(this);
				return v;
			}
			
			public void setBardBook(BardBook bardBook) {
				this.bardBook = bardBook;
			}
			
			/**
			 * Rebuilds the row's spoken description from what is visible now; callers run it after
			 * changing the title, checkbox or expansion.
			 */
			public void updateAccessibilityText() {
				v.setContentDescription(getDynamicContentDescription());
			}

			private void toggle() {
				// An empty description leaves the row unchanged; otherwise the line flips between
				// shown and hidden and the spoken description is refreshed.
				if (tvDescription.getText().equals("")) return;
				
				if (!show) {
					tvDescription.setVisibility(View.VISIBLE);
					show = true;
				} else {
					tvDescription.setVisibility(View.GONE);
					show = false;
				}				
				updateAccessibilityText();
			}
	
			/**
			 * Show Book Info screen with position in book list passed in
			 * @param position The position in book list
			 */
			public void showBookInfoScreen(int position) {
				// Builds the info screen's arguments from the book at position and opens it in
				// place of this list.
				BardBook bardBook2 = bookItems.get(position);
				
				mBookInfoFragment = new BookInfoFragment();
				Bundle bundle = new Bundle();
				bundle.putString("BOOK_TO_LISTEN_ID",bardBook2.getFullBookId());
				bundle.putString("BOOK_TO_LISTEN_TITLE", bardBook2.getTitle());
				bundle.putString("BOOK_TO_LISTEN_AUTHOR", bardBook2.getAuthor());
				// Without a single narrator, the narrators list is joined with ", ", so two
				// narrators become "A, B".
				if (bardBook2.getNarrator() != null) {
					bundle.putString("BOOK_TO_LISTEN_NARRATOR", bardBook2.getNarrator());
				} else {
					bundle.putString("BOOK_TO_LISTEN_NARRATOR", String.join(", ", bardBook2.getNarrators()));
				}
				
				bundle.putString("TYPE_OF_GET_BOOK", mTypeOfBook);
				bundle.putString("BOOK_TO_LISTEN_TYPE",bardBook2.getItemType());
				bundle.putString("BOOK_TO_LISTEN_FORMAT" , bardBook2.getItemFormat());	
				
				bundle.putString("BOOK_TO_LISTEN_TOTAL_TIME", bardBook2.getFormattedReadingTime());
				// The total time in milliseconds is always sent as "0" from this list.
				bundle.putString("BOOK_TO_LISTEN_TOTAL_TIME_IN_MS", "0");
				bundle.putString("BOOK_TO_LISTEN_DESC", bardBook2.getAnnotationsInText());
				bundle.putString("BOOK_TO_LISTEN_NUM_OF_VOLUMES", bardBook2.getBrailleVolumes());
				bundle.putString("BOOK_TO_LISTEN_BOOK_INFO_FROM", "getBooks");
				bundle.putString("BOOK_TO_LISTEN_SUBJECT", bardBook2.getSubject());
				bundle.putString("BOOK_TO_LISTEN_SERIESITEM", bardBook2.getSeriesItem());
				bundle.putString("BOOK_TO_LISTEN_SIZE", bardBook2.getFileSize());
				// For a magazine's book list one label is sent, subscribe or unsubscribe, chosen
				// by whether the magazine is in the subscription list. Otherwise there is one
				// label per series, so a book in two series gets two labels and a book in none
				// gets an empty array.
				if (mTypeOfBook.equals("BROWSE_BOOKS_BYMAG_TITLE_AUDIO") || mTypeOfBook.equals("BROWSE_BOOKS_BYMAG_TITLE_BRAILLE")) {
	    			String[] subscriptions = new String[1];
					boolean magazineSubscribed =  RESTSubscription.getInstance().searchMagazineFromSubscriptionList(browseMagTitle, magTitle);
					if(magazineSubscribed)
						subscriptions[0] = mFragment.getString(R.string.unsubscribe_from_magazine_text);
					else
						subscriptions[0] = mFragment.getString(R.string.subscribe_to_magazine_text);
					bundle.putStringArray("BOOK_TO_LISTEN_SUBSCRIPTIONS", subscriptions);
					bundle.putString("browse_mag_title" ,browseMagTitle);
					bundle.putString("browse_mag_title2" ,magTitle);
				} else {
	    			String[] subscriptions = new String[bardBook2.getSeries().size()];		
					for(int i = 0; i < subscriptions.length; i = i + 1) {
						boolean seriesSubscribed =  RESTSubscription.getInstance().searchBookSeriesFromSubscriptionList(bardBook2.getSeries().get(i));
						if(seriesSubscribed)
							subscriptions[i] = mFragment.getString(R.string.unsubscribe_from_series_text);
						else
							subscriptions[i] = mFragment.getString(R.string.subscribe_to_series_text);					
					}
					bundle.putStringArray("BOOK_TO_LISTEN_SUBSCRIPTIONS", subscriptions);
				}
				bundle.putString("BOOK_TO_LISTEN_ISSUE", bardBook2.getIssue());
				// The position sent is the holder's bound index, not the position argument; both
				// callers pass index, so the two agree.
				bundle.putInt("BOOK_INFO_POSITION", this.index);
				bundle.putString("BOOK_TO_LISTEN_WISHLIST", bardBook2.getWishList());
				bundle.putString("BOOK_TO_LISTEN_ITEMURL", bardBook2.getItemURL());
				bundle.putString("BOOK_TO_LISTEN_URL_EXPIRES_UTC", bardBook2.getUrlExpiresUTC());
				mBookInfoFragment.setArguments(bundle);
				
	    		((ListFragmentInterface) mFragment).saveScrollPosition(position);
				
				FragmentManager fragmentManager = mFragment.getParentFragmentManager(); 
				if (fragmentManager != null) {
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					// Replaces the list's container and adds the change to the back stack, so back
					// returns to this list; onBackPressed can also pop it.
					transaction.replace(((ListFragmentInterface) mFragment).getContainerViewID(), mBookInfoFragment);
					transaction.addToBackStack(null);
					transaction.commit(); 
				}
			}

			/**
			 * Find the download folder
			 * @param position The position in book list
			 * @return The download folder in BookShelf
			 */
			public BookshelfItem getDownloadFolder(int position) {
				// Picks the root category whose file id matches the last folder downloaded to for
				// this type and format. If several match the last one wins, and if none match the
				// first category is used. For example, categories with ids 4, 9 and 12 give 9 when
				// the last folder is 9 and 4 when it is 7. Returns null when there are no root
				// categories.
				BardBook bardBook2 = bookItems.get(position);
				
				final BookshelfService bkservice = BookshelfService.getInstance(CustomApplication.getContext());
				bkservice.getLastDownloadedFolderParents(bardBook2.getItemType(), bardBook2.getItemFormat());
				int lastDownloadedFolderFileId = bkservice.getLastDownloadedFolder(bardBook2.getItemType(), bardBook2.getItemFormat());
				List<BookshelfItem> bookshelfItemList = bkservice.getBookRootCategory(bardBook2.getItemFormat(),
						bardBook2.getItemType());
				BookshelfItem selectedBookshelfItem = null;
				if(bookshelfItemList!=null && bookshelfItemList.size()>0) {
					for (int i = 0; i < bookshelfItemList.size(); i++) {
						if (lastDownloadedFolderFileId == bookshelfItemList.get(i).getFileId())
							selectedBookshelfItem = bookshelfItemList.get(i);
					}
					if(selectedBookshelfItem==null){
						selectedBookshelfItem = bookshelfItemList.get(0);
					}
				}
				return selectedBookshelfItem;
			}

			/**
			 * Downloads the book at position straight into selectedbookShelf, without the
			 * download-to screen. Touches are blocked and the progress bar is shown on the calling
			 * thread, then a background thread runs the checks and the download. Each return path
			 * calls stopProgressBar, which restores both.
			 */
			public void executeDirectDownload(int position, final BookshelfItem selectedbookShelf) {
                BardBook bardBook = bookItems.get(position);
                final BardBook finalbardBook = bardBook;
		    	mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		    	mProgressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar_show_books);
		    	mProgressBar.setVisibility(View.VISIBLE);
		    	 new Thread() {

	                    public void run() {
	                        if (!AppUtils.hasConnection(CustomApplication.getContext())) {
		        	        	stopProgressBar();
		        	    		AppUtils.showAlertMessage(mActivity, R.string.msg_no_network_no_download);
		        	        	return;
		        	        }
		        	        if (!AppUtils.isOnWifiWithoutReconnectionCheck(CustomApplication.getContext())) {
		        	        	// downloading over cellular data needs the user's permission
		        	        	if (!AppUtils.allowCellNetwork(CustomApplication.getContext()) && AppUtils.isOnCellular(CustomApplication.getContext())) {
		        	            	stopProgressBar();
		        	            	AppUtils.showAlertMessage(mActivity, R.string.presently_on_cellular);
		        	            	return;
		        	            }
		        	        }
	                        String bookId = finalbardBook.getBookId();
	                        String bookAuthor = null;
	                        // Magazines carry their details where books carry the author.
	                        if (finalbardBook.getItemType() != null && finalbardBook.getItemType().equals("magazine")) {
	                        	bookAuthor = finalbardBook.getDetails();
	                        } else {
	                        	bookAuthor = finalbardBook.getAuthor();
	                        }
	                        String bookName = finalbardBook.getTitle();
	                        String bookType = finalbardBook.getItemType();
	                        String bookFormat = finalbardBook.getItemFormat();
	                        String bookSize = finalbardBook.getFileSize();
	                        String bookFormatReadingTime = finalbardBook.getFormattedReadingTime();
							String bookBrailleVolumes = finalbardBook.getBrailleVolumes();
							String bookSubject = finalbardBook.getSubject();
							String bookSeriesItem = finalbardBook.getSeriesItem();
	                        String bookIssue = finalbardBook.getIssue();
	                        String bookAnnotations = null;
	                        if (finalbardBook.getItemType() != null && !finalbardBook.getItemType().equals("magazine")) {
	                        	// only use annotations if it's not a Magazine
	                        	bookAnnotations = "";
	        					// Annotations and narrators are each joined with tab characters,
	        					// so three annotations become three entries separated by two tabs;
	        					// a null item type leaves annotations null.
	        					for (int i = 0; i < finalbardBook.getAnnotations().size(); i++) {
	        						if (i != 0) { 
	        							bookAnnotations += "\t";
	        						}
	        						bookAnnotations += finalbardBook.getAnnotations().get(i);
	        					}
	                        }
	                        String bookNarrator = "";
	    					for (int i = 0; i < finalbardBook.getNarrators().size(); i++) {
	    						if (i != 0) { 
	    							bookNarrator += "\t";
	    						}
	    						bookNarrator += finalbardBook.getNarrators().get(i);
	    					}
	    					String bookWishList = finalbardBook.getWishList();
	    					String bookItemURL = finalbardBook.getItemURL();
	    					String bookUrlExpiresUTC = finalbardBook.getUrlExpiresUTC();

	    					final BookshelfItem bookShelfItem = new BookshelfItem();
	    					bookShelfItem.setFileAuthor(bookAuthor);
	    					bookShelfItem.setFileName(bookName);
	    					bookShelfItem.setBookId(bookId);
	    					// parent is the destination folder, not the one from the xml
	    					bookShelfItem.setFileParentId(selectedbookShelf.getFileId());
	    					bookShelfItem.setFileType("File");
	    					bookShelfItem.setBookType(bookType);
	    					bookShelfItem.setBookFormat(bookFormat); 
	    					bookShelfItem.setFormatReadingTime(bookFormatReadingTime);
							bookShelfItem.setBrailleVolumes(bookBrailleVolumes);
							bookShelfItem.setSeries(bookSeriesItem);
	    					bookShelfItem.setFileDefiniteName(bookName);
	    					bookShelfItem.setAnnotations(bookAnnotations);
	    					bookShelfItem.setNarrators(bookNarrator);
							bookShelfItem.setSubjects(bookSubject);
							bookShelfItem.setIssue(bookIssue);
							bookShelfItem.setWishList(bookWishList);
							bookShelfItem.setItemURL(bookItemURL);
							bookShelfItem.setUrlExpiresUTC(bookUrlExpiresUTC);
							// The storage location follows the contents-encryption setting.
							if (AppUtils.useContentsEncryption()) {
								bookShelfItem.setBookLocation(AppUtils.getAppExternalStorageContents());
							} else {
								bookShelfItem.setBookLocation(AppUtils.getAppExternalStorageRoot());
							}
	    					// A book already on the shelf in this type and format is not
	    					// downloaded again.
	    					if (BookshelfService.getInstance(CustomApplication.getContext()).isBookExists(bookShelfItem)) {
	    			        	stopProgressBar();
	    			        	AppUtils.showAlertMessage(mActivity, R.string.book_already_on_shelf);
	    			        	return;
	    					}
	    					BookdownloadDao bookdownloadDao = new BookdownloadDao(CustomApplication.getContext());
	    					Bookdownload dbdl = bookdownloadDao.getBookdownload(bookId);
	    					if (dbdl != null) {
	    						// a download record older than a week, or older than a day without progress, is discarded
	    						long originalRequestTime = dbdl.getRequestTime();
	    						long mSecSinceRequest = System.currentTimeMillis() - originalRequestTime;
	    						boolean outOfDate = false;
	    						if (mSecSinceRequest > 604800000L) {
	    							outOfDate = true;
	    						} else if (mSecSinceRequest > 86400000L && dbdl.getPercentComplete() < 1) {
	    							outOfDate = true;
	    						}
	    						// For example, a record from two days ago at 0 percent is
	    						// discarded and the download starts over, while one from two days
	    						// ago at 30 percent stops here and reports its progress.
	    						if (!outOfDate) {
		    			        	stopProgressBar();
		    			        	String errMsg = CustomApplication.getContext().getString(R.string.This_book_is_already_being_downloaded_Present_progress_is_) + dbdl.getPercentComplete();
				    				AppUtils.showAlertMessage(mActivity, errMsg, CustomApplication.getContext().getString(R.string.percent_complete));
					        	    return;
	    						} else {
	    							// Both the queue entry and the stored record are removed
	    							// before a new download starts for the same id.
	    							BookdownloadService.delQueue(bookId);
	    							bookdownloadDao.deleteBookdownload(bookId);
	    						}
	    					}
	                        RESTBookDownloadHelper helper = new RESTBookDownloadHelper(CustomApplication.getContext(), 
	                        		bookShelfItem,
	                        		bookSize);
				        	// The helper is given the shelf item and the size text, and the
				        	// progress bar is hidden once downloadBook returns.
				        	helper.downloadBook();
							Thread.yield();
	                        stopProgressBar();
	                    }
				}.start();
			}
				
			/**
			 * True only when the item URL, wish list and URL expiry are all non-null; any null
			 * sends the caller through getBookByID first.
			 */
			private boolean checkBookIsDownloadEnable(BardBook bardBook2) {
				if (bardBook2.getItemURL() == null) {
					return false;
				} else if (bardBook2.getWishList() == null) {
					return false;
				} else if (bardBook2.getUrlExpiresUTC() == null) {
					return false;
				}
				return true;
			}

			/**
			 * The user method to get Book By ID.
			 * @param bk The book
			 * @param callback The callback function defined by caller
			 */
			public void getBookByID(BardBook bk, final getBookByIDCallback callback) {
				// Queues a POST to the by-id endpoint through RESTWorker and reports through
				// callback once the work finishes. The result is observed on the fragment view's
				// lifecycle, so it only arrives while that view's lifecycle is active.
				String URI = AppUtils.getBARDUrlString(CustomApplication.getContext(), AppUtils.getApiServerUrl(CustomApplication.getContext()));
				URI += CustomApplication.getContext().getString(R.string.nls_bard_byid_rest_url);
				// Ids that begin with "US-NLS-" and not "BR" replace only the [BOOK_ID]
				// placeholder; all others replace the whole uid:[BOOK_ID] token. Either way the id
				// is URL-encoded.
				if (!bk.getBookId().startsWith("BR") && bk.getBookId().startsWith("US-NLS-")) {
					URI = URI.replace("[BOOK_ID]", AppUtils.getEncodedUrlParameter(bk.getBookId()));
				} else {
					URI = URI.replace("uid:[BOOK_ID]", AppUtils.getEncodedUrlParameter(bk.getBookId()));
				}
		    	
				Bundle bundle = new Bundle();
				bundle.putString("Credential", SecurityUtil.getUserCredential(mActivity));
				// The credential is sent as a form-style parameter string, "Credential=" followed
				// by its value.
				String params = "Credential=" + bundle.getString("Credential");
				
				Data.Builder bdr = new Data.Builder();
				bdr .putString("gov.welbelio.nls.dtb.EXTRA_URL", URI)
				.putInt(RESTWorker.EXTRA_HTTP_VERB, RESTWorker.POST)
				.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", params)
				;
				final WorkManager wm = WorkManager.getInstance(mActivity);
				// ...then create a OneTimeWorkRequest that uses those arguments
				OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(RESTWorker.class)
				.setInputData(bdr.build())
				.build();

				wm.enqueue(r);
				UUID requestId = r.getId();
				// LiveData may deliver several states; only a finished one, succeeded, failed or
				// canceled, is acted on.
				wm.getWorkInfoByIdLiveData(requestId).observe(mFragment.getViewLifecycleOwner(), new Observer<WorkInfo>() { 
					@Override
					public void onChanged(WorkInfo o)
					{
						if (o != null && o.getState().isFinished()) 
						{
							BardBook book;
							// The worker's output holds only a key. The body text is taken from
							// RESTWorker's shared map and its entry removed, so each result is
							// read once.
							int status = o.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
							String RESTresultHashCode = o.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
							String resultStr = RESTWorker.resultHashMap.get(RESTresultHashCode);
							RESTWorker.resultHashMap.remove(RESTresultHashCode);

							book = null;
							if (status == HttpURLConnection.HTTP_OK) {
								// a 200 response may still carry system messages
								if (resultStr != null) {
									if (resultStr.contains("<systemmessage>")) {
										ResponseParser resp = new ResponseParser();
										HashMap<Integer, HashMap<Integer, String>> sysMsgMap = resp.parse(resultStr).getSystemMessages();
										if (sysMsgMap != null && sysMsgMap.size() > 0) {
											SecurityUtil.showSystemMessages(mActivity, sysMsgMap, new SecurityUtil.systemMessageCallback() {
												@Override
												public void onResult(boolean done) {
													// do nothing
												}}
											);
										}
									}
									// The first parsed book is the result. An empty or null parse,
									// like a missing body, shows the failure alert and leaves book
									// null.
									BookParser bookparser = new BookParser();
									List<BardBook> books = bookparser.getBooks(resultStr);
									if (books == null || books.size() == 0) {
										v.post(new Runnable() {
											@Override
											public void run() {
								        	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.books_retrieve_failed);
								        	    stopProgressBar();
											}
							        	});
									} else {
										book = books.get(0);
									}
								} else {
									v.post(new Runnable() {
										@Override
										public void run() {
							        	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.books_retrieve_failed);
							        	    stopProgressBar();
										}
						        	});
								}
							} else if (status == -99) {
								// Status -99 and any status not listed get the generic failure
								// alert, and -1 gets the no-network alert; each alert also hides
								// the progress bar.
								v.post(new Runnable() {
									@Override
									public void run() {
						        	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.books_retrieve_failed);
						        	    stopProgressBar();
									}
					        	});
							} else if (status == -1) {
								v.post(new Runnable() {
									@Override
									public void run() {
						        	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.msg_no_network);
						        	    stopProgressBar();
									}
					        	});
							} else {
								v.post(new Runnable() {
									@Override
									public void run() {
						        	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.books_retrieve_failed);
						        	    stopProgressBar();
									}
					        	});
							}
							// The callback runs for every finished request, with null on any
							// failure, so callers must handle a null book; the alerts above are
							// posted to the row separately.
							callback.onEvent(book, status);
						}
					}});
			}


	    //Update UI when user click the Download Button
	    @Override    	
	    public void onClick(View v) {
	    	// In checkbox mode a tap toggles the book's check instead of downloading. The checkbox
	    	// listener is detached while the box is set, so the change is announced once here and
	    	// not a second time by the listener.
	    	if(isCheckable)
	    	{
		        ViewHolder holder = (ViewHolder) v.getTag();
		        final ViewHolder finalHolder = holder;
		        // The book comes from this holder's bound index.
		        final BardBook book = bookItems.get(index);
		        CompoundButton.OnCheckedChangeListener oncheckedchangelistener = new CompoundButton.OnCheckedChangeListener() {
	                    public void onCheckedChanged(
	                    		CompoundButton compoundbutton, boolean isChecked) {
	                    	speakCheckboxState(isChecked, book);
	                        setCheckboxTalkback(book, finalHolder);
	                	
	                    }
	            };
	            holder.checkBox_IV.setOnCheckedChangeListener(null);
	            
	        	book.setChecked(!book.isChecked());
	            speakCheckboxState(book.isChecked(), book);
	        	setCheckboxTalkback(book, holder);
	           	holder.checkBox_IV.setChecked(book.isChecked());
	           	holder.checkBox_IV.setOnCheckedChangeListener(oncheckedchangelistener);
	           	holder.updateAccessibilityText();
		    }	
	    	else {

		    	// Touches are blocked before any refetch. The replayed click blocks them again,
		    	// and stopProgressBar releases them on failure.
		    	mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		    	mProgressBar = (ProgressBar) mActivity.findViewById(R.id.progressBar_show_books);
		    	mProgressBar.setVisibility(View.VISIBLE);

				// When the download URL, wish list or expiry is missing, the book is fetched
				// again. Its three fields are copied over and the click is replayed once all are set. Touches stay
				// blocked until the replay finishes or the fetch fails and calls stopProgressBar.
				if (bardBook != null && !checkBookIsDownloadEnable(bardBook)) {
					getBookByID(bardBook, new getBookByIDCallback() {

						@Override
						public void onEvent(BardBook bardBook2, int status) {
							if (bardBook2 != null) {
								bardBook.setItemURL(bardBook2.getItemURL());
								bardBook.setWishList(bardBook2.getWishList());
								bardBook.setUrlExpiresUTC(bardBook2.getUrlExpiresUTC());
								if (checkBookIsDownloadEnable(bardBook)) {
									v.callOnClick();
								} else {
									AppUtils.showAlertMessage(mActivity, R.string.book_is_not_available);
									stopProgressBar();
								}
							}
						}});
					return;
				}
				new Thread() {
					@Override
					public void run() {
						try {
							if (bardBook == null) {
								v.post(new Runnable() {
									@Override
									public void run() {
										stopProgressBar();
									}
								});
								return;
							}
							// A book with neither title nor size is treated as unavailable.
							if (bardBook.getTitle() == null && bardBook.getFileSize() == null) {
								v.post(new Runnable() {
									@Override
									public void run() {
										AppUtils.showAlertMessage(mActivity, R.string.book_is_not_available);
										stopProgressBar();
									}
								});
								return;
							}

							final BookshelfItem bookshelfItem = new BookshelfItem();
							bookshelfItem.setBookId(bardBook.getBookId());
							bookshelfItem.setBookType(bardBook.getItemType());
							bookshelfItem.setBookFormat(bardBook.getItemFormat());
							BookshelfService bookshelfService = BookshelfService.getInstance(mActivity);
							Bookdownload bookdownload = null;
							// A shelved book without a download record is finished. It opens in
							// the now-reading screen when it is available; otherwise the tap does
							// nothing more.
							if (bookshelfService.isBookExists(bookshelfItem)) {
								BookdownloadDao bookdownloadDao = new BookdownloadDao(mActivity);
								bookdownload = bookdownloadDao.getBookdownload(bardBook.getBookId());
								if (bookdownload == null) {

									if (bookshelfService.getBook(bardBook.getBookId(), bardBook.getItemType(), bardBook.getItemFormat()).isBookAvailable()) {
										v.post(new Runnable() {
											@Override
											public void run() {
												((ListFragmentInterface) mFragment).onBookSelectedToNowReading(bardBook.getBookId());
											}
										});
									}
									return;
								}
							}

							// Connectivity and cellular permission are checked before free space,
							// and each failure shows its alert on the UI thread.
							if (!AppUtils.hasConnection(mActivity)) {
								v.post(new Runnable() {
									@Override
									public void run() {
										AppUtils.showAlertMessage(mActivity, R.string.msg_no_network_no_download);
										stopProgressBar();
									}
								});
								return;
							}

							if (!AppUtils.isOnWifiWithoutReconnectionCheck(mActivity)) {
								// downloading over cellular data needs the user's permission
								if (!AppUtils.allowCellNetwork(mActivity) && AppUtils.isOnCellular(mActivity)) {
									v.post(new Runnable() {
										@Override
										public void run() {
											AppUtils.showAlertMessage(mActivity, R.string.presently_on_cellular);
											stopProgressBar();
										}
									});
									return;
								}
							}
							long spaceNeeded = bardBook.getFileSizeLong();
							log.debug("spaceNeeded - original book size:" + spaceNeeded);
							if (spaceNeeded == 0) {
								log.debug("since BARD returns the size of the book as zero, defaulting to 24MB/48MB Braille.");
								spaceNeeded = 12582912L; // 12MB, doubled for audio and quadrupled for braille below
							}
							// Free space needed is the size doubled for audio and quadrupled for
							// braille, so 100 MB of braille needs 400 MB. A reported size of zero
							// is taken as 12 MB, which gives 24 MB for audio and 48 MB for
							// braille.
							long doubleToGetBufferedSize = spaceNeeded * (bardBook.getItemFormat().equals("braille") ? 4 : 2);
							if (!AppUtils.isEnoughSpace(doubleToGetBufferedSize)) {
								v.post(new Runnable() {
									@Override
									public void run() {
										AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.not_enough_internal);
										stopProgressBar();
									}
								});
								return;
							}
							// Without a credential, even after an automatic login attempt, or with
							// no logged-in user, the tap ends with no message; only the finally
							// block below runs.
							if (SecurityUtil.getUserCredentialWithAutoLogin(mActivity) == null ||
									!AppData.isUserLoggedIn()) {
								return;
							}
							// With no download record, the download-to screen opens on the UI
							// thread so a destination can be picked.
							if (bookdownload == null) {
								v.post(new Runnable() {
									@Override
									public void run() {
										showDownloadtoDialog(bardBook, index);

									}
								});

							} else {
								// resume or pause an existing download
								if (bookdownload.getPercentComplete() != -1) {
									// An existing download toggles by queue state: waiting or
									// paused resumes it, and running below 100 percent pauses it.
									// A record with no queue entry changes nothing, and a record
									// at -1 reports the book as unavailable.
									BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(bardBook.getBookId());
									if (queue != null) {
										if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_WAIT) {
											BookdownloadService.resumeQueue(bardBook.getBookId());
										} else
										 if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_ING && bookdownload.getPercentComplete() < 100) {
											BookdownloadService.pauseQueue(bardBook.getBookId());
										} else if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE) {
											BookdownloadService.resumeQueue(bardBook.getBookId());
										}
									}
								} else {
									v.post(new Runnable() {
										@Override
										public void run() {
											AppUtils.showAlertMessage(mActivity, R.string.book_is_not_available);
										}
									});
								}

							}

						} finally {
							// Runs on every exit from the try, including the early returns above,
							// so the progress bar is hidden and touches are restored whichever
							// path was taken.
							v.post(new Runnable() {
								@Override
								public void run() {
									stopProgressBar();
									mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
								}
							});
						}
					}
				}.start();
	    	}
	   }
	    
		/**
		 * Posts to the UI thread, so background threads can call it; it hides the bar if one was
		 * looked up and lets the window take touches again.
		 */
		private void stopProgressBar() {
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
	    		 	if (mProgressBar != null) {
	    		 		mProgressBar.setVisibility(View.GONE);
	    		 	}
    		 		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				}});
		}


		public TextView getTvBookTitle() {
			return tvBookTitle;
		}

	
	    public TextView getTvBookAuthor() {
			return tvBookAuthor;
		}


		public TextView getTvBookDuration() {
			return tvBookDuration;
		}
		
		public TextView getTvDescription() {
			return tvDescription;
		}
		
		public ImageView getIvContentIcon() {
			return ivContentIcon;
		}

		/**
		 * Receives every progress broadcast but acts only on those whose bookid extra equals this
		 * holder's id; any message while either id is null is ignored. Any exception is logged and
		 * swallowed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String messageBookId = intent.getStringExtra("bookid");
				if ((bookId == null) || (messageBookId == null)) {
	    			return;
	    		}
				if (bookId.equals(messageBookId)) {
					// While contents encryption is on, a message with both file counts reports
					// encryption progress. Equal counts restore the contrast colors and the plain
					// title; otherwise the row turns grey and gets a prefix, so 3 and 10 give
					// "3/10" followed by the encrypted label and the title.
					if (AppUtils.useContentsEncryption()) {
						int encryptedFileCount = intent.getIntExtra("encvrypted", -1);
						int unencryptedFileCount = intent.getIntExtra("unencrypted", -1);
						if (encryptedFileCount != -1 && unencryptedFileCount != -1) {
							if (encryptedFileCount == unencryptedFileCount) {
								String progress = AppUtils.getContrast(CustomApplication.getContext());
								// Text color follows the contrast setting, and an unrecognised
								// setting keeps the black-and-white color.
								int txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_bw_text);
								if(progress.equals("Black & White")){
									txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_bw_text);
								}else if(progress.equals("White & Black")){
									txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_wb_text);
								}else if(progress.equals("Black & Yellow")){
									txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_by_text);
								}else if(progress.equals("Yellow & Black")){
									txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_yb_text);
								}
								this.tvBookTitle.setTextColor(txtColor);
								this.tvBookAuthor.setTextColor(txtColor);
								this.tvBookDuration.setTextColor(txtColor);
								this.tvBookTitle.setText(titleTemp);
							} else {
								this.tvBookTitle.setTextColor(Color.GRAY);
								this.tvBookAuthor.setTextColor(Color.GRAY);
								this.tvBookDuration.setTextColor(Color.GRAY);
								this.tvBookTitle.setText(encryptedFileCount + "/" + unencryptedFileCount + CustomApplication.getContext().getString(R.string._EncryptedCrlf) + titleTemp);
							}
							return;
						}
					}
					// A wish-list message only updates the book and leaves the row as it is.
					String wishList = intent.getStringExtra("wishlist");
					if (wishList != null) {
						bardBook.setWishList(wishList);
						return;
					}
					String percent = intent.getStringExtra("percent");
					String bookStatus = intent.getStringExtra("status");
					boolean skip = false;
					// The queue's state takes precedence over the message. An error (unless the
					// download is still running), waiting or paused sets the title and skips the
					// percent and status handling.
					BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(bookId);
					if (queue != null) {
						if (queue.getError() != BookdownloadService.DownloadQueue.ERROR_NONE) {
							// a running download keeps reporting its progress
							if (queue.getStatus() != BookdownloadService.DownloadQueue.STATUS_ING) {
								tvBookTitle.setText(BookdownloadService.getQueueErrorMessage(mActivity, queue.getError()) + "\n" + titleTemp);
								goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_download_160, null));
								skip = true;
							}
						} else if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_WAIT) {
							tvBookTitle.setText(context.getString(R.string.Queued_for_download) + "\n" + titleTemp);
							skip = true;
						} else if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE) {
							tvBookTitle.setText(context.getString(R.string.Download_paused) + "\n" + titleTemp);
							goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_download_160, null));
							goButton.setVisibility(View.VISIBLE);
							skip = true;
						}
					}
					if (!skip) {
						// Percent values starting with "-" are ignored except "-1". Text longer
						// than two characters is a status word, and anything not recognised there
						// counts as complete, which includes "100". "-1" means failure, and
						// shorter values such as "42" show "42% Downloaded", switch the button to
						// pause and move the progress bar.
						if (percent != null && (!percent.startsWith("-") || percent.equals("-1"))) {
							if (percent.length() > 2) {
								if (percent.equalsIgnoreCase("Downloading")) {
									tvBookTitle.setText(CustomApplication.getContext().getString(R.string.downloading) + "\n" + titleTemp);
									goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_pause_160, null));
									goButton.setVisibility(View.VISIBLE);
								} else if (percent.equalsIgnoreCase("Queued for download")) {
									tvBookTitle.setText(CustomApplication.getContext().getString(R.string.Queued_for_download) + "\n" + titleTemp);
									goButton.setVisibility(View.GONE);
								} else if (percent.equalsIgnoreCase("Download paused")) {
									tvBookTitle.setText(CustomApplication.getContext().getString(R.string.Download_paused) + "\n" + titleTemp);
									goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_download_160, null));
									goButton.setVisibility(View.VISIBLE);
								} else {
									tvBookTitle.setText(CustomApplication.getContext().getString(R.string.Download_complete) + "\n" + titleTemp);
								}
							} else if (percent.equals("-1")) {
								tvBookTitle.setText(CustomApplication.getContext().getString(R.string.Download_failed) + "\n" + titleTemp);
							} else {
								tvBookTitle.setText(percent + "% " + CustomApplication.getContext().getString(R.string.Downloaded) + "\n" + titleTemp);
								goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_pause_160, null));
								goButton.setVisibility(View.VISIBLE);
								if (progress != null) {
									progress.setProgress(Integer.parseInt(percent));
								}
							}
						} else {
							// Without a usable percent the status text is shown as it is, and the
							// go button follows it: hidden when queued, unchanged while
							// downloading, a download icon when paused, a play icon when
							// downloaded, and hidden otherwise.
							if (bookStatus != null && bookStatus.length() > 0) {
								tvBookTitle.setText(bookStatus + "\n" + titleTemp);
								if (bookStatus.equalsIgnoreCase("Queued for download")) {
									goButton.setVisibility(View.GONE);
								} else if (!bookStatus.equalsIgnoreCase("Downloading")) {
									if (bookStatus.equalsIgnoreCase("Download paused")) {
										goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_download_160, null));
										goButton.setVisibility(View.VISIBLE);
									} else if (bookStatus.equalsIgnoreCase("Downloaded")) {
										goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_play_160, null));
										goButton.setVisibility(View.VISIBLE);
									} else {
										goButton.setVisibility(View.GONE);
									}
								}
							}
							// A status that mentions an authentication or no-response error asks
							// the user to log in again; OK opens the login activity with the
							// clear-top and new-task flags.
							if (bookStatus != null && (bookStatus.contains(context.getString(R.string.not_authenticated)) ||
									bookStatus.contains(context.getString(R.string.server_did_not_return_response)))) {
								AlertDialog.Builder reloginAlert = new AlertDialog.Builder(mActivity);
								reloginAlert.setMessage(R.string.please_relogin);
								reloginAlert.setPositiveButton(CustomApplication.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										Intent loginIntent = new Intent(mActivity, UserLoginActivity.class);
										loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
										mActivity.startActivity(loginIntent);
									}
								});
								reloginAlert.create().show();
								return;
							}
						}
					}
				}
				// Reached after most updates; the early returns above for encryption, wish list
				// and relogin leave the spoken description as it was.
				updateAccessibilityText();
			} catch (Exception e) {
				log.error("Did not update UI with percent downloadcomplete.", e);
			}
		} 
		
	

	    /**
	     * Get the contentDescription text. It says:
	     * "Book Name,Book Author,Format(if icon visible),Duration(if visible),Checkbox checked/unchecked 
	     * if dynamic CheckBox visible,Description(if expanded)."
	     * 
	     * @return The contentDescription text
	     */
	    private String getDynamicContentDescription()
	    {
	        // Joins the visible parts with newlines, so a visible title, author and duration, with
	        // the checkbox hidden and the description collapsed, give "title\nauthor\nduration".
	        // The format comes from the bound book, so setBardBook must have run first.
	        StringBuffer contentDescriptionBuf = new StringBuffer(128);
	        contentDescriptionBuf.append(tvBookTitle.getText());

	        if (tvBookAuthor.getVisibility() == View.VISIBLE)
	        {
	            contentDescriptionBuf.append("\n");
	            contentDescriptionBuf.append(tvBookAuthor.getText());
	        }
	        if (ivContentIcon.getVisibility() == View.VISIBLE)
	        {
	            contentDescriptionBuf.append("\n");
	            contentDescriptionBuf.append(bardBook.getItemFormat());
	        }

	        if (tvBookDuration.getVisibility() == View.VISIBLE)
	        {
	            contentDescriptionBuf.append("\n");
	            contentDescriptionBuf.append(tvBookDuration.getText());
	        }

	        if (checkBox_IV.getVisibility() == View.VISIBLE)
	        {
	            contentDescriptionBuf.append("\n");
	            if (checkBox_IV.isChecked())
	            {
	            	contentDescriptionBuf.append(CustomApplication.getContext().getString(R.string._Checkbox_checked));
	            }
	            else
	            {
	            	contentDescriptionBuf.append(CustomApplication.getContext().getString(R.string._Checkbox_unchecked));
	            }
	        }

	        if (show)
	        {
	            contentDescriptionBuf.append("\n");
	            contentDescriptionBuf.append(tvDescription.getText());
	        }
	        return contentDescriptionBuf.toString();
	    }

		/**
		 * Unregisters this receiver when the holder is garbage-collected, and only logs any error.
		 */
		@Override
		protected void finalize() {
			try {
				LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this);
			} catch (Exception e) {
				log.error("unable to unregister broadcast receiver", e);
			}
		}
	}

 

    /**
     * Get a view with the specified position in book list.
     * @param position The position in book list
     * @param convertView The view to be reused.
     * @param parent The container viewgroup
     * @return The generated view with information of indicated book
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Positions after the last book never check the holder, so a recycled view is used as it
    	// is for the load-more row.
    	boolean thereIsAnExistingHolder = (convertView != null);
    	ViewHolder holder = null;
    	View v;

        if (position < bookItems.size()) {
            if (thereIsAnExistingHolder) {
                    holder = (ViewHolder) convertView.getTag();
                    // A load-more row has no listeners, so it is not reused for a book.
                    thereIsAnExistingHolder = holder.longPressHandler != null;
            }
        }
    	// A new holder inflates a fresh row; a reused one only collapses its description, and
    	// everything else is bound again below.
    	if(!thereIsAnExistingHolder)
    	{
    		holder = new ViewHolder(mActivity);
    		v = holder.initHolder(position);
    		v.setTag(holder);
    	}

    	else
    	{
    		v=convertView;
    		holder = (ViewHolder) v.getTag();
    		holder.tvDescription.setVisibility(View.GONE);
    		holder.show=false; 
    	}

        /*
         * Show the item view with specified content icon, title, author, reading time,
         * and annotations or hide certain details based on book type.
         */

		if (mTypeOfBook.equals("BROWSE_LIST_MAG_TITLES_AUDIO") || mTypeOfBook.equals("BROWSE_LIST_MAG_TITLES_BRAILLE")) {
			// Magazine-title lists have no info or download buttons. Every other list shows both
			// here, before the state below may hide them again.
			holder.infoLayout.setVisibility(View.GONE);
			holder.goLayout.setVisibility(View.GONE);
		} else {
			holder.infoLayout.setVisibility(View.VISIBLE);
			holder.infoButton.setVisibility(View.VISIBLE);
			holder.goLayout.setVisibility(View.VISIBLE);
			holder.goButton.setVisibility(View.VISIBLE);
		}

       // the position after the last book shows the "load more" row
       if (position >= bookItems.size()) {
		   holder.titleLayout.setVisibility(View.GONE);
		   holder.ivContentIcon.setVisibility(View.GONE);
		   holder.annotationsLayout.setVisibility(View.GONE);
		   holder.loadMoreLayout.setVisibility(View.VISIBLE);
		   // Binding this row passes the last book to the host's updateNewList each time; with no
		   // books the row is hidden.
		   if(bookItems.size() >0){
			   ListFragmentInterface infrag = (ListFragmentInterface) mFragment;
			   infrag.updateNewList(bookItems.get(bookItems.size()-1));

		   }else if(bookItems.size() == 0) {
			   holder.loadMoreLayout.setVisibility(View.GONE);
		   }


		   if(!refreshingVisibleFlg){
			   holder.loadMoreLayout.setVisibility(View.GONE);
			   holder.ivContentIcon.setVisibility(View.GONE);
		   }


	   }else {
		   if (mTypeOfBook.equals("BROWSE_WISH_LIST")
				   || mTypeOfBook.equals("Previous Downloaded Books")
				   || mTypeOfBook.equals("SEARCH_SERVICE_API_RESULT_ALL")) {
			   // Only wish-list, previously downloaded and all-results search lists show the
			   // format icon.
			   holder.getIvContentIcon().setVisibility(View.VISIBLE);
		   } else {
			   holder.getIvContentIcon().setVisibility(View.GONE);
		   }
		   holder.titleLayout.setVisibility(View.VISIBLE);
		   holder.loadMoreLayout.setVisibility(View.GONE);
		   holder.itemLayout.setVisibility(View.VISIBLE);
		   holder.annotationsLayout.setVisibility(View.GONE);
		   final BardBook bardBook = bookItems.get(position);
		   final ViewHolder finalHolder = holder;

		   // Built on each bind, so it speaks for and updates the book now bound to this holder.
		   final CompoundButton.OnCheckedChangeListener oncheckedchangelistener = new CompoundButton.OnCheckedChangeListener() {
	                    public void onCheckedChanged(
	                    		CompoundButton compoundbutton, boolean isChecked) {
	                    	speakCheckboxState(isChecked, bardBook);
	                        setCheckboxTalkback(bardBook, finalHolder);
	                	
	                    }
	            };


		   BookshelfItem foundBook = null;
		   String title = bardBook.getTitle();

           String contrast = AppUtils.getContrast(CustomApplication.getContext());
           // Colors are reset from the contrast setting on every bind, undoing any grey left on a
           // recycled row by an unencrypted copy or by encryption progress.
           int txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_bw_text);
           if(contrast.equals("Black & White")){
               txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_bw_text);
           }else if(contrast.equals("White & Black")){
               txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_wb_text);
           }else if(contrast.equals("Black & Yellow")){
               txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_by_text);
           }else if(contrast.equals("Yellow & Black")){
               txtColor = ContextCompat.getColor(CustomApplication.getContext(),R.color.contrast_yb_text);
           }
           holder.tvBookTitle.setTextColor(txtColor);
           holder.tvBookAuthor.setTextColor(txtColor);
           holder.tvBookDuration.setTextColor(txtColor);

		   // titleTemp and index are updated before any status text is built from them.
		   holder.titleTemp = title;
		   holder.index = position;

		   // Magazine-title rows never look up the shelf, so they always take the not-on-shelf
		   // branch.
		   if (!bardBook.isFromBrowseMagazine()) {
			   foundBook = BookshelfService.getInstance(mActivity).getBook(bardBook.getBookId(), bardBook.getItemType(), bardBook.getItemFormat());
		   }
		   if (foundBook != null) {
			   String addendStatus;
			   if (foundBook.isBookAvailable())
			   {
				   addendStatus = CustomApplication.getContext().getString(R.string.Downloaded);

				   // unencrypted copies are greyed out while contents encryption is on
				   if (AppUtils.useContentsEncryption() && foundBook != null && foundBook.isBookAvailable() && foundBook.isEncrypted() == BookshelfItem.UNENCRYPTED) {
					   addendStatus = CustomApplication.getContext().getString(R.string.not_encrypted);
					   holder.tvBookTitle.setTextColor(Color.GRAY);
					   holder.tvBookAuthor.setTextColor(Color.GRAY);
					   holder.tvBookDuration.setTextColor(Color.GRAY);
				   }
			   } else {
				   // A shelved book that is not yet available gets its status from the download
				   // record: -1 is an unknown error, 100 is complete but not yet available, and 0
				   // to 99 shows the waiting, paused or stopped-error queue state. Otherwise it
				   // shows the percent with a pause button, so 37 gives "37% Downloaded".
				   addendStatus = CustomApplication.getContext().getString(R.string.Download_complete_book_is_not_available_yet_);
				   Bookdownload foundFullDownload = new BookdownloadDao(mActivity).getBookdownload(foundBook.getBookId());
				   if (foundFullDownload != null) {
					   if (foundFullDownload.getPercentComplete() == -1) {
						   addendStatus = CustomApplication.getContext().getString(R.string.Unknown_error_occurred_) ;
						   holder.goButton.setVisibility(View.GONE);
					   } else if (foundFullDownload.getPercentComplete() == 100) {
						   addendStatus = CustomApplication.getContext().getString(R.string.Download_complete_book_is_not_available_yet_) ;
						   holder.goButton.setVisibility(View.GONE);
					   } else if (foundFullDownload.getPercentComplete() >= 0) {
						   boolean qFound = false;
						   BookdownloadService.DownloadQueue foundQueue = BookdownloadService.getQueue(foundBook.getBookId());
						   if (foundQueue != null) {
							   if (foundQueue.getError() != BookdownloadService.DownloadQueue.ERROR_NONE) {
								   // a running download keeps showing its progress
								   if (foundQueue.getStatus() != BookdownloadService.DownloadQueue.STATUS_ING) {
									   addendStatus = BookdownloadService.getQueueErrorMessage(mActivity, foundQueue.getError()); 
									   holder.goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_download_160, null));
									   qFound = true;
								   }
							   } else if (foundQueue.getStatus() == BookdownloadService.DownloadQueue.STATUS_WAIT) {
								   addendStatus = CustomApplication.getContext().getString(R.string.Queued_for_download);
								   holder.goButton.setVisibility(View.GONE);
								   qFound = true;
							   } else if (foundQueue.getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE) {
								   addendStatus = CustomApplication.getContext().getString(R.string.Download_paused) ;
								   holder.goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_download_160, null));
								   holder.goButton.setVisibility(View.VISIBLE);
								   qFound = true;
							   }
						   }
						   if (!qFound) {
							   addendStatus = foundFullDownload.getPercentComplete() + "% " + CustomApplication.getContext().getString(R.string.Downloaded) ;
							   holder.goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_pause_160, null));
							   holder.goButton.setVisibility(View.VISIBLE);
						   }
					   }
				   }
			   }
			   // The status goes on its own line above the title; the play icon appears only when
			   // the status equals "Downloaded", ignoring case.
			   holder.tvBookTitle.setText(addendStatus + "\n"+holder.titleTemp);
			   if (addendStatus.equalsIgnoreCase("Downloaded")) {
				   holder.goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_play_160, null));
				   holder.goButton.setVisibility(View.VISIBLE);
			   }
		   } else {
			   // A book not on the shelf shows its plain title, and outside magazine-title lists
			   // it gets the download button.
			   holder.tvBookTitle.setText(holder.titleTemp);
			   if(mTypeOfBook.equals("BROWSE_LIST_MAG_TITLES_AUDIO") || mTypeOfBook.equals("BROWSE_LIST_MAG_TITLES_BRAILLE")) {
				   holder.titleLayout.setGravity(Gravity.CENTER_VERTICAL);
			   }else {
				   holder.goButton.setBackground(mActivity.getResources().getDrawable(R.drawable.btn_list_download_160, null));
				   holder.goButton.setVisibility(View.VISIBLE);
			   }
		   }

		   // Registers the holder for this book's broadcasts, replacing the registration made for
		   // an earlier book.
		   holder.setBookId(bardBook.getBookId());

		   if (bardBook.getDetails() != null && bardBook.getDetails().trim().length() > 0) {
			   holder.getTvBookAuthor().setText(bardBook.getDetails());
			   holder.getTvBookAuthor().setVisibility(View.VISIBLE);
		   } else {
			   holder.getTvBookAuthor().setVisibility(View.GONE);
		   }

		   if (bardBook.getItemFormat()!=null) {
			    if (bardBook.getItemFormat().equals("braille")) {
				    holder.getIvContentIcon().setImageResource(R.drawable.icon_braille_80);
			    } else {  // audio
				    holder.getIvContentIcon().setImageResource(R.drawable.icon_audio_80);
			    }
		   }
		   // With the "file_latest" sort, a non-empty load date replaces the duration. Otherwise
		   // the row shows the reading time, then a volume count, then nothing: "1" gives the
		   // singular suffix, "3" the plural one, and text that is not a number hides the line.
		   if(sortItem.equals("file_latest") && bardBook.getLoadDateString() != null && !bardBook.getLoadDateString().isEmpty() ){
			   holder.getTvBookDuration().setText(bardBook.getLoadDateString());
			   holder.getTvBookDuration().setVisibility(View.VISIBLE);

		   }else {
			   if (bardBook.getFormattedReadingTime() != null && bardBook.getFormattedReadingTime().trim().length() > 0) {
				   holder.getTvBookDuration().setText(bardBook.getFormattedReadingTime());
				   holder.getTvBookDuration().setVisibility(View.VISIBLE);
			   } else if (bardBook.getBrailleVolumes() != null) {
				   try {
					   int volumesCount = Integer.parseInt(bardBook.getBrailleVolumes());
					   if (volumesCount == 1) {
						   holder.getTvBookDuration().setText(bardBook.getBrailleVolumes() + CustomApplication.getContext().getString(R.string._volume));
						   holder.getTvBookDuration().setVisibility(View.VISIBLE);
					   } else {
						   holder.getTvBookDuration().setText(bardBook.getBrailleVolumes() + CustomApplication.getContext().getString(R.string._volumes));
						   holder.getTvBookDuration().setVisibility(View.VISIBLE);
					   }
				   } catch (NumberFormatException nfe) {
					   holder.getTvBookDuration().setVisibility(View.GONE);
				   }
			   } else {
				   holder.getTvBookDuration().setVisibility(View.GONE);
			   }
		   }
		   if (!bardBook.isFromBrowseMagazine()) {
			   StringBuilder descriptionText = new StringBuilder();
			   descriptionText.append(CustomApplication.getContext().getString(R.string.Book_Id__));
			   String bookId = bardBook.getBookId();
			   // The seven-character "US-NLS-" prefix is dropped, so "US-NLS-DB1234" is shown as
			   // "DB1234".
			   if (bookId.startsWith("US-NLS-")) {
				   descriptionText.append(bookId.substring(7));
			   } else {
				   descriptionText.append(bookId);
			   }
			   String annotations = bardBook.getAnnotationsInText();
			   if (!annotations.equals("")) {
				   descriptionText.append("\n");
				   descriptionText.append(CustomApplication.getContext().getString(R.string.Annotations__));
				   descriptionText.append(annotations);
			   }
			   holder.getTvDescription().setText(descriptionText);
		   }
		   // The old listener is removed before setChecked, so restoring a recycled row's state
		   // does not announce anything or change a book through it.
		   holder.checkBox_IV.setOnCheckedChangeListener(null);
		   holder.checkBox_IV.setChecked(bardBook.isChecked());
		   holder.checkBox_IV.setOnCheckedChangeListener(oncheckedchangelistener);
		   // Checkbox mode hides the info and go buttons and sets the adapter-wide isCheckable
		   // flag.
		   if(PreferenceConnector.readBoolean(mActivity, "isCheckBoxEnable", false))
		   {
			   holder.checkBox_IV.setVisibility(View.VISIBLE);
			   holder.infoButton.setVisibility(View.GONE);
			   holder.goButton.setVisibility(View.GONE);
			   isCheckable = true;
		   }
		   else
		   {
			   holder.checkBox_IV.setVisibility(View.GONE);
			   isCheckable = false;

		   }

		   // The checkbox itself is hidden from accessibility; its state is spoken as part of the
		   // row description instead.
		   holder.checkBox_IV.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		   if (holder.infoButton.getVisibility() == View.VISIBLE) {
			   // The info button reads as the more-info label and title, then author and duration,
			   // each followed by ". ". Empty parts and any equal to "Get Books" are skipped.
			   String accessibilityDescription = CustomApplication.getContext().getString(R.string.More_info__) + holder.tvBookTitle.getText() + ". ";
			   if (holder.tvBookAuthor.getText().length() > 0 && !holder.tvBookAuthor.getText().equals("Get Books")) {
				   accessibilityDescription += holder.tvBookAuthor.getText() + ". ";
			   }
			   if (holder.getTvBookDuration().getText().length() > 0 && !holder.getTvBookDuration().getText().equals("Get Books")) {
				   accessibilityDescription += holder.getTvBookDuration().getText() + ". ";
			   }
			   holder.infoButton.setContentDescription(accessibilityDescription);
		   }

		   // The book is attached last, and the row's spoken description is rebuilt from it.
		   holder.setBardBook(bardBook);
		   holder.updateAccessibilityText();

	   }

		// restore the item layout when accessibility focus leaves the annotations
		LinearLayout showBooksItemLayout = (LinearLayout)v.findViewById( R.id.show_books_item_layout);
		LinearLayout itemLayout = (LinearLayout)v.findViewById( R.id.item_layout);
		LinearLayout annotationsLayout = (LinearLayout)v.findViewById( R.id.annotations_layout);
		// The delegate is replaced on every bind and always passes the event on after any restore.
		v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
				if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
					itemLayout.setVisibility(View.VISIBLE);
					annotationsLayout.setVisibility(View.GONE);
					showBooksItemLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				}
				return super.onRequestSendAccessibilityEvent(host, child, event);

			}
		});



		return v;
	}
    	    	
	/**
	 * Opens the download-to screen with the book's details as arguments; onClick posts it to the
	 * UI thread.
	 */
	private void showDownloadtoDialog(BardBook bbook, int index) {
		
		
		log.debug(">>>>> book Id:"+bbook.getBookId());
		log.debug(">>>>> book type:"+bbook.getItemType());
		log.debug(">>>>> book format:"+bbook.getItemFormat());
	 	
		mBookshelfDownloadToFragment = new BookshelfDownloadToFragment();
		Bundle bundle = new Bundle();
		bundle.putString("BOOKSHELF_BOOK_ID",bbook.getBookId());
        
		if ( bbook.getItemType()!=null && bbook.getItemType().equals("magazine")) {
		        bundle.putString("BOOKSHELF_BOOK_AUTHOR", bbook.getDetails());
		}else
			bundle.putString("BOOKSHELF_BOOK_AUTHOR", bbook.getAuthor());
		
		bundle.putString("BOOKSHELF_BOOK_NAME", bbook.getTitle());
		
        bundle.putString("BOOKSHELF_BOOK_TYPE", bbook.getItemType());
        
        bundle.putString("BOOKSHELF_BOOK_SIZE",bbook.getFileSize());
        
        bundle.putString("BOOKSHELF_BOOK_FORMAT", bbook.getItemFormat());
        bundle.putString("BOOKSHELF_BOOK_FORMAT_READING_TIME", bbook.getFormattedReadingTime());

        bundle.putString("BOOKSHELF_BOOK_BRAIILE_VOLUMES", bbook.getBrailleVolumes());
        bundle.putString("BOOKSHELF_BOOK_SUBJECT", bbook.getSubject());
        bundle.putString("BOOKSHELF_BOOK_SERIESITEM", bbook.getSeriesItem());
        bundle.putString("BOOKSHELF_MAGAZINE_ISSUE",bbook.getIssue());

		bundle.putString("BOOKSHELF_BOOK_WISH_LIST",bbook.getWishList());
		bundle.putString("BOOKSHELF_BOOK_ITEM_URL",bbook.getItemURL());
		bundle.putString("BOOKSHELF_BOOK_URL_EXPIRES_UTC",bbook.getUrlExpiresUTC());

		String bookAnnotations = "";
        if (bbook.getItemType()!=null && !bbook.getItemType().equals("magazine")) {
        	// annotations are only passed on for books, not magazines
            for (int i = 0; i < bbook.getAnnotations().size(); i++) {
                if (i != 0) {
                    bookAnnotations += "\t";
                }
                bookAnnotations += bbook.getAnnotations().get(i);
                   
            }
            bundle.putString("BOOKSHELF_BOOK_ANNOTATION", bookAnnotations);
        }
        // Narrators are always sent, joined with tab characters, while annotations are sent only
        // for non-magazines.
        String bookNarrator = "";
        for (int i = 0; i < bbook.getNarrators().size(); i++) {
            if (i != 0) {
            	bookNarrator += "\t";
            }
            bookNarrator += bbook.getNarrators().get(i);
               
        }
        bundle.putString("BOOKSHELF_BOOK_NARRATOR", bookNarrator);
        
        mBookshelfDownloadToFragment.setArguments(bundle);
        
        ((ListFragmentInterface) mFragment).saveScrollPosition(index);
        
        FragmentManager fragmentManager = mFragment.getParentFragmentManager(); 
		if (fragmentManager != null) {
			int id = ((ListFragmentInterface) mFragment).getContainerViewID();
	    	// A container id of zero or below stops here, after the scroll position was already
	    	// saved and the fragment field set.
	    	if (id <= 0) return;
			
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.addToBackStack(null);
			transaction.replace(id, mBookshelfDownloadToFragment);
			((ListFragmentInterface) mFragment).setBackPressed(true);
			transaction.commit(); 
		}
	}

    public void setBrowseMagTitle(String mag){
    	this.browseMagTitle = mag;
    }

    public void setMagTitle(String mag){
    	this.magTitle = mag;
    }

	public void setRefreshingItemView(Boolean visibleFlg){
	    refreshingVisibleFlg= visibleFlg;
    }
    public void setSortItem(String item){
		sortItem = item;
    }

	/**
	 * Adds a load-more row only when maxCount has reached the host's page size and more books
	 * exist than are loaded. With page size 20, maxCount 20, totalCount 57 and 20 loaded, that
	 * gives 21 rows; a maxCount below the page size always gives just the loaded books.
	 */
	@Override
	public int getCount() {
		int size = 0;
		if (maxCount < ((ListFragmentInterface) mFragment).getPageSize()){
			size = bookItems.size();
		}
        else if (maxCount >= ((ListFragmentInterface) mFragment).getPageSize()) {
		    if (totalCount > bookItems.size()) {
                size = bookItems.size() + 1;
            } else {
                size = bookItems.size();
            }
        }else{
            size = bookItems.size();
        }
        log.debug("countcount "+size);
	    return size;
	}

	@Override
	public Object getItem(int arg0) {
		// Valid only for positions below bookItems.size(); the load-more row has no item.
		return bookItems.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids are not stable across changes to the list.
		return arg0;
	}

	/**
	 * Stores the new check state on the book, then announces checked or unchecked when an
	 * accessibility service is on.
	 */
	private void speakCheckboxState(boolean isChecked, BardBook book) {
		AccessibilityManager am = (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = am.isEnabled();
		
		if (book != null) {
			book.setChecked(isChecked);		
		}
		      if (isAccessibilityEnabled)
		      {
		            if(isChecked)
		            {
		            	speakText(CustomApplication.getContext().getString(R.string.Checkbox_checked));
		            }
		            else
		            {
		            	speakText(CustomApplication.getContext().getString(R.string.Checkbox_unchecked));
		            }
		      } 
		
	}

	/**
	 * Announces through the first view with the checkbox id found in the activity, so such a view
	 * must exist in the current layout.
	 */
	public void speakText(final String text)
	{
		View vs = mActivity.findViewById(R.id.checkboxIV1);
		vs.announceForAccessibility(text);
	}
	
	/**
	 * While the checkbox shows, the English words "Checkbox checked" or "Checkbox unchecked" are
	 * appended to the duration's description; otherwise it is reset to the plain duration.
	 */
	private void setCheckboxTalkback(BardBook book, ViewHolder holder2) {
		if (holder2.checkBox_IV.getVisibility() == View.VISIBLE) {
			if (book != null && book.isChecked()) { 
				holder2.tvBookDuration.setContentDescription(holder2.tvBookDuration.getText().toString() + " Checkbox checked");
			} else {
				holder2.tvBookDuration.setContentDescription(holder2.tvBookDuration.getText().toString() + " Checkbox unchecked");
			}
		} else {
			holder2.tvBookDuration.setContentDescription(holder2.tvBookDuration.getText().toString());
		}
	}

	/**
	 * Pops the most recently opened screen this adapter knows of, checked in the order
	 * download-to, info, then magazine book list. The info and magazine screens may handle back
	 * themselves first. Each reference is cleared after popping, so the next back checks the next
	 * one, and false is returned when none is set.
	 */
	public boolean onBackPressed() {
		if (mBookshelfDownloadToFragment != null) {
			FragmentManager fragmentManager = mFragment.getParentFragmentManager(); 		
				if (fragmentManager != null) {
					fragmentManager.popBackStack();
						mBookshelfDownloadToFragment = null;
					return true;
			}
		}
		if (mBookInfoFragment != null) {
			if (mBookInfoFragment.onBackPressed()) {
				return true;
			}
			FragmentManager fragmentManager = mFragment.getParentFragmentManager(); 		
				if (fragmentManager != null) {
					fragmentManager.popBackStack();
						mBookInfoFragment = null;
					return true;
			}
		}
		if (mGetAndShowBooksFragment != null) {
			if (mGetAndShowBooksFragment.onBackPressed()) {
				return true;
			}
			FragmentManager fragmentManager = mFragment.getParentFragmentManager(); 		
				if (fragmentManager != null) {
					fragmentManager.popBackStack();
						mGetAndShowBooksFragment = null;
					return true;
			}
		}
		return false;
	}

	/**
	 * Unregisters the local broadcast receivers of all view holders created by
	 * this adapter, since holders removed from the list would otherwise stay
	 * registered until the activity is closed.
	 */
	public void releaseAllReceivers()
	{	
		// Clearing the map does not stop holders still in use: their next setBookId registers them
		// again.
		Iterator<Map.Entry<ViewHolder, String>> specificHolders = holderReceivers.entrySet().iterator();
		while (specificHolders.hasNext())
		{
			Map.Entry<ViewHolder, String> pair = specificHolders.next();
			ViewHolder specificHolder = pair.getKey();
			LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(specificHolder);
		}
		holderReceivers.clear();
	}

	/**
	 * The callback interface for getBookByID
	 *
	 */
	public interface getBookByIDCallback {
		
		/**
		 * The callback function to be overridden by caller
		 * @param book The retrieved book, or null if it could not be retrieved
		 * @param code The REST status: 200 when the request succeeded, -1 for connectivity problems, otherwise the error status
		 */
		public void onEvent(BardBook book, int code);
	}

}
