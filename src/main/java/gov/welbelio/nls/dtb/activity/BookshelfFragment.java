/*
 * Lists bookshelf folders and books from BookshelfService in a swipeable list. Inside the one
 * FrameLayout returned by onCreateView it swaps in a detail panel, an annotation web view or a
 * pushed search fragment. The field items is the shared list: fragment code replaces or reloads
 * it, and the inner adapter reads it directly, while the static currentBookShelfFolder names the
 * folder on show. Sort column, search text and last folder go to SharedPreferences on pause and
 * are read back on resume. Per-row holders and several receivers update rows and menus from
 * broadcasts.
 */
package gov.welbelio.nls.dtb.activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.helper.RESTMagTitlesHelper;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.BopfFile;
import gov.welbelio.nls.dtb.model.Item;
import gov.welbelio.nls.dtb.parser.BopfFileParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.swipelistview.BaseSwipeListViewListener;
import gov.welbelio.nls.dtb.swipelistview.SwipeListView;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;
import gov.welbelio.nls.playbackengine.helper.BookPlayHelper;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import java.io.InputStream;
import java.security.PrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The Fragment showing the bookshelf list.
 *
 * Shows the bookshelf as a folder list and, for a single book, a detail panel inside the same root
 * view. Only one of the list and the detail panel is shown at a time.
 *
 * Fragment that lists bookshelf items, keeps each row's title and colours in step with download
 * and encryption broadcasts, and drives the details and "more" actions for the chosen book.
 */
