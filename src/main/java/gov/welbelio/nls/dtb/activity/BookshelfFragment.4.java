package gov.welbelio.nls.dtb.activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.swipelistview.SwipeListView;
import gov.welbelio.nls.dtb.util.AppUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookshelfFragment extends Fragment implements
		TextToSpeech.OnInitListener {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	BookshelfService bookshelfService = null;
	Context mContext;
	View rootview = null;
	ActivityCallback mCallback;
	BookshelfAdapter mAdapter;
	ListView mListView1;
	Button mButtonTitle, mButtonAuthor, mButtonLatest;

	private String currentContrast = null;

	private String currentShowMe = null;
	private boolean rebind = false;
	private EncryptProgressReceiver encryptProgressReceiver;
	private EditText mSearchView = null;
	private boolean mNeedSection = false;
	private boolean disableResume = false;
	private int mSwipeMode = 0;
	/**
	 * This is static, so the open folder is shared by all instances and survives recreating the
	 * fragment.
	 */
	private static BookshelfItem currentBookShelfFolder;
	GetAndShowBooksFragment mGetAndShowBooksFragment = null;
	String mTextChanged = "";

	TextToSpeech mTextToSpeech;
	private boolean isEditing = false;
	private boolean searchViewIsSelected = false;
	boolean bookDetailShown = false;

	private String[] mMoreList;
	private List<BookshelfItem> items;
	private String savedBookType;
	private String bookTypeName;
	private BookshelfItem encryptBookshelfItem;
	private int encryptedComplete = 0;
	private int encryptedCompleteCnt = 0;
	boolean checkTextChanged = false;
	List<Integer> itemSectionList = new ArrayList<>();

	String currentSortItem = "file_definite_name";
	String sortColName = "file_definite_name";

	/**
	 * Clearing bookDetailShown and the adapter's current item before calling onBackPressed makes
	 * it skip the detail branch and take the final branch, which reopens the first item when the
	 * list is not empty.
	 */
	public void backToRoot() {
		bindViews();
		bookDetailShown = false;
		mAdapter.currentItem = null;
		onBackPressed();
	}

	/**
	 * Returns true when the back press was handled here and false only at the top level, so the
	 * caller can then handle it. The order matters: the nested books fragment goes first, then the
	 * detail view, then multi-select mode, then the folder level.
	 */
	public boolean onBackPressed() {
		if(mGetAndShowBooksFragment != null){
			if (!mGetAndShowBooksFragment.onBackPressed()) {
				FragmentManager fragmentManager = getParentFragmentManager();
				if (fragmentManager != null) {
					fragmentManager.popBackStack();
					// Dropping the reference after popping means the next back press falls through
					// to the bookshelf's own handling.
					mGetAndShowBooksFragment = null;
					rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);
					mCallback.setActionbarTitle(getString(R.string.detail), 0);
					// The detail view is visible again, so its receiver is registered again. The
					// detail branch below unregisters it when the detail view is left.
					registerSubscribeResponseReceiver();
					return true;
				}
			} else {
				return true;
			}
		}
		// Clear the saved detail screen state.
		SharedPreferences settings1 = getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = settings1.edit();
		editor1.putString("detailActivity", "");
		editor1.commit();
		rootview.findViewById(R.id.bookshelf_lists).setVisibility(View.VISIBLE);
		rootview.findViewById(R.id.bookshelf_info).setVisibility(View.INVISIBLE);
		rootview.findViewById(R.id.bookshelf_annotations).setVisibility(View.INVISIBLE);
		if (bookDetailShown) {
			unregisterSubscribeResponseReceiver();
			mAdapter.refreshView(currentBookShelfFolder, false);
			mMoreList = null;
			bookDetailShown = false;
			isEditing = false;
			// When search text is present, the filter is reapplied with the current sort instead
			// of a plain sort, so the search survives leaving the detail view.
			if (mTextChanged.isEmpty()){
				sortTheItems(currentSortItem);
			}else {
				mSearchView.setText(mTextChanged);
				mAdapter.filter(mTextChanged, currentSortItem);
			}
			changeSortButton(currentSortItem);
			return true;
		}

		// A visible bottom bar means multi-select mode. Back leaves that mode first, resetting
		// swipe mode to 0 before disableCheckBox applies it.
		if (this.rootview.findViewById(R.id.bottomBtnLL).getVisibility() == View.VISIBLE) {
			this.rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);
			this.mSwipeMode = 0;
			disableCheckBox();
			this.mAdapter.notifyDataSetChanged();	
			return true;
		}

		if (!mAdapter.isTopMostLevel() && mAdapter.currentItem != null) {

			// Show the list view
			if(mAdapter.currentItem.isRootLevelFolder()){
				mListView1.setVisibility(View.VISIBLE);
				mAdapter.refreshView(mAdapter.currentItem, false);
				isEditing = false;
				rootview.findViewById(R.id.list_item_section_text).setVisibility(View.GONE);
				// Clearing bookTypeName in "openApp" stops onResume from reopening a folder. The
				// current sort is saved alongside it.
				SharedPreferences settings = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				bookTypeName = "";
				editor.putString("bookTypeName", bookTypeName);
				editor.putString("currentSortItem", currentSortItem);
				editor.commit();
				checkTextChanged = false;
				return true;
			} else {
				mAdapter.refreshView(mAdapter.currentItem, false);
				sortTheItems(currentSortItem);
				changeSortButton(currentSortItem);
				return true;
			}
		} else {
			if(mAdapter.currentItem == null) {
				// The list can be empty, and then nothing is refreshed.
				if (items.size() > 0) {
					mAdapter.refreshView(items.get(0), false);
				}
			} else {
				mAdapter.refreshView(mAdapter.currentItem, false);
			}
			isEditing = false;
			rootview.findViewById(R.id.list_item_section_text).setVisibility(View.GONE);
			SharedPreferences settings = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			bookTypeName = "";
			editor.putString("bookTypeName", bookTypeName);
			editor.putString("currentSortItem", currentSortItem);
			editor.commit();
			checkTextChanged = false;
			return false;
		}
	}

	/**
	 * This applies the current mSwipeMode, so set that field before calling here.
	 */
	private void disableCheckBox() {
		PreferenceConnector.writeBoolean(mContext, "isCheckBoxEnable", false);
		((SwipeListView) mListView1).setSwipeMode(mSwipeMode);
	}
	/**
	 * This resets to title order without persisting it, and highlights Title with the primary
	 * colours.
	 */
	public void setFocusToTitle() {
		sortColName = "file_definite_name";
		sortTheItems("file_definite_name");
		mButtonTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary_dark));
		mButtonAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
		mButtonLatest.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_primary));
	}

	public void onClick(View v) {
		int viewID = v.getId();
		switch (viewID) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mCallback.setCurrentTabItem(0);

		// With no nested books fragment open, every entry up to and including "bookshelf" is
		// removed from the back stack.
		if (mGetAndShowBooksFragment == null) {
			getParentFragmentManager().popBackStack("bookshelf", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		Context c11 = getContext();
		SharedPreferences settings = c11.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This records that the bookshelf page is the one currently shown.
        editor.putString("viewPage", "bookShelfFragment").commit();

        final String contrast = AppUtils.getContrast(getContext());
		final String showMe = PreferenceConnector.readString(this.mContext,
				"show_me_value", "Both audio and braille");
		// The list is rebuilt only when a rebind was requested or when the contrast or "show me"
		// setting changed since the last resume. The values stored at the end of this method are
		// what the next resume compares against.
		if (rebind || !this.currentContrast.equals(contrast)
				|| !this.currentShowMe.equals(showMe)) {
			this.bindList();
			if (currentShowMe != null) {
				if (!currentShowMe.equals(showMe)) {
					// A changed "show me" setting skips reopening the saved folder and sends the
					// view back to the root below.
					disableResume = true;
				}
			}

			if (!disableResume) {
				SharedPreferences prefs = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);
				savedBookType = prefs.getString("bookTypeName", bookTypeName);
				final int savedPosition = prefs.getInt("bookTypePosition", 0);

				// Reopen the folder saved in the preferences once the view is laid out.
				if (savedBookType != "" && savedBookType != null) {
					currentBookShelfFolder = bookshelfService
							.getFile(savedPosition);
					final View v = rootview;
					v.post(new Runnable() {
						public void run() {
							mAdapter.refreshView(
									currentBookShelfFolder, true);
						}
					});
				}
			}
		}
		this.currentContrast = contrast;
		this.currentShowMe = showMe;
		this.rebind = false;
		if(disableResume) {
			this.backToRoot();
		}
	}

	/**
	 * This replaces the fragment content with the layout for the current contrast, then rewires
	 * listeners, search, views and adapter. At the end the adapter is put back on the open folder.
	 */
	protected void bindList() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final ViewGroup container = (ViewGroup) getView();
		this.viewForOrientation(inflater, container);
		this.setBottomLayoutListeners();
		this.sortTypeBookOnCreate();
		this.setUpSearchView();
		this.bindViews();
		this.bindAdapter();
		this.disableCheckBox();
		rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);
		if (currentBookShelfFolder != null) {
			mAdapter.currentItem = currentBookShelfFolder;
		}
	}

	private void viewForOrientation(final LayoutInflater inflater,
			final ViewGroup container) {
		// Any contrast string not matched below keeps the black-and-white layout.
		int layout = R.layout.bookshelf_fragment_withswipe_bw;
		// Old views are removed so that repeated rebinds do not stack layouts.
		container.removeAllViews();
		String contrast = AppUtils.getContrast(getContext());
		if (contrast.equals("Black & White")) {
			layout = R.layout.bookshelf_fragment_withswipe_bw;
		} else if (contrast.equals("White & Black")) {
			layout = R.layout.bookshelf_fragment_withswipe_wb;
		}else if (contrast.equals("Black & Yellow")) {
			layout = R.layout.bookshelf_fragment_withswipe_by;
		} else if (contrast.equals("Yellow & Black")) {
			layout = R.layout.bookshelf_fragment_withswipe_yb;
		}
		// The layout is inflated without attaching and then added once, explicitly.
		final View view = inflater.inflate(layout, container, false);
		container.addView(view);
	}

	@Override
	public void onInit(int status) {
		// The status argument is ignored. A missing engine shows up as a NullPointerException,
		// which shows an alert and exits.
		try {
			this.mTextToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException e) {
			this.log.error("Failed to initialize tts engine. Exception: " + e.getMessage(), e);
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
		}
	}

	public void speakText(String text) {
		// Speech goes through the accessibility service, not mTextToSpeech.
		this.getView().announceForAccessibility(text);
	}

	/**
	 * Nothing is deleted unless the user picks Yes.
	 */
	private void showMutipleDeleteDialog(final List<BookshelfItem> in) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(	getString(R.string.Are_you_sure_you_want_to_delete_Crlf_If_a_folder_is_selected_all_books_in_the_folder_will_be_deleted_))
			.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteSelectedFiles(in);
				}
			}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.show();
	}

	/**
	 * The item and progress are kept in fields because the OK handler runs later and reads them
	 * from there.
	 */
	private void encryptNow(BookshelfItem item, int complete) {
		this.encryptedComplete = complete;
		this.encryptBookshelfItem = item;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(getContext().getString(R.string.encrypt_now))
			.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// State 1 does nothing, state 2 only tells the user the book is already
					// encrypting, and any other value starts encryption.
					switch (encryptBookshelfItem.isEncrypted()) {

					default:
						// The progress receiver is registered before encryption starts, so
						// broadcasts sent right after the start are not missed.
						registerEncryptProgressReceiver(encryptBookshelfItem);
						mCallback.encryptExistingContents(encryptBookshelfItem.getBookId());
						break;
					case 1:
						break;
					case 2:
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_encrypting);
					}
				}
			}).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		builder.create();
		builder.show();
	}

	private void registerEncryptProgressReceiver(BookshelfItem item) {
		// The completion count restarts for each encryption.
		this.encryptedCompleteCnt = 0;
		this.encryptBookshelfItem = item;
		IntentFilter extractContentFilter = new IntentFilter("gov.welbelio.nls.dtb.service.ScanExistingContentReceiver");
		extractContentFilter.addCategory("android.intent.category.DEFAULT");
		this.encryptProgressReceiver = new EncryptProgressReceiver();
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		this.mContext.registerReceiver(this.encryptProgressReceiver, extractContentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	/**
	 * This wires the three sort buttons. Each click saves its sort column under "currentSortItem"
	 * in "openApp", and the selected button is shown in accent and ripple colours.
	 */
	public void sortTypeBookOnCreate() {
		mButtonTitle = (Button) rootview.findViewById(R.id.button_title);
		SharedPreferences settings = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		mButtonTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rootview.findViewById(R.id.list_item_section_text).setVisibility(View.GONE);
				sortColName = "file_definite_name";
				currentSortItem = sortColName;
				((SwipeListView) mListView1).closeOpenedItems();
				mButtonTitle.setSelected(true);
				if (AppUtils.isAccessibilityEnabled(getActivity())){
					speakText(getString(R.string.Sort_by_title_));
				}
				if(searchViewIsSelected){
					rootview.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
				}
				if (mTextChanged.isEmpty()){
					sortTheItems(sortColName);
				}else {
					mAdapter.filter(mTextChanged, sortColName);
				}
				// Title order has no date sections, so the section list is emptied.
				itemSectionList.clear();
				editor.putString("currentSortItem", sortColName).commit();
				mButtonTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
				mButtonTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
				mButtonAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
				mButtonAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
				mButtonAuthor.setSelected(false);
				mButtonLatest.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
				mButtonLatest.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
				mButtonLatest.setSelected(false);
			}
		});

		mButtonAuthor = (Button) rootview.findViewById(R.id.button_author);
		mButtonAuthor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rootview.findViewById(R.id.list_item_section_text).setVisibility(View.GONE);
				sortColName = "file_author";
				((SwipeListView) mListView1).closeOpenedItems();
				mButtonAuthor.setSelected(true);
				if (AppUtils.isAccessibilityEnabled(getActivity())) {
					speakText(getString(R.string.Sort_by_author_));
				}
				if(searchViewIsSelected){
					rootview.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
				}
				// Magazine folders fall back to title order. currentSortItem is set after this
				// check, so it records the sort actually applied.
				if(mAdapter.currentItem.getFileName().contains("Magazine")){
					sortColName = "file_definite_name";
					if (mTextChanged.isEmpty()){
						sortTheItems(sortColName);
					}else {
						mAdapter.filter(mTextChanged, sortColName);
					}
				} else {
					if (mTextChanged.isEmpty()) {
						sortTheItems(sortColName);
					} else {
						mAdapter.filter(mTextChanged, sortColName);
					}
				}
				currentSortItem = sortColName;
				itemSectionList.clear();
				editor.putString("currentSortItem", sortColName).commit();
				mButtonTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
				mButtonTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
				mButtonTitle.setSelected(false);
				mButtonAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
				mButtonAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
				mButtonLatest.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
				mButtonLatest.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
				mButtonLatest.setSelected(false);
			}
		});

		mButtonLatest = (Button) rootview.findViewById(R.id.button_latest);
		mButtonLatest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//Adding Section with dates format
				mNeedSection = true;
				rootview.findViewById(R.id.list_item_section_text).setVisibility(View.VISIBLE);
				sortColName = "file_download_time";
				currentSortItem = sortColName;
				((SwipeListView) mListView1).closeOpenedItems();
				mButtonLatest.setSelected(true);
				if (AppUtils.isAccessibilityEnabled(getActivity())) {
					speakText(getString(R.string.Sort_by_latest_));
				}
				if (searchViewIsSelected) {
					rootview.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
				}
				if (mTextChanged.isEmpty()) {
					sortTheItems(sortColName);
				} else {
					mAdapter.filter(mTextChanged, sortColName);
				}
				// Section headers are built only for the latest-first order and after sorting,
				// because they follow the item order.
				setSectionHeader();
				editor.putString("currentSortItem", sortColName).commit();
				mButtonTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
				mButtonTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
				mButtonTitle.setSelected(false);
				mButtonAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
				mButtonAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
				mButtonAuthor.setSelected(false);
				mButtonLatest.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
				mButtonLatest.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
			}
		});
	}
	/**
	 * This rebuilds itemSectionList from items in their current order, so it must run after
	 * sorting. The reading time is used unless it is null, empty or contains "minutes"; then the
	 * download time is used, so "5 minutes" falls back to the download time.
	 */
	public void setSectionHeader(){
		itemSectionList.clear();
		String dates;
		for(int i = 0; i< items.size(); i++) {
			BookshelfItem bookshelfItem = items.get(i);
			if (bookshelfItem.getFormatReadingTime() != null) {
				if(bookshelfItem.getFormatReadingTime().isEmpty() || bookshelfItem.getFormatReadingTime().contains("minutes")) {
					dates = bookshelfItem.getFileDownloadTime();
					sectionTitleDates(dates);
				} else {
					dates = bookshelfItem.getFormatReadingTime();
					sectionTitleDates(dates);
				}
			} else {
				dates = bookshelfItem.getFileDownloadTime();
				sectionTitleDates(dates);
			}
		}
	}
}
