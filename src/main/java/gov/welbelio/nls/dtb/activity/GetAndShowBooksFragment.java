/*
 * Shows a paged list of books whose kind comes from the TYPE_OF_GET_BOOK argument, and lets the
 * user page through it, subscribe to or unsubscribe from a magazine, and delete wish-list entries.
 * onAttach takes the host as the ActivityCallback. onStart binds the views, then builds a
 * ShowBooksAdapter over the shared data list and attaches a worker ShowBooksFragment (responder)
 * through the parent fragment manager. The responder fetches the pages; updateNewList takes the
 * next offset and page size and asks it for more. The page title and help screen id are derived
 * from the arguments, and scroll and accessibility focus are restored when the user comes back.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.LifecycleOwner;

import gov.welbelio.nls.dtb.Interfaces.ListFragmentInterface;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.ShowBooksAdapter;
import gov.welbelio.nls.dtb.fragment.ShowBooksFragment;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.helper.RESTUserLoginHelper;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements ListFragmentInterface so the responder and the adapter can call back for paging,
 * scroll saving, the container id and back-press state.
 */
public class GetAndShowBooksFragment extends Fragment implements ListFragmentInterface {

	/**
	 * Bundle key under which newInstance stores its single string argument.
	 */
	private static final String ARG_PARAM1 = "param1";

	private static final Log4jHelper log = Log4jHelper.getLog4JLogger( "GetAndShowBooksFragment" );
	
	ShowBooksAdapter mAdapter = null;
	/**
	 * Assigned in onAttach; used for the action bar title, the container id, back navigation after
	 * an error, and book selection.
	 */
	public GetBooksFragment.ActivityCallback mCallback;
        ListView listView = null;
	public int pageSize = 25;
	/**
	 * Starts at -24, which is -1 * 25 + 1. updateNewList overwrites both offset and pageSize from
	 * the book it receives before any page request.
	 */
	public int offset = -1 * pageSize + 1;
	/**
	 * Passed to the adapter when the adapter is first created in bindAdapater.
	 */
	public List<BardBook> data = new ArrayList<BardBook>();
	View mRootview = null;
	/**
	 * Either found by tag in the parent fragment manager or created in bindAdapater. Paging,
	 * deleting, sorting and search setup all go through it.
	 */
	ShowBooksFragment responder; // has to be global
	/**
	 * Both are filled lazily by bindAdapater. The transaction is begun once and kept in the field.
	 */
	FragmentManager fm;
	FragmentTransaction ft;
	/**
	 * Boxed flags, so the constructor must set them: unboxing a null Boolean in an if would throw.
	 * noRequest blocks page requests while onStart binds, abort makes onStart and onResume return
	 * early, and paused suppresses setSearchTitle.
	 */
	private Boolean  noRequest, abort, paused;
	/**
	 * Mirrors the isCheckBoxEnable preference. When it is set, bindViews restores the delete bar
	 * after the view is rebuilt.
	 */
	private boolean enabledCheckbox = false;
	/**
	 * Set by showMessage on an error result. onBackPressed then returns false at once, so the host
	 * handles navigation.
	 */
	public boolean mBooksRetrieveFailed = false;
	/**
	 * Set through setBackPressed or when the adapter consumes a back press. onResume prunes the
	 * wish list and restores scroll while it is set, then clears it 500 ms later.
	 */
	public boolean backPressed = false;
	Map <String, String> categoryMap;
	/**
	 * Read from the browse_mag_title argument. Subscribing, unsubscribing and the subscription
	 * icons all require both it and magTitle to be non-null.
	 */
	private String browse_mag_title;
	public String magTitle;
	private Menu menu;
	private MenuItem menuItemAddButton;
	private MenuItem menuItemDeleteButton;

	BookshelfService bookshelfService;
	Context mContext;
	private String wishListExist;
	private ProgressBar progress; 
	LoginResponseReceiver receiver;
	/**
	 * Password typed into the re-login dialog. It is written to the logged-in user only when a
	 * later success broadcast arrives while retryPassword is true.
	 */
	private String inputPassword="";
	private boolean retryPassword=false;
	LifecycleOwner lifecycleOwner;

