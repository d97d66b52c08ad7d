package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.Item;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows the bookshelf as a folder list and, for a single book, a detail panel inside the same root
 * view. Only one of the list and the detail panel is shown at a time.
 */
public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener {

    /**
     * Static, so the open folder or book is shared by every instance of this fragment and outlives
     * any one of them.
     */
    private static BookshelfItem currentBookShelfFolder = null;
    ImageButton mImageButtonListenNow;
    TextView mTextViewListenNow;
    TextView mTextViewBookTitle;
    TextView mTextViewAuthor;
    TextView mTextViewNarrator;
    TextView mTextViewBookId;
    TextView mTextViewReadingTime;
    TextView mTextViewBookSummary;
    View rootview = null;
    Context mContext;
    ListView mListView1;
    int mSelectesFileId;
    String mBookFormat;
    String[] mSubscriptions;
    ActivityCallback mCallback;
    BookshelfService bookshelfService = null;
    BookshelfAdapter mAdapter;
    private List<BookshelfItem> items;
    private EditText mSearchView = null;
    private boolean isDown = false;
    private boolean mNeedSection = false;
    String mTextChanged = "";
    boolean bookDetailShown = false;
    boolean checkTextChanged = false;
    String currentSortItem = "file_definite_name";
    private String bookTypeName;

    /**
     * Detail fields for one book. When bookTotalTimeInMS is 0, the detail panel shows the
     * bookTotalTime text instead.
     */
    public class BookInfoData {
        String bookId;
        String bookTitle;
        String author;
        int numOfVolumes;
        String issue;
        String bookDesc;
        String bookFormat;
        long bookTotalTimeInMS;
        String bookTotalTime;
        String narrator;
        String bookType;
        String seriesItem;
        Boolean skippable;
        String subject;
        String[] subscriptions;
    }

    public class BookshelfAdapter extends ArrayAdapter<BookshelfItem> implements View.OnClickListener {
        BookshelfItem currentItem = null;
        BookshelfService bookshelfService;
        Context mContext;

        /**
         * Fills the detail panel for a book. When getBookData returns null, the panel is built
         * from what the item itself holds and playback stays disabled. Either way
         * currentBookShelfFolder then points at the book, not at a folder.
         */
        private void showBookInfo(BookshelfItem item) {
            mSelectesFileId = item.getFileId();
            BookInfoData info = getBookData(item);
            bookDetailShown = true;
            currentBookShelfFolder = item;
            checkTextChanged = true;
            mCallback.setActionbarTitle(getString(R.string.detail), 0);
            bindBookInfo();

            if (info != null) {
                mBookFormat = info.bookFormat;
                mSubscriptions = info.subscriptions;
                mTextViewBookTitle.setText(info.bookTitle);
                mTextViewAuthor.setText(info.author);
                if (mTextViewAuthor.getText().length() == 0) {
                    mTextViewAuthor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                }
                // Hours and minutes come from whole milliseconds. For example, 5,400,000 ms gives
                // toHours = 1 and toMinutes = 90, and 90 % 60 = 30, so the text reads 1 hour and
                // 30 minutes.
                long rTime = Long.valueOf(info.bookTotalTimeInMS);
                // bookFormat must not be null here. Only "audio" gets a narrator and reading time;
                // every other format shows its volume count.
                if (info.bookFormat.equals("audio")) {
                    mTextViewNarrator.setText(getString(R.string.Narrator__) + info.narrator);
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
                // "US-NLS-" is 7 characters, so "US-NLS-DB12345" is shown as "DB12345".
                if (bookNumber.startsWith("US-NLS-")) {
                    bookNumber = bookNumber.substring(7);
                }
                mTextViewBookId.setText(getString(R.string.Book_number__) + bookNumber);

                // A null or empty summary hides both the summary text and its button.
                if (info.bookDesc != null && !info.bookDesc.equals("")) {
                    mTextViewBookSummary.setText(info.bookDesc);
                } else {
                    mTextViewBookSummary.setVisibility(View.GONE);
                    rootview.findViewById(R.id.bookshelf_info_ib_book_summary_id).setVisibility(View.GONE);
                }
                if (item.isBookAvailable()) {
                    mTextViewListenNow.setText(R.string.read);
                    String mCurrentContrast = AppUtils.getContrast(getContext());
                    // Starts with the black & white text colour, so a contrast name that matches
                    // none of the four below keeps that colour.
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
                // The list is made INVISIBLE rather than GONE, so it keeps its place in the layout
                // while the detail panel shows.
                rootview.findViewById(R.id.bookshelf_lists).setVisibility(View.INVISIBLE);
                rootview.findViewById(R.id.bookshelf_info).setVisibility(View.VISIBLE);
                rootview.findViewById(R.id.bookshelf_annotations).setVisibility(View.INVISIBLE);
                // Hidden first, so an audio panel left over from an earlier book never stays
                // visible for a non-audio one.
                rootview.findViewById(R.id.audio_contents_info).setVisibility(View.GONE);
                if (info.bookFormat.equals("audio"))
                    rootview.findViewById(R.id.audio_contents_info).setVisibility(View.VISIBLE);
            } else {
                //downloading state, display what we knew about
                mBookFormat = item.getBookFormat();
                // With no detail data the book has no subscriptions, and the array is empty rather
                // than null.
                mSubscriptions = new String[]{};
                mTextViewBookTitle.setText(item.getFileName());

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

            // info may be null here when the book is still downloading.
            bindMoreAction(info);
            registerSubscribeResponseReceiver();
            mCallback.viewRefreshed();
            // The 50 ms delay lets the visibility changes above take effect before accessibility
            // focus moves.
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
         * Moves accessibility focus to the summary, or to the title when the summary is hidden or
         * still shows the R.string.Annotation text. It re-posts itself every 50 ms until the
         * target reports focus. The retries stop once the fragment has no activity or
         * accessibility is turned off; there is no count limit.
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
         * The item's checked state is always updated. The new state is spoken only while the
         * accessibility manager is enabled.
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
         * The checkbox state is carried in the duration's content description and is added only
         * while the checkbox is visible. The description starts from the duration's current text,
         * so the text must be set before this is called.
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
         * goingDown true opens the item: a folder lists its contents and a file only shows a popup
         * with its name. goingDown false moves up and lists the item's siblings, selecting the row
         * it came from. A null item does nothing.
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

                        // With no pending text change the search box is cleared; otherwise the
                        // pending filter is applied again.
                        if (!checkTextChanged) {
                            mSearchView.getEditableText().clear();
                        } else {
                            mAdapter.filter(mTextChanged, currentSortItem);
                        }

                        if (bookTypeName != "") {

                            // Restores the saved search text and sort order, falling back to the
                            // current values when none are stored.
                            SharedPreferences sharedPref = getContext().getSharedPreferences("openApp", Context.MODE_PRIVATE);

                            mTextChanged = sharedPref.getString("lastSearchViewText", mTextChanged);
                            currentSortItem = sharedPref.getString("currentSortItem", currentSortItem);
                            changeSortButton(currentSortItem);

                            if (mTextChanged.equals("")) {
                                // Magazine folders with author sort are listed by name, but the
                                // sort button still shows author.
                                if (bookTypeName.contains("Magazine") && (currentSortItem.equals("file_author"))) {
                                    sortTheItems("file_definite_name");
                                    changeSortButton("file_author");
                                } else {
                                    sortTheItems(currentSortItem);
                                    // Section headers are used only for the download-time sort.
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
                        String DetailActivity = sharedPreferences.getString("detailActivity", "");
                        int position = sharedPreferences.getInt("infoActivityPosition", 0);
                        if (DetailActivity != "") {
                            // A stored position beyond the list falls back to the first item.
                            if (items.size() <= position) {
                                position = 0;
                            }
                            BookshelfItem candidate = items.get(position);
                            // Folders are never reopened. When contents encryption is on, an
                            // available book reopens only if isEncrypted() is 1. A book that is
                            // not available always reopens, in its downloading state.
                            if (candidate.isRootLevelFolder() || candidate.isFolder()) {
                                // Do nothing.
                            } else if (candidate.isBookAvailable()) {
                                if (AppUtils.useContentsEncryption()) {
                                    if (candidate.isEncrypted() == 1) {
                                        showBookInfo(candidate);
                                    }
                                } else showBookInfo(candidate);
                            } else showBookInfo(candidate);
                        }
                    } else {
                        AppUtils.showPopupMessage(mContext, null, item.getFileName(), false);
                    }
                } else {
                    if (item.isRootLevelFolder()) {
                        // The user has selected to go up to the top level.
                        click = item.getFileDisplayOrder() - 1;
                    } else {
                        // Select the index of the item in the current list.
                        click = items.indexOf(item);
                        // An item not found in the current list falls back to its display order.
                        if (click == -1) {
                            click = item.getFileDisplayOrder() - 1;
                        }
                    }
                    isDown = false;
                    // Retrieve all folders and files having same parent
                    items = bookshelfService.getFilesByParentId(item.getFileParentId());
                    // An index past the end of the sibling list resets to the first row.
                    if (items.size() <= click || (click == -1)) {

                        click = 0;
                    }
                    currentBookShelfFolder = bookshelfService.getFile(item.getFileParentId());
                    // A null parent means the siblings are the top level, so the title is the
                    // bookshelf name without a count.
                    if (currentBookShelfFolder != null) {
                        String title = currentBookShelfFolder.getFileName() + " (" + currentBookShelfFolder.getTotalBookCount() + ")";
                        setPageTitle(title, true);
                    } else {
                        setPageTitle(mContext.getString(R.string.book_shelf), false);
                    }
                }

                this.currentItem = currentBookShelfFolder;
                bindAdapter();
                ListView lv = (ListView) mListView1;
                // The adapter is read back from the list after bindAdapter and is given the same
                // current folder.
                BookshelfAdapter ba = (BookshelfAdapter) lv.getAdapter();
                ba.currentItem = currentBookShelfFolder;

                // Search is hidden at the top level and whenever no folder is open.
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

                    // getChildAt counts only visible rows, so the target is offset by the first
                    // visible position. For example, click 12 with first visible 10 gives child 2.
                    // It is posted so that it runs after setSelection.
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

        private void addFolderIcon(TextView tv) {
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.directory_icon, 0, 0, 0);
            // Converts 5 dp to pixels, rounded. At density 1.5, 7.5 + 0.5 = 8 px.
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
         * Top level means the list has exactly as many items as there are book categories and
         * every item has parent id 0. Any other size returns false without checking parents. This
         * also replaces the adapter's bookshelfService.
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
    }

}
