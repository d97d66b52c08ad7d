package gov.welbelio.nls.dtb.activity;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.swipelistview.SwipeListView;
import gov.welbelio.nls.dtb.util.AppUtils;
import java.util.ArrayList;
import java.util.List;

public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener {
    // Logger
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass()
            .getSimpleName());
    private static final String ARG_PARAM1 = "param1";
    /**
     * This code and BOOKSHELF_PLAY_BOOK_CODE are stored in bookshelfRequestCode so that results
     * from the shared launcher can be told apart.
     */
    private static final int BOOKSHELF_MOVE_REQUEST_CODE = 24;
    private static final int BOOKSHELF_PLAY_BOOK_CODE = 90;
    private static final String DISPLAY_COLUMN_AUTHOR = "Author";
    private static final String DISPLAY_COLUMN_FILE_DOWNLOAD_TIME = "Recent Activity";
    private static final String DISPLAY_COLUMN_TITLE = "Title";
    /**
     * These are sort column names. The default sort uses file_definite_name.
     */
    private static final String SORT_COLUMN_AUTHOR = "file_author";
    private static final String SORT_COLUMN_DEFINITE_TITLE = "file_definite_name";
    private static final String SORT_COLUMN_FILE_DOWNLOAD_TIME = "file_download_time";
    private static final String SORT_COLUMN_TITLE = "file_name";
    public static final String SUBSCRIBE_RESPONSE_RECEIVER = "gov.welbelio.nls.dtb.activity.SubscribeResponseReceiver";
    public static final String SUBSCRIBE_WHICH = "which";
    public static final String SUBSCRIBE_ITEM = "item";


    /** Db variables */
    BookshelfService bookshelfService = null;
    BookdownloadDao dnldDAO;
    private List<BookshelfItem> items;
    BookshelfAdapter mAdapter;
    /** View related variables */
    View rootview = null;
    /**
     * Static, so this is shared across instances and left set once any view has been created.
     */
    public static boolean isRunning;
    /**
     * Static, so the current folder is shared by all instances and outlives a single view.
     */
    private static BookshelfItem currentBookShelfFolder;
    private String currentContrast = null;
    private String currentShowMe = null;
    protected UserActivityService mUserActivityService;
    private boolean rebind = false;

    private EditText mSearchView = null;

    public static int detailsGroupId = 10;

    private boolean isDown = false;
    private boolean mNeedSection = false;

    private boolean disableResume = false;
    private boolean mScrollBusy = false;
    private int mSwipeMode = 0;
    private boolean webViewTouchDown = false;
    GetAndShowBooksFragment mGetAndShowBooksFragment = null;

    private ImageView checkBoxIV;

    Context mContext;
    ListView mListView1;
    String[] mSubscriptions;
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
    int mSelectesFileId;
    private BookInfoData detailsBookData;

    /** BookshelfFragment Callback to ActivityCallback */
    ActivityCallback mCallback;

    String mTextChanged = "";
    String mBookFormat;

    private CharSequence[] _options;
    private boolean[] _selections;
    private String bookTypeName;
    public int bookshelfRequestCode;
    private BookshelfItem encryptBookshelfItem;
    private EncryptProgressReceiver encryptProgressReceiver;
    Button mButtonAuthor;
    Button mButtonLatest;
    Button mButtonTitle;
    private String[] mMoreList;
    TextToSpeech mTextToSpeech;
    private String[] moreActionAuthorListTitle;
    private ArrayList<String> moreActionList;
    private String[] moreActionSeriesListTitle;
    private String[] moreActionSubjectListTitle;
    private String[] moreActionSubscriptionListTitle;
    private List<BookshelfItem> rootCategories;
    private List<Integer> rootCategoryIds;
    private String savedBookType;
    SubscribeResponseReceiver subscribeResponseReceiver;
    private boolean isEditing = false;
    private boolean searchViewIsSelected = false;

    /** Handles results of the move-to and play screens */
    ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // One launcher serves both the move and play screens, so bookshelfRequestCode
                    // must be set to the matching code before launching. Any result that is not
                    // RESULT_OK or has no data is ignored.
                    if (result.getResultCode() == Activity.RESULT_OK
                            && bookshelfRequestCode == BOOKSHELF_MOVE_REQUEST_CODE && data != null) {
                        // Bundle.getInt returns 0 when the folder id extra is missing.
                        Integer folderId = data.getExtras().getInt("BOOKSHELF_MOVE_TO_FOLDER_ID");
                        int[] fileIdList = data.getExtras().getIntArray("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST");
                        bookshelfService.moveFiles(fileIdList, folderId);
                        // Reloads both the item list and the folder record for the current folder,
                        // so the moved files disappear from it. Opened swipe rows are closed
                        // before the adapter is notified.
                        int currentFolderId = getCurrentFolderId();
                        items = bookshelfService.getFilesByParentId(currentFolderId);
                        currentBookShelfFolder = bookshelfService.getFile(currentFolderId);
                        ((SwipeListView) mListView1).closeOpenedItems();
                        mAdapter.notifyDataSetChanged();
                    } else if (result.getResultCode() == Activity.RESULT_OK
                            && bookshelfRequestCode == BOOKSHELF_PLAY_BOOK_CODE && data != null) {
                        BookInfoData bookData = new BookInfoData();
                        Bundle extras = data.getExtras();
                        // The play screen is shown only when the result carries extras.
                        if (extras != null) {
                            bookData.bookId = extras.getString("BOOK_TO_LISTEN_ID");
                            bookData.bookTitle = extras.getString("BOOK_TO_LISTEN_TITLE");
                            // The total time arrives as a string. It must be a decimal number, or
                            // Long.parseLong throws NumberFormatException.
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

    boolean bookDetailShown = false;
    private int encryptedComplete = 0;
    private int encryptedCompleteCnt = 0;
    boolean checkTextChanged = false;
    List<Integer> itemSectionList = new ArrayList<>();
    String currentSortItem = "file_definite_name";
    String sortColName = "file_definite_name";
    private BookshelfItem newBookshelfItem = new BookshelfItem();
    private String searchText = "";
    private String searchFilter = "";
    public SettingUpdateReceiver settingUpdateReceiver = null;

    /** Book Information holder */
    public class BookInfoData {
        String bookId;
        String bookTitle;
        long bookTotalTimeInMS;
        String bookType;
        String bookTotalTime;
        String author;
        String narrator;
        String bookDesc;
        String[] subscriptions;
        int numOfVolumes;
        String issue;
        String bookFormat;
        String subject;
        String seriesItem;

        Boolean skippable;
    }

    /** Rebinds the list when the contrast or "show me" setting changes */
    public class SettingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast sent to this receiver must carry a "reason" extra, because equals is
            // called on it directly.
            String reason = intent.getStringExtra("reason");
            if (reason.equals("contrast")) {
                String contrast = AppUtils.getContrast(getContext());
                // The list is rebound before the remembered contrast or "show me" value is
                // updated.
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

    public void closeOpenedItemsIfAny(){
        ((SwipeListView)mListView1).closeOpenedItems();
        // Sets disableResume after closing any opened swipe rows.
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
        // The argument is stored under ARG_PARAM1 so that it survives when the system recreates
        // the fragment.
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
            // The host activity must implement ActivityCallback. Any other host fails here, while
            // the fragment is being attached.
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
        // Static, so the flag is shared by every instance of this fragment.
        isRunning= true;

        String my_tag = getTag();
        mCallback.setBookshelfFragmentTag(my_tag);
        // Inflate the layout for this fragment

        FrameLayout rootLayout = new FrameLayout(getActivity());
        // Get the orientation
        viewForOrientation(inflater, rootLayout);
        this.rootview = rootLayout;
        dnldDAO = new BookdownloadDao(getActivity());
        mUserActivityService = UserActivityService.getInstance(mContext);
        // Mode 0 is MODE_PRIVATE. The current bookTypeName field is used as the default when
        // nothing has been saved.
        savedBookType = getContext().getSharedPreferences("openApp", 0).getString("bookTypeName", bookTypeName);
        return rootLayout;
    }

    private void setBottomLayoutListeners() {

        rootview.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);

                // Leaving selection mode sets swipe mode to 0 when accessibility is on and to 2
                // otherwise.
                if (AppUtils.isAccessibilityEnabled(getActivity()))
                    mSwipeMode = 0;
                else
                    mSwipeMode = 2;

                disableCheckBox();

                // The OK button's tag chooses the action: "delete" deletes and any other tag
                // moves. The tag must be set before the button is clicked.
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

        rootview.findViewById(R.id.bookshelf_info_tv_listen_now_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listen-now text and image share one handler. Both clear bookDetailShown
                // after it runs.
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
        rootview.findViewById(R.id.bookshelf_info_ib_book_summary_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** Show annotations view on click of summary button */
                rootview.findViewById(R.id.bookshelf_info).setVisibility(View.INVISIBLE);
                rootview.findViewById(R.id.bookshelf_annotations).setVisibility(View.VISIBLE);

                // If the contrast name matches none of the four options, the black and white
                // colours are kept.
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
                // Drops the alpha byte so that only RGB reaches the font tag. The hex text has no
                // '#' and no leading zeros. For example, 0xFFFFFF00 gives "ffff00", and 0xFF000000
                // gives "0".
                int tc = colorTextInt & 0x00FFFFFF;
                // Process paragraphs and then load
                String bookAnnotations = bookshelfService.getFile(mSelectesFileId).getAnnotations();
                String bookDesc = null;
                if (bookAnnotations == null) {
                    bookDesc = (String) mTextViewBookSummary.getText();
                } else {
                    bookDesc = bookAnnotations;
                }
                // Paragraphs are split on the platform line separator, which is "\n" on Android.
                // String.split drops trailing empty strings, so blank lines at the end produce no
                // empty paragraphs.
                String[] parasAll = bookDesc.split(System.lineSeparator());
                int linesize = parasAll.length;
                int i = 0;
                String newBookDesc = "<html><font color=" + Integer.toString(tc,16) +">";
                while (i < linesize) {
                    // Process sentences
                    newBookDesc += "<p><a name=\"\"></a>";

                    int posIndex = 0;
                    int sentenceEnd = 0;
                    while (true) {
                        // Each pass finds the earliest ". ", "? " or "! " at or after posIndex.
                        // The conditions demand a strictly smaller index, but two different marks
                        // can never share an index, so exactly one branch runs. Each pass moves
                        // posIndex forward by at least 2, so the loop ends.
                        int st1 = parasAll[i].indexOf(". ", posIndex);
                        int st2 = parasAll[i].indexOf("? ", posIndex);
                        int st3 = parasAll[i].indexOf("! ", posIndex);
                        if (st1 == -1 && st2 == -1 && st3 == -1) {
                            newBookDesc += escapeHtml(parasAll[i].substring(posIndex));
                            break;
                        } else {
                            // Each sentence, with its mark and the space after it, is wrapped in
                            // its own span. Text after the last mark is left unwrapped. For
                            // example, "Hi. Bye! End" becomes "<span>Hi. </span><span>Bye!
                            // </span>End".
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
                // Both paragraph and sentence text are escaped before being joined into the HTML.
                webview_annotations.loadData(newBookDesc, "text/html", null);
                webview_annotations.setBackgroundColor(colorBGInt);
                webview_annotations.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        // Tab paging is switched off only while a touch that began inside the
                        // WebView is scrolling it. The touch listener turns paging back on at
                        // ACTION_UP or ACTION_CANCEL.
                        if (webViewTouchDown) {
                            tabPagerEnablePaging(false);
                        }
                    }
                });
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
                        // Returning false lets the WebView go on handling the touch itself,
                        // including scrolling.
                        return false;
                    }
                });
            }
        });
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
        BookshelfItem currentfile = bookshelfService.getFile(mSelectesFileId);
        // An item with no availability flag whose file type contains "Details" opens the user
        // guide instead of playing or downloading.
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
            BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(currentfile.getBookId());
            if (queue != null) {
                if (queue.getStatus() == 1) {
                    //Queued, user expect to start it
                    BookdownloadService.resumeQueue(currentfile.getBookId());
                } else if (queue.getStatus() == 2) {
                    BookdownloadService.pauseQueue(currentfile.getBookId());
                } else if (queue.getStatus() == 3) {
                    BookdownloadService.resumeQueue(currentfile.getBookId());
                }
            }
        } else {
            AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_available);
        }
    }

    private void moveSelectedFiles() {
        List<Integer> fileIdList = new ArrayList<Integer>();
        // Collects the checked file ids in list order.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                fileIdList.add(items.get(i).getFileId());
            }
        }
        int[] selectedFileIdList = new int[fileIdList.size()];
        for (int j = 0; j < fileIdList.size(); j++) {
            selectedFileIdList[j] = fileIdList.get(j);
        }
        // With nothing checked, a popup is shown instead of the move dialog.
        if (selectedFileIdList.length > 0) {
            showMovetoDialog(selectedFileIdList);
        } else {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(),
                    rootview, getString(R.string.Please_choose_at_least_a_file_to_move), false);
        }
    }

    private void deleteSelectedFiles() {
        List<BookshelfItem> selectedList = new ArrayList<BookshelfItem>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                selectedList.add(items.get(i));
            }
        }

        // With nothing checked, a popup is shown instead of the delete dialog.
        if (selectedList.size() > 0) {
            showMutipleDeleteDialog(selectedList);
        } else {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(),
                    rootview, getString(R.string.Please_choose_at_least_a_file_to_delete), false);
        }
    }

}