	/**
	 * -1 means no scroll position has been saved yet. showMessage turns it into 0 and restores on
	 * its first call.
	 */
	private int listviewPositionIndex;
	private int listviewSelectedIndex;
	/**
	 * Counts accessibility focus retries; loadAccessibilityFocusPosition stops after 5.
	 */
	private int loadRetryCount;

	public GetAndShowBooksFragment() {
		super();
		noRequest = false;
		abort = false;
		paused = false;
		// Kept so the login receiver's inner classes can pass this fragment as the LifecycleOwner
		// to doLogin.
		lifecycleOwner = this;
		listviewPositionIndex = -1;
		listviewSelectedIndex = 0;
		loadRetryCount = 0;
	}

/**
 * The host context must implement GetBooksFragment.ActivityCallback; any other host gets a
 * ClassCastException with an explanatory message.
 */
@Override
public void onAttach(Context context) {
	super.onAttach(context);
	try {
          mCallback = (GetBooksFragment.ActivityCallback) context;  // cast to interface to access MainActivity
      } catch (ClassCastException e) {
          throw new ClassCastException(context.toString()
                  + " must implement OnArticleSelectedListener");
      } 
}

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment GetAndShowBooksFragment.
     */
    public static GetAndShowBooksFragment newInstance(String param1) {
        // Callers that use this factory always get an arguments Bundle, which onCreate and
        // getTypeOfBook read without creating one.
        GetAndShowBooksFragment fragment_book_list = new GetAndShowBooksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment_book_list.setArguments(args);
        return fragment_book_list;
    }
    
    @Override
    public void onCreate(Bundle saved) {
    	super.onCreate( saved );

        // Abort if the activity has no container view for this fragment
		if ( getActivity().findViewById( mCallback.getContainerViewID() ) == null ) {
			abort = true;
			return;
		}
        if (getArguments() != null) getArguments().getString(ARG_PARAM1);
        setHasOptionsMenu(true);
        browse_mag_title = getArguments().getString("browse_mag_title");
        magTitle = getArguments().getString("browse_mag_title2");
     }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
    	// Chooses the screen layout from the contrast setting. An unrecognized value keeps the
    	// black-and-white layout.
    	String contrast = AppUtils.getContrast(getContext());
    	int contrastscr = R.layout.show_books_bw;
    	if (contrast.equals("Black & White")) {
    		contrastscr = R.layout.show_books_bw;
    	} else if (contrast.equals ("White & Black")) {
    		contrastscr = R.layout.show_books_wb;
    	} else if (contrast.equals("Black & Yellow")) {
    		contrastscr = R.layout.show_books_by;
    	} else if (contrast.equals ("Yellow & Black")) {
    		contrastscr = R.layout.show_books_yb;
    	}
           mRootview = inflater.inflate(contrastscr, container, false);

        return mRootview;
    }

/**
 * Persists the delete-mode flag and shows the checkbox view. mContext must already be set, which
 * happens in onStart.
 */
private void enableCheckBox() {
	enabledCheckbox = true;
	PreferenceConnector.writeBoolean(mContext, "isCheckBoxEnable", true);
	mRootview.findViewById(R.id.checkboxIV1).setVisibility(View.VISIBLE);
}

/**
 * Clears only the flag and the preference. Hiding the bottom bar and redrawing the list are left
 * to the callers.
 */
