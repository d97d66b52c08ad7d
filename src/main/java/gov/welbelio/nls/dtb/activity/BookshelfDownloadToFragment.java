/*
 * Shows the shelf folders a book can be downloaded into and starts the download once a folder is
 * picked. The host activity is bound as a callback in onAttach, the layout is chosen by contrast
 * in onCreateView, and onStart reads the book's details from the fragment arguments into fields
 * before building the folder adapter. downloadTo runs on a worker thread: it checks the network,
 * copies those fields into a new shelf item parented to the chosen folder, and rejects duplicates
 * and live downloads. It clears a stale download record, starts the download, and returns to the
 * books list through the callback.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.BookshelfDownloadToAdapter;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.helper.RESTBookDownloadHelper;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;
import java.util.Set;

public class BookshelfDownloadToFragment extends Fragment implements TextToSpeech.OnInitListener {

    private static final Log4jHelper log = Log4jHelper.getLog4JLogger("BookshelfDownloadToFragment");
    Context mContext = null;
    /**
     * Host activity, cast in onAttach; used to set the action bar title and to navigate back once
     * a download has been started.
     */
    public GetBooksFragment.ActivityCallback mCallback;
    private ListView listView;
    View mRootview = null;
    private BookshelfService bookshelfService;
    List<BookshelfItem> groups;
    /**
     * Root categories for the book's format and type, loaded in bindAdapater and handed to the
     * adapter.
     */
    List<BookshelfItem> items;
    Set<BookshelfItem> totalItems;
    private BookshelfDownloadToAdapter adapter;
    /**
     * The book fields below are filled from the fragment arguments in bindViews and copied onto
     * the new shelf item in downloadTo.
     */
    String bookId;
    String bookAuthor;
    String bookName;
    String bookType;
    String bookFormat;
    String bookSubjects;
    String bookSeries;
    String magazineIssue;
    String bookAnnotations;
    String bookNarrators;
    String bookSize;
    String bookWishList;
    String bookItemURL;
    String bookUrlExpiresUTCRL;
    String formatReadingTime;
    String brailleVolumes;
    /**
     * Shown while the downloadTo worker runs; the list is hidden for that time.
     */
    private ProgressBar mProgressBar = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement ActivityCallback; any other host fails here with a
            // ClassCastException that names the host.
            mCallback = (GetBooksFragment.ActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setHasOptionsMenu(true);
        // The application context is used by the services and connectivity checks, including those
        // on the worker thread.
        this.mContext = getActivity().getApplicationContext();
        mCallback.setActionbarTitle(getString(R.string.book_shelf_download_to_folder));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The contrast setting picks one of four layouts, e.g. "Yellow & Black" gives
        // bookshelf_download_to_yb; any unmatched value falls back to the black and white layout.
        String theme = AppUtils.getContrast(mContext);
        int bookshelf_download_to;

        if (theme.equals("Black & White")) {
            bookshelf_download_to = R.layout.bookshelf_download_to_bw;
        } else if (theme.equals("White & Black")) {
            bookshelf_download_to = R.layout.bookshelf_download_to_wb;
        } else if (theme.equals("Black & Yellow")) {
            bookshelf_download_to = R.layout.bookshelf_download_to_by;
        } else if (theme.equals("Yellow & Black")) {
            bookshelf_download_to = R.layout.bookshelf_download_to_yb;
        } else {
            bookshelf_download_to = R.layout.bookshelf_download_to_bw;
        }

        // The view is not attached here because the fragment manager adds it; mRootview is kept
        // for bindViews to find the list and progress bar.
        mRootview = inflater.inflate(bookshelf_download_to, container, false);
        return mRootview;
    }

    /**
     * Needs bindViews to have run, since it uses listView, mProgressBar and the argument fields.
     * Checks and the download request run off the main thread; each early exit calls
     * stopProgressBar first so the list reappears and an alert explains why.
     */
    public void downloadTo(final BookshelfItem bookshelfItemTo) {
        mProgressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
        Thread thread = new Thread() {
            public void run() {
                BookshelfItem bookShelfItem;
                if (!AppUtils.hasConnection(mContext)) {
                    stopProgressBar();
                    AppUtils.showAlertMessage(getActivity(), R.string.msg_no_network_no_download);
                    return;
                }

                // Blocks only when all three hold: not on Wi-Fi, cellular use not allowed in
                // settings, and currently on cellular. On cellular with cellular allowed, it goes
                // on.
                if (!AppUtils.isOnWifiWithoutReconnectionCheck(mContext)
                        && !AppUtils.allowCellNetwork(mContext) && AppUtils.isOnCellular(mContext)) {
                    stopProgressBar();
                    AppUtils.showAlertMessage(getActivity(), R.string.presently_on_cellular);
                    return;
                }
                // The new item mirrors the argument fields; its parent id is the chosen folder's
                // file id, which places the book in that folder.
                bookShelfItem = new BookshelfItem();
                bookShelfItem.setFileAuthor(bookAuthor);
                bookShelfItem.setFileName(bookName);
                bookShelfItem.setBookId(bookId);
                bookShelfItem.setFileParentId(bookshelfItemTo.getFileId());
                bookShelfItem.setFileType("File");
                bookShelfItem.setBookType(bookType);
                bookShelfItem.setBookFormat(bookFormat);
                bookShelfItem.setFormatReadingTime(formatReadingTime);
                bookShelfItem.setBrailleVolumes(brailleVolumes);
                bookShelfItem.setSeries(bookSeries);
                bookShelfItem.setFileDefiniteName(bookName);
                bookShelfItem.setAnnotations(bookAnnotations);
                bookShelfItem.setNarrators(bookNarrators);
                bookShelfItem.setSubjects(bookSubjects);
                bookShelfItem.setIssue(magazineIssue);
                bookShelfItem.setWishList(bookWishList);
                bookShelfItem.setItemURL(bookItemURL);
                bookShelfItem.setUrlExpiresUTC(bookUrlExpiresUTCRL);
                // The storage location depends on whether contents encryption is in use: the
                // contents directory if so, otherwise the storage root.
                if (AppUtils.useContentsEncryption())
                    bookShelfItem.setBookLocation(AppUtils.getAppExternalStorageContents());
                else
                    bookShelfItem.setBookLocation(AppUtils.getAppExternalStorageRoot());

                // The duplicate check runs before any download record is read or deleted, so a
                // book already on the shelf leaves the queue untouched.
                if (BookshelfService.getInstance(mContext).isBookExists(bookShelfItem)) {
                    stopProgressBar();
                    AppUtils.showAlertMessage(getActivity(), R.string.book_already_on_shelf);
                    return;
                }

                // Is there a book
                // download in
                // progress ?
                BookdownloadDao bookdownloadDAO = new BookdownloadDao(mContext);
                // Looks up an existing download record by book id; null means nothing is in
                // progress and the download starts directly.
                Bookdownload bookdownload = bookdownloadDAO.getBookdownload(bookId);
                if (bookdownload != null) {

                    // If so, was the last
                    // attempted download
                    // within the last
                    // seven days ?
                    boolean downloadStalled = true;
                    // 604800000 ms is seven days and 86400000 ms is one day. Requested 3 days ago
                    // at 0 percent: stalled. At 5 percent: not stalled. Requested 8 days ago:
                    // stalled whatever the progress, because downloadStalled keeps its true
                    // default.
                    long requestTime = bookdownload.getRequestTime();
                    long elapsedTimeSinceLastRequest = System.currentTimeMillis() - requestTime;
                    if (elapsedTimeSinceLastRequest <= 604800000L) {

                        // If so, was it
                        // requested within
                        // the last 24 hours
                        // or has it made
                        // progress ?
                        if (elapsedTimeSinceLastRequest <= 86400000L
                                || bookdownload.getPercentComplete() >= 1) {
                            downloadStalled = false;
                        }
                    }

                    if (!downloadStalled) {
                        // Inform the patron
                        // the book is already
                        // downloading and
                        // display the progress.
                        stopProgressBar();
                        // The current percent complete is appended to the message, and a second
                        // string resource is passed with it to the alert.
                        String msg = getString(R.string.This_book_is_already_being_downloaded_Present_progress_is_)
                                + bookdownload.getPercentComplete();
                        AppUtils.showAlertMessage(getActivity(), msg, getString(R.string.percent_complete));
                        return;
                    } else {
                        // If not, delete the
                        // download queue entry
                        // for this book and the
                        // previous book download
                        // record.
                        BookdownloadService.delQueue(bookId);
                        // Both the queue entry and the record are removed so the download created
                        // below starts from a fresh record.
                        bookdownloadDAO.deleteBookdownload(bookId);
                    }
                }

                // Otherwise, create the book download for this book.
                new RESTBookDownloadHelper(mContext, bookShelfItem, bookSize).downloadBook();

                // Let the current thread relinquish CPU for notification of
                // download thread.
                Thread.yield();

                // stopProgressBar and the navigation are posted to the same view's queue, so the
                // list is restored before the callback swaps back to the books fragment.
                stopProgressBar();
                listView.post(new Runnable() {
                    public void run() {
                        mCallback.getAndShowBooksFragmentOnBackPressed();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * View changes are posted to listView so they run on the UI thread even when called from the
     * worker. The runnable is a Thread subclass, but only its run method is used. Clearing
     * FLAG_NOT_TOUCHABLE lets the window take touches again.
     */
    private void stopProgressBar() {
        Runnable runnable = new Thread() {
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        };
        listView.post(runnable);
    }

    /**
     * Required by TextToSpeech.OnInitListener; the status is ignored.
     */
    @Override
    public void onInit(int status) {

    }

    /**
     * Stops the adapter's speech; any exception is swallowed so teardown goes on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adapter != null)
                adapter.stopTTS();
        } catch (Exception ex) {
        }
    }

    /**
     * Requires mRootview from onCreateView. Each key must match the one the caller used when
     * building the arguments; a missing key leaves its field null. Runs on every onStart, so the
     * fields are refreshed each time the fragment starts.
     */
    protected void bindViews() {
        bookId = getArguments().getString("BOOKSHELF_BOOK_ID");
        bookAuthor = getArguments().getString("BOOKSHELF_BOOK_AUTHOR");
        bookName = getArguments().getString("BOOKSHELF_BOOK_NAME");
        bookType = getArguments().getString("BOOKSHELF_BOOK_TYPE");
        bookFormat = getArguments().getString("BOOKSHELF_BOOK_FORMAT");
        bookSize = getArguments().getString("BOOKSHELF_BOOK_SIZE");
        formatReadingTime = getArguments().getString("BOOKSHELF_BOOK_FORMAT_READING_TIME");
        brailleVolumes = getArguments().getString("BOOKSHELF_BOOK_BRAIILE_VOLUMES");
        bookSubjects = getArguments().getString("BOOKSHELF_BOOK_SUBJECT");
        bookSeries = getArguments().getString("BOOKSHELF_BOOK_SERIESITEM");
        magazineIssue = getArguments().getString("BOOKSHELF_MAGAZINE_ISSUE");
        bookAnnotations = getArguments().getString("BOOKSHELF_BOOK_ANNOTATION");
        bookNarrators = getArguments().getString("BOOKSHELF_BOOK_NARRATOR");
        bookWishList = getArguments().getString("BOOKSHELF_BOOK_WISH_LIST");
        bookItemURL = getArguments().getString("BOOKSHELF_BOOK_ITEM_URL");
        bookUrlExpiresUTCRL = getArguments().getString("BOOKSHELF_BOOK_URL_EXPIRES_UTC");
        listView = (ListView) mRootview.findViewById(R.id.bookshelf_download_to_list);
        mProgressBar = (ProgressBar) mRootview.findViewById(R.id.progressBar);
        // The progress bar ends up GONE and the list visible, the idle state that downloadTo later
        // reverses.
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

    }

    /**
     * Loads the last downloaded folder and its parent chain for this type and format, plus the
     * root categories, and builds the adapter from them. If any lookup throws, the error is logged
     * and the list gets whatever adapter is already held, which is null on the first start.
     */
    private void bindAdapater() {
        String theme = AppUtils.getCurrentTheme(mContext);
        this.bookshelfService = BookshelfService.getInstance(mContext);

        try {
            List<Integer> lastDownloadedFolderParents = bookshelfService.getLastDownloadedFolderParents(bookType, bookFormat);
            int lastDownloadedFolder = bookshelfService.getLastDownloadedFolder(bookType, bookFormat);
            items = bookshelfService.getBookRootCategory(bookFormat, bookType);
            adapter = new BookshelfDownloadToAdapter(mContext, this, items, lastDownloadedFolderParents, lastDownloadedFolder, theme);
        } catch (Exception e) {
            log.error("unable to set the last downloaded folder, error:" + e.getMessage(), e);
        }
        listView.setAdapter(adapter);

    }

    /**
     * bindViews must come before bindAdapater, because the adapter needs bookType, bookFormat and
     * listView. The title is set again here as well as in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindViews();
        bindAdapater();
        AppData.setCurrentActivity(getActivity());
        mCallback.setActionbarTitle(getString(R.string.book_shelf_download_to_folder));
    }

}
