package gov.welbelio.nls.dtb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.swipelistview.BaseSwipeListViewListener;
import gov.welbelio.nls.dtb.swipelistview.SwipeListView;
import gov.welbelio.nls.dtb.util.AppUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment showing the bookshelf list.
 */
public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener {

    public static int detailsGroupId = 10;
    public static boolean isRunning;
    BookdownloadDao dnldDAO;
    BookshelfAdapter mAdapter;
    ListView mListView1;
    BookshelfService bookshelfService = null;
    View rootview = null;
    ActivityCallback mCallback;
    Context mContext;
    TextToSpeech mTextToSpeech;
    private String currentContrast = null;
    private String currentShowMe = null;
    private boolean rebind = false;
    private EditText mSearchView = null;
    private boolean mScrollBusy = false;
    private int mSwipeMode = 0;
    String mTextChanged = "";
    private boolean isEditing = false;
    private boolean searchViewIsSelected = false;
    /**
     * Static, so the current folder is shared by every instance of this fragment and outlives any
     * single one.
     */
    private static BookshelfItem currentBookShelfFolder;
    boolean bookDetailShown = false;
    private List<Integer> rootCategoryIds;
    private List<BookshelfItem> items, rootCategories;
    List<Integer> itemSectionList = new ArrayList<Integer>();
    private String[] mMoreList;
    /**
     * currentSortItem drives filtering from the search field. sortColName drives the refresh after
     * deletion. Both start on the same column.
     */
    String currentSortItem = "file_definite_name";
    String sortColName = "file_definite_name";
    public SettingUpdateReceiver settingUpdateReceiver = null;


    private void deleteSelectedFiles(List<BookshelfItem> selectedItems) {
        int selectedFileCnt = 0;
        for (int i = 0; i < selectedItems.size(); i++) {
            BookshelfItem selecteditem = selectedItems.get(i);
            // Folders are deleted from the bookshelf only. Files are also dropped from the
            // download queue and the download table by book id.
            bookshelfService.deleteFile(selecteditem);
            if(!selecteditem.isFolder()){
                BookdownloadService.delQueue(selecteditem.getBookId());
                dnldDAO.deleteBookdownload(selecteditem.getBookId());
            }
            // The callback and the "book-deleted" broadcast fire once per deleted item, not once
            // per batch.
            mCallback.onBookDeleted();
            Intent intent1 = new Intent("book-deleted");
            intent1.putExtra("bookid", selecteditem.getBookId());
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.sendBroadcast(intent1);
            selectedFileCnt++;
        }
            // The announcement is made only with accessibility on and only once for the whole
            // batch, choosing the singular or plural message from the count of processed items.
            // Zero items announce nothing.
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
            // The children and the folder itself are fetched again after the deletions, so both
            // the list and the book count in the title reflect what was removed.
            int folderId = getCurrentFolderId();
            items = bookshelfService.getFilesByParentId(folderId);
            currentBookShelfFolder = bookshelfService.getFile(folderId);
            if (currentBookShelfFolder != null)
                setPageTitle(currentBookShelfFolder.getFileName() + " (" + currentBookShelfFolder.getTotalBookCount() + ")", true);
            ((SwipeListView) mListView1).closeOpenedItems();
            // While a search is active the filter is reapplied instead of a plain sort, so the
            // refreshed list stays restricted to the search text.
            if(mTextChanged.isEmpty())
                sortTheItems(sortColName);
            else
                mAdapter.filter(mTextChanged, sortColName);
            if (sortColName.equals("file_download_time")) {
                setSectionHeader();
            }
    }

    public void onStart(){
        super.onStart();
        mContext = getActivity().getApplicationContext();
        String currentContrast = AppUtils.getContrast(getContext());
        String currentShowMe = PreferenceConnector.readString(mContext, "show_me_value", "Both audio and braille");
        // The locals shadow the fields. The fields are assigned only when a setting broadcast
        // arrives, so while either field is null the list is bound here. Otherwise a changed
        // contrast or show-me value only raises the rebind flag.
        if (this.currentContrast == null || this.currentShowMe == null) {
            bindList();
            rebind = true;
        }
        else if(!this.currentContrast.equals(currentContrast) || !this.currentShowMe.equals(currentShowMe))
                rebind = true;

        // Created once. This fragment receives the engine's init callback.
        if (mTextToSpeech == null)
            mTextToSpeech = new TextToSpeech(mContext, this);

        // The receiver is registered once. onDestroy unregisters it and clears the reference, so a
        // later start registers it again.
        if (settingUpdateReceiver == null) {
            settingUpdateReceiver = new SettingUpdateReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(settingUpdateReceiver,
                    new IntentFilter("setting-update-broadcasted-message"));
        }
    }

    @Override
    public void onDestroy() {
        AppData.removeActivity(getActivity());
        isRunning = false;
        if(settingUpdateReceiver!=null){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(settingUpdateReceiver);
            settingUpdateReceiver = null;
        }
        super.onDestroy();
    }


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

        Display display;
        // On API 30 and above the display comes from the context. Older versions use the window
        // manager's default display.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            display = getContext().getDisplay();
        } else {
            display = getActivity().getWindowManager().getDefaultDisplay();
        }
        Point size = new Point();
        // On API 30 and above, the usable size is the window bounds minus navigation bar and
        // display cutout insets, whether or not those bars are currently shown.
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
        // The offset is the usable width minus 200dp in pixels. For example, 1080 px at density
        // 2.625 gives 1080 - 525 = 555.
        int diff = 200;
        ((SwipeListView) mListView1).setOffsetRight(width-pxFromDp(getActivity(),diff));
        ((SwipeListView) mListView1).setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight, View view) {
                lastOpenedItem = position;
                // Only one row stays open: opening a different row animates the previously opened
                // one closed before it is recorded as open.
                if (openItem > -1 && position != openItem) {
                    ((SwipeListView) mListView1).closeAnimate(openItem);
                }
                openItem = position;
               enableTalkback(view);
            }
            @Override
            public void onFirstVisibleListItem(int firstVisibleItem) {
                TextView list_item_section_text = (TextView)rootview.findViewById(R.id.list_item_section_text);
                // The section list is indexed by list position, so when it is non-empty it must
                // hold an entry for every row that can be first visible.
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

            // A value of -1 means no row has been opened or closed yet.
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
                // Flings and touch scrolls mark the list busy, and a touch scroll also resets
                // swipe mode to 0. Only reaching idle re-enables pager paging.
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

    private void setUpSearchView() {
        mSearchView = (EditText) rootview.findViewById(R.id.bookshelf_searchview);
        final Button cancelButton = (Button)rootview.findViewById(R.id.btn_cancel);
        View.AccessibilityDelegate ad = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The spoken label depends on whether search text exists and whether the field is
                // being edited. Each of the four combinations gets its own string.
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
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text before the change is stored and saved here. onTextChanged then replaces
                // it with the new text, so the saved value ends as the current text. commit writes
                // synchronously.
                mTextChanged = s.toString();
                getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE).edit().putString("lastSearchViewText", mTextChanged).commit();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                 mTextChanged = s.toString();
                getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE).edit().putString("lastSearchViewText", mTextChanged).commit();
                // The filter runs on every change. Once the field is empty the full list is also
                // re-sorted by the same column.
                mAdapter.filter(mTextChanged, currentSortItem);
                if(s.toString().isEmpty())
                      sortTheItems(currentSortItem);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Other actions return false so the default
                // editor handling still runs.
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

        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Clears focus, returns focus ability to the list, hides the cancel button and the
                // keyboard. The search text itself is left unchanged.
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

    public void requestAccessibilityFocus() {
        if (mListView1 != null) {
            // Reselects the first visible row and sends a focus event so accessibility services
            // land on the list.
            int firstItemPosition = mListView1.getFirstVisiblePosition();
            mListView1.setSelection(firstItemPosition);
            mListView1.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    public class SettingUpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // The broadcast must carry a "reason" extra. If it is absent, getStringExtra returns
            // null and equals throws. Reasons other than these two are ignored.
            if(reason.equals("contrast")) {
                String contrast = AppUtils.getContrast(getContext());
                bindList();
                // The new value is stored only after the list has been rebound, so onStart
                // compares against the setting actually applied.
                currentContrast = contrast;
            }else if(reason.equals("show_me")){
                String showMe = PreferenceConnector.readString(mContext, "show_me_value", "Both audio and braille");
                bindList();
                BookshelfFragment.this.currentShowMe = showMe;
            }
        }
    }

    /**
     * Hides the back-row buttons from both sight and accessibility once a row closes. Exceptions
     * are swallowed, for a parent that is not a ViewGroup or missing buttons.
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
     * Shows the back-row buttons, announces them with the delete button's tag appended, and moves
     * accessibility focus to delete.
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


    public static float dpFromPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * For example, 200dp at density 2.0 gives 400 px. dpFromPx is the inverse.
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    public void setPageTitle(String pageTitle, boolean isCallFromOnBookDownloaded){
        // Strips every parenthesised segment before the title is used, so a count suffix never
        // reaches the level check or the action bar. For example, "Fiction (12)" becomes "Fiction
        // " with the trailing space kept.
        pageTitle= pageTitle.replaceAll("\\([^\\(]*\\)","");
        try {
            // Any failure in the level check is ignored so the action bar title is still set.
            enableSwipingAndPagingBasedonLevel(pageTitle);
        }catch(Exception e){}
        if(pageTitle!=null){
            // The folder suffix is added only for callers that pass true, and never to a title
            // containing the guide string.
            if(isCallFromOnBookDownloaded && !pageTitle.contains(getString(R.string.Guide)))
                mCallback.setActionbarTitle(pageTitle+getString(R.string.Folder),0);
            else
                mCallback.setActionbarTitle(pageTitle,0);

        } else
            mCallback.setActionbarTitle(getString(R.string.book_shelf),0);

    }


    private void bindAdapter() {
        int layoutTobe;
        String contrast = AppUtils.getContrast(mContext);
        // Any unrecognised contrast value falls back to the black and white row layout.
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
        InvalidateReceiver ir = new InvalidateReceiver();
        lmbc.registerReceiver(ir, new IntentFilter("booklist-changed"));

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Acts only when hosted in MainActivity. At the top bookshelf, swipe mode is 0 and open rows
     * are closed. Deeper levels use mode 2 unless accessibility is on, in which case swiping stays
     * at 0.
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

    public boolean onCreateOptionsMenu(Menu menu) {
        // More actions are pushed only while book details are shown and a list of actions exists.
        if(bookDetailShown && this.mMoreList !=null) {
            mCallback.setMoreActions(detailsGroupId, this.mMoreList);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // At root level the folder editing actions are hidden. At any deeper level all four are
        // shown.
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
     * Returns 0 when no folder has been opened. That value is then used as the parent id for
     * loading the list.
     */
    private int getCurrentFolderId() {
        if (currentBookShelfFolder != null) {
            return currentBookShelfFolder.getFileId();
        }
        return 0;
    }
    /**
     * The list counts as root only when it has exactly as many items as there are categories and
     * every item id is one of the category ids captured in bindViews. bindViews must therefore
     * have run first. An empty category list with an empty item list also counts as root.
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



}