public void disableCheckBox() {
	enabledCheckbox = false;
	PreferenceConnector.writeBoolean(mContext, "isCheckBoxEnable", false);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	int itemId = item.getItemId();
	if (itemId == R.id.addButton) {
		if (browse_mag_title != null && magTitle != null) {
			Thread thread = new Thread(){
				@Override
				public void run() {
					boolean isSub = RESTSubscription.getInstance().subscribeToMagazineTask(browse_mag_title, magTitle, getContext());
					if(isSub) {
						mRootview.post(new Runnable() {
							@Override
							public void run() {
								menuItemAddButton.setVisible(false);
								menuItemDeleteButton.setVisible(true);
							}
						});
					}
				}
			};
			thread.start();
		}
		else{
			return false;
		}
		return true;
	} else if (itemId == R.id.deleteButton) {
		final String catalog_title = browse_mag_title;
		if (catalog_title != null && magTitle != null) {
			Thread thread = new Thread(){
				@Override
				public void run() {
					boolean isSub = RESTSubscription.getInstance().unsubscribeFromMagazineTask(catalog_title, magTitle, getContext());
					if(isSub) {
						mRootview.post(new Runnable() {
							@Override
							public void run() {
								menuItemAddButton.setVisible(true);
								menuItemDeleteButton.setVisible(false);
							}
						});
					}
				}
			};
			thread.start();
		}
		else{
			return false;
		}
		return true;
	}else if (itemId == R.id.menu_delete) {
		// Entering delete mode unchecks every item, shows the bottom bar, tags the ok button
		// "delete" and announces the unchecked state.
		if(mAdapter.bookItems.size() > 0) {
			enableCheckBox();
			mRootview.findViewById(R.id.bottomBtnLL).setVisibility(View.VISIBLE);
			mRootview.findViewById(R.id.ok).setTag("delete");
			for(int i =0; i< mAdapter.bookItems.size(); i++){
				mAdapter.bookItems.get(i).setChecked(false);
			}
			mAdapter.notifyDataSetChanged();
			mRootview.findViewById(R.id.ok).announceForAccessibility(getString(R.string.books_are_in_unchecked_state));
		}else{
			AppUtils.showPopupMessage(mContext, mRootview, getString(R.string.No_files_to_delete_), false);
		}
	}
	return false;
}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;

		menuItemAddButton = menu.findItem(R.id.addButton);
		menuItemDeleteButton = menu.findItem(R.id.deleteButton);
		menu.findItem(R.id.menu_createfolder).setVisible(false);
		menu.findItem(R.id.menu_rename).setVisible(false);
		menu.findItem(R.id.menu_delete).setVisible(false);
		menu.findItem(R.id.menu_moveto).setVisible(false);
		if (getTypeOfBook().equals("BROWSE_WISH_LIST")) {
			menu.findItem(R.id.menu_delete).setVisible(true);
		}

		if(backPressed)
			setSubscriptionButton();
	}

    @Override
    public void onResume(){
    	super.onResume();
    	paused = false;
    	if ( abort ) return;

		// The download request time is reset only when this fragment's activity is the one
		// recorded as current.
		if(getActivity() == AppData.getCurrentActivity()){
    		BookdownloadService.resetMostRecentRequestTime();
		}

    	getTitleOfThePage();

    	mAdapter.releaseAllReceivers();
        // On return to the wish list, items whose getWishList is "no" are deleted through the
        // responder and the title count is refreshed. Then the scroll position is restored and
        // backPressed is cleared after 500 ms.
        if(backPressed) {
			if(getTypeOfBook().equals("BROWSE_WISH_LIST")){
				ArrayList<BardBook> deletebooks= new ArrayList<BardBook>();
				for(int i=0; i<  mAdapter.bookItems.size();i++){
					BardBook book = mAdapter.bookItems.get(i);
					if(book.getWishList().equals("no"))
						deletebooks.add(book);
				}
				if(responder != null && deletebooks.size() > 0) {
					responder.deleteBooks(deletebooks);
					setSearchTitle(mAdapter.bookItems.size());
				}
			}
        	loadScrollPosition();
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					backPressed = false;
				}
			}, 500);

		}
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	public ShowBooksAdapter getAdapter() {
		return mAdapter;
	}

	public ListView getListFragment() {
		return listView;
	}

	/**
	 * A missing or empty argument falls back to RECENT_AUDIO_BOOKS. The value is logged on every
	 * call.
	 */
	public String getTypeOfBook() {
		String typeOfBook = getArguments().getString("TYPE_OF_GET_BOOK");
		if( null == typeOfBook || typeOfBook.length() == 0 )
			typeOfBook = "RECENT_AUDIO_BOOKS";
		log.debug("Type of Book:" + typeOfBook);
		return typeOfBook;
	}
	
	private String getBrowseBardSearchFilter() {
		String searchfilter = getArguments().getString("BROWSE_BARD_SEARCH_FILTER");
		log.debug("Search Filter:" + searchfilter);
		return searchfilter;
	}
	
	private String getBrowseBardFormatType() {
		String formatType = getArguments().getString("BROWSE_BARD_FORMAT_TYPE");
		log.debug("Format Type:" + formatType);
		return formatType;
	}
	
	private String getBrowseBardSearchText() {
		String searchText = getArguments().getString("BROWSE_BARD_SEARCH_TEXT");
		log.debug("Search Text:" + searchText);
		return searchText;
	}

	/**
	 * Get the text for the ActionBar page title and set the current help screen id.
	 * If the type of page is a search result, the title is built from the search term.
	 * 
	 * @return The page title, or the recent audio books title if none applies
	 */
	private String getTitleOfThePage() {
		String title = getTypeOfBook();

		Context context = mContext;
		if(context == null) {
			context = getActivity();

		}
		String searchFilter = null;
		String searchText = null;

		if (title.equals("RECENT_AUDIO_BOOKS")) {
			title = context.getString(R.string.recent_audio_books_title);
			GetBooksFragment.CURRENT_SCREEN_ID = "recent_audio_books_help";
		}
		else if(title.equals("RECENT_AUDIO_MAGAZINES")) {
			title = context.getString(R.string.recent_audio_magazines_title);
			GetBooksFragment.CURRENT_SCREEN_ID = "recent_audio_magazines_help";
		}
		else if(title.equals("RECENT_BRAILLE_BOOKS")) {
			title = context.getString(R.string.recent_braille_books_title);
			GetBooksFragment.CURRENT_SCREEN_ID = "recent_braille_books_help";
		}
		else if(title.equals("RECENT_BRAILLE_MAGAZINES")) {
			title = context.getString(R.string.recent_braille_magazines_title);
			GetBooksFragment.CURRENT_SCREEN_ID = "recent_braille_magazines_help";
		}
		else if(title.equals("BROWSE_WISH_LIST")) {
			title = context.getString(R.string.browse_wish_list_title);
			GetBooksFragment.CURRENT_SCREEN_ID = "wishlist_help";
		}
		else if(title.equals("BROWSE_BARD")) {
			title = context.getString(R.string.browse_bard_title);
			GetBooksFragment.CURRENT_SCREEN_ID = "browse_bard_help";
		}
		else if(title.equals("BROWSE_LIST_MAG_TITLES_AUDIO")){
			title = context.getString(R.string.browse_magazines_title_audio);
			GetBooksFragment.CURRENT_SCREEN_ID = "browse_audio_magazines_help";
		}
		else if(title.equals("BROWSE_LIST_MAG_TITLES_BRAILLE")){
			title = context.getString(R.string.browse_magazines_title_braille);
			GetBooksFragment.CURRENT_SCREEN_ID = "browse_braille_magazines_help";
		}
		else if(title.equals("BROWSE_MOST_POPULAR_BOOKS_AUDIO")){
			title = context.getString(R.string.most_popular_books_audio);
			GetBooksFragment.CURRENT_SCREEN_ID = "most_popular_audio_books_help";
		}
		else if(title.equals("BROWSE_MOST_POPULAR_BOOKS_BRAILLE")) {
			title = context.getString(R.string.most_popular_books_braille);
			GetBooksFragment.CURRENT_SCREEN_ID = "most_popular_braille_books_help";
		}
		else if(title.equals("BROWSE_BOOKS_BYMAG_TITLE_AUDIO")){
			// Magazine-by-title pages use magTitle. If that is null, the final fallback gives the
			// recent audio books title.
			title = magTitle;
			GetBooksFragment.CURRENT_SCREEN_ID = "browse_audio_magazines_list_help";
		}
		else if(title.equals("BROWSE_BOOKS_BYMAG_TITLE_BRAILLE")){
			title = magTitle;
			GetBooksFragment.CURRENT_SCREEN_ID = "browse_braille_magazines_list_help";
		}
		else if(title.equals("Previous Downloaded Books")) {
			title = context.getString(R.string.previous_downloads);
			GetBooksFragment.CURRENT_SCREEN_ID = "previous_downloads_help";
		}
		else {
			title = null;
		}
		searchFilter = getBrowseBardSearchFilter();
		searchText = getBrowseBardSearchText();
		// An Author, Subject or Series filter replaces the title with a phrase built around the
		// search text. For Series, any occurrence of series_series_text in the result is replaced
		// with replace_series_text.
		if(searchFilter != null) {
			if(title != null && searchFilter.equals("Author")){
				title = getString(R.string.All_books_by_)+ searchText;
				GetBooksFragment.CURRENT_SCREEN_ID = "all_books_by_author_help";
			}
			else if(title != null && searchFilter.equals("Subject")){
				title = getString(R.string.All_books_in_)+ searchText;
				GetBooksFragment.CURRENT_SCREEN_ID = "all_books_in_subject_help";
			}
			else if(title != null && searchFilter.equals("Series")){
				title = getString(R.string.All_books_in_the_)+searchText + getString(R.string._series);
				title = title.replace(context.getString(R.string.series_series_text), context.getString(R.string.replace_series_text));
				GetBooksFragment.CURRENT_SCREEN_ID = "all_books_in_the_series_help";
			}
		}
		HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID;
		if(null == title)
			title = context.getString(R.string.recent_audio_books_title);

		return title;
	}


        /**
          * Bind views
          * 
          * 
          */
    protected void bindViews() {
        listView = (ListView) mRootview.findViewById(R.id.list_show_books);
		progress = ( ProgressBar ) mRootview.findViewById(R.id.progressBar_show_books);
		progress.setMax( 100 );
		listView.setVisibility( View.VISIBLE );
		progress.setVisibility( View.GONE );
		progress.setProgress( 0 );
		if(enabledCheckbox)
		{
			try{
				if (mAdapter.bookItems.size() > 0) {
					enableCheckBox();
					mRootview.findViewById(R.id.bottomBtnLL).setVisibility(View.VISIBLE);
					mRootview.findViewById(R.id.ok).setTag("delete");
					mAdapter.notifyDataSetChanged();
				}
			}catch (Exception e){}

		}
    }

	/**
	 * Creates the adapter only once, using an item layout chosen by contrast. With no responder,
	 * the adapter is set on the list, the worker is looked up by tag, and otherwise a new one is
	 * created. Only non-empty filter, text and format arguments are copied to it before it
	 * replaces the list container and the transaction commits.
	 */
	private void bindAdapater(boolean init) {

		// First bind the Fragment adapter
		if(mAdapter == null) {
			String currentTheme  = AppUtils.getCurrentTheme(mContext);
			log.debug("currentTheme:"+currentTheme);
			String contrast = AppUtils.getContrast(mContext);
			int contrastscr = R.layout.show_books_item_bw;
			if (contrast.equals("Black & White")) {
				contrastscr = R.layout.show_books_item_bw;
			} else if (contrast.equals ("White & Black")) {
				contrastscr = R.layout.show_books_item_wb;
			} else if (contrast.equals("Black & Yellow")) {
				contrastscr = R.layout.show_books_item_by;
			} else if (contrast.equals ("Yellow & Black")) {
				contrastscr = R.layout.show_books_item_yb;
			}
			mAdapter = new ShowBooksAdapter(getActivity(), this, contrastscr, data, getTypeOfBook());
			mAdapter.setBrowseMagTitle(browse_mag_title);
			mAdapter.setMagTitle(magTitle);
		}

		bookshelfService = BookshelfService.getInstance(mContext);

		if(null == this.fm) {
			this.fm = getParentFragmentManager();
		}

		if(null == ft) {
			this.ft = fm.beginTransaction();
		}

		// Check to see if we have retained the worker fragment.

		if (responder == null) {
			log.debug("Fragment is null, so creating one.");
			listView.setAdapter(mAdapter);
			responder = (ShowBooksFragment) fm.findFragmentByTag("ShowBooksFragment");

			if (responder == null) {
				// If not retained (or first time running), we need to create it.
				responder = new ShowBooksFragment(this);
				responder.setBrowseMagTitle(browse_mag_title);
				Bundle args = new Bundle();
				String typeOfBook = getTypeOfBook();
				args.putString("TYPE_OF_GET_BOOK", typeOfBook);
				String searchfilter = getBrowseBardSearchFilter();
				String searchtext = getBrowseBardSearchText();
				String formatType = getBrowseBardFormatType();
				log.debug("searchFilter:"+searchfilter);
				log.debug("searchText:"+searchtext);
				log.debug("formatType:"+formatType);
				if(searchfilter != null && searchfilter.length() > 0)
					args.putString("BROWSE_BARD_SEARCH_FILTER", searchfilter);
				if(searchtext != null && searchtext.length() > 0)
					args.putString("BROWSE_BARD_SEARCH_TEXT", searchtext);
				if(formatType != null && formatType.length() > 0)
					args.putString("BROWSE_BARD_FORMAT_TYPE", formatType);
				responder.setArguments(args);
				// Put it in place of the book list container.
				ft.replace(R.id.list_show_books, responder);
			}

			ft.commit();  // execute transaction
		} else {  // fragment responder is not null
		    responder.setBrowseMagTitle(browse_mag_title);
			if (init)
				responder.populateAdapter();
			else if(!noRequest) {
				if (!responder.busy()) {
                    responder.resetRetry();
					responder.getBooks(offset, pageSize);
				}
			}
		}	 
	}