public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener {
    // Logger
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass()
            .getSimpleName());
    /**
     * Key under which newInstance stores its single string argument; onCreate reads the same key
     * back.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Must match the literal 24 that showMovetoDialog writes into bookshelfRequestCode, because
     * the shared result launcher uses that field to decide that a result came from the move
     * screen.
     */
    private static final int BOOKSHELF_MOVE_REQUEST_CODE = 24;
    /**
     * The result launcher takes the play branch only when bookshelfRequestCode holds this value at
     * the time the result arrives.
     */
    private static final int BOOKSHELF_PLAY_BOOK_CODE = 90;
    private static final String DISPLAY_COLUMN_AUTHOR = "Author";
    private static final String DISPLAY_COLUMN_FILE_DOWNLOAD_TIME = "Recent Activity";
    private static final String DISPLAY_COLUMN_TITLE = "Title";
    /**
     * The SORT_COLUMN values are the column names handed to getFilesByParentId and filter; many
     * call sites spell the same text as string literals, so changing a constant alone does not
     * change those calls.
     */
    private static final String SORT_COLUMN_AUTHOR = "file_author";
    private static final String SORT_COLUMN_DEFINITE_TITLE = "file_definite_name";
    private static final String SORT_COLUMN_FILE_DOWNLOAD_TIME = "file_download_time";
    private static final String SORT_COLUMN_TITLE = "file_name";
    /**
     * Same action string that sendResponseToSubscribeActivity broadcasts and
     * registerSubscribeResponseReceiver filters on; both sites write it as a literal.
     */
    public static final String SUBSCRIBE_RESPONSE_RECEIVER = "gov.welbelio.nls.dtb.activity.SubscribeResponseReceiver";
    /**
     * Extra keys of the subscribe broadcast: the position chosen in the more-action menu and the
     * raw entry text.
     */
    public static final String SUBSCRIBE_WHICH = "which";
    public static final String SUBSCRIBE_ITEM = "item";


    /** Db variables */
    BookshelfService bookshelfService = null;
    /**
     * Created in onCreateView; looked up by book id to find books that still have a download
     * record, which decides the pause, resume and status text paths.
     */
    BookdownloadDao dnldDAO;
    /**
     * Backing list for the adapter. BookshelfAdapter overrides getCount and getItem to read this
     * field, so assigning a new list here takes effect on the next notifyDataSetChanged without
     * rebuilding the adapter.
     */
    private List<BookshelfItem> items;
    /**
     * Replaced by bindAdapter on every refreshView, so any state kept on the adapter, such as
     * currentItem, must be set again after each rebuild.
     */
    BookshelfAdapter mAdapter;
    /** View related variables */
    View rootview = null;
    /**
     * True from onCreateView until onDestroy; static, so it reflects the last instance to change
     * it.
     */
    public static boolean isRunning;
    /**
     * Static, so the current folder is shared by all instances and outlives a single view.
     * It must be non-null before a folder is created.
     */
    private static BookshelfItem currentBookShelfFolder;
    /**
     * Contrast and "show me" values last applied by onResume; null until the first resume, which
     * onStart treats as "bind the list now".
     */
    private String currentContrast = null;
    private String currentShowMe = null;
    protected UserActivityService mUserActivityService;
    /**
     * Set by onStart when a rebuild is needed and cleared at the end of onResume, which performs
     * the rebuild.
     */
    private boolean rebind = false;

    private EditText mSearchView = null;

    /**
     * Menu group id for the detail more-action entries. onOptionsItemSelected maps a menu item
     * back to an index by subtracting it from the item order, so order 12 selects entry 2.
     */
    public static int detailsGroupId = 10;

    /**
     * True after refreshView descended into a folder and false after going up; onPause saves the
     * current folder id only while it is true.
     */
    private boolean isDown = false;
    /**
     * Once set by the Latest button or by refreshView restoring a latest-first sort, getView shows
     * per-row day headers.
     */
    private boolean mNeedSection = false;

    /**
     * When true, the next onResume calls backToRoot. closeOpenedItemsIfAny and a changed "show me"
     * value set it, and onPause clears it.
     */
    private boolean disableResume = false;
    /**
     * True during a fling or touch scroll; while set, tabPagerEnablePaging(true) does nothing, so
     * tab paging stays off until the list goes idle.
     */
    private boolean mScrollBusy = false;
    /**
     * Swipe mode restored on the list when paging is enabled again or check boxes are turned off;
     * 0 when accessibility is on, otherwise 2 in the listeners that pick it.
     */
    private int mSwipeMode = 0;
    /**
     * Tracks whether a finger is down on the annotation WebView so that scrolling it disables tab
     * paging only during a touch.
     */
    private boolean webViewTouchDown = false;
    /**
     * Non-null while a GetAndShowBooksFragment pushed by launchActivity sits on the back stack
     * under the name "bookshelf"; back handling and onResume check it.
     */
    GetAndShowBooksFragment mGetAndShowBooksFragment = null;

    private ImageView checkBoxIV;

    /**
     * Application context set in onStart; receivers registered through it must also be
     * unregistered through it.
     */
    Context mContext;
    ListView mListView1;
    /**
     * Subscribe or unsubscribe labels taken from getBookData, one per series or one for a magazine
     * issue; createMoreActionList appends them only when their count matches the subscription
     * titles.
     */
    String[] mSubscriptions;
    /**
     * Index of the last subscription entry appended by createMoreActionList; the magazine branch
     * of SubscribeResponseReceiver writes the flipped label there.
     */
    int mSubscriptionsnum;
    /** Below are bookDetail view variables */
    TextView mTextViewAuthor;
    TextView mTextViewBookTitle;
    TextView mTextViewNarrator;
    TextView mTextViewBookId;
    TextView mTextViewReadingTime;
    TextView mTextViewBookSummary;
    ImageButton mImageButtonListenNow;
    TextView mTextViewListenNow;
    /**
     * File id of the book in the detail panel; the listen-now and summary buttons reload the book
     * from the database by this id.
     */
    int mSelectesFileId;
    /**
     * Book data last given to createMoreActionList; SubscribeResponseReceiver rebuilds the menu
     * from it after a subscription change.
     */
    private BookInfoData detailsBookData;

    /** BookshelfFragment Callback to ActivityCallback */
    ActivityCallback mCallback;

    /**
     * Current search text, empty when no filter is active; stored as lastSearchViewText on each
     * edit and on pause, and several paths choose between filter and a plain sort by whether it is
     * empty.
     */
    String mTextChanged = "";
    String mBookFormat;

    private CharSequence[] _options;
    private boolean[] _selections;
    /**
     * Name of the folder entered from the top level, or "" at the top; saved to preferences, and a
     * "Magazine" substring switches subscription handling and author sorting.
     */
    private String bookTypeName;
    /**
     * Set just before launching a screen so the shared result callback knows which screen
     * answered.
     */
    public int bookshelfRequestCode;
    private BookshelfItem encryptBookshelfItem;
    private EncryptProgressReceiver encryptProgressReceiver;
    private InvalidateReceiver invalidateReceiver;
    Button mButtonAuthor;
    Button mButtonLatest;
    Button mButtonTitle;
    /**
     * Labels for the more-action menu passed to the host; index 0 and the search entries line up
     * with moreActionList, which moreActionOnClick uses to resolve a choice.
     */
    private String[] mMoreList;
    TextToSpeech mTextToSpeech;
    private String[] moreActionAuthorListTitle;
    /**
     * Raw entries behind the menu: optional "Read" or "Download" first, then authors, subjects,
     * series names twice and the issue.
     */
    private ArrayList<String> moreActionList;
    private String[] moreActionSeriesListTitle;
    private String[] moreActionSubjectListTitle;
    private String[] moreActionSubscriptionListTitle;
    /**
     * Top-level categories captured by bindViews or a sideload; isItAtRootLevel checks the current
     * list against the ids in rootCategoryIds.
     */
    private List<BookshelfItem> rootCategories;
    private List<Integer> rootCategoryIds;
    private String savedBookType;
    SubscribeResponseReceiver subscribeResponseReceiver;
    /**
     * Drives the spoken description of the search field together with whether mTextChanged is
     * empty.
     */
    private boolean isEditing = false;
    /**
     * True while the search field has focus; the sort buttons re-show the cancel button when it is
     * set.
     */
    private boolean searchViewIsSelected = false;

    /** Handles results of the move-to and play screens */
    ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The launcher is created as a field initializer, so it is registered before
                    // the fragment is created, as registerForActivityResult requires; one launcher
                    // serves both screens, so bookshelfRequestCode picks the branch.
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK
                            && bookshelfRequestCode == BOOKSHELF_MOVE_REQUEST_CODE && data != null) {
                        // getExtras must be non-null here; the move screen returns the target
                        // folder id and the same file ids that showMovetoDialog sent.
                        Integer folderId = data.getExtras().getInt("BOOKSHELF_MOVE_TO_FOLDER_ID");
                        int[] fileIdList = data.getExtras().getIntArray("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST");
                        bookshelfService.moveFiles(fileIdList, folderId);
                        // Reload the open folder and refetch its row so the list and the folder
                        // counts reflect the move.
                        int currentFolderId = getCurrentFolderId();
                        items = bookshelfService.getFilesByParentId(currentFolderId);
                        currentBookShelfFolder = bookshelfService.getFile(currentFolderId);
                        ((SwipeListView) mListView1).closeOpenedItems();
                        mAdapter.notifyDataSetChanged();
                    } else if (result.getResultCode() == Activity.RESULT_OK
                            && bookshelfRequestCode == BOOKSHELF_PLAY_BOOK_CODE && data != null) {
                        // Rebuilds the book from string extras; BOOK_TO_LISTEN_TOTAL_TIME_IN_MS
                        // must be a decimal string, because Long.parseLong throws
                        // NumberFormatException on null or non-numeric text.
                        BookInfoData bookData = new BookInfoData();
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            bookData.bookId = extras.getString("BOOK_TO_LISTEN_ID");
                            bookData.bookTitle = extras.getString("BOOK_TO_LISTEN_TITLE");
                            bookData.bookTotalTimeInMS = Long.parseLong(extras.getString("BOOK_TO_LISTEN_TOTAL_TIME_IN_MS"));
                            bookData.bookType = extras.getString("BOOK_TO_LISTEN_TYPE");
                            bookData.bookFormat = extras.getString("BOOK_TO_LISTEN_FORMAT");
                            bookData.author = extras.getString("BOOK_TO_LISTEN_AUTHOR");
                            bookData.narrator = extras.getString("BOOK_TO_LISTEN_NARRATOR");
                            bookData.bookTotalTime = extras.getString("BOOK_TO_LISTEN_TOTAL_TIME");
                            bookData.bookDesc = extras.getString("BOOK_TO_LISTEN_DESC");
                            bookData.subject = extras.getString("BOOK_TO_LISTEN_SUBJECT");
                            bookData.seriesItem = extras.getString("BOOK_TO_LISTEN_SERIESITEM");
                            showPlayScreen(bookData);
                        }
                    }
                }
            });

    /**
     * True while the detail panel is on screen; onBackPressed, onPause, onCreateOptionsMenu and
     * the row receivers check it to decide whether the panel needs handling.
     */
    boolean bookDetailShown = false;
    /**
     * Chosen by encryptNow: 0 plays the book once encryption completes, 1 opens its detail panel
     * instead.
     */
    private int encryptedComplete = 0;
    /**
     * Reset on each registration of the encryption receiver; only the first completion broadcast
     * after that acts.
     */
    private int encryptedCompleteCnt = 0;
    /**
     * Set when a detail panel opens and cleared on return to the top; while set, refreshView
     * re-applies the search filter instead of clearing the search field.
     */
    boolean checkTextChanged = false;
    // for each list item in listview, the age in days used to pick its section header
    List<Integer> itemSectionList = new ArrayList<>();
    /**
     * Both start at the title column; the sort buttons set both, while setFocusToTitle changes
     * only sortColName. currentSortItem is the value saved to preferences and used by search and
     * back navigation.
     */
    String currentSortItem = "file_definite_name";
    String sortColName = "file_definite_name";
    /**
     * Reused as a probe for isBookExists, filled with the id, type and format of the book in the
     * detail panel.
     */
    private BookshelfItem newBookshelfItem = new BookshelfItem();
    /**
     * Search text and filter type handed to GetAndShowBooksFragment; searchFilter keeps its last
     * value until another entry matches.
     */
    private String searchText = "";
    private String searchFilter = "";
    public SettingUpdateReceiver settingUpdateReceiver = null;

    /** Book Information holder */
    // Detail fields for one book. When bookTotalTimeInMS is 0, the detail panel shows the
    // bookTotalTime text instead.
    public class BookInfoData {
        String bookId;
        String bookTitle;
        long bookTotalTimeInMS;
        String bookType;
        String bookTotalTime;
        String author;
        String narrator;
        String bookDesc;
        /**
         * One label per series, or one for a magazine issue; left empty when an issue or series is
         * missing or when the subscription caches report they need retrieval.
         */
        String[] subscriptions;
        /**
         * Braille only: the spine item count of a parsed BOPF file, or the volume count stored for
         * an unavailable book.
         */
        int numOfVolumes;
        String issue;
        String bookFormat;
        String subject;
        String seriesItem;

        /**
         * Stays null when the book has no NCX file or is not an available audio book.
         */
        Boolean skippable;
    }

    /** Rebinds the list when the contrast or "show me" setting changes */
    public class SettingUpdateReceiver extends BroadcastReceiver {
        /**
         * The "reason" extra must be present, because equals is called on it directly. bindList
         * rebuilds the view tree, and the new value is then stored so that onResume does not
         * rebuild it a second time.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (reason.equals("contrast")) {
                String contrast = AppUtils.getContrast(getContext());
                bindList();
                currentContrast = contrast;
            }
            if (reason.equals("show_me")) {
                String showMe = PreferenceConnector.readString(mContext, "show_me_value",
                        "Both audio and braille");
                bindList();
                currentShowMe = showMe;
            }
        }
    }

    /**
     * The host activity must implement this; onAttach casts the context to it and fails if it does
     * not.
     */
    public interface ActivityCallback {
        public void onBookSelected(BookInfoData book);
        public void onBookDeleted();
        public int getContainerViewID();
        public void setActionbarTitle(String title);
        public void setMoreActions(int id, String[] list);
        public void setBookshelfFragmentTag(String tag);
        public void setCurrentTabItem(int id);
        public void viewRefreshed();
        public void encryptExistingContents(String type);
        public void setActionbarTitle(String title, int i);
    }

    /**
     * Beyond closing swiped rows, the flag makes the next onResume return to the top-level list
     * through backToRoot.
     */
    public void closeOpenedItemsIfAny(){
        ((SwipeListView)mListView1).closeOpenedItems();
        disableResume = true;
    }

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment BookshelfFragment.
     */
    public static BookshelfFragment newInstance(String param1) {
        // The argument is stored in a Bundle so it survives recreation; onCreate reads it back.
        BookshelfFragment fragment = new BookshelfFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The attaching context must implement ActivityCallback; otherwise a
            // ClassCastException is thrown with the context's text in its message.
            mCallback = (ActivityCallback) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Drop the books fragment reference when the fragment is recreated.
            mGetAndShowBooksFragment = null;
        }
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Marks a live view; onDestroy resets it.
        isRunning= true;

        String my_tag = getTag();
        // Passes this fragment's tag to the host through the callback.
        mCallback.setBookshelfFragmentTag(my_tag);
        // Inflate the layout for this fragment

        FrameLayout rootLayout = new FrameLayout(getActivity());
        // Get the orientation
        viewForOrientation(inflater, rootLayout);
        // rootview stays this same FrameLayout for the fragment's life; bindList re-inflates into
        // getView(), which is this layout, so every findViewById on rootview keeps working after a
        // rebuild.
        this.rootview = rootLayout;
        dnldDAO = new BookdownloadDao(getActivity());
        mUserActivityService = UserActivityService.getInstance(mContext);
        // Reads the folder name saved in "openApp"; on the first run nothing is saved, so the
        // default is the current bookTypeName.
        savedBookType = getContext().getSharedPreferences("openApp", 0).getString("bookTypeName", bookTypeName);
        return rootLayout;
    }

    /**
     * Wires the multi-select OK and Cancel bar and the detail panel buttons; it must run after
     * viewForOrientation has inflated the layout, because every listener is looked up on rootview.
     */
    private void setBottomLayoutListeners() {

        // The OK button's tag, "delete" or "move", is set by the menu handler that showed the bar,
        // and decides which action runs.
        rootview.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);

                // The swipe mode is chosen before disableCheckBox, which applies mSwipeMode to the
                // list.
                if (AppUtils.isAccessibilityEnabled(getActivity()))
                    mSwipeMode = 0;
                else
                    mSwipeMode = 2;

                disableCheckBox();

                // getTag must be non-null; only the delete and move menu entries set it, and any
                // tag other than "delete" moves.
                if (view.getTag().equals("delete"))
                    deleteSelectedFiles();
                else
                    moveSelectedFiles();
            }
        });

        rootview.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);
                        if (AppUtils.isAccessibilityEnabled(getActivity()))
                            mSwipeMode = 0;
                        else
                            mSwipeMode = 2;

                        disableCheckBox();
                        mAdapter.notifyDataSetChanged();
                    }
                });

        // Both listen-now controls share handleOnClick, then mark the panel as left.
        rootview.findViewById(R.id.bookshelf_info_tv_listen_now_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClick(v);
                bookDetailShown = false;
            }
        });
        rootview.findViewById(R.id.bookshelf_info_ib_listen_now_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClick(v);
                bookDetailShown = false;
            }
        });
        // Builds an HTML page from the annotation text, split into paragraphs and sentence spans,
        // in the contrast colours, and shows it in place of the info panel.
        rootview.findViewById(R.id.bookshelf_info_ib_book_summary_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** Show annotations view on click of summary button */
                rootview.findViewById(R.id.bookshelf_info).setVisibility(View.INVISIBLE);
                rootview.findViewById(R.id.bookshelf_annotations).setVisibility(View.VISIBLE);

                // Black-and-white colours are the default; a contrast name not matched below keeps
                // them.
                int colorTextInt = mContext.getColor(R.color.contrast_bw_text);
                int colorBGInt = mContext.getColor(R.color.contrast_bw_background);
                String colorName = AppUtils.getContrast(getContext());
                if (colorName.equals("Black & White")) {
                    colorTextInt = mContext.getColor(R.color.contrast_bw_text);
                    colorBGInt = mContext.getColor(R.color.contrast_bw_background);
                } else if (colorName.equals("White & Black")) {
                    colorTextInt = mContext.getColor(R.color.contrast_wb_text);
                    colorBGInt = mContext.getColor(R.color.contrast_wb_background);
                } else if (colorName.equals("Black & Yellow")) {
                    colorTextInt = mContext.getColor(R.color.contrast_by_text);
                    colorBGInt = mContext.getColor(R.color.contrast_by_background);
                } else if (colorName.equals("Yellow & Black")) {
                    colorTextInt = mContext.getColor(R.color.contrast_yb_text);
                    colorBGInt = mContext.getColor(R.color.contrast_yb_background);
                }
                // Drops the alpha byte so the hex text is a bare RGB colour; for example
                // 0xFFFFFF00 becomes 0xFFFF00, written "ffff00" by toString(tc, 16). Leading zero
                // digits are not padded.
                int tc = colorTextInt & 0x00FFFFFF;
                // Process paragraphs and then load
                String bookAnnotations = bookshelfService.getFile(mSelectesFileId).getAnnotations();
                String bookDesc = null;
                if (bookAnnotations == null) {
                    bookDesc = (String) mTextViewBookSummary.getText();
                } else {
                    bookDesc = bookAnnotations;
                }
                // Each line separator starts a new paragraph, so one line of text becomes one <p>
                // element.
                String[] parasAll = bookDesc.split(System.lineSeparator());
                int linesize = parasAll.length;
                int i = 0;
                String newBookDesc = "<html><font color=" + Integer.toString(tc,16) +">";
                while (i < linesize) {
                    // Process sentences
                    newBookDesc += "<p><a name=\"\"></a>";

                    int posIndex = 0;
                    int sentenceEnd = 0;
                    // Each pass finds the earliest ". ", "? " or "! " after posIndex, wraps
                    // everything up to and including that space in a span, and moves on. Text with
                    // no further terminator is appended unwrapped. For "Hi. Ok? End" the result is
                    // <span>Hi. </span><span>Ok? </span>End.
                    while (true) {
                        int st1 = parasAll[i].indexOf(". ", posIndex);
                        int st2 = parasAll[i].indexOf("? ", posIndex);
                        int st3 = parasAll[i].indexOf("! ", posIndex);
                        if (st1 == -1 && st2 == -1 && st3 == -1) {
                            newBookDesc += escapeHtml(parasAll[i].substring(posIndex));
                            break;
                        } else {
                            // A branch fires only when its marker is strictly earliest; two
                            // markers cannot start at one index, so exactly one branch runs per
                            // pass, posIndex advances by at least 2, and the loop ends.
                            if (st1!=-1 && ((st2 ==-1) || (st2!=-1 && st1<st2)) && ((st3 ==-1) || (st3!=-1 && st1<st3))) {
                                sentenceEnd = st1 + 2;
                                newBookDesc += "<span>" + escapeHtml(parasAll[i].substring(posIndex, sentenceEnd)) + "</span>";
                                posIndex = sentenceEnd;
                            }
                            if (st2!=-1 && ((st1 ==-1) || (st1!=-1 && st2<st1)) && ((st3 ==-1) || (st3!=-1 && st2<st3))) {
                                sentenceEnd = st2 + 2;
                                newBookDesc += "<span>" + escapeHtml(parasAll[i].substring(posIndex, sentenceEnd)) + "</span>";
                                posIndex = sentenceEnd;
                            }
                            if (st3!=-1 && ((st1 ==-1) || (st1!=-1 && st3<st1)) && ((st2 ==-1) || (st2!=-1 && st3<st2))) {
                                sentenceEnd = st3 + 2;
                                newBookDesc += "<span>" + escapeHtml(parasAll[i].substring(posIndex, sentenceEnd)) + "</span>";
                                posIndex = sentenceEnd;
                            }
                        }
                    }
                    newBookDesc += "</p>";
                    i++;
                }
                newBookDesc += "</font></html>";

                // Load the annotations view
                final WebView webview_annotations = (WebView) rootview.findViewById(R.id.bookshelf_annotations_wv_annotation);
                // The text was escaped before being wrapped, so angle brackets and ampersands in
                // annotations show as text rather than markup.
                webview_annotations.loadData(newBookDesc, "text/html", null);
                webview_annotations.setBackgroundColor(colorBGInt);
                // Scrolling while a finger is down turns tab paging off, so a horizontal scroll of
                // the annotation text does not switch tabs.
                webview_annotations.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        if (webViewTouchDown) {
                            tabPagerEnablePaging(false);
                        }
                    }
                });
                // Records finger down and up or cancel; paging comes back on release. Returning
                // false lets the WebView still scroll and handle the touch.
                webview_annotations.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            webViewTouchDown = true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            tabPagerEnablePaging(true);
                            webViewTouchDown = false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            tabPagerEnablePaging(true);
                            webViewTouchDown = false;
                        }
                        return false;
                    }
                });
            }
        });
        // Returns from the annotation view to the info panel without reloading anything.
        rootview.findViewById(R.id.bookshelf_annotations_ib_book_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);
                rootview.findViewById(R.id.bookshelf_annotations).setVisibility(View.INVISIBLE);
            }
        });

    }

    /** Encodes plain text for use as HTML text content */
    private static String escapeHtml(String text) {
        // The "&" is replaced first so that the "&lt;" and "&gt;" added afterwards are not escaped
        // a second time. Quotes are left alone because the result is only used as element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Below are bookDetail view event handlers */
    public void handleOnClick(View v) {
        // Resolves the book in the detail panel: guide entries open the user guide, available
        // books play, and a book with a download record has its queue toggled. Any other book
        // shows "not available".
        BookshelfItem currentfile = bookshelfService.getFile(mSelectesFileId);
        // A guide entry has no availability flag and a file type containing "Details"; it opens
        // the guide screen instead of playing.
        if (currentfile.getBookAvailableFlag() == null
                && currentfile.getFileType().contains("Details")) {
            Intent intent = new Intent(mContext, UserGuideActivity.class);
            startActivity(intent);
            return;
        }
        if (currentfile != null && currentfile.isBookAvailable()) // If the book is available
        {
            log.debug("Got the latest Book item - " + currentfile.getFileName());
            BookInfoData bid = getBookData(currentfile);
            if (bid != null)
                showPlayScreen(bid);
            else
                AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_unable_to_get_book_information);
        } else if (dnldDAO.getBookdownload(currentfile.getBookId()) != null) {
            // Waiting or paused downloads resume and a running download pauses; with no queue
            // entry nothing happens.
            BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(currentfile.getBookId());
            if (queue != null) {
                if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_WAIT) {
                    //Queued, user expect to start it
                    BookdownloadService.resumeQueue(currentfile.getBookId());
                } else if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_ING) {
                    BookdownloadService.pauseQueue(currentfile.getBookId());
                } else if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE) {
                    BookdownloadService.resumeQueue(currentfile.getBookId());
                }
            }
        } else {
            AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_available);
        }
    }

    /**
     * Collects the ids of checked rows into an int array for the move screen; with none checked, a
     * popup asks for a choice instead.
     */
    private void moveSelectedFiles() {
        List<Integer> fileIdList = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                fileIdList.add(items.get(i).getFileId());
            }
        }
        int[] selectedFileIdList = new int[fileIdList.size()];
        for (int j = 0; j < fileIdList.size(); j++) {
            selectedFileIdList[j] = fileIdList.get(j);
        }
        if (selectedFileIdList.length > 0) {
            showMovetoDialog(selectedFileIdList);
        } else {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(),
                    rootview, getString(R.string.Please_choose_at_least_a_file_to_move), false);
        }
    }

    /**
     * Collects the checked rows and asks for confirmation; with none checked, a popup asks for a
     * choice instead.
     */
    private void deleteSelectedFiles() {
        List<BookshelfItem> selectedList = new ArrayList<BookshelfItem>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                selectedList.add(items.get(i));
            }
        }

        if (selectedList.size() > 0) {
            showMutipleDeleteDialog(selectedList);
        } else {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(),
                    rootview, getString(R.string.Please_choose_at_least_a_file_to_delete), false);
        }
    }

    /**
     * For each item: deletes the row, and for books also drops its queue entry and download
     * record, then notifies the host and broadcasts "book-deleted" with the book id. Afterwards it
     * announces the result, reloads the folder and restores the current sort or filter.
     */
    private void deleteSelectedFiles(List<BookshelfItem> selectedItems) {
        int selectedFileCnt = 0;
        for (int i = 0; i < selectedItems.size(); i++) {
            BookshelfItem selecteditem = selectedItems.get(i);
            bookshelfService.deleteFile(selecteditem);
            if(!selecteditem.isFolder()){
                BookdownloadService.delQueue(selecteditem.getBookId());
                dnldDAO.deleteBookdownload(selecteditem.getBookId());
            }
            mCallback.onBookDeleted();
            Intent intent1 = new Intent("book-deleted");
            intent1.putExtra("bookid", selecteditem.getBookId());
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.sendBroadcast(intent1);
            selectedFileCnt++;
        }
            // Announces singular or plural text only when accessibility is on; the loop below
            // yields until TextToSpeech reports it has stopped speaking.
            if (selectedFileCnt == 1) {
                if (AppUtils.isAccessibilityEnabled(getActivity())) {
                    speakText(getString(R.string.Selected_item_deleted_));
                    // wait until the announcement has been spoken
                    do {
                        try {
                            Thread.yield();
                        }catch(Exception e){
                        }
                    } while (mTextToSpeech.isSpeaking());
                }
            } else if (selectedFileCnt > 1) {
                if (AppUtils.isAccessibilityEnabled(getActivity())){
                    speakText(getString(R.string.Selected_items_deleted_));
                    do {
                        try {
                            Thread.yield();
                        }catch(Exception e){
                        }
                    } while (mTextToSpeech.isSpeaking());
                }
            }
            // Reload the open folder and its row so the title count drops by the number deleted.
            int folderId = getCurrentFolderId();
            items = bookshelfService.getFilesByParentId(folderId);
            currentBookShelfFolder = bookshelfService.getFile(folderId);
            if (currentBookShelfFolder != null)
                setPageTitle(currentBookShelfFolder.getFileName() + " (" + currentBookShelfFolder.getTotalBookCount() + ")", true);
            ((SwipeListView) mListView1).closeOpenedItems();
            // Re-apply the active search filter when there is one, otherwise just sort, so the
            // list keeps the view the user had.
            if(mTextChanged.isEmpty())
                sortTheItems(sortColName);
            else
                mAdapter.filter(mTextChanged, sortColName);
            // Day headers are rebuilt only for the latest-first sort, the only sort that shows
            // them.
            if (sortColName.equals("file_download_time")) {
                setSectionHeader();
            }
    }

    /**
     * Sets mContext, creates TextToSpeech once, and registers the settings receiver once. On the
     * first start the contrast and "show me" values are still unknown, so the list is bound here.
     */
    public void onStart(){
        super.onStart();
        mContext = getActivity().getApplicationContext();
        String currentContrast = AppUtils.getContrast(getContext());
        String currentShowMe = PreferenceConnector.readString(mContext, "show_me_value", "Both audio and braille");
        // The locals shadow the fields; the fields hold the values last applied by onResume, so a
        // mismatch means the settings changed while stopped.
        if (this.currentContrast == null || this.currentShowMe == null) {
            bindList();
            rebind = true;
        }
        else if(!this.currentContrast.equals(currentContrast) || !this.currentShowMe.equals(currentShowMe))
                rebind = true;

        // onInit is called back on this fragment once the engine is ready.
        if (mTextToSpeech == null)
            mTextToSpeech = new TextToSpeech(mContext, this);

        // Guarded by null so repeated starts register only one receiver; onDestroy unregisters it
        // and resets the field.
        if (settingUpdateReceiver == null) {
            settingUpdateReceiver = new SettingUpdateReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(settingUpdateReceiver,
                    new IntentFilter("setting-update-broadcasted-message"));
        }
    }

    @Override
    public void onDestroy() {
        // LocalBroadcastManager receivers are removed through that manager, while the encryption
        // receiver was registered on mContext directly and is removed there.
        AppData.removeActivity(getActivity());
        isRunning = false;
        if(settingUpdateReceiver!=null){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(settingUpdateReceiver);
            settingUpdateReceiver = null;
        }
        if (invalidateReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(invalidateReceiver);
            invalidateReceiver = null;
        }
        if (encryptProgressReceiver != null) {
            mContext.unregisterReceiver(encryptProgressReceiver);
            encryptProgressReceiver = null;
        }
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        super.onDestroy();
    }


    /**
     * Finds the list, loads the top-level categories into items and records their ids, then sets
     * the swipe offset from the usable window width and installs swipe and scroll listeners.
     */
    protected void bindViews() {
        mListView1 = (ListView) rootview.findViewById(R.id.list_bookshelf);
        mListView1.setFocusable(true);
        mListView1.setFocusableInTouchMode(true);
        mListView1.setVisibility(View.VISIBLE);
        ((SwipeListView) mListView1).setSwipeMode(0);
        bookshelfService = BookshelfService.getInstance(mContext);
        items = bookshelfService.getBookCategories();
        rootCategories = items;
        rootCategoryIds = new ArrayList<Integer>();
        for(BookshelfItem bookshelfItem : rootCategories){
            rootCategoryIds.add(bookshelfItem.getFileId());
        }

        // Only the pre-Android 11 branch below reads display; newer versions measure the window
        // instead.
        Display display;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            display = getContext().getDisplay();
        } else {
            display = getActivity().getWindowManager().getDefaultDisplay();
        }
        Point size = new Point();
        // On Android 11 and later the width is the window bounds minus navigation-bar and
        // display-cutout insets; for example, bounds 1080 wide with insets of 0 and 126 give 954.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            WindowMetrics windowMetrics = getActivity().getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.displayCutout());
            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;
            Rect bounds = windowMetrics.getBounds();
            size.x = bounds.width() - insetsWidth;
            size.y = bounds.height() - insetsHeight;
        } else {
            display.getSize(size);
        }

        int width = size.x;
        // Offset is the width minus 200 dp in pixels; at density 2.625 that is 1080 - 525 = 555
        // px.
        int diff = 200;
        ((SwipeListView) mListView1).setOffsetRight(width-pxFromDp(getActivity(),diff));
        ((SwipeListView) mListView1).setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight, View view) {
                // Opening a row closes any other open row first, then enableTalkback exposes its
                // delete and move buttons.
                lastOpenedItem = position;
                if (openItem > -1 && position != openItem) {
                    ((SwipeListView) mListView1).closeAnimate(openItem);
                }
                openItem = position;
               enableTalkback(view);
            }
            // Sets the floating section label from itemSectionList at the first visible index, or
            // hides it when the list is empty; the list must have at least firstVisibleItem + 1
            // entries.
            @Override
            public void onFirstVisibleListItem(int firstVisibleItem) {
                TextView list_item_section_text = (TextView)rootview.findViewById(R.id.list_item_section_text);
                if(itemSectionList.size()==0)
                   list_item_section_text.setVisibility(View.GONE);
                else {
                    // section value is the number of days since download, 7 or more meaning a week or before
                    switch (itemSectionList.get(firstVisibleItem)) {
                        case 0:
                            list_item_section_text.setText(getString(R.string.Today));
                            break;
                        case 1:
                            list_item_section_text.setText(getString(R.string.Yesterday));
                            break;
                        case 2:
                            list_item_section_text.setText(getString(R.string.two_days_ago));
                            break;
                        case 3:
                            list_item_section_text.setText(getString(R.string.three_days_ago));
                            break;
                        case 4:
                            list_item_section_text.setText(getString(R.string.four_days_ago));
                            break;
                        case 5:
                            list_item_section_text.setText(getString(R.string.five_days_ago));
                            break;
                        case 6:
                            list_item_section_text.setText(getString(R.string.six_days_ago));
                            break;
                        default:
                            list_item_section_text.setText(getString(R.string.One_week_or_before));
                            break;
                    }
                }
            }

            // openItem is -1 until a row opens, and the last row opened stays recorded so the next
            // opening can close it.
            int openItem = -1;
            int lastOpenedItem = -1;
            int lastClosedItem = -1;
            @Override
            public void onClosed(int position, boolean fromRight, View view) {
                disableTalkback(view);
            }

            @Override
            public void onListChanged() {}

            @Override
            public void onMove(int position, float x) {}

            @Override
            public void onStartOpen(int position, int action, boolean fromRight) {

            }

            @Override
            public void onStartClose(int position, boolean right) {
                lastClosedItem = position;
            }

            @Override
            public void onClickFrontView(int position) {}

            @Override
            public void onClickBackView(int position) {

            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {}
        });

        mListView1.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fling and touch scrolling mark the list busy; touch scrolling also sets swipe
                // mode 0 so rows do not open mid-scroll. Idle clears the flag and re-enables
                // paging.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        mScrollBusy = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        mScrollBusy = false;
                        tabPagerEnablePaging(true);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        ((SwipeListView) mListView1).setSwipeMode(0);
                        mScrollBusy = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Binds the search field: spoken descriptions, focus handling, live filtering, the search key,
     * and the cancel button.
     */
    private void setUpSearchView() {
        mSearchView = (EditText) rootview.findViewById(R.id.bookshelf_searchview);
        final Button cancelButton = (Button)rootview.findViewById(R.id.btn_cancel);
        // Empty and not editing reads the full search hint; text but not editing reads "double tap
        // to edit"; text while editing reads "is editing"; empty while editing reads "double tap
        // to edit".
        View.AccessibilityDelegate ad = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (mTextChanged.length() == 0 && !isEditing) {
                    info.setText(getString(R.string.Title_and_Author_search_Search_field_Double_tap_to_edit));
                } else if (mTextChanged.length() > 0 && !isEditing) {
                    info.setText(getString(R.string.Search_field_Double_tap_to_edit));
                } else if (mTextChanged.length() > 0 && isEditing) {
                    info.setText(getString(R.string.Search_field_is_editing));
                } else if (isEditing) {
                    info.setText(getString(R.string.Double_tap_to_edit));
                }
            }
        };
        mSearchView.setAccessibilityDelegate(ad);
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the cancel button and marks editing; losing focus hides both
                // and closes the soft keyboard.
                if(hasFocus){
                    searchViewIsSelected = true;
                    rootview.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                    isEditing = true;
            }else{
                    cancelButton.setVisibility(View.GONE);
                    searchViewIsSelected = false;
                    isEditing = false;
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Every keystroke writes the text to preferences with a synchronous commit, so the saved
        // search survives even if the process ends before onPause.
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mTextChanged = s.toString();
                getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE).edit().putString("lastSearchViewText", mTextChanged).commit();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                 mTextChanged = s.toString();
                getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE).edit().putString("lastSearchViewText", mTextChanged).commit();
                // Filters by the current column; clearing the text also re-sorts the folder so the
                // full list returns in that order.
                mAdapter.filter(mTextChanged, currentSortItem);
                if(s.toString().isEmpty())
                      sortTheItems(currentSortItem);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // The search action applies the filter, drops focus and hides the keyboard; returning true
        // consumes it.
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mListView1.setFocusable(true);
                    mListView1.setFocusableInTouchMode(true);
                    mAdapter.filter(mTextChanged, currentSortItem);
                    searchViewClearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });

        // Cancel only removes focus and hides the keyboard; the search text and filter stay.
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                searchViewClearFocus();
                mListView1.setFocusable(true);
                mListView1.setFocusableInTouchMode(true);
                searchViewIsSelected = false;
                rootview.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    /**
     * Selects the first visible row and sends a focus event on the list so TalkBack starts reading
     * there.
     */
    public void requestAccessibilityFocus() {
        if (mListView1 != null) {
            int firstItemPosition = mListView1.getFirstVisiblePosition();
            mListView1.setSelection(firstItemPosition);
            mListView1.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    /**
     * Hides the swiped row's delete and move buttons and removes them from TalkBack; errors from a
     * parent without them are ignored.
     */
    private void disableTalkback(View view) {
        try {
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_delete).setVisibility(View.GONE);
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_move).setVisibility(View.GONE);
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_delete).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_move).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } catch (Exception e) { }
    }

    /**
     * Shows the row's delete and move buttons and announces both with the file name stored as the
     * delete button's tag in getView.
     */
    private void enableTalkback(View view){
        try {
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_move).setVisibility(View.VISIBLE);
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_delete).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_move).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_delete).announceForAccessibility(getString(R.string.Delete_button) + getString(R.string._move_button_on_) + ((ViewGroup) view.getParent()).findViewById(R.id.btn_delete).getTag());
            ((ViewGroup) view.getParent()).findViewById(R.id.btn_delete).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        } catch (Exception e) { }
    }


    /**
     * Divides by display density; for example 400 px at density 2.0 is 200 dp.
     */
    public static float dpFromPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by display density; for example 200 dp at density 2.0 is 400 px.
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    /**
     * Strips parenthesised counts, adjusts swipe and paging for the level, then sets the action
     * bar title; folder titles get the Folder suffix unless they contain the Guide text.
     */
    public void setPageTitle(String pageTitle, boolean isCallFromOnBookDownloaded){
        // Removes every "(" with the non-"(" text up to ")"; for example "Books (12)" becomes
        // "Books " with the trailing space kept.
        pageTitle= pageTitle.replaceAll("\\([^\\(]*\\)","");
        try {
            enableSwipingAndPagingBasedonLevel(pageTitle);
        }catch(Exception e){}
        if(pageTitle!=null){
            if(isCallFromOnBookDownloaded && !pageTitle.contains(getString(R.string.Guide)))
                mCallback.setActionbarTitle(pageTitle+getString(R.string.Folder),TabsPagerAdapter.TabBookshelf);
            else
                mCallback.setActionbarTitle(pageTitle,TabsPagerAdapter.TabBookshelf);

        } else
            mCallback.setActionbarTitle(getString(R.string.book_shelf),TabsPagerAdapter.TabBookshelf);

    }


    /**
     * Picks the row layout for the contrast setting, builds a fresh adapter on items, and
     * re-registers the "booklist-changed" receiver so only one instance listens.
     */
    private void bindAdapter() {
        int layoutTobe;
        String contrast = AppUtils.getContrast(mContext);
        if (contrast.equals("Black & White")){
            layoutTobe = R.layout.bookshelf_item_withswipe_bw;
        } else if (contrast.equals("White & Black")) {
            layoutTobe = R.layout.bookshelf_item_withswipe_wb;
        } else if (contrast.equals("Black & Yellow")) {
            layoutTobe = R.layout.bookshelf_item_withswipe_by;
        } else if (contrast.equals("Yellow & Black")) {
            layoutTobe = R.layout.bookshelf_item_withswipe_yb;
        } else {
            layoutTobe = R.layout.bookshelf_item_withswipe_bw;
        }
        mAdapter = new BookshelfAdapter(getActivity(),mContext, layoutTobe, false);
        mListView1.setAdapter(mAdapter);
        mListView1.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mListView1.setTextFilterEnabled(true);

        LocalBroadcastManager lmbc = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        // Unregisters the previous receiver before creating the new one, since bindAdapter runs on
        // every folder change.
        if (invalidateReceiver != null) {
            lmbc.unregisterReceiver(invalidateReceiver);
        }
        invalidateReceiver = new InvalidateReceiver();
        lmbc.registerReceiver(invalidateReceiver, new IntentFilter("booklist-changed"));

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only in MainActivity: at the top-level title rows stop swiping and open rows close;
     * elsewhere the swipe mode follows accessibility. Paging is re-enabled in every case.
     */
    private void enableSwipingAndPagingBasedonLevel(String pageTitle) {
        if(pageTitle!=null && pageTitle.equals(getString(R.string.book_shelf))){
            if (getActivity() instanceof MainActivity) {
                mSwipeMode = 0;
                tabPagerEnablePaging(true);
                ((SwipeListView) mListView1).closeOpenedItems();
            }
        } else if(getActivity() instanceof MainActivity){
            if(AppUtils.isAccessibilityEnabled(getActivity())) {
                mSwipeMode = 0;
                tabPagerEnablePaging(true);
            } else {
                mSwipeMode = 2;
                tabPagerEnablePaging(true);
            }
        }
    }

    /**
     * Pushes the more-action labels to the host only while the detail panel is shown and the list
     * has been built.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if(bookDetailShown && this.mMoreList !=null) {
            mCallback.setMoreActions(detailsGroupId, this.mMoreList);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Folder create, rename, delete and move entries are hidden in the top-level category list
        // and shown inside folders.
        if (isItAtRootLevel()) {
            menu.findItem(R.id.menu_createfolder).setVisible(false);
            menu.findItem(R.id.menu_rename).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
            menu.findItem(R.id.menu_moveto).setVisible(false);
        } else {
            menu.findItem(R.id.menu_createfolder).setVisible(true);
            menu.findItem(R.id.menu_rename).setVisible(true);
            menu.findItem(R.id.menu_delete).setVisible(true);
            menu.findItem(R.id.menu_moveto).setVisible(true);
        }

    }

    /**
     * Returns 0 when no folder is open; 0 is also the parent id that isTopMostLevel expects of
     * top-level categories.
     */
    private int getCurrentFolderId() {
        if (currentBookShelfFolder != null) {
            return currentBookShelfFolder.getFileId();
        }
        return 0;
    }
    /**
     * True only when items has as many rows as there are categories and every row id is among
     * rootCategoryIds; it reloads the category count but compares against ids captured earlier.
     */
    public boolean isItAtRootLevel() {
        bookshelfService = BookshelfService.getInstance(mContext);
        List<BookshelfItem> rootCategories = bookshelfService.getBookCategories();
        int size = rootCategories.size();
        if(items != null && items.size() == size){
            for(BookshelfItem bookshelfItem : items){
                if(!rootCategoryIds.contains(bookshelfItem.getFileId())){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dynamically added more-action entries use item id 0; those in the details group are
		// mapped back to a list index by subtracting the group id from their order.
		if (item.getItemId() == 0) {
			if (item.getGroupId() == detailsGroupId) {
				moreActionOnClick(item.getOrder() - detailsGroupId);
				return true;
			} else {
				return false;
			}
		}
		switch (item.getItemId()) {
		case R.id.now_reading:
			launchNowReadingScreen();
			return true;

		case R.id.help:
			Intent help = new Intent(getActivity(), HelpActivity.class);
			startActivity(help);
			return true;

		case R.id.menu_createfolder:
			showCreateFolderDialog();
			return true;

		// Enters delete selection: check boxes on, bottom bar tagged "delete", and every row
		// unchecked so earlier marks do not carry over.
		case R.id.menu_delete:
			int currentFolderId = getCurrentFolderId();
			List<BookshelfItem> currentItems = bookshelfService.getFilesByParentId(currentFolderId);
			if(currentItems.size()>0){
				enableCheckBox();
				rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.VISIBLE);
				rootview.findViewById(R.id.ok).setTag("delete");
				for(int i=0;i<items.size();i++){
					items.get(i).setChecked(false);
				}
				mAdapter.notifyDataSetChanged();
				rootview.findViewById(R.id.ok).announceForAccessibility(getString(R.string.books_are_in_unchecked_state));
			}
			else{
				AppUtils.showPopupMessage(mContext, rootview, getString(R.string.No_files_to_delete_), false);
			}
			return true;

		// Only sub-folders of the open folder can be renamed; with none, a popup says so.
		case R.id.menu_rename:
			int currentFolderId1 = getCurrentFolderId();
			List<BookshelfItem> foldersOfCurrentFolder = bookshelfService.getFoldersByParentId(currentFolderId1);
			if(foldersOfCurrentFolder!=null && foldersOfCurrentFolder.size()>0){
				showRenameDialog(foldersOfCurrentFolder);
			}
			else{
				AppUtils.showPopupMessage(mContext, rootview, getString(R.string.No_files_to_rename_), false);
			}

			return true;

		// Enters move selection the same way as delete, tagging the OK button "move".
		case R.id.menu_moveto:
			if(items == null || items.size() == 0){
				AppUtils.showPopupMessage(mContext, rootview, getString(R.string.No_files_to_move_), false);
			}
			else{
				enableCheckBox();
				rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.VISIBLE);
				rootview.findViewById(R.id.ok).setTag("move");
				for(int i=0;i<items.size();i++){
					items.get(i).setChecked(false);
				}
				mAdapter.notifyDataSetChanged();
			}
			return true;
		case R.id.refresh:
			return true;
		default:
			return false;

		}
	}

	/**
	 * The check-box flag lives in preferences, where getView reads it for every row; swiping is
	 * turned off and open rows close.
	 */
	private void enableCheckBox(){
		PreferenceConnector.writeBoolean(mContext, "isCheckBoxEnable", true);
		mSwipeMode = 0;
		((SwipeListView)mListView1).setSwipeMode(0);
		((SwipeListView)mListView1).closeOpenedItems();
	}
	private void launchNowReadingScreen() {
		AppUtils.launchNowReadingScreen(getActivity());
	}

	/**
	 * Sends the selected ids and the root category type to the move screen; setting the request
	 * code first routes its result to the move branch.
	 */
	private void showMovetoDialog(int[] fileIds) {
		Intent intent = new Intent(mContext, BookshelfMoveWithinActivity.class);
		String rootCategoryType = bookshelfService.getRootCategoryType(getCurrentFolderId());
		intent.putExtra("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST", fileIds);
		intent.putExtra("BOOKSHELF_CURRENT_ROOT_CATEGORY_TYPE", rootCategoryType);
		bookshelfRequestCode = 24;
		startActivityForResult.launch(intent);
	}

	/**
	 * Offers the sub-folders as a single-choice list with the first preselected; OK opens a rename
	 * dialog for each checked position.
	 */
	private void showRenameDialog(final List<BookshelfItem> foldersOfCurrentFolder) {

		_options = new CharSequence[foldersOfCurrentFolder.size()];
		for (int i=0;i<foldersOfCurrentFolder.size();i++){
			BookshelfItem item = (BookshelfItem)foldersOfCurrentFolder.get(i);
			_options[i] = item.getFileName();
		}

		_selections = new boolean[_options.length];

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.Rename));
		builder.setSingleChoiceItems(_options, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }});

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked){
				AlertDialog selectedDialog = (AlertDialog) dialog;
				ListView choiceList = selectedDialog.getListView();
				for (int i=0; i<choiceList.getCount(); i++) {
					if (choiceList.isItemChecked(i)) {

						final BookshelfItem item = (BookshelfItem)foldersOfCurrentFolder.get(i);
						showRenameFolderDialog(item);
					}
				}
			}

		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	/**
	 * Creates a folder under the open folder; currentBookShelfFolder must be non-null here. The
	 * name is trimmed, and empty names are rejected with a popup.
	 */
	private void showCreateFolderDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.Create_Folder));

		EditText input = new EditText(getActivity());
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String folderName = input.getText().toString().trim();
				if (folderName.length() > 0) {
					BookshelfItem file = new BookshelfItem();
					file.setBookCount(0);
					file.setTotalBookCount(0);
					file.setFileDisplayOrder(1);
					file.setFileName(folderName);
					int fileId = currentBookShelfFolder.getFileId();					
					file.setFileParentId(fileId);
					file.setFileType("Folder");

					bookshelfService.addFile(file);

					// Reload so the new folder appears and the parent row's counts refresh.
					items = bookshelfService.getFilesByParentId(fileId);
					currentBookShelfFolder =  bookshelfService.getFile(fileId);
					mAdapter.notifyDataSetChanged();
				}
				else{
					AppUtils.showPopupMessage(getActivity().getApplicationContext(), rootview, getString(R.string.Folder_name_should_not_be_empty___), false);
				}
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Renames the given folder, then reloads its parent's children, which is the list the rename
	 * dialog came from.
	 */
	private void showRenameFolderDialog(final BookshelfItem temp) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.Rename_Folder));

		final EditText input = new EditText(getActivity());

		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String folderName = input.getText().toString().trim();
				if (folderName.length() > 0) {
					temp.setFileName(folderName);

					bookshelfService.updateFile(temp);
					items = bookshelfService.getFilesByParentId(temp.getFileParentId());
					currentBookShelfFolder =  bookshelfService.getFile(temp.getFileParentId());
					mAdapter.notifyDataSetChanged();
				}
				else{
					AppUtils.showPopupMessage(getActivity().getApplicationContext(), rootview, getString(R.string.You_should_enter_some_name_for_folder), false);
				}
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Shows the files as a multi-choice list titled Delete or Move. OK reads the checked positions
	 * from the dialog's list view, then confirms and deletes, or collects ids and opens the move
	 * screen.
	 */
	private void showDeleteDialog(final boolean checkDeleteORMoveto, final List<BookshelfItem> files) {
		final List<BookshelfItem> cBoxYesItemsList = new ArrayList<BookshelfItem>();

		_options = new CharSequence[files.size()];
		for (int i=0;i<files.size();i++){
			BookshelfItem item = (BookshelfItem)files.get(i);
			_options[i] = item.getFileName();
		}
		_selections = new boolean[_options.length];

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_launcher);

		if (checkDeleteORMoveto) {
			builder.setTitle(getString(R.string.Delete));
		} else {
			builder.setTitle(getString(R.string.Move));
		}
		builder.setMultiChoiceItems(_options, _selections, new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int selectedIndex, boolean isChecked) {

				BookshelfItem mId = files.get(selectedIndex);

				if (isChecked) {
					cBoxYesItemsList.add(mId);
				}
				else {
					cBoxYesItemsList.remove(mId);
				}
			}});

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int clicked){
				if (checkDeleteORMoveto) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setMessage(getString(R.string.Are_you_sure_you_want_to_delete_Crlf_If_a_folder_is_selected_all_books_in_the_folder_will_be_deleted_))
					.setPositiveButton(getString(R.string.Yes),new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface confirmDialog, int which) {
							// the checked items are read from the selection dialog, not the confirmation
							AlertDialog selectedDialog = (AlertDialog) dialog;
							ListView choiceList = selectedDialog.getListView();
							int NumberOfFileDeleted = 0;
							for (int i=0; i<choiceList.getCount(); i++) {
								if (choiceList.isItemChecked(i)) {
									final BookshelfItem item = files.get(i);
									bookshelfService.deleteFile(item);
									if(!item.isFolder()){
										// Call BookdownloadService to delete book in queue
										BookdownloadService.delQueue(item.getBookId());

										// Delete download table data as well
										dnldDAO.deleteBookdownload(item.getBookId());
									}
									mCallback.onBookDeleted();
									// Broadcast that the book was deleted
									Intent intent = new Intent("book-deleted");
									intent.putExtra("bookid", item.getBookId());
									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

									NumberOfFileDeleted++;
								}
							}
							// Singular or plural confirmation, spoken only with accessibility on,
							// followed by a wait until speech stops.
							if(NumberOfFileDeleted == 1){
								if(AppUtils.isAccessibilityEnabled(getActivity())){
									speakText(getString(R.string.Selected_item_deleted_));
									while (true) {
										try {
											Thread.yield();
										} catch (Exception ignored) {
										}
										if (!mTextToSpeech.isSpeaking()) {
											break;
										}
									}
								}
							}
							else if(NumberOfFileDeleted > 1){
								if(AppUtils.isAccessibilityEnabled(getActivity())){
									speakText(getString(R.string.Selected_items_deleted_));
									while (true) {
										try {
											Thread.yield();
										} catch (Exception ignored) {
										}
										if (!mTextToSpeech.isSpeaking()) {
											break;
										}
									}
								}
							}
							// Reload the folder and update its title count once all deletions are
							// done.
							int fileId = getCurrentFolderId();
							items = bookshelfService.getFilesByParentId(fileId);
							BookshelfFragment.currentBookShelfFolder =  bookshelfService.getFile(fileId);
							if(BookshelfFragment.currentBookShelfFolder != null){
								String barTitle = BookshelfFragment.currentBookShelfFolder.getFileName()+" ("+BookshelfFragment.currentBookShelfFolder.getTotalBookCount()+")";
								setPageTitle(barTitle, true);
							}

							mAdapter.notifyDataSetChanged();
						}}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface confirmDialog, int which) {
							}}).create();
					builder.show();
				} else {// move
					// Move path: collects checked ids into an int array; none checked shows a
					// popup.
					AlertDialog selectedDialog = (AlertDialog) dialog;
					ListView choiceList = selectedDialog.getListView();
					List<Integer> fileIdsList = new ArrayList<Integer>();
					for (int i=0; i<choiceList.getCount(); i++) {
						if (choiceList.isItemChecked(i)) {

							final BookshelfItem item = files.get(i);
							fileIdsList.add(item.getFileId());
						}
					}
					int[] fileIds = new int[fileIdsList.size()];
					for (int i=0;i<fileIdsList.size();i++) {
						fileIds[i] = fileIdsList.get(i);
					}

					if(fileIds.length>0){
						showMovetoDialog(fileIds);
					}
					else{
						AppUtils.showPopupMessage(getActivity().getApplicationContext(), rootview, getString(R.string.Please_choose_at_least_a_file_to_move), false);
					}
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {

			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();


	}

	/**
	 * Returns null for folders, or when an available audio book's package cannot be opened. Audio
	 * books fill gaps from the OPF and NCX files, keeping database values first. Available braille
	 * books take their fields from the BOPF file, and a parse failure keeps database values.
	 * Subscription labels are added last.
	 */
	private BookInfoData getBookData(BookshelfItem item){

		BookInfoData retData = new BookInfoData();
		retData.bookId = item.getBookId();
		retData.bookType = item.getBookType();
		retData.bookFormat = item.getBookFormat();

		if (item.isFolder()) {
			// folder selected; no book details
			retData = null;
		} else {
			// bookFormat must be non-null; any format other than "audio" takes the braille path.
			if (retData.bookFormat.equals("audio")) {

				retData.bookDesc = item.getAnnotations();
				retData.bookTitle = item.getFileName();
				if (item.getFileAuthor() != null) {
					retData.author = item.getFileAuthor();
				}
				if (item.getNarrators() != null) {
					retData.narrator = item.getNarrators();
				}

				// An audio book not on the device shows its stored formatted reading time;
				// bookTotalTimeInMS stays 0, which the detail panel uses to show this text.
				if(!item.isBookAvailable()){
					retData.bookTotalTime = item.getFormatReadingTime();
				}
				else {
					try {
						// Opening the package needs the RSA private key and its name from
						// SecurityUtil; any failure in this block makes the whole result null.
						String path = AppUtils.getBookAbsolutePath(retData.bookId);
						String privateKeyName = SecurityUtil.getRSAPrivateKeyName(mContext);
						PrivateKey privateKey = SecurityUtil.retrieveRSAPrivateKey(mContext);
						BookPlayHelper helper = new BookPlayHelper(mContext, retData.bookId, path,
								privateKey, privateKeyName, false, false);
						OpfFile opfFile = helper.getOpfInstance();
						retData.bookTotalTime = opfFile.getTotalTime();
						retData.bookTotalTimeInMS = opfFile.getTotalTimeInMS();
						log.debug("==bookTotalTime:::" + retData.bookTotalTime);

						// Database values win; the OPF supplies only fields the database lacks.
						if (retData.bookDesc == null) {
							retData.bookDesc = opfFile.getDescription();
						}

						if (retData.bookTitle == null) {
							retData.bookTitle = opfFile.getTitle();
						}

						if (retData.author == null) {
							retData.author = opfFile.getAuthor();
						}

						if (retData.narrator == null) {
							retData.narrator = opfFile.getNarrator();
						}
						
						// get info from NCX
						NcxFile ncxFile = helper.getNcxInstance();
						if (ncxFile != null) {
							retData.skippable = ncxFile.getSkippable();
						}						
					} catch (Exception e) {
						this.log.error("unable to get bookData. error:" + e.getMessage());
						retData = null;
					}
				}
			} else {
				retData.bookDesc = item.getAnnotations();
				retData.bookTitle = item.getFileName();
				if (item.getFileAuthor() != null) {
					retData.author = item.getFileAuthor();
				}

				if(item.isBookAvailable()){
					try {
						InputStream xml = AppUtils.getBopfFile(retData.bookId);
						BopfFileParser parser = new BopfFileParser();

						BopfFile bopfFile = parser.parse(xml);

						// Unlike audio, the parsed BOPF values replace the database ones.
						retData.bookTitle = bopfFile.getTitle();
						retData.author = bopfFile.getAuthor();
						retData.narrator = bopfFile.getNarrator();
						retData.numOfVolumes = bopfFile.getSpineItems().size();
						retData.bookDesc = bopfFile.getDescription();
					} catch (Exception e) {
					}
				} else {
					// The stored volume count must be numeric, because Integer.parseInt throws
					// otherwise.
					retData.numOfVolumes = Integer.parseInt(item.getBrailleVolumes());
				}
			}
		}

		if (retData != null) {
			if (item.getSubjects() != null) {
				retData.subject = item.getSubjects();
			}
			// bookType must be non-null. Magazines get at most one label for their issue;
			// everything else gets one per series.
			if (retData.bookType.equals("magazine")) {

				retData.subscriptions = new String[0];
				if (item.getIssue() != null) {
					retData.issue = item.getIssue();
					
					// A label is offered only when neither the magazine-titles cache nor the
					// subscription cache needs retrieval.
					boolean needRefresh = RESTMagTitlesHelper.getInstance().needRetrieve();
					if(!needRefresh) needRefresh = RESTSubscription.getInstance().needRetrieve();
					if(!needRefresh){
						String baseFileNameIgoreIssueChar = RESTMagTitlesHelper.getInstance().getBaseFileName(retData.issue);
						if(baseFileNameIgoreIssueChar != null){
							retData.subscriptions = new String[1];
							boolean isOnSubscriptionList = RESTSubscription.getInstance().searchMagazineFromSubscriptionList(baseFileNameIgoreIssueChar,retData.issue);
							if(isOnSubscriptionList){
								retData.subscriptions[0] = mContext.getString(R.string.unsubscribe_from_magazine_text);
							}
							else retData.subscriptions[0] = mContext.getString(R.string.subscribe_to_magazine_text);
						}
					}
				}
			} else {
				retData.subscriptions = new String[0];
				if (item.getSeries() != null) {
					retData.seriesItem = item.getSeries();
					// Series are split on " , "; for example "A , B" gives two labels, each saying
					// subscribe or unsubscribe for that series.
					boolean needRefresh = RESTSubscription.getInstance().needRetrieve();
					if(!needRefresh){
						String[] seriesList = item.getSeries().split(" , ");
						if(seriesList != null && seriesList.length>0){
							retData.subscriptions = new String[seriesList.length];
							for(int i=0;i<seriesList.length;i++){
								boolean isOnSubscriptionList = RESTSubscription.getInstance().searchBookSeriesFromSubscriptionList(seriesList[i]);
								if(isOnSubscriptionList){
									retData.subscriptions[i] = mContext.getString(R.string.unsubscribe_from_series_text);
								}
								else retData.subscriptions[i] = mContext.getString(R.string.subscribe_to_series_text);
							}
						}
					}					
				}
			}
		}

		return retData;
	}

	/**
	 * Hands the book to the host only when its format is known; otherwise a popup says the format
	 * is unsupported.
	 */
	public void showPlayScreen(BookInfoData bookData){
		if(bookData.bookFormat != null){
			mCallback.onBookSelected(bookData);
		}
		else
			AppUtils.showPopupMessage(getActivity().getApplicationContext(), null, getString(R.string.This_format_is_not_supported), false);
	}

	/**
	 * For move, uses the check flag the row button just set, then closes the swiped row 300 ms
	 * later. For delete, asks for confirmation, and No closes the open row.
	 */
	private void showSingleDeleteDialog(final boolean isDelete, final ArrayList<BookshelfItem> checkedItems) {
		if(!isDelete){
			moveSelectedFiles();
			mListView1.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					((SwipeListView)mListView1).closeOpenedItems();
				}
			}, 300);
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.Are_you_sure_you_want_to_delete_Crlf_If_a_folder_is_selected_all_books_in_the_folder_will_be_deleted_))
		.setPositiveButton(getString(R.string.Yes),new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {							

				if(isDelete) deleteSelectedFiles(checkedItems);
			}}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((SwipeListView)mListView1).closeOpenedItems();
				}});
		builder.show();
	}

	/**
	 * Rebinds the top-level categories, clears the detail state and the adapter's folder, then
	 * runs the normal back path to show the top list.
	 */
	public void backToRoot() {
		bindViews();
		bookDetailShown = false;
		mAdapter.currentItem = null;
		onBackPressed();
	}

	/**
	 * Returns true when it handled back and false when already at the top. Checks run in order:
	 * the pushed search fragment, the detail panel, the selection bar, then going up a folder
	 * level.
	 */
	public boolean onBackPressed() {
		if(mGetAndShowBooksFragment != null){
			// The child fragment gets back first; when it declines, it is popped and the detail
			// panel it covered returns with its subscription receiver.
			if (!mGetAndShowBooksFragment.onBackPressed()) {
				FragmentManager fragmentManager = getParentFragmentManager();
				if (fragmentManager != null) {
					fragmentManager.popBackStack();
					mGetAndShowBooksFragment = null;
					rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);
					mCallback.setActionbarTitle(getString(R.string.detail), TabsPagerAdapter.TabBookshelf);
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
		// Leaving the detail panel lists the siblings of the book, since currentBookShelfFolder
		// points at the book, then restores search or sort and the highlighted sort button.
		if (bookDetailShown) {
			unregisterSubscribeResponseReceiver();
			mAdapter.refreshView(currentBookShelfFolder, false);
			mMoreList = null;
			bookDetailShown = false;
			isEditing = false;
			if (mTextChanged.isEmpty()){
				sortTheItems(currentSortItem);
			}else {
				mSearchView.setText(mTextChanged);
				mAdapter.filter(mTextChanged, currentSortItem);
			}
			changeSortButton(currentSortItem);
			return true;
		}

		if (this.rootview.findViewById(R.id.bottomBtnLL).getVisibility() == View.VISIBLE) {
			this.rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);
			this.mSwipeMode = 0;
			disableCheckBox();
			this.mAdapter.notifyDataSetChanged();	
			return true;
		}

		// refreshView with goingDown false lists the siblings of the given item, which moves one
		// level up.
		if (!mAdapter.isTopMostLevel() && mAdapter.currentItem != null) {

			// Show the list view
			if(mAdapter.currentItem.isRootLevelFolder()){
				mListView1.setVisibility(View.VISIBLE);
				mAdapter.refreshView(mAdapter.currentItem, false);
				isEditing = false;
				rootview.findViewById(R.id.list_item_section_text).setVisibility(View.GONE);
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
			// At the top with no current folder, the first item's sibling list is shown; false
			// lets the host handle back.
			if(mAdapter.currentItem == null) {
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
	 * Turns selection mode off in preferences and restores the swipe mode chosen by the caller.
	 */
	private void disableCheckBox() {
		PreferenceConnector.writeBoolean(mContext, "isCheckBoxEnable", false);
		((SwipeListView) mListView1).setSwipeMode(mSwipeMode);
	}
	/**
	 * Sorts by title and marks the title button using the material_primary colours.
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

	/**
	 * Registers this tab with the host, pops any leftover search fragment, and records the view in
	 * preferences. Rebuilds when needed and restores the folder open at the last pause;
	 * disableResume instead sends the user back to the top.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mCallback.setCurrentTabItem(TabsPagerAdapter.TabBookshelf);

		// With no tracked search fragment, anything left under "bookshelf" on the back stack is
		// removed.
		if (mGetAndShowBooksFragment == null) {
			getParentFragmentManager().popBackStack("bookshelf", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		Context context = getContext();
		SharedPreferences settings = context.getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("viewPage", "bookShelfFragment").commit();

        final String contrast = AppUtils.getContrast(getContext());
		final String showMe = PreferenceConnector.readString(this.mContext,
				"show_me_value", "Both audio and braille");
		// rebind is true whenever currentContrast is null, because onStart sets it in that case,
		// so equals never runs on a null field here.
		if (rebind || !this.currentContrast.equals(contrast)
				|| !this.currentShowMe.equals(showMe)) {
			this.bindList();
			if (currentShowMe != null) {
				if (!currentShowMe.equals(showMe)) {
					disableResume = true;
				}
			}

			// The saved folder id in bookTypePosition is reopened after layout through post,
			// because refreshView needs the list and adapter in place.
			if (!disableResume) {
				SharedPreferences prefs = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);
				savedBookType = prefs.getString("bookTypeName", bookTypeName);
				final int savedPosition = prefs.getInt("bookTypePosition", 0);

				// Reopen the folder saved in the preferences once the view is laid out.
				if (savedBookType != null && !savedBookType.isEmpty()) {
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
		// Stored after the comparison so the next resume only rebuilds on a new change.
		this.currentContrast = contrast;
		this.currentShowMe = showMe;
		this.rebind = false;
		if(disableResume) {
			this.backToRoot();
		}
	}

	/**
	 * Order matters: inflate first because every later step finds views on rootview, bind the list
	 * before the adapter that attaches to it, then reset selection mode and re-attach the open
	 * folder to the new adapter.
	 */
	protected void bindList() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// getView() is the FrameLayout from onCreateView, so this must run after onCreateView has
		// returned.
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

	/**
	 * Clears the container and inflates the fragment layout for the contrast setting; unmatched
	 * names keep the black-and-white layout.
	 */
	private void viewForOrientation(final LayoutInflater inflater,
			final ViewGroup container) {
		int layout = R.layout.bookshelf_fragment_withswipe_bw;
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
		final View view = inflater.inflate(layout, container, false);
		container.addView(view);
	}

	/**
	 * Sets the engine to US English; a NullPointerException is logged and the app shows an alert
	 * and exits.
	 */
	@Override
	public void onInit(int status) {
		try {
			this.mTextToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException e) {
			this.log.error("Failed to initialize tts engine. Exception: " + e.getMessage(), e);
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
		}
	}

	/**
	 * Speech goes through announceForAccessibility on the fragment view, which needs the view to
	 * exist.
	 */
	public void speakText(String text) {
		this.getView().announceForAccessibility(text);
	}

	/**
	 * Confirms, then deletes the selected items through deleteSelectedFiles; No only dismisses.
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
	 * Records the item and the follow-up, 0 to play or 1 to show details, then confirms. On OK,
	 * state 1 does nothing, state 2 shows "encrypting", and any other value starts encryption
	 * through the host with a progress receiver.
	 */
	private void encryptNow(BookshelfItem item, int complete) {
		this.encryptedComplete = complete;
		this.encryptBookshelfItem = item;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(getContext().getString(R.string.encrypt_now))
			.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (encryptBookshelfItem.isEncrypted()) {

					default:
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

	/**
	 * Resets the completion count and swaps in a fresh receiver, unregistering any earlier one
	 * first; it is not exported, so only this app's broadcasts reach it.
	 */
	private void registerEncryptProgressReceiver(BookshelfItem item) {
		this.encryptedCompleteCnt = 0;
		this.encryptBookshelfItem = item;
		IntentFilter extractContentFilter = new IntentFilter("gov.welbelio.nls.dtb.service.ScanExistingContentReceiver");
		extractContentFilter.addCategory("android.intent.category.DEFAULT");
		if (this.encryptProgressReceiver != null) {
			this.mContext.unregisterReceiver(this.encryptProgressReceiver);
		}
		this.encryptProgressReceiver = new EncryptProgressReceiver();
		this.mContext.registerReceiver(this.encryptProgressReceiver, extractContentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	/**
	 * Binds the title, author and latest sort buttons. Each click closes open rows, speaks its
	 * sort with accessibility on, sorts or filters, saves the column and highlights its button.
	 */
	public void sortTypeBookOnCreate() {
		mButtonTitle = (Button) rootview.findViewById(R.id.button_title);
		// One editor is shared by all three listeners and committed on each click.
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
				// Title order shows no day headers, so their data is dropped.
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
				// mAdapter.currentItem must be non-null. In a folder whose name contains
				// "Magazine", the author button sorts by title but still highlights itself.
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
				// Headers are built after the sort so itemSectionList matches the new order of
				// items.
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
	 * Builds one age entry per row in items order. Download time is used when the reading-time
	 * text is null, empty or contains "minutes"; otherwise the reading-time text itself is parsed.
	 * Each source must start with a yyyy-MM-dd date.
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

    /**
     * Saves search text, sort column, folder name and navigation direction, plus a detail marker
     * while the panel is open; errors are logged rather than thrown.
     */
    @Override
    public void onPause(){
    	super.onPause();
		try {
			SharedPreferences preferences = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			preferenceEditor.putString("lastSearchViewText", mTextChanged);
			preferenceEditor.putString("currentSortItem", currentSortItem);
			// mAdapter.currentItem must be non-null once isDown is true; its id is what onResume
			// reopens.
			if(isDown){
				preferenceEditor.putInt("bookTypePosition", mAdapter.currentItem.getFileId());
			}
			preferenceEditor.putString("bookTypeName", bookTypeName);
			preferenceEditor.putBoolean("navigateDown", isDown);
			preferenceEditor.commit();
			if (bookDetailShown) {
				preferences = getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE);
				preferenceEditor = preferences.edit();
				preferenceEditor.putString("detailActivity", "bookInfoActivity");
				preferenceEditor.commit();
			}
		} catch (Exception e) {
			log.error("Failed to save view status: " + e.getMessage(), e);
		}
		// Subscription replies stop while paused; showBookInfo or returning from the search
		// fragment registers again.
		unregisterSubscribeResponseReceiver();
				
		disableResume = false;
    }

	/**
	 * Highlights the button for the column; any column other than title or author counts as latest
	 * and also shows the section label.
	 */
	private void changeSortButton(String currentSortItem) {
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

	/**
	 * Reloads the open folder's children for the given column and refetches the folder row; with
	 * no open folder the exception is only logged.
	 */
	private void sortTheItems(String currentSortItem) {
		try {
			int parentId = currentBookShelfFolder.getFileId();
			items = bookshelfService.getFilesByParentId(parentId, currentSortItem);
			currentBookShelfFolder = bookshelfService.getFile(parentId);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			log.error("failed to sort the items by title, error:" + e.getMessage());
		}
	}

	private void searchViewClearFocus() {
		mSearchView.clearFocus();
	}

	/**
	 * Looks up the detail panel's views again, since bindList may have replaced the inflated
	 * layout.
	 */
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
    
    /**
     * Takes the first 10 characters as yyyy-MM-dd, counts whole days since that midnight and caps
     * at 7. For example 3 days 5 hours ago gives 3 and 10 days gives 7. Strings shorter than 10
     * characters throw.
     */
    public void sectionTitleDates(String lastModified) {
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
        if(numDays>=7)
        	numDays=7;
        itemSectionList.add(numDays);
    }

    /**
     * Divides by 86,400,000 ms per day and truncates, so 47 hours gives 1; the constant fits in an
     * int.
     */
    public int dateDiff(Date date1, Date date2) {
        long diff = date1.getTime() - date2.getTime();
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        return days;
    }

	/**
	 * Rebuilds the labels and shows them in a dialog; a choice goes through moreActionOnClick with
	 * its position.
	 */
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

	/**
	 * Hides the more-action button, then rebuilds the labels that the host menu receives.
	 */
	private void bindMoreAction(BookInfoData currentBookInfoData){
		ImageButton moreActionButton = (ImageButton)rootview.findViewById(R.id.book_info_btn_more_action);
		moreActionButton.setVisibility(View.GONE);
		moreActionButton.setOnClickListener(null);
		createMoreActionList(currentBookInfoData);
	}

	/**
	 * Example: authors "A , B", series "S", book present and not downloading gives moreActionList
	 * [Read, A, B, S, S]. The labels are read, "All books by" for A and B, and the series entry.
	 * The subscription label for S is added only when mSubscriptions has one entry.
	 */
	private void createMoreActionList(BookInfoData currentBookInfoData){
		 moreActionAuthorListTitle = null;
		 moreActionSubjectListTitle = null;
		 moreActionSeriesListTitle = null;
		 moreActionSubscriptionListTitle = null;
		 moreActionList = new ArrayList<String>();
		List<String> moreActionTitleList = new ArrayList<String>();
		 // Null data yields an empty menu and leaves detailsBookData unchanged.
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
			moreActionAuthorListTitle = detailsBookData.author.split(" , ");
			Collections.addAll(moreActionList, moreActionAuthorListTitle);
		}
		if (detailsBookData.subject != null && !detailsBookData.subject.equals("")) {
			moreActionSubjectListTitle = detailsBookData.subject.split(" , ");
			Collections.addAll(moreActionList, moreActionSubjectListTitle);
		}
		if (detailsBookData.seriesItem != null && !detailsBookData.seriesItem.equals("")) {
			moreActionSeriesListTitle = detailsBookData.seriesItem.split(" , ");
			Collections.addAll(moreActionList, moreActionSeriesListTitle);
			// Series names go in twice, once as search entries and once as subscription entries,
			// matching the two label groups built below.
			moreActionSubscriptionListTitle = detailsBookData.seriesItem.split(" , ");
			Collections.addAll(moreActionList, moreActionSubscriptionListTitle);
		}

		// An issue replaces any series subscription titles with the single issue text.
		if (detailsBookData.issue != null && !detailsBookData.issue.equals("")) {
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
			// Subscription labels are appended only when their count equals the subscription
			// titles; otherwise no subscribe entries appear.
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

		// Read leads when the book exists and has no download record, and Download leads when it
		// is not in the database. A book still downloading gets neither, so search entries start
		// at 0.
		if (bookshelfService.isBookExists(newBookshelfItem)) {
			BookdownloadDao bookdownloadDao = new BookdownloadDao(getContext());
			if (bookdownloadDao.getBookdownload(detailsBookData.bookId) == null) {
				moreActionTitleList.add(0, getString(R.string.read));
				moreActionList.add(0, "Read");
			}
		} else {
			moreActionTitleList.add(0, getString(R.string.download));
			moreActionList.add(0, "Download");
		}
		mMoreList = moreActionTitleList.toArray(new String[moreActionTitleList.size()]);
 	}

 	/**
 	 * which indexes moreActionList. Index 0 with Read or Download plays or toggles through
 	 * handleOnClick. Search entries come first; anything after them is a subscription choice.
 	 * Example with two authors, one series and Read: 1 to 3 search, 4 subscribes.
 	 */
 	private void moreActionOnClick(int which){

		String item = moreActionList.get(which);
		if (which == 0 && (moreActionList.contains("Read") || moreActionList.contains("Download"))) {
			handleOnClick(null);
		}
		// number of leading entries that start a search by author, subject or series
		int searchItemCount = 0;
		if (moreActionAuthorListTitle != null) {
			searchItemCount += moreActionAuthorListTitle.length;
			for (String authorItem:moreActionAuthorListTitle) {
				if (authorItem.equals(item)) {
					// Matching order is author, then subject, then series; text present in several
					// lists takes the last matching type.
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

	/**
	 * Builds the search fragment with text, filter and format, hides the detail panel, and
	 * replaces the host container, adding "bookshelf" to the back stack so pops can find it.
	 */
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

			rootview.findViewById(R.id.bookshelf_info).setVisibility(View.INVISIBLE);

			FragmentTransaction t = fm.beginTransaction();
			t.addToBackStack("bookshelf");
			t.replace(mCallback.getContainerViewID(), mGetAndShowBooksFragment);
			t.commit();
		}
	}

	/**
	 * Sent as a broadcast limited to this package and picked up by SubscribeResponseReceiver while
	 * it is registered.
	 */
	private void sendResponseToSubscribeActivity(int which, String item){
		Intent intent = new Intent();
		intent.setAction("gov.welbelio.nls.dtb.activity.SubscribeResponseReceiver");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra("which", which);
        intent.putExtra("item",item);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Registered only once at a time, and not exported.
	 */
	private void registerSubscribeResponseReceiver() {
		if (subscribeResponseReceiver == null) {

			IntentFilter intentFilterSubscribed = new IntentFilter("gov.welbelio.nls.dtb.activity.SubscribeResponseReceiver");
			intentFilterSubscribed.addCategory(Intent.CATEGORY_DEFAULT);

			subscribeResponseReceiver= new SubscribeResponseReceiver();
			mContext.registerReceiver(subscribeResponseReceiver, intentFilterSubscribed, Context.RECEIVER_NOT_EXPORTED);
		}
	}
	
	private void unregisterSubscribeResponseReceiver() {
		if (subscribeResponseReceiver != null) {
			mContext.unregisterReceiver(subscribeResponseReceiver);
			subscribeResponseReceiver = null;
		}
	}

	/**
	 * Returns false while the pushed search fragment reports busy; otherwise pops everything under
	 * "bookshelf" and returns true.
	 */
	public boolean onUnfocused() {
		boolean unfocused = false;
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

	/**
	 * Pops the search fragment and brings back the detail panel with its title and subscription
	 * receiver.
	 */
	public void removeGetAndShowBooksFragment() {
		if (mGetAndShowBooksFragment != null) {
			FragmentManager fm = getParentFragmentManager();
			if(fm != null){
				fm.popBackStack("bookshelf", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mGetAndShowBooksFragment = null;

				rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);

				mCallback.setActionbarTitle(getString(R.string.detail), TabsPagerAdapter.TabBookshelf);
				registerSubscribeResponseReceiver();
			}
		}
	}
	
	/**
	 * The host must be MainActivity. Disabling always applies; enabling waits for scrolling to
	 * stop, then restores the list's swipe mode along with paging.
	 */
	private void tabPagerEnablePaging(boolean enablePaging) {
		if (!enablePaging) {
			((MainActivity)getActivity()).enablePaging(false);
		} else {
			if (!mScrollBusy) {
				((SwipeListView)mListView1).setSwipeMode(mSwipeMode);
				((MainActivity)getActivity()).enablePaging(true);
			}
		}
	}

    /**
     * Row adapter over the fragment's items; currentItem holds the folder whose children are
     * listed. Rows bind download, encryption and selection state and route clicks to folders,
     * books and details.
     */
    public class BookshelfAdapter extends ArrayAdapter<BookshelfItem> implements View.OnClickListener {
		boolean mRootLevel;
		private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
		/**
		 * The folder whose children are listed; null before the first refreshView. The row touch
		 * listener ignores touches while it is null.
		 */
		BookshelfItem currentItem = null;
		Activity activity = null;
		boolean bookInfoScreenShown = false;
		int layoutResourceId;
		Context mContext;
		boolean callFromMenu;
		LayoutInflater mInflater;
		BookshelfService bookshelfService;

		public BookshelfAdapter(Activity activity, Context mContext, int layoutResourceId, boolean callFromMenu) {
			// getCount and getItem read the fragment field directly, so the list given to the
			// superclass matters only to other ArrayAdapter methods.
			super(mContext, layoutResourceId, BookshelfFragment.this.items);
			this.layoutResourceId = layoutResourceId;
			this.mContext = mContext;
			this.callFromMenu = callFromMenu;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			bookshelfService = BookshelfService.getInstance(mContext);
			this.activity = activity;
		}
        
        /**
         * Sets neither layout nor inflater, and getView inflates with both.
         */
        public BookshelfAdapter(BookshelfService bookshelfService)
        {
            super(BookshelfFragment.this.getContext(), 0, BookshelfFragment.this.items);
            this.bookshelfService = bookshelfService;
        }

		@Override
		public int getCount() {
			return BookshelfFragment.this.items.size();
		}

		@Override
		public BookshelfItem getItem(int position) {
			return BookshelfFragment.this.items.get(position);
		}

        /**
         * Reuses the holder stored in the row's tag, then binds title, state text, buttons and
         * listeners for this position; every listener is replaced on each bind because positions
         * move.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            BookshelfItem item = items.get(position);

            boolean convertViewExists = false;
            if (convertView != null) {
                convertViewExists = true;
            }

            if (convertViewExists == false) {
                convertView = mInflater.inflate(layoutResourceId, null);

                holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.list_item_bookshelf_book_name),
                        (TextView) convertView.findViewById(R.id.list_item_bookshelf_author_name),
                        (TextView) convertView.findViewById(R.id.list_item_bookshelf_book_time),
                        (CheckBox) convertView.findViewById(R.id.checkboxIV1),
                        (Button) convertView.findViewById(R.id.btn_delete),
                        (Button) convertView.findViewById(R.id.btn_move),
                        (ImageButton) convertView.findViewById(R.id.btn_info),
                        (TextView) convertView.findViewById(R.id.section_title),
                        (ImageButton) convertView.findViewById(R.id.btn_go),
                        (RelativeLayout) convertView.findViewById(R.id.layout_go));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ViewHolder finalHolder = holder;
            // A new listener per bind captures this row's item; it is detached around programmatic
            // setChecked calls so they are not spoken.
            final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    speakCheckboxState(isChecked, item);
                    setCheckboxTalkback(item, finalHolder);
                }
            };

            if (item != null) {
                // setItem applies the contrast colours, and setBookId points the holder's receiver
                // at this book, or unregisters it for null.
                holder.setItem(item);
                holder.setBookId(item.getBookId());
                // Folders and available books show their plain name, except available books not
                // yet encrypted while encryption is in use, which get a "not encrypted" line
                // first. Unavailable books get " (Not available)".
                if ((item.isFolder() || item.isRootLevelFolder()) || item.isBookAvailable()) {
                    if (AppUtils.useContentsEncryption()){//if encryption flag off all book view same
                        if (item.isBookAvailable()) {

                            if (item.isEncrypted() == BookshelfItem.ENCRYPTED) {
                                holder.tvBookName.setText(item.getFileName());
                            } else {
                                holder.tvBookName.setText(getString(R.string.not_encrypted) + '\n' + item.getFileName());
                            }

                        }else{
                            holder.tvBookName.setText(item.getFileName());
                        }


                    }else{//encryption off
                        holder.tvBookName.setText(item.getFileName());
                    }


                }
                else {
                    holder.tvBookName.setText(item.getFileName() + " (Not available)");
                }
                holder.setTitle(item.getFileName());
                holder.title = (item.getFileName());
                holder.tvAuthName.setText(item.getFileAuthor());

                holder.checkBox_IV.setOnClickListener(this);
                holder.checkBox_IV.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                log.debug("===cb status::"+ PreferenceConnector.readBoolean(mContext, "isCheckBoxEnable", false) );
                // Check boxes appear only in selection mode below the top level; otherwise the
                // info and go buttons show.
                if (PreferenceConnector.readBoolean(mContext, "isCheckBoxEnable", false) && !isItAtRootLevel()) {
                    holder.checkBox_IV.setVisibility(View.VISIBLE);
                    holder.infoButton.setVisibility(View.GONE);
                    holder.goLayout.setVisibility(View.GONE);
                } else {
                    holder.checkBox_IV.setVisibility(View.GONE);
                    holder.infoButton.setVisibility(View.VISIBLE);

                    holder.goLayout.setVisibility(View.VISIBLE);
                    holder.goButton.setVisibility(View.VISIBLE);
                    holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_play_160, null));
                }

                holder.deleteButton.setTag(item.getFileName());
                holder.deleteButton.setVisibility(View.GONE);
                holder.moveButton.setVisibility(View.GONE);
                holder.checkBox_IV.setOnCheckedChangeListener(null);
                holder.checkBox_IV.setChecked(item.isChecked());


                holder.sectionTitle.setVisibility( View.GONE);
                holder.checkBox_IV.setOnCheckedChangeListener(onCheckedChangeListener);//register new listener

                BookInfoData  data;

                try {
                    // Reading time is worked out once from getBookData and cached on the item. For
                    // example 5,430,000 ms gives 1 hour and 90 % 60 = 30 minutes. A null result
                    // throws inside the try and shows "n/a".
                    if (item.getFormatReadingTime() == null) {
                        data = getBookData(item);

                        String readingTimeString;
                        if (TimeUnit.MILLISECONDS.toHours(data.bookTotalTimeInMS) != 0) {
                            readingTimeString = String.format(getString(R.string.hh_hours__mm_minutes),
                                    TimeUnit.MILLISECONDS.toHours(data.bookTotalTimeInMS),
                                    TimeUnit.MILLISECONDS.toMinutes(data.bookTotalTimeInMS) % TimeUnit.HOURS.toMinutes(1));
                        } else {
                            readingTimeString = String.format(getString(R.string.mm_minutes),
                                    TimeUnit.MILLISECONDS.toMinutes(data.bookTotalTimeInMS) % TimeUnit.HOURS.toMinutes(1));
                        }
                        holder.bookDuration.setText("" + readingTimeString);
                        item.setFormatReadingTime(readingTimeString);
                    } else {
                        holder.bookDuration.setText("" + item.getFormatReadingTime());
                    }
                }
                catch (Exception ex){
                    holder.bookDuration.setText("n/a");
                    ex.printStackTrace();
                }

                String fileType = item.getBookFormat();
                if (fileType != null) {
                    // Braille rows show a volume count instead; for example "1" uses the singular
                    // suffix. Non-numeric counts keep the earlier text.
                    if (fileType.equals("braille")) {

                        try {
                            int volume = Integer.parseInt(item.getBrailleVolumes());
                            if (volume == 1) {
                                holder.bookDuration.setText(item.getBrailleVolumes() + getString(R.string._volume));
                                holder.bookDuration.setVisibility(View.VISIBLE);
                            } else {
                                holder.bookDuration.setText(item.getBrailleVolumes() + getString(R.string._volumes));
                                holder.bookDuration.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                // The info button reads title, author and duration, each only when present.
                if(holder.infoButton.getVisibility()==View.VISIBLE){

                    String acDescription =  getString(R.string.More_info__) + holder.title + ". ";//bookname

                    if(holder.tvAuthName.getText().length()>0)acDescription +=holder.tvAuthName.getText()+ ". ";//author
                    if(holder.bookDuration.getText().length()>0)acDescription +=holder.bookDuration.getText()+ ". ";//duration
                    holder.infoButton.setContentDescription(acDescription);

                }

                log.debug("====holder:::"+holder);
                convertView.setTag(holder);

                convertView.findViewById(R.id.actual_layout).setLongClickable(true);

                // Category rows show the total book count unless they are the guide, and an up
                // icon when not at the top level; they have no info or go button and cannot be
                // long-pressed.
                if (item.isRootLevelFolder()) {
                    convertView.findViewById(R.id.actual_layout).setLongClickable(false);
                    holder.tvAuthName.setVisibility(View.GONE);
                    holder.bookDuration.setVisibility(View.GONE);
                    holder.sectionTitle.setVisibility(View.GONE);
                    String folderName = holder.tvBookName.getText().toString();
                    if (!folderName.contains(getString(R.string.Guide))) {
                        folderName = folderName + " (" + item.getTotalBookCount() + ")";
                    }
                    holder.tvBookName.setText(folderName);
                    if (!isTopMostLevel()) {
                        addFolderUpIcon(holder.tvBookName);
                    } else {
                        removeIcon(holder.tvBookName);
                    }
                    holder.infoButton.setVisibility(View.GONE);
                    holder.goButton.setVisibility(View.GONE);
                } else {
                    // Sub-folders get the count, a folder icon and no author, info or go button.
                    holder.bookDuration.setVisibility(View.GONE);
                    if (item.isFolder()) {
                        convertView.findViewById(R.id.actual_layout).setLongClickable(false);
                        holder.tvBookName.setText(holder.tvBookName.getText().toString() + " (" + item.getTotalBookCount() + ")");
                        addFolderIcon(holder.tvBookName);
                        holder.tvAuthName.setVisibility(View.GONE);
                        holder.infoButton.setVisibility(View.GONE);
                        holder.goButton.setVisibility(View.GONE);
                    } else {
                        // item is a Book
                        removeIcon(holder.tvBookName);
                        holder.tvAuthName.setVisibility(View.VISIBLE);
                        holder.bookDuration.setVisibility(View.VISIBLE);
                        setCheckboxTalkback(item, holder);

                        // section header by age of the item, shown only where the age changes
                        if (mNeedSection) {
                            if (position != 0) {
                                if (itemSectionList.size() != 0 && itemSectionList.size() > position) {
                                    switch (itemSectionList.get(position)) {
                                        case 0:
                                            item.setSectionItem("Today");
                                            holder.sectionTitle.setText(getString(R.string.Today));
                                            break;
                                        case 1:
                                            item.setSectionItem("Yesterday");
                                            holder.sectionTitle.setText(getString(R.string.Yesterday));
                                            break;
                                        case 2:
                                            item.setSectionItem("2 days ago");
                                            holder.sectionTitle.setText(getString(R.string.two_days_ago));
                                            break;
                                        case 3:
                                            item.setSectionItem("3 days ago");
                                            holder.sectionTitle.setText(getString(R.string.three_days_ago));
                                            break;
                                        case 4:
                                            holder.sectionTitle.setText(getString(R.string.four_days_ago));
                                            break;
                                        case 5:
                                            item.setSectionItem("5 days ago");
                                            holder.sectionTitle.setText(getString(R.string.five_days_ago));
                                            break;
                                        case 6:
                                            item.setSectionItem("6 days ago");
                                            holder.sectionTitle.setText(getString(R.string.six_days_ago));
                                            break;
                                        default:
                                            item.setSectionItem("One week or before");
                                            holder.sectionTitle.setText(getString(R.string.One_week_or_before));
                                            break;
                                    }
                                    holder.sectionTitle.setVisibility(View.VISIBLE);
                                    // The values are 0 to 7, within Java's Integer cache, so == on
                                    // the boxed values gives the same result as equals.
                                    if (itemSectionList.get(position) == itemSectionList.get(position - 1)) {
                                        holder.sectionTitle.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                holder.sectionTitle.setVisibility(View.GONE);
                            }
                        } else {
                            holder.sectionTitle.setVisibility(View.GONE);
                        }

                        // download state of a book that is not complete yet
                        Bookdownload dnldObj = dnldDAO.getBookdownload(item.getBookId());
                        if (dnldObj != null) {
                            int percentComplete = dnldObj.getPercentComplete();
                            if (percentComplete == -1) {
                                holder.tvBookName.setText(getString(R.string.Unknown_error_occurred_) + '\n' + holder.title);
                                holder.goButton.setVisibility(View.GONE);
                            } else if (percentComplete == 100) {
                                holder.tvBookName.setText(getString(R.string.Download_complete_book_is_not_available_yet_) + '\n' + holder.title);
                                holder.goButton.setVisibility(View.GONE);
                            } else {
                                BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(item.getBookId());
                                boolean statusShown = false;
                                if (queue != null) {
                                    // A queue error is shown only when the download is not
                                    // running.
                                    if (queue.getError() != BookdownloadService.DownloadQueue.ERROR_NONE) {
                                        if (queue.getStatus() != BookdownloadService.DownloadQueue.STATUS_ING) {
                                            holder.tvBookName.setText(BookdownloadService.getQueueErrorMessage(mContext, queue.getError()) + '\n' + item.getFileName());
                                            holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null));
                                            statusShown = true;
                                        }
                                    } else if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_WAIT) {
                                        holder.tvBookName.setText(getString(R.string.Queued_for_download) + '\n' + item.getFileName());
                                        holder.goButton.setVisibility(View.GONE);
                                        statusShown = true;
                                    } else if (queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE) {
                                        holder.tvBookName.setText(getString(R.string.Download_paused) + '\n' + item.getFileName());
                                        holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null));
                                        holder.goButton.setVisibility(View.VISIBLE);
                                        statusShown = true;
                                    }
                                }
                                // With no error, wait or pause state shown, the stored percentage
                                // and a pause button appear.
                                if (!statusShown) {
                                    holder.tvBookName.setText(dnldObj.getPercentComplete() + "% " + getString(R.string.Downloaded) + '\n' + holder.title);
                                    holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_pause_160, null));
                                    holder.goButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                LinearLayout actualLayoutShown = (LinearLayout) convertView.findViewById(R.id.actual_layout);
                LinearLayout annotationLayout = (LinearLayout) convertView.findViewById(R.id.actual_layout2);
                actualLayoutShown.setVisibility(View.VISIBLE);
                annotationLayout.setVisibility(View.GONE);

            }
            else {
                holder.setBookId(null);
                holder.setItem(null);
            }

            // Clears every check, checks only this row and asks for confirmation, so only this
            // item is deleted.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ArrayList<BookshelfItem> iSelected = new ArrayList<BookshelfItem>();
                    for (int i = 0;i < items.size();i++) {
                        items.get(i).setChecked(false);
                    }

                    items.get(position).setChecked(true);
                    iSelected.add(items.get(position));
                    showSingleDeleteDialog(true, iSelected);
                }
            });
            // Paging is off while the button is pressed so a swipe on it does not change tabs.
            holder.deleteButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            tabPagerEnablePaging(false);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            tabPagerEnablePaging(true);
                            break;
                    }

                    return false;
                }
            });

            // Only this row is left checked; moveSelectedFiles reads the flags, so the empty list
            // passed is not used for moving.
            holder.moveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ArrayList<BookshelfItem> emptyList = new ArrayList<BookshelfItem>();
                    for (int i = 0;i < items.size();i++) {
                        items.get(i).setChecked(false);
                    }

                    items.get(position).setChecked(true);

                    showSingleDeleteDialog(false, emptyList);

                }
            });
            holder.moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            tabPagerEnablePaging(false);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            tabPagerEnablePaging(true);
                            break;
                    }

                    return false;
                }
            });
            // Only book rows stay long-clickable after the bind above.
            View layoutActual = convertView.findViewById(R.id.actual_layout);
            if (layoutActual.isLongClickable()) {
                layoutActual.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // In selection mode a long press does nothing.
                        if (finalHolder.checkBox_IV.getVisibility() == View.VISIBLE) {
                            return false;
                        }

                        BookshelfItem item = items.get(position);
                        // Saves the position so refreshView can reopen this book's details later.
                        getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE).edit().putInt("infoActivityPosition", position).commit();
                        if ((!item.isRootLevelFolder()) && (!item.isFolder())) {

                            // With encryption in use, an unencrypted book asks to encrypt first
                            // and then shows details, and a book being encrypted shows a message.
                            if(item.isBookAvailable() && AppUtils.useContentsEncryption()){

                                if(item.isEncrypted()==BookshelfItem.UNENCRYPTED){
                                    bookInfoScreenShown = true;
                                    encryptNow(item,1);
                                    return false;
                                }else if ( item.isEncrypted()== BookshelfItem.ENCRYPTING) {
                                    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_encrypting);
                                    return false;
                                }
                            }
                            showBookInfo(item);

                            return true;
                        }
                        return false;
                    }
                });

            }

            // Same steps as the long press, without the selection-mode check.
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookshelfItem item = items.get(position);
                    getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE).edit().putInt("infoActivityPosition", position).commit();

                    if ((!item.isRootLevelFolder()) && (!item.isFolder())) {


                        if(item.isBookAvailable() && AppUtils.useContentsEncryption()){
                            if(item.isEncrypted()==BookshelfItem.UNENCRYPTED){
                                bookInfoScreenShown = true;
                                encryptNow(item,1);
                                return;
                            }else if ( item.isEncrypted()== BookshelfItem.ENCRYPTING) {
                                AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_encrypting);
                                return;
                            }
                        }

                        showBookInfo(item);

                    }
                }
            });

///accessibility for annotation feature

            final LinearLayout llActual1 = (LinearLayout)convertView.findViewById(R.id.actual_layout);
            final LinearLayout llActual2 = (LinearLayout)convertView.findViewById(R.id.actual_layout2);
            final TextView link=(TextView) convertView.findViewById(R.id.list_item_bookshelf_annotations);

            final BeepPlayer beepPlayer = new BeepPlayer(getContext(), R.raw.beep,R.raw.beep_dull,R.raw.double_beep);

            // Only with accessibility on: speaks "no annotations", or beeps and swaps the row to
            // its annotation text, sized to the row's inner height and ending in an ellipsis.
            final View.OnLongClickListener annotationLongClickListener=new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {

                    if( ((AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()){

                        String anotations="";
                        if(item.getAnnotations()!=null){
                            anotations=item.getAnnotations();
                        }else{
                            BookInfoData data = getBookData(item);
                            anotations=(data != null) ? data.bookDesc : null;
                        }

                        if (anotations == null || anotations.length() == 0) {
                            int i = R.string.No_Annotations;
                            speakText(getString(i));
                        }else {

                            beepPlayer.doBeep();
                            llActual1.setVisibility(View.GONE);
                            llActual2.setVisibility(View.VISIBLE);
                            llActual2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                            int innerHeight = llActual1.getHeight() - llActual1.getPaddingTop() - llActual1.getPaddingBottom();

                            link.setHeight(innerHeight);


                            String mylink = anotations;
                            link.setText(mylink);
                            link.setEllipsize(TextUtils.TruncateAt.END);

                        }
                    }

                    return true;
                }
            };
            holder.infoButton.setOnLongClickListener(annotationLongClickListener);

            // Tapping the annotation view returns the row to its normal layout.
            llActual2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    llActual1.setVisibility(View.VISIBLE);
                    llActual2.setVisibility(View.GONE);
                }
            });

            // When accessibility focus leaves the row, the normal layout comes back.
            convertView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup child, View view, AccessibilityEvent event) {

                    int eventType = event.getEventType();

                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED){
                        llActual1.setVisibility(View.VISIBLE);
                        llActual2.setVisibility(View.GONE);
                    }
                    return super.onRequestSendAccessibilityEvent(child, view, event);

                }

            });
/////////// end annotation

            convertView.findViewById(R.id.actual_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In selection mode a tap toggles the check, speaks it and updates the spoken
                    // state, with the listener detached so the change is announced once.
                    if (PreferenceConnector.readBoolean(mContext, "isCheckBoxEnable", false)) {

                        finalHolder.checkBox_IV.setOnCheckedChangeListener(null);
                        item.setChecked(!item.isChecked());
                        speakCheckboxState(item.isChecked(),item);
                        setCheckboxTalkback(item, finalHolder);
                        finalHolder.checkBox_IV.setChecked(item.isChecked());
                        finalHolder.checkBox_IV.setOnCheckedChangeListener(onCheckedChangeListener);
                        return;
                    }


                    // The list may have shrunk since this listener was bound.
                    if (items.size() <= position) {
                        return;
                    }

                    BookshelfItem item = items.get(position);
                    // A guide folder without an availability flag opens the user guide screen.
                    if (item.getFileName().contains(getString(R.string.Guide)) && (item.getBookAvailableFlag() == null) && item.getFileType().contains("Folder")) {
                        Intent guideIntent = new Intent(mContext, UserGuideActivity.class);
                        startActivity(guideIntent);
                    }else if (item.isRootLevelFolder()) {
                        // Categories can be entered only from the top-level list.
                        if (isTopMostLevel()) {
                            refreshView(item, true);
                        }
                    }else if (item.isFolder()) {
                        refreshView(item, true);
                    }else {
                        // item is a Book
                        item = bookshelfService.getFile(item.getFileId());
                        if(item!=null ){
                            if( item.isBookAvailable()){
                                log.debug("Got the latest Book item - " + item.getFileName());
                                if(AppUtils.useContentsEncryption()){
                                    // An unencrypted book is encrypted first and played when done;
                                    // a book being encrypted shows a message.
                                    if(item.isEncrypted()==BookshelfItem.UNENCRYPTED){
                                        encryptNow(item,0);
                                        return;
                                    }else if ( item.isEncrypted()== BookshelfItem.ENCRYPTING) {
                                        AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_encrypting);
                                        return;
                                    }
                                }


                                BookInfoData data = getBookData(item);

                                // With a download record the missing data is ignored; without one
                                // an alert explains it.
                                if((data !=null)) {
                                    showPlayScreen(data);
                                }else{
                                    Bookdownload dnldObj = dnldDAO.getBookdownload(item.getBookId());

                                    if(dnldObj == null){
                                        AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_unable_to_get_book_information);
                                    }
                                }
                            }else{ //Book not available...pause or resume its download if it is in the queue
                                // For an unavailable book: waiting resumes, running below 100%
                                // pauses, paused resumes; -1 or no record says not available.
                                Bookdownload dnldObj = dnldDAO.getBookdownload(item.getBookId());

                                if(dnldObj != null){

                                    int percentComplete = dnldObj.getPercentComplete();
                                    if(percentComplete != -1){
                                        BookdownloadService.DownloadQueue queue  = BookdownloadService.getQueue(item.getBookId());
                                        if(queue != null){
                                            if(queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_WAIT){
                                                BookdownloadService.resumeQueue(item.getBookId());
                                            }else if(queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_ING && dnldObj.getPercentComplete() < 100){
                                                BookdownloadService.pauseQueue(item.getBookId());
                                            }else if(queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE){
                                                BookdownloadService.resumeQueue(item.getBookId());
                                            }
                                        }
                                    }
                                    else{

                                        AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_available);
                                    }
                                }else{
                                    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_available);
                                }
                            }
                        }
                    }
                }
            });
            // Keeps the last three touch positions. Paging goes off on press and back on once a
            // drag is clearly leftward and horizontal, or on release.
            convertView.findViewById(R.id.actual_layout).setOnTouchListener(new View.OnTouchListener() {

                private float[] x = new float[3],y = new float[3];
                private int history = 0;
                private boolean disabledPaging = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches are ignored until a folder is listed.
                    if(currentItem == null) {
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            tabPagerEnablePaging(false);
                            disabledPaging = true;
                            history = 0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            x[2] = x[1];
                            y[2] = y[1];
                            x[1] = x[0];
                            y[1] = y[0];
                            x[0] = event.getX();
                            y[0] = event.getY();
                            if(!disabledPaging) break;
                            // re-enable paging on a steady horizontal swipe to the left
                            if(history++ > 2) {
                                float dx1 = x[0] - x[1];
                                float dy1 = y[0] - y[1];
                                float dx2 = x[1] - x[2];
                                float dy2 = y[1] - y[2];
                                if(dx1 * dx1 > dy1 * dy1
                                        && dx1 < 0
                                        && dx2 * dx2 > dy2 * dy2
                                        && dx2 < 0) {
                                    tabPagerEnablePaging(true);
                                    disabledPaging = false;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            tabPagerEnablePaging(true);
                            disabledPaging = false;
                            break;
                    }
                    // Returns false so clicks and long clicks on the row still fire.
                    return false;
                }
            });
            final LinearLayout actualLayout =(LinearLayout) convertView.findViewById(R.id.actual_layout);
            // The go button runs the row's own click handler.
            convertView.findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actualLayout.callOnClick();
                }
            });
            return convertView;
        }

        /**
         * Fills the detail panel from getBookData, or from the stored row when that is null, then
         * hides the list. It also sets up the more actions and the subscription receiver and moves
         * accessibility focus.
         */
        private void showBookInfo(BookshelfItem item) {
            mSelectesFileId = item.getFileId();
            BookInfoData info = getBookData(item);
            bookDetailShown = true;
            // The book becomes currentBookShelfFolder, so back later lists its siblings through
            // refreshView.
            currentBookShelfFolder = item;
            checkTextChanged = true;
            mCallback.setActionbarTitle(getString(R.string.detail), TabsPagerAdapter.TabBookshelf);
            bindBookInfo();

            if (info != null) {
                mBookFormat = info.bookFormat;
                mSubscriptions = info.subscriptions;
                mTextViewBookTitle.setText(info.bookTitle);
                mTextViewAuthor.setText(info.author);
                if (mTextViewAuthor.getText().length() == 0) {
                    mTextViewAuthor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                long rTime = Long.valueOf(info.bookTotalTimeInMS);
                if (info.bookFormat.equals("audio")) {
                    mTextViewNarrator.setText(getString(R.string.Narrator__) + info.narrator);
                    // Non-zero times format as hours and minutes; for example 9,000,000 ms gives 2
                    // hours and 30 minutes. Zero falls back to the stored text with commas
                    // removed.
                    if (rTime != 0) {
                        String rTimeFomated = String.format(getString(R.string.Total_time_hh_hours_mm_minutes),
                                TimeUnit.MILLISECONDS.toHours(rTime),
                                TimeUnit.MILLISECONDS.toMinutes(rTime) % TimeUnit.HOURS.toMinutes(1));
                        mTextViewReadingTime.setText(rTimeFomated);
                    } else {
                        mTextViewReadingTime.setText(String.valueOf(info.bookTotalTime).replace(",", ""));
                    }
                } else {
                    mTextViewNarrator.setText(getString(R.string.Volume__) + String.valueOf(info.numOfVolumes));
                    mTextViewReadingTime.setText("");
                }

                String bookNumber = info.bookId;
                // Drops the 7-character prefix before showing the book number.
                if (bookNumber.startsWith("US-NLS-")) {
                    bookNumber = bookNumber.substring(7);
                }
                mTextViewBookId.setText(getString(R.string.Book_number__) + bookNumber);

                if (info.bookDesc != null && !info.bookDesc.equals("")) {
                    mTextViewBookSummary.setText(info.bookDesc);
                } else {
                    mTextViewBookSummary.setVisibility(View.GONE);
                    rootview.findViewById(R.id.bookshelf_info_ib_book_summary_id).setVisibility(View.GONE);
                }
                // Available books enable Read in the contrast text colour; others show a greyed
                // "downloading" state.
                if (item.isBookAvailable()) {
                    mTextViewListenNow.setText(R.string.read);
                    String mCurrentContrast = AppUtils.getContrast(getContext());
                    int mPrimaryThemeColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
                    if (mCurrentContrast.equals("Black & White")) {
                        mPrimaryThemeColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
                    } else if (mCurrentContrast.equals("White & Black")) {
                        mPrimaryThemeColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text);
                    } else if (mCurrentContrast.equals("Black & Yellow")) {
                        mPrimaryThemeColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text);
                    } else if (mCurrentContrast.equals("Yellow & Black")) {
                        mPrimaryThemeColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text);
                    }
                    mTextViewListenNow.setTextColor(mPrimaryThemeColor);
                    mTextViewListenNow.setEnabled(true);
                    mImageButtonListenNow.setImageDrawable(getActivity().getDrawable(R.drawable.btn_detail_play));
                    mImageButtonListenNow.setVisibility(View.VISIBLE);
                    mImageButtonListenNow.setEnabled(true);
                } else {
                    mTextViewListenNow.setText(R.string.downloading);
                    mTextViewListenNow.setTextColor(Color.GRAY);
                    mTextViewListenNow.setEnabled(false);
                    mImageButtonListenNow.setVisibility(View.GONE);
                }
                rootview.findViewById(R.id.bookshelf_lists).setVisibility(View.INVISIBLE);
                rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);
                rootview.findViewById(R.id.bookshelf_annotations).setVisibility(View.INVISIBLE);
                rootview.findViewById(R.id.audio_contents_info).setVisibility(View.GONE);
                if (info.bookFormat.equals("audio"))
                    rootview.findViewById(R.id.audio_contents_info).setVisibility(View.VISIBLE);
            } else {
                //downloading state, display what we knew about
                mBookFormat = item.getBookFormat();
                mSubscriptions = new String[]{};
                mTextViewBookTitle.setText(item.getFileName());

                // getFileAuthor must be non-null here.
                if (!item.getFileAuthor().equals("")) {
                    mTextViewAuthor.setText(item.getFileAuthor());
                }
                if (mTextViewAuthor.getText().length() == 0) {
                    mTextViewAuthor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                if (item.getNarrators() != null) {
                    mTextViewNarrator.setText(getString(R.string.Narrator__) + item.getNarrators());
                }
                if (item.getFormatReadingTime() != null && !item.getFormatReadingTime().equals("")) {
                    mTextViewReadingTime.setText(getString(R.string.Total_time__) + item.getFormatReadingTime());
                } else {
                    mTextViewReadingTime.setText(getString(R.string.Total_time__0_hours_0_minutes));
                }
                if (item.getBookId() != null) {
                    if (item.getBookId().startsWith("US-NLS-")) {
                        mTextViewBookId.setText(getString(R.string.Book_number__) + item.getBookId().substring(7));
                    } else {
                        mTextViewBookId.setText(getString(R.string.Book_number__) + item.getBookId());
                    }
                }
                if (item.getAnnotations() != null && !item.getAnnotations().equals("")) {
                    mTextViewBookSummary.setText(item.getAnnotations());
                } else {
                    mTextViewBookSummary.setVisibility(View.GONE);
                    rootview.findViewById(R.id.bookshelf_info_ib_book_summary_id).setVisibility(View.GONE);
                }
                mTextViewListenNow.setText(R.string.not_available);
                mTextViewListenNow.setTextColor(Color.GRAY);
                mTextViewListenNow.setEnabled(false);
                mImageButtonListenNow.setVisibility(View.GONE);
                rootview.findViewById(R.id.bookshelf_lists).setVisibility(View.INVISIBLE);
                rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);
                rootview.findViewById(R.id.bookshelf_annotations).setVisibility(View.INVISIBLE);
                rootview.findViewById(R.id.bookshelf_info_tv_listen_now_id).setEnabled(false);
                rootview.findViewById(R.id.bookshelf_info_ib_listen_now_id).setEnabled(false);
            }

            // Menu labels are built only after the panel is filled, and subscription replies are
            // accepted from here on.
            bindMoreAction(info);
            registerSubscribeResponseReceiver();
            mCallback.viewRefreshed();
            // The 50 ms delay gives the panel time to lay out before focus moves.
            if (AppUtils.isAccessibilityEnabled(getActivity())) {
                rootview.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                setAccessibilityFocus();
                            }
                        }, 50);
            }
        }


        /**
         * Sends focus to the summary, or to the title when the summary is hidden or still holds
         * the Annotation placeholder. It retries every 50 ms until focus lands, and stops when the
         * fragment is detached or accessibility is off.
         */
        private void setAccessibilityFocus() {
            Context context = BookshelfFragment.this.getActivity();
            if (context == null) {
                return;
            }
            if (AppUtils.isAccessibilityEnabled(context)) {
                // We set the focus on the summary if it is available. If the summary is not available
                // we grab the title.
                if (mTextViewBookSummary.getVisibility() != View.GONE
                        && !mTextViewBookSummary.getText().toString().equals(context.getString(R.string.Annotation))) {
                    if (!mTextViewBookSummary.isAccessibilityFocused()) {
                        mTextViewBookSummary.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        mTextViewBookSummary.requestFocus();
                        rootview.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        setAccessibilityFocus();
                                    }
                                }, 50);
                    }
                } else {
                    if (!mTextViewBookTitle.isAccessibilityFocused()) {
                        mTextViewBookTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        mTextViewBookTitle.requestFocus();
                        rootview.postDelayed(
                                new Runnable() {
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
         * Stores the new check state on the item, speaks it when accessibility is on and tells the
         * host the view changed.
         */
        private void speakCheckboxState(boolean checked, BookshelfItem item) {
            AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean isTalkBackOn = am.isEnabled();
            if (item != null) {
                item.setChecked(checked);
            }
            if (isTalkBackOn) {

                if (checked) {
                    speakText(getString(R.string.Checkbox_checked));
                } else {
                    speakText(getString(R.string.Checkbox_unchecked));
                }
            }
            mCallback.viewRefreshed();
        }

        /**
         * Appends the checked or unchecked state to the duration's spoken text only while the
         * check box is visible.
         */
        private void setCheckboxTalkback(BookshelfItem item, ViewHolder holder) {
            if (holder.checkBox_IV.getVisibility() == View.VISIBLE) {
                if (item != null && item.isChecked()) {
                    holder.bookDuration.setContentDescription(holder.bookDuration.getText().toString() + getString(R.string._Checkbox_checked));

                } else {
                    holder.bookDuration.setContentDescription(holder.bookDuration.getText().toString() + getString(R.string._Checkbox_unchecked));
                }
            } else {
                holder.bookDuration.setContentDescription(holder.bookDuration.getText().toString());
            }

        }

        /**
         * goingDown opens the item as a folder: search and sort are restored, the title is set and
         * a saved detail panel reopens. Otherwise it lists the item's siblings and selects the
         * item. Both paths rebuild the adapter and focus the selected row.
         */
        public void refreshView(BookshelfItem item, boolean goingDown) {
            if (item != null) {
                int click = 0;
                if (goingDown) {
                    isDown = true;
                    if (item.isFolder()) {

                        currentBookShelfFolder = bookshelfService.getFile(item.getFileId());

                        if (mAdapter.currentItem != null) {
                            bookTypeName = mAdapter.currentItem.getFileName();

                        } else {
                            bookTypeName = item.getFileName();
                        }

                        // Coming back from a detail panel keeps the search filter; any other entry
                        // clears the search field.
                        if (!checkTextChanged) {
                            mSearchView.getEditableText().clear();
                        } else {
                            mAdapter.filter(mTextChanged, currentSortItem);
                        }

                        if (bookTypeName != "") {

                            SharedPreferences sharedPref = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);

                            // Saved search text and sort column replace the current ones when
                            // entering a folder.
                            mTextChanged = sharedPref.getString("lastSearchViewText", mTextChanged);
                            currentSortItem = sharedPref.getString("currentSortItem", currentSortItem);
                            changeSortButton(currentSortItem);

                            if (mTextChanged.equals("")) {
                                // Magazines sorted by author are sorted by title, with the author
                                // button still highlighted.
                                if (bookTypeName.contains("Magazine") && (currentSortItem.equals("file_author"))) {
                                    sortTheItems("file_definite_name");
                                    changeSortButton("file_author");
                                } else {
                                    sortTheItems(currentSortItem);
                                    if (currentSortItem.equals("file_download_time")) {
                                        setSectionHeader();
                                        mNeedSection = true;
                                    }
                                }
                            } else {
                                mSearchView.setText(mTextChanged);
                                mAdapter.filter(mTextChanged, currentSortItem);
                            }
                            searchViewClearFocus();
                        }


                        currentBookShelfFolder = bookshelfService.getFile(item.getFileId());
                        String title = item.getFileName() + " (" + item.getTotalBookCount() + ")";
                        setPageTitle(title, true);

                        // Reopen the detail view of the book that was shown before, if any
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE);
                        // A non-empty detail marker reopens the book at the saved position,
                        // clamped to 0 when out of range. It opens unless that row is a folder, or
                        // an available book not yet encrypted while encryption is in use.
                        String DetailActivity = sharedPreferences.getString("detailActivity", "");
                        int position = sharedPreferences.getInt("infoActivityPosition", 0);
                        if (!DetailActivity.isEmpty()) {
                            if (items.size() <= position) {
                                position = 0;
                            }
                            BookshelfItem candidate = items.get(position);
                            if (candidate.isRootLevelFolder() || candidate.isFolder()) {
                                // Do nothing.
                            } else if (candidate.isBookAvailable()) {
                                if (AppUtils.useContentsEncryption()) {
                                    if (candidate.isEncrypted() == BookshelfItem.ENCRYPTED) {
                                        showBookInfo(candidate);
                                    }
                                } else showBookInfo(candidate);
                            } else showBookInfo(candidate);
                        }
                    } else {
                        // A non-folder passed with goingDown only shows its name.
                        AppUtils.showPopupMessage(mContext, null, item.getFileName(), false);
                    }
                } else {
                    // The position to select comes from the item's index in the current list, or
                    // its display order minus one; for example order 3 selects index 2.
                    if (item.isRootLevelFolder()) {
                        // The user has selected to go up to the top level.
                        click = item.getFileDisplayOrder() - 1;
                    } else {
                        // Select the index of the item in the current list.
                        click = items.indexOf(item);
                        if (click == -1) {
                            click = item.getFileDisplayOrder() - 1;
                        }
                    }
                    isDown = false;
                    // Retrieve all folders and files having same parent
                    items = bookshelfService.getFilesByParentId(item.getFileParentId());
                    // Out-of-range positions fall back to the first row.
                    if (items.size() <= click || (click == -1)) {

                        click = 0;
                    }
                    // Without a parent row the title falls back to the bookshelf name.
                    currentBookShelfFolder = bookshelfService.getFile(item.getFileParentId());
                    if (currentBookShelfFolder != null) {
                        String title = currentBookShelfFolder.getFileName() + " (" + currentBookShelfFolder.getTotalBookCount() + ")";
                        setPageTitle(title, true);
                    } else {
                        setPageTitle(mContext.getString(R.string.book_shelf), false);
                    }
                }

                // bindAdapter makes a new adapter, so currentItem is set again on the adapter now
                // attached to the list.
                this.currentItem = currentBookShelfFolder;
                bindAdapter();
                ListView lv = mListView1;
                BookshelfAdapter ba = (BookshelfAdapter) lv.getAdapter();
                ba.currentItem = currentBookShelfFolder;

                // The search bar is hidden in the top-level list and shown inside folders.
                if (ba.isTopMostLevel() || ba.currentItem == null) {
                    //remove search
                    rootview.findViewById(R.id.bookshelf_search).setVisibility(View.GONE);
                } else {
                    rootview.findViewById(R.id.bookshelf_search).setVisibility(View.VISIBLE);
                    rootview.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                }

                lv.setSelection(click);

                if (AppUtils.isAccessibilityEnabled(getActivity())) {
                    final int pos = click;

                    // Posting waits for the list to lay out before the selected row can be found
                    // and focused.
                    mListView1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int pos2 = pos - mListView1.getFirstVisiblePosition();
                            if (pos2 < 0) {
                                pos2 = 0;
                            }
                            View view = mListView1.getChildAt(pos2);
                            if (view != null) {
                                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }

                    }, 0);

                }

                mCallback.viewRefreshed();
            }
        }

        /**
         * Padding is 5 dp rounded to pixels; at density 2.75, 13.75 + 0.5 truncates to 14.
         */
        private void addFolderIcon(TextView tv) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.directory_icon, 0, 0, 0);
            int pixels = (int) ((5 * mContext.getResources().getDisplayMetrics().density) + 0.5f);
            tv.setCompoundDrawablePadding(pixels);
        }

        private void removeIcon(TextView tv) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            int pixels = (int) ((5 * mContext.getResources().getDisplayMetrics().density) + 0.5f);
            tv.setCompoundDrawablePadding(pixels);
        }

        private void addFolderUpIcon(TextView tv) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_parent, 0, 0, 0);
            int pixels = (int) ((5 * mContext.getResources().getDisplayMetrics().density) + 0.5f);
            tv.setCompoundDrawablePadding(pixels);
        }

        /**
         * True only when items has as many rows as there are categories and every row has parent
         * id 0; it checks parents, not ids.
         */
        protected boolean isTopMostLevel() {
            bookshelfService = BookshelfService.getInstance(mContext);
            int levelCount = bookshelfService.getBookCategories().size();

            if (items != null && items.size() == levelCount) {
                Iterator<BookshelfItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getFileParentId() != 0) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }

        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            LinearLayout container = (LinearLayout) v.getTag();
            if (id == R.id.checkboxIV1) {
                Item listItem = (Item) v.getTag();
            }
        }

        /**
         * Reloads the open folder for the column, re-sorts titles and authors in memory, and keeps
         * books whose name or author contains the text, case-insensitive, in the default locale.
         * Non-empty text drops folders. Results replace the contents of items in place.
         */
        public void filter(String text, String column) {
        	BookshelfItem bsi = null;
            String filterString = text.toLowerCase(Locale.getDefault());
            int folderId = getCurrentFolderId();
            List<BookshelfItem> filteredList = new ArrayList<BookshelfItem>();

            // Orders by definite name, then author with a missing one read as "zzz", then download
            // time newest first. compareTo is case-sensitive, so "zzz" sorts after names starting
            // with capitals.
            Comparator<BookshelfItem> compareBookNames = new Comparator<BookshelfItem>() 
  	         {
    	           public int compare(BookshelfItem bsi1, BookshelfItem bsi2) 
    	           {
                   String s1 = bsi1.getFileDefiniteName();
                   String s2 = bsi2.getFileDefiniteName();
                   int iResult = s1.compareTo(s2);                    
                   if( iResult == 0 )
                   {
                	   s1 = bsi1.getFileAuthor();
                	   if( s1 == null || s1.isEmpty() == true )
                		   s1 = "zzz";
                       s2 = bsi2.getFileAuthor();
                	   if( s2 == null || s2.isEmpty() == true )
                		   s2 = "zzz";                      
                	   iResult = s1.compareTo(s2);
                         if( iResult == 0 )	
                         {
                             s1 = bsi1.getFileDownloadTime();
                             s2 = bsi2.getFileDownloadTime();                    
                             iResult = -(s1.compareTo(s2));	// descending is -ve
                         }
                   }
                   return (iResult);
    	           }
   	           };

            Comparator<BookshelfItem> compareAuthorNames = new Comparator<BookshelfItem>() 
   	        {
   	           public int compare(BookshelfItem bsi1, BookshelfItem bsi2) 
   	           {
                  String s1 = bsi1.getFileAuthor();
            	   if( s1 == null || s1.isEmpty() == true )
            		   s1 = "zzz";
                  String s2 = bsi2.getFileAuthor();
            	   if( s2 == null || s2.isEmpty() == true )
            		   s2 = "zzz";                      
                  int iResult = s1.compareTo(s2);
                  if( iResult == 0 )
                  {
                	  s1 = bsi1.getFileDefiniteName();
                      s2 = bsi2.getFileDefiniteName();
                      iResult = s1.compareTo(s2);
                      if( iResult == 0 )	
                      {
                          s1 = bsi1.getFileDownloadTime();
                          s2 = bsi2.getFileDownloadTime();                    
                          iResult = -(s1.compareTo(s2));	// descending is -ve
                      }
                  }
                  return iResult;
   	           }
   	        };

    	        currentBookShelfFolder.getFileId();
    	        BookshelfItem folderBookshelfItem = bookshelfService.getFile(folderId);
    	        // When the open folder id has no row, the folder saved under bookTypePosition is
    	        // used; if that is missing too, nothing changes.
    	        if (folderBookshelfItem == null)
    	        {
    	            SharedPreferences prefs = getContext().getSharedPreferences(
    	        	      "openApp", 0);
    	            savedBookType = prefs.getString("bookTypeName", bookTypeName); // getting book type position
    	            int bookType = prefs.getInt("bookTypePosition", 0);
    	            folderBookshelfItem = bookshelfService.getFile(bookType);
    	        }
    	        if (folderBookshelfItem == null)
    	        {
    	            // No data to display
    	            return;
    	        }
    	        currentBookShelfFolder = bookshelfService.getFile(folderBookshelfItem.getFileId());
    	        List<BookshelfItem> sortedItems = bookshelfService.getFilesByParentId(getCurrentFolderId(), column);
            
    	        if( column.equals("file_definite_name") )
    	            Collections.sort(sortedItems, compareBookNames);
    	        else if( column.equals("file_author") )
    	            Collections.sort(sortedItems, compareAuthorNames);
    	        else if( column.equals("file_download_time") )
    	            ; // no extra sorting
    	          
                // items is cleared and refilled rather than replaced, so the adapter and its
                // superclass keep the same list object.
                items.clear();
                
                if (filterString.length() == 0) 
                {
                    filteredList = sortedItems;
                }
                else {

                    for (int i = 0, l = sortedItems.size(); i < l; i++) 
                    {
                        bsi = sortedItems.get(i);
                        if( bsi.isFolder() )
                        	continue;	// Only filter on books
                        if (bsi.getFileName().toLowerCase(Locale.getDefault()).contains(filterString))
                        {
                        	filteredList.add(bsi);
                        }
                        else 
                        {
                            if( (bsi.getFileAuthor() != null ) && bsi.getFileAuthor().toLowerCase(Locale.getDefault()).contains(filterString))
                            {
                            	filteredList.add(bsi);
                            }
                        }
                    }
                }
                
                items.addAll(0, filteredList);
	            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }
    }
    
    /**
     * Redraws rows on every "booklist-changed" broadcast; after a sideload it also reloads the
     * top-level categories into items and rootCategoryIds.
     */
    private class InvalidateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mAdapter.notifyDataSetInvalidated();
            
            if(intent.hasExtra(mContext.getString(R.string.sideload_completed)))
            {
            	log.debug("InvalidateReceiver: processing side load");
            	
            	Bundle bundle = intent.getExtras();
            	
            	if (bundle.getBoolean(mContext.getString(R.string.sideload_completed)) == true)
            	{
            		// re-initialize the cache
                    bookshelfService = BookshelfService.getInstance(mContext);
                    items = bookshelfService.getBookCategories();
                    rootCategories = items;
                    rootCategoryIds = new ArrayList<Integer>();
                    for(BookshelfItem category:rootCategories)
                    {
                        rootCategoryIds.add(category.getFileId());
                    }                	
            	}
            }
        }
    }
    
    
    /**
     * Row holder that also receives download-progress broadcasts. Each instance listens for the
     * book set by setBookId and rewrites its row's title, colours and go button from encryption or
     * download updates.
     */
    public class ViewHolder extends BroadcastReceiver
	{
    	    private BookshelfItem item;
    	    public TextView tvBookName;
    	    public TextView tvAuthName;
    	    public TextView bookDuration;
            private CheckBox checkBox_IV;
            private Button deleteButton;
            private Button moveButton;
            private TextView sectionTitle;
            private ImageButton infoButton;
            private ImageButton goButton;
            private RelativeLayout goLayout;
            
            private String title;
            private String bookId;
            
            protected ViewHolder(TextView tvBookName, TextView tvAuthName, TextView bookDuration, 
                    CheckBox CheckBox_IV, Button deleteButton, Button moveButton, ImageButton infoButton,
                    TextView sectionTitle, ImageButton goButton, RelativeLayout goLayout)
            {
        	    this.tvBookName = tvBookName;
        	    this.tvAuthName = tvAuthName;
        	    this.bookDuration = bookDuration;
                this.checkBox_IV = CheckBox_IV;
                this.deleteButton = deleteButton;
                this.moveButton = moveButton;
                this.sectionTitle = sectionTitle;
                this.infoButton = infoButton;
                this.goButton = goButton;
                this.goLayout = goLayout;
            }
            
            /**
             * Sets the contrast text colour on the row; with encryption in use, an available but
             * unencrypted book is greyed.
             */
            protected void setItem(BookshelfItem item)
		{
                this.item = item;
        	    
        		int titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
        		String contrast = (AppUtils.getContrast(mContext));
        		
        		if ( contrast.equals("Black & White") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text); 
        		else if ( contrast.equals("White & Black") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text); 
        		else if ( contrast.equals("Black & Yellow") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text); 
        		else if ( contrast.equals("Yellow & Black") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text); 

                tvBookName.setTextColor(titleTextColor);
                tvAuthName.setTextColor(titleTextColor);
                bookDuration.setTextColor(titleTextColor);
                
                // Grey marks a book that is on the device but is UNENCRYPTED while content
                // encryption is in use.
                if( AppUtils.useContentsEncryption() )
                {
                	// check if this book encrypted or not or being encrypted
                	if( item != null )
	                    {
	                		if( (item.isBookAvailable() == true) && (item.isEncrypted() == BookshelfItem.UNENCRYPTED) ) // Not encrpyted but should have been
	                		{
	                			tvBookName.setTextColor(Color.GRAY);
	                			tvAuthName.setTextColor(Color.GRAY);
	                			bookDuration.setTextColor(Color.GRAY);
	                		}
	                    }
                }
            }
        	
            protected BookshelfItem getItem()
            {
        		return item;
            }
            
            /**
             * Unregisters first so a recycled holder stops hearing about its old book, then
             * registers only for a non-null id.
             */
            protected void setBookId(String bookId)
            {
        	    this.bookId = bookId;
        	    
        	    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this);
        	    if (bookId != null)
        	    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
        	    		.registerReceiver(this, new IntentFilter("download-progress-update-broadcasted-message"));
            }
            
            public void setTitle(String title)
            {
                this.title = title;
            }
            
            public void resetViews()
            {
                tvBookName.setText(title);
            }
            

            /**
             * Encryption updates carrying a book id and both counts are handled first and end the
             * call for any book. Equal counts restore colour and title; otherwise the row greys
             * and shows counts such as "3/10". Download updates follow: percentage text, queue
             * state, then a status message.
             */
            @Override
            public void onReceive(Context context, Intent intent)
    	    {
            	try
            	{
                    if (AppUtils.useContentsEncryption())
                    {
                	    String bookIdReceived = intent.getStringExtra("bookid");
                  		int encrpyted = intent.getIntExtra("encvrypted", -1);
                  		int unencrypted = intent.getIntExtra("unencrypted", -1);
                  		
                	    if (bookIdReceived != null && (encrpyted != -1) && (unencrypted != -1) )
                	    {
                			if (this.bookId.equals(bookIdReceived))
                			{
                    			if(encrpyted == unencrypted)
                    			{
                    				int titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
                    				String contrast = (AppUtils.getContrast(mContext));
                    				
                    				if ( contrast.equals("Black & White") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text); 
                    				else if ( contrast.equals("White & Black") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text); 
                    				else if ( contrast.equals("Black & Yellow") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text); 
                    				else if ( contrast.equals("Yellow & Black") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text); 
                    				
                                    tvBookName.setTextColor(titleTextColor);
                                    tvAuthName.setTextColor(titleTextColor);
                                    bookDuration.setTextColor(titleTextColor);                			

                    				tvBookName.setText(title);
                    			}
                    			else
                    			{
                                    tvBookName.setTextColor(Color.GRAY);
                                    tvAuthName.setTextColor(Color.GRAY);
                                    bookDuration.setTextColor(Color.GRAY);                			
                    	    	    final String titleEncryption = title;

                    	    	    tvBookName.setText(encrpyted+ "/" + unencrypted + getString( R.string._EncryptedCrlf) + titleEncryption);
                    			}
                			}
                    	    return;  
                	    }
                    }
                    
            	    final String percent = intent.getStringExtra("percent");
            	    final String bookIdReceived = intent.getStringExtra("bookid");
            		final String statusBookReceived = intent.getStringExtra("status");
            		boolean done = false;
            		String text;
            	    
            	    if (this.bookId == null || (bookIdReceived == null))
            	    	return;
            	    
            	    if (this.bookId.equals(bookIdReceived))
                	{
                	    String titleText = title;
                	    
                	    // Non-negative percent values are "100", the texts "Downloading", "Queued
                	    // for download" and "Download paused", or a number shown as a percentage.
                	    if((percent!= null) && !percent.startsWith("-"))
                	    {
                            log.info("book download percentage " + percent + ", for book:" + this.bookId);
                            
                            if(percent.length()>0)
                            {
                                if(percent.equals("100"))
                                {
                        	        text = getString(R.string.Download_complete_Unzip_will_start_now);
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                                }
                        		else if(percent.equalsIgnoreCase("Downloading"))
                        		{
                        	        text = getString(R.string.downloading);
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_pause_160, null)); // set the hard pause image
                        		    goButton.setVisibility(View.VISIBLE);
                        		}                                
                        		else if(percent.equalsIgnoreCase("Queued for download"))
                        		{
                        	        text = getText(R.string.Queued_for_download).toString();
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setVisibility(View.GONE);
                        		}                                
                        		else if(percent.equalsIgnoreCase("Download paused"))
                        		{
                        	        text = getText(R.string.Download_paused).toString();
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null)); // set the download image       
                        		    goButton.setVisibility(View.VISIBLE);
                        		}
                                else
                                {
                        	        text = percent + "% " + getString(R.string.Downloaded);
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_pause_160, null)); // set the hard pause image
                        		    goButton.setVisibility(View.VISIBLE);
                        		}
                            }
                	    }
                	    else
                	    {
                            // Without a percent, the queue state wins; a status message is shown
                            // only when no queue state applied.
                            BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(this.bookId);
                            if(done == false && queue != null)
                            {
                                if(queue.getError() != BookdownloadService.DownloadQueue.ERROR_NONE)
                                {
	                                if(queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_ING)
	                                {
	                                	// Do nothing
	                                }
	                                else
	                                {
	                            		done = true;
	                                	text = BookdownloadService.getQueueErrorMessage(context, queue.getError()); 
	                                	text += "\n" + titleText;
	                            		tvBookName.setText(text);
	                            		goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null)); // set the download image
	                                }
                                }
                                else if(queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_WAIT)
                                {
                            		done = true;
                            		text = getString(R.string.Queued_for_download);
                            		text += "\n" + titleText;
                            		tvBookName.setText(text);    	                            		
                            		goButton.setVisibility(View.GONE);
                                }
                                else if(queue.getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE)
                                {
                            		done = true;
                            		text = getString(R.string.Download_paused);
                            		text += "\n" + titleText;
                            		tvBookName.setText(text);    	                            		
                            		goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null)); // set the download image
                            		goButton.setVisibility(View.VISIBLE);
                                }
                            }
                            if (done == false && statusBookReceived != null && statusBookReceived.length() > 0)
                            {
                        	    text = statusBookReceived + "\n" + titleText;
                        		tvBookName.setText(text);
                            	// "Downloaded" marks the book available, restores the plain title
                            	// and the play button, and updates the duration.
                            	if(statusBookReceived.equalsIgnoreCase("Downloaded"))
                            	{
                                	item.setBookAvailableFlag("Y");
                                	text = title;
                            		tvBookName.setText(text);
            		    			goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_play_160, null));      
            		    			goButton.setVisibility(View.VISIBLE);

            		    			// Update the displayed duration
            		    			String durationMS = item.getDurationMS();
            		    			if (durationMS != null)
            							bookDuration.setText("" + AppUtils.MSToTimeString(Long.parseLong(durationMS)));
            		    			
            		    			// Update the details screen for the downloaded book
            		    			if( bookDetailShown )
            		    			{
                            	        mTextViewListenNow.setText(R.string.read);

                    		        	int titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
                    		        	String contrast = (AppUtils.getContrast(getContext()));
                    		        	if ( contrast.equals("Black & White") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text); 
                    		        	else if ( contrast.equals("White & Black") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text); 
                    		        	else if ( contrast.equals("Black & Yellow") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text); 
                    		        	else if ( contrast.equals("Yellow & Black") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text);         						
            		                    mTextViewListenNow.setTextColor(titleTextColor);
                                		mTextViewListenNow.setEnabled(true);
                                		mImageButtonListenNow.setImageDrawable(getActivity().getDrawable(R.drawable.btn_detail_play));
                                		mImageButtonListenNow.setVisibility(View.VISIBLE);
                                		mImageButtonListenNow.setEnabled(true);

                                    	BookInfoData detailsBookData = getBookData(item);
                                		bindMoreAction(detailsBookData);
            		    			}
                            	}
                            	else
                            	{
                            		goButton.setVisibility(View.GONE);
                            	}
                            }
                	    }
                	}
            	}
            	catch(Exception e)
            	{
            		log.debug("Did not update UI with percent downloadcomplete." + e.getMessage());
            	}	
            }
            
            /**
             * Unregistering happens when a new book id is set and when the garbage collector
             * finalizes this holder. Until
             * then a discarded holder keeps receiving progress broadcasts.
             */
            @Override
            protected void finalize()
            {
                try
                {
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
                }
                catch(Exception e)
                {
                	log.error("unable to unregister broadcast receiver", e);
                }
            }
	}

    /**
     * Acts on the first "completed" value of 1 after registration: plays the book or opens its
     * detail panel, as encryptNow recorded.
     */
    public class EncryptProgressReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	int ret = intent.getIntExtra("completed", 0);
        	if( ret == 1)
        	{
        		// Encryption complete
        		encryptedCompleteCnt++;
        		if(encryptedCompleteCnt != 1)
        			return;
        		BookInfoData detailsBookData = getBookData(encryptBookshelfItem);
        		if( detailsBookData != null )
        		{
            		if (encryptedComplete == 0)
            		{
                			// Play the book now
                			showPlayScreen(detailsBookData);
            		}
                	else if (encryptedComplete == 1)
        	    		{
        	    			// display the info screen
                            bookDetailShown = true;
                            mAdapter.bookInfoScreenShown = true;
        	    			mAdapter.showBookInfo(encryptBookshelfItem);
        	    		}
        		}
        	}
        }
    };
    
    // Handles the subscribe/unsubscribe action chosen from the more menu
    public class SubscribeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
	    {
        	// Subscription labels are the last entries of mMoreList; for example 5 labels with 1
        	// subscription and which 4 give index 0.
        	final int which = intent.getIntExtra("which", 0);
        	final String item = intent.getStringExtra("item");
        	final int subscriptionIndex = which - (mMoreList.length - mSubscriptions.length);
        	
     	    // The subscription request runs off the UI thread; the label change and menu rebuild
     	    // are posted back to rootview.
     	    Thread thread = new Thread() {
      	        @Override
      	        public void run() 
      	        {
          		    // An entry containing either "subscribe to" text subscribes. Any other entry
          		    // unsubscribes. On success, the label of the subscription entry flips to the
          		    // opposite action.
          		    if( (mMoreList[which].contains(getString(R.string.subscribe_to_magazine_text)) || (mMoreList[which].contains(getString(R.string.subscribe_to_series_text)))) ) // (Un)Subcribe
    				{
    					// Magazine handling depends on the open folder name containing "Magazine";
    					// other folders are treated as series.
    					if (bookTypeName.contains("Magazine"))
    					{
    						String magazinename = RESTMagTitlesHelper.getInstance().getBaseFileName(item);
    						if( magazinename != null )
    						{
    							if (RESTSubscription.getInstance().subscribeToMagazineTask(magazinename, item, getContext()) == true)
    								mSubscriptions[mSubscriptionsnum] = getString(R.string.unsubscribe_from_magazine_text);
    						}
    					} 
    					else
    					{
	        				if (RESTSubscription.getInstance().subscribeToBookSeriesTask(item,  mBookFormat, item, getContext()) == true)
		        	            mSubscriptions[subscriptionIndex]= getString( R.string.unsubscribe_from_series_text );
    					}
    				}
    				else
    				{
    					if (bookTypeName.contains("Magazine"))
    					{
    						String magazinename = RESTMagTitlesHelper.getInstance().getBaseFileName(item);
    						if( magazinename != null )
    						{
    							if (RESTSubscription.getInstance().unsubscribeFromMagazineTask(magazinename, item, getContext()) == true)
    								mSubscriptions[mSubscriptionsnum]= getString( R.string.subscribe_to_magazine_text );
    						}
    					}
    					else
    					{
		        		if (RESTSubscription.getInstance().unsubscribeFromBookSeriesTask(item,  mBookFormat, item, getContext()) == true)
	        	                mSubscriptions[subscriptionIndex]= getString( R.string.subscribe_to_series_text );        						
    					}
	        		}
		        	// The list is rebuilt on the UI thread whether or not the request succeeded,
		        	// so a failed request leaves the same choice showing.

      	            rootview.post(new Runnable()
      	            {
              	    public void run()
              	    {
                          // Rebuilds labels from the stored book data and sends them to the host
                          // menu.
                          createMoreActionList(detailsBookData);
                          mCallback.setMoreActions(detailsGroupId, mMoreList );
                        }
      	            });
      	        }
      	     };
    	     thread.start();        	
        }
    };

}