@Override
public void updateNewList(BardBook book) {
	if(responder.toggleFlg || responder.mTextChanged.length() !=0) {
		mAdapter.setRefreshingItemView(false);
		return;
	}
	this.offset = book.getOffset();
	this.pageSize = book.getPageSize();
	log.debug("last books, offset:"+ offset +", pageSize:" + pageSize);
	mAdapter.setRefreshingItemView(true);
	bindAdapater( false );
}

	public ShowBooksAdapter getArrayAdapter() {
		return mAdapter;
	}


    /**
     * Hides the progress bar and, on the first result only, restores scroll to the top. Any
     * resource other than books_retrieve_success shows an alert, marks the retrieval as failed and
     * sends the host back.
     */
    public void showMessage( int resourceID ) {
	    log.debug("BARD returns error message:" + resourceID);
	    progress = ( ProgressBar ) mRootview.findViewById(R.id.progressBar_show_books);
	    progress.setVisibility( View.GONE );
	    progress.setProgress( 100 );
	    listView.setVisibility( View.VISIBLE );

		if(listviewPositionIndex == -1) {
			listviewPositionIndex = 0;
			loadScrollPosition();
		}

		if( resourceID != R.string.books_retrieve_success )
	    {
	        AppUtils.showAlertMessage( getActivity(), resourceID);
	    	mBooksRetrieveFailed = true;
	    	mCallback.getAndShowBooksFragmentOnBackPressed();
	    }
	    setSubscriptionButton();
    }

    /**
     * Update menu icon
     */
    private void setSubscriptionButton(){
		String type = getTypeOfBook();

		//Only do this for magazines (when they're browsed by title)
		if(type.equals("BROWSE_BOOKS_BYMAG_TITLE_AUDIO") || type.equals("BROWSE_BOOKS_BYMAG_TITLE_BRAILLE")) {
			if(browse_mag_title != null && magTitle != null) {
				if (RESTSubscription.getInstance().searchMagazineFromSubscriptionList(browse_mag_title, magTitle)) {
					menuItemAddButton.setVisible(false);
					menuItemDeleteButton.setVisible(true);
				} else {
					menuItemAddButton.setVisible(true);
					menuItemDeleteButton.setVisible(false);
				}
			}
		}
	}

    @Override
	public void onStart() {
    	super.onStart();
		if( abort ) return;

		paused = false;
		// The application context is kept so the preference writes in enableCheckBox,
		// disableCheckBox and onDestroy outlive the activity.
		mContext = getActivity().getApplicationContext();

		// noRequest stays true while bindAdapater(true) runs, so binding never starts a fetch.
		// bindAdapater always leaves responder non-null, which the following calls depend on.
		noRequest = true;
		bindViews();
		bindAdapater( true );

		responder.setBottomLayoutListeners();
		responder.sortTypeBookOnCreate();
		responder.setUpSearchView();
		responder.setDisplaySortbar();


    	noRequest = false;
		AppData.setCurrentActivity(getActivity());
		// The title is set here only when the adapter holds at most one row.
		if( mAdapter.getCount() > 1 ){
		}else {
            String title = getTitleOfThePage();
            mCallback.setActionbarTitle(title);
        }
	}

    /**
     * Returns true when the press was consumed. The checks run in order: a failed retrieval defers
     * to the host, then the adapter, then leaving delete mode; otherwise the title and list are
     * restored and false lets the host navigate.
     */
    public boolean onBackPressed() {
    	if( mBooksRetrieveFailed ) return false;
	if (mAdapter != null && mAdapter.onBackPressed()) {
		backPressed=true;
		return true;
		}
    	
    	if( mRootview.findViewById( R.id.bottomBtnLL ).getVisibility() == View.VISIBLE ) {
			mRootview.findViewById( R.id.bottomBtnLL ).setVisibility(View.GONE);
			disableCheckBox();
			mAdapter.notifyDataSetChanged();
			return true;
    	}else {
            String title = getTitleOfThePage();
            mCallback.setActionbarTitle(title);

            listView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.GONE);
            disableCheckBox();
            return false;
        }


    }

	/**
	 * False when no worker exists, so callers can ask before the responder is created.
	 */
	public boolean busy() {
		return( null != responder && responder.busy() );
	}
	
    @Override
    public void onPause(){
        super.onPause();
    if( null != responder ){
            getParentFragmentManager().beginTransaction().remove(responder).commit();
        }

		paused = true;
    }

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if( null != responder ) {
			responder.setDestroyed(true);
		}

		if( null != listView ) {
			listView.setAdapter(null);
			listView = null;
		}

		if( null != mAdapter ) {
			mAdapter.releaseAllReceivers();
			mAdapter = null;
		}

		if( null != mContext ) {
			disableCheckBox();
		}
		super.onDestroy();
	}

	/**
	 * Registers a non-exported receiver for ACTION_RESP with the default category on the host
	 * activity.
	 */
	private void registerLoginResponseReceiver(){
		IntentFilter intentFilter = new IntentFilter(LoginResponseReceiver.ACTION_RESP);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new LoginResponseReceiver();
		getActivity().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onBookSelectedToNowReading( String rowID ) {
		mCallback.onBookSelectedFromGetBooks( rowID );
	}


	/**
	 * Appends the count to the page title, for example "<title> (12)". Nothing is set while
	 * paused.
	 */
	public void setSearchTitle(int count){
		if(paused) return;

		String title = getTitleOfThePage()+" ("+count+")";
		mCallback.setActionbarTitle(title);
	}

    /**
     * Ignores broadcasts unless the current activity is MainActivity. On failure it shows a
     * password dialog titled with the status. Login records the typed password, sets retryPassword
     * and calls doLogin with the stored username; Cancel clears retryPassword.
     */
    public class LoginResponseReceiver extends BroadcastReceiver {
		public static final String ACTION_RESP =
				"gov.welbelio.nls.dtb.activity.LoginResponseReceiver";

		@Override
		public void onReceive(final Context context, Intent intent) {
			String status = intent.getStringExtra("status");
			String message = intent.getStringExtra("message"); // Error Description, if present

			if (!(AppData.getCurrentActivity() instanceof MainActivity)){
				return;
			}
			if(status.equals("success")){
				if(retryPassword){
					UserInfo info = SecurityUtil.getLoggedInUser(context);
					info.setPassword(inputPassword);
					retryPassword = false;
				}

			}else{
				EditText editTextPassword= new EditText(context);
				editTextPassword.setText("");
				editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context).setTitle(status).setMessage(
						getString(R.string.Login_failed_Please_re_enter_password)).setView(editTextPassword).setPositiveButton(getString(R.string.btn_login),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which){
								retryPassword = true;
								inputPassword = String.valueOf(editTextPassword.getText());
								UserInfo info = SecurityUtil.getLoggedInUser(context);

								RESTUserLoginHelper loginHelper = new RESTUserLoginHelper( context );
								loginHelper.doLogin( info.getUsername(), inputPassword, lifecycleOwner );
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						retryPassword = false;
					}
				});
				alertDialogBuilder.create().show();
			}
		}
	}

	/**
	 * A static nested ListFragment that keeps its ARG_PARAM1 argument as typeOfBook, plus a
	 * magazine title set from outside.
	 */
	public static class ShowBookListFragment extends ListFragment {
		private static final String ARG_PARAM1 = "param1";
		private Context mContext = null;
		private String typeOfBook="";
		private String browseMagTitle;

		public ShowBookListFragment() {
			// Required empty public constructor
			log.debug("default constructor called.");
		}

		public static ShowBookListFragment newInstance(String param1) {
			ShowBookListFragment fragment = new ShowBookListFragment();
			Bundle args = new Bundle();
			args.putString(ARG_PARAM1, param1);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstance) {
			super.onCreate(savedInstance);
			if (getArguments() != null) {
				mContext = getActivity();
				typeOfBook = getArguments().getString(ARG_PARAM1);
				log.debug( "*** context constructor is called." );
			}
		}

		public void setBrowseMagTitle(String title){
			browseMagTitle = title;
		}
	}

	@Override
	public void saveScrollPosition(int selectedIndex){
		listviewSelectedIndex = selectedIndex;

		listviewPositionIndex = listView.getFirstVisiblePosition();
		//For scroller
		if(listView.getLastVisiblePosition() == selectedIndex && listviewPositionIndex < selectedIndex ) {
			listviewPositionIndex++;
		}
	}

	/**
	 * Scrolls to the saved index and, when accessibility is on, restarts focus restoration with a
	 * fresh retry count. Exceptions, such as from a null list, are ignored.
	 */
	private void loadScrollPosition() {
		try {
			listView.setSelection(listviewPositionIndex);

			if(AppUtils.isAccessibilityEnabled(getActivity())) {
				loadRetryCount = 0;
				loadAccessibilityFocusPosition();
			}
		}catch (Exception e){}
	}

	/**
	 * Every 100 ms it tries the child at selected minus first position; for example, selected 14
	 * and position 11 gives child 3. If that row is not laid out yet, it retries up to five more
	 * times, and it stops if onDestroy has cleared listView.
	 */
	private void loadAccessibilityFocusPosition(){
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(listView == null)
					return;
				View view = listView.getChildAt(listviewSelectedIndex - listviewPositionIndex);
				if(view != null){
					view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				} else {
					if(loadRetryCount<5) {
						loadRetryCount++;
						loadAccessibilityFocusPosition();
					}
				}
			}
		},100);
	}

	@Override
	public int getContainerViewID() {
		return mCallback.getContainerViewID();
	}

	@Override
	public void setBackPressed(boolean value) {
		backPressed = value;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}
}
