/*
 * Downloads one book in resumable byte ranges, unpacks it and marks it available on the bookshelf,
 * then reports the outcome to the user and the download service. execute runs onPreExecute,
 * doInBackground and onPostExecute in that order on one worker thread. doInBackground checks
 * preconditions, then loops over startDownload, which posts a ranged request to the item URL and
 * appends the body to a local ".dnl" file, until the file length equals the book size. The archive
 * is then unzipped (copied and encrypted too when content encryption is on); a bad archive deletes
 * the download and re-queues it. Every instance shares the static in-progress map, the
 * notification objects, the retry list, the context and the service URL, and setAppContext must be
 * called before any task runs.
 */
package gov.welbelio.nls.dtb.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.CustomApplication;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.dao.BookshelfDao;
import gov.welbelio.nls.dtb.exception.BookSizeExceedException;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.Response;
import gov.welbelio.nls.dtb.parser.ResponseParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.security.UserSession;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.dtb.util.DownloadUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

/**
 * Each instance handles a single Bookdownload, while the static fields are shared by every
 * instance in the process.
 */
public class BookDownloadTask2 {

    private static final Log4jHelper log = Log4jHelper.getLog4JLogger(BookDownloadTask2.class.getSimpleName());
    /**
     * Shared by every task and set through setAppContext; checkIfBookIsInProgressElseWhere calls
     * getSystemService on it first thing, so running a task before it is set throws a
     * NullPointerException.
     */
    private static Context appContext;
    /**
     * Assigned only in onExecute, so cancel() throws a NullPointerException if it is called before
     * execute.
     */
    Future future;
    /**
     * Holds the outcome code of the last run, written on the worker thread just before
     * onPostExecute receives it.
     */
    Long result;
    /**
     * Bound to the main looper so onPostExecute, which runs on the worker thread, can show the
     * completion popup on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Busy local download queue. Key is the bookId Value is the file name
     */
    private static Map<String, String> inprogress = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Set at the top of doInBackground; every helper below reads the current book through this
     * field.
     */
    private Bookdownload download;
    /**
     * Created in doInBackground after the in-progress check. The only earlier return is
     * IN_PROGRESS_ELSEWHERE, and onPostExecute exits on that before it touches dao, so dao is set
     * on every path that uses it.
     */
    private BookdownloadDao dao;
    /**
     * URL template with a [BOOK_ID] placeholder, set statically and read only by
     * getBookDownloadUrl.
     */
    private static String serviceURL;
    private int BYTE_COUNT = 5120 * 1024;
    /**
     * Size of each read from the HTTP stream in writeToFile, 10 KiB per call.
     */
    private int BYTE_READ_SIZE = 10240; // read buffer size
    /**
     * Suffix of the local archive file, which is named bookId + ".dnl" in either the storage root
     * or the download folder.
     */
    private String ZIP_EXTENSION = ".dnl";
    /**
     * Result codes are SUCCESS (0) and negative error codes; onPostExecute treats 0 and any
     * positive value as success and maps each negative code to a message and a queue error.
     */
    private static long SUCCESS = 0L; // full success when total is == complete
    private static long BAD_URI = -1L; // server answered with neither 200 nor 206.
    private static long NOT_ENOUGH_SPACE = -2L; // the book is trying to
    // download is greater than
    // available space.
    private static long OUT_OF_SPACE = -3L; // no space left on the device (ENOSPC)
    private static long NO_NETWORK = -4L;
    private static long NOT_AUTHENTICATED = -5L;
    private static long UNKNOWN_ERROR = -6L;
    private static long IN_PROGRESS_ELSEWHERE = -7L;
    private static long NETWORK_ISSUE_REQUEUE = -8L;
    private static long ABORT_AS_DELETED = -9L;
    private static long SERVER_LOSS = -10L;
    private static long APP_WAS_RESET = -11L;
    private static long BOOK_FAILED_TO_UNZIP_RESTART_FAILED = -12L;
    private static long BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE = -13L;
    private static long BOOK_SIZE_IS_NOT_AVAIABLE = -14L;
    private static long BOOK_FAILED_TO_WRITE = -15L;
    private static long BOOK_FAILED_TO_CONNECT_TO_SERVER = -16L;
    private static long BOOK_POST_DOWNLOAD_PROCESS_FAILED = -17L;
    private static long FAILED_TO_DOWNLOAD_AO_FILE = -18L;
    private static long SERVER_DID_NOT_RETURN_RESPONSE = -19L;
    private static long BOOK_FAILED_TO_UNZIP_RESTART_SUCCESS = -20L;
    private static long BOOK_FAILED_TO_SERVER_RESPONSE_ERROR = -21L;
    private static long BOOK_FAILED_TO_URL_EXPIRES_DATE = -22L;
    /**
     * Notification manager and builder are static and shared by all tasks; a single notification
     * with id 1 lists every book that is downloading.
     */
    private static NotificationManager mNotifyManager = null;
    private static NotificationCompat.Builder mBuilder = null;
    /**
     * Has the same value, -22, as BOOK_FAILED_TO_URL_EXPIRES_DATE, so a result of -22 is handled
     * by onPostExecute as the case that refetches the item URL.
     */
    private static long BOOK_FAILED_TO_SERVER_RESPONSE_ERROR_NEED_RETRY = -22L;
    /**
     * Ids of books whose last XML server answer was judged retryable. Access is guarded by
     * synchronizing on the list itself. A second retryable answer for the same id removes it and
     * ends in a hard error, and a real download response clears it.
     */
    private static LinkedList<String> needRetryList = new LinkedList<>();
    /**
     * Captured for the executor Runnable; checkResponseNeedRetry and deleteResponseNeedRetry match
     * ids in needRetryList against it.
     */
    Bookdownload taskBookdownload;

    /**
     * adds the item in queue in the id,filename format and updates the download notification.
     *
     * @param download
     * @return SUCCESS, or IN_PROGRESS_ELSEWHERE if the book is already queued
     */
    private static synchronized long checkIfBookIsInProgressElseWhere(Bookdownload download) {
        // Static synchronized, so the lookup and the put happen atomically across all task
        // instances, and no two tasks can claim the same book id. The starting value is
        // overwritten in both branches.
        long result = IN_PROGRESS_ELSEWHERE;
        // Keyed by book id, and the stored value is the file name that appears in the notification
        // text.
        if (inprogress.get(download.getBookID()) != null) {
            result = IN_PROGRESS_ELSEWHERE;
            log.warn("Book is being downloaded elsewhere, bookId:" + download.getBookID());
        } else {
            result = SUCCESS;
            log.info("Putting the book id :" + download.getBookID() + " in the queue.");
            inprogress.put(download.getBookID(), download.getFileName());
        }

        // Builds the notification text from every queued file name, including the one just added;
        // for example values "Alpha" and "Beta" give "Alpha, Beta, ", and the trailing separator
        // is cut to "Alpha, Beta".
        String titles = "";
        Set<Entry<String, String>> set = inprogress.entrySet();
        Iterator<Entry<String, String>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> mentry = iterator.next();
            titles += mentry.getValue() + ", ";
        }
        // An empty map leaves titles as "", so the trim is skipped instead of taking a negative
        // substring.
        if (titles.length() >= 2) {
            titles = titles.substring(0, titles.length() - 2);
        }

        // Stored in the static field because onPostExecute later posts its updates through this
        // same manager.
        mNotifyManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = appContext.getResources().getString(R.string.notification_channel_id); // Required for Android 8.0+

        // The channel is created only when it is missing, with low importance and no lights or
        // vibration; an existing channel keeps its settings.
        NotificationChannel channel = mNotifyManager.getNotificationChannel(channelId);
        if (channel == null) {
            String channelName = appContext.getResources().getString(R.string.notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(appContext.getResources().getString(R.string.notification_channel_description));
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotifyManager.createNotificationChannel(channel);
        }

        // A fresh builder replaces the shared one every time a book is queued, so onPostExecute
        // edits whichever builder was built most recently.
        mBuilder = new NotificationCompat.Builder(appContext,channelId);
        mBuilder.setContentTitle(appContext.getResources().getString(R.string.BARDMobile_Downloading)).setContentText(titles).setSmallIcon(android.R.drawable.stat_sys_download).setAutoCancel(true).setOngoing(true);
        // Zero max with indeterminate set to true shows a spinning progress bar, because no
        // per-book percentage appears in this notification.
        mBuilder.setProgress(0, 0, true);
        // Issues the notification
        mNotifyManager.notify(1, mBuilder.build());

        return result;
    }


    /**
     * Returns at once; the download itself runs on a background thread started by onExecute.
     */
    public void execute(Bookdownload download) throws Exception {
        onExecute(download);
    }

    /**
     * Each call makes its own single-thread executor. The pre, background and post steps all run
     * on that worker thread, so onPostExecute does not run on the main thread.
     */
    private void onExecute(Bookdownload download) {
        taskBookdownload = download;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        future = executor.submit(new Runnable() {
            @Override
            public void run() {
                onPreExecute();

                result = doInBackground(taskBookdownload);
                onPostExecute(result);
            }
        });
        // shutdown lets the task already submitted run to completion, and the thread ends after
        // it.
        executor.shutdown();
    }

    /**
     * Interrupts the worker if it is running. The job notices the interrupt only in calls that
     * react to it; for example Thread.sleep in performDownloadProcess throws, which is caught
     * there and becomes BOOK_FAILED_TO_CONNECT_TO_SERVER.
     */
    public void cancel() {
        future.cancel(true);
    }

    protected void onPreExecute() {
    }

    /**
     * Downloads book till the whole book is downloaded.
     */
    protected Long doInBackground(Bookdownload download) {
        // Checks run in a fixed order: in-progress, network, credential, known size, cellular
        // policy, free space. Only the in-progress check runs before the book is registered in
        // inprogress. Every later return goes through onPostExecute, which removes the book from
        // that map again.
        this.download = download;
        long result = SUCCESS;
        result = checkIfBookIsInProgressElseWhere(download);
        log.warn("In progress check response :" + result);
        if (result != SUCCESS) { // check in the memory map.
            return result;
        }
        dao = new BookdownloadDao(appContext);

        // No connection at all gives NO_NETWORK before any credential lookup, which may try to log
        // in.
        if (!AppUtils.isConnected(appContext)) {
            return NO_NETWORK;
        }

        String loginCredential = getLoginCredential();
        if (loginCredential == null) {
            log.debug("Can't download anything as can't login");
            return NOT_AUTHENTICATED;
        }
        // A size of zero would make every existing file look complete or oversized in
        // isBookDownloadedFully and would divide by zero in the percentage, so the download stops
        // here.
        if (download.getBookSizeLong() == 0) {
            log.debug("Book size is not available.");
            return BOOK_SIZE_IS_NOT_AVAIABLE;
        }

        // check network
        if (!AppUtils.isOnWifiWithoutReconnectionCheck(appContext)) {
            // Off Wi-Fi, the book proceeds only when the cellular setting allows it; otherwise it
            // is requeued.
            if (!AppUtils.allowCellNetwork(appContext)) {
                return NETWORK_ISSUE_REQUEUE;
            }
        }

        // Requires twice the book size to be free, for example 600 MB free for a 300 MB book;
        // startDownload checks again using the response content length.
        if (!AppUtils.isEnoughSpace(download.getBookSizeLong() * 2)) {
            log.debug("Not enough space to download the book, required size");
            return NOT_ENOUGH_SPACE;
        }

        try {

            // An archive that is already full length, for example from an earlier run that stopped
            // before unzipping, skips straight to unzipping.
            if (!isBookDownloadedFully()) {
                log.info("starting/resuming the book download for bookId:" + download.getBookID());
                do {
                    Thread.yield();
                    // Each call sends one ranged request that starts at the current file length
                    // and appends its body. A short body returns NETWORK_ISSUE_REQUEUE and ends
                    // the loop, so the loop repeats only when a full response still left the file
                    // shorter than the book.
                    result = performDownloadProcess(loginCredential);
                    if (result != SUCCESS) {
                        log.debug("There is a problem in downloading the book, existing the process. bookId:" + download.getBookID());
                        break;
                    }
                    if (isBookDownloadedFully()) {
                        log.debug("Whole book is downloaded successfully. bookId:" + download.getBookID());
                        // Set to 100 here because updateDownloadStatus is throttled by time and
                        // may not have reported the final chunk.
                        download.setPercentComplete(100);
                        dao.updateBookdownloadPercent(download);
                        result = SUCCESS;
                        break;
                    } else {
                        log.debug("A partial download of book is successful, continuing with next chunk. bookId:" + download.getBookID());
                    }
                } while (true);

                if (result == SUCCESS) {
                    result = performPostSuccessfulDownloadProcess();
                }

            } else {
                log.info("Book was downloaded successfully.. bookId:" + download.getBookID());
                result = performPostSuccessfulDownloadProcess();
            }
        } catch (BookSizeExceedException bse) {
            log.error("book size is exceeded." + bse.getMessage(), bse);
            result = performRestartBookDownload();
        } catch (Exception e) {
            log.error("Unknown exception occurred while downloading the book." + e.getMessage(), e);
            result = UNKNOWN_ERROR;
        }
        return result;
    }

    /**
     * no-op progress hook.
     */
    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * done
     */
    protected void onPostExecute(Long result) {
        // On IN_PROGRESS_ELSEWHERE another task owns the inprogress entry and the notification, so
        // nothing is removed or changed here.
        if (result != null && result == IN_PROGRESS_ELSEWHERE) {
            return;
        }

        String errorMessage = null;

        // Allows only one refetch of the item URL per run, so a second BAD_URI or -22 result falls
        // through to the general error message.
        boolean newItemUrlFetched = false;
        // runs again with the new result after a fresh item URL was fetched
        while (true) {
            // Removes this book and rewrites the notification text from the remaining books; on
            // the second pass the removal finds nothing to remove.
            if (result != null && result != IN_PROGRESS_ELSEWHERE) {
                // update the notification to remove this book and show completed later once everything is clear.
                inprogress.remove(download.getBookID());
                Set<Entry<String, String>> set = inprogress.entrySet();
                Iterator<Entry<String, String>> iterator = set.iterator();
                String titles = "";
                while (iterator.hasNext()) {
                    Map.Entry<String, String> mentry = iterator.next();
                    titles += mentry.getValue() + ", ";
                }
                if (titles.length() >= 2) {
                    titles = titles.substring(0, titles.length() - 2);
                }
                // With no other books left, the notification stops being ongoing, drops its
                // progress bar and shows the paused text with the done icon.
                if (titles.equals("")) {
                    mBuilder.setContentText(appContext.getResources().getString(R.string.Download_paused)).setOngoing(false).setProgress(0, 0, false).setSmallIcon(
                            android.R.drawable.stat_sys_download_done);
                } else {
                    mBuilder.setContentText(titles);
                }

                // The channel is created again only if it has gone missing since it was queued,
                // this time with high importance.
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelId = appContext.getResources().getString(R.string.notification_channel_id); // Required for Android 8.0+
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel == null) {
                    String channelName = appContext.getResources().getString(R.string.notification_channel_name);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    channel = new NotificationChannel(channelId, channelName, importance);
                    channel.setDescription(appContext.getResources().getString(R.string.notification_channel_description));
                    notificationManager.createNotificationChannel(channel);
                }
                mBuilder.setChannelId(channelId);

                // Issues the notification
                mNotifyManager.notify(1, mBuilder.build());
            }

            log.info("Download for " + download.getBookID() + ", result: " + result);

            // Any value above -1 counts as success, meaning 0 or a positive code.
            if (result.longValue() == SUCCESS || (result.longValue() > -1 )) {
                // The tone plays on this worker thread, while the popup is posted to the main
                // thread through handler.
                AppUtils.playToneNotification(appContext);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showPopupMessage(appContext, null, appContext.getString(R.string.Download_completed), true);
                    }
                });

                sendMessage(download.getBookID(), appContext.getResources().getString(R.string.Downloaded));
                // The service is stopped only when no book is in memory and the DAO has no next
                // pending download; the notification then switches to the completed text.
                if (inprogress.size() == 0 && new BookdownloadDao(appContext).getNextBookdownload(0L) == null) {
                    log.debug("no pending downloads, stopping book download service");

                    mBuilder.setContentText(appContext.getResources().getString(R.string.Download_complete)).setOngoing(false).setProgress(0, 0, false).setSmallIcon(
                            android.R.drawable.stat_sys_download_done);

                    NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    String channelId = appContext.getResources().getString(R.string.notification_channel_id); // Required for Android 8.0+
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    if (channel == null) {
                        String channelName = appContext.getResources().getString(R.string.notification_channel_name);
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        channel = new NotificationChannel(channelId, channelName, importance);
                        channel.setDescription(appContext.getResources().getString(R.string.notification_channel_description));
                        notificationManager.createNotificationChannel(channel);
                    }
                    mBuilder.setChannelId(channelId);

                    // Issues the notification
                    mNotifyManager.notify(1, mBuilder.build());

                    appContext.stopService(new Intent(appContext, BookdownloadService.class));
                }
            } else if (result.longValue() == NOT_ENOUGH_SPACE || result.longValue() == OUT_OF_SPACE) {
                errorMessage = appContext.getString(R.string.not_enough_internal);
            } else if (result.longValue() == NO_NETWORK) {
                errorMessage = appContext.getString(R.string.no_network);
            } else if (result.longValue() == NOT_AUTHENTICATED) {
                errorMessage = appContext.getString(R.string.not_authenticated);
            } else if (result.longValue() == UNKNOWN_ERROR) {
                errorMessage = appContext.getString(R.string.unknown_error);
            } else if (result.longValue() == IN_PROGRESS_ELSEWHERE) {
                log.debug("Book is in progress eleswhere..");
            } else if (result.longValue() == NETWORK_ISSUE_REQUEUE) {
                errorMessage = appContext.getString(R.string.waiting_for_connection);
            } else if (result.longValue() == ABORT_AS_DELETED) {
                // no message needed as the book was deleted; clean up its files and queue entry.
                AppUtils.deleteBookFiles(download.getBookID(), (download.getBookID() + ZIP_EXTENSION));
                BookdownloadService.delQueue(download.getBookID());
                dao.deleteBookdownload(download.getBookID());
                return;
            } else if (result.longValue() == SERVER_LOSS) {
                errorMessage = appContext.getString(R.string.waiting_for_connection);
            } else if (result.longValue() == APP_WAS_RESET) {
                errorMessage = appContext.getString(R.string.app_was_reset);
            } else if (result.longValue() == BOOK_FAILED_TO_UNZIP_RESTART_SUCCESS) {
                errorMessage = appContext.getString(R.string.book_failed_to_unzip_restart_success);
            } else if (result.longValue() == BOOK_FAILED_TO_UNZIP_RESTART_FAILED) {
                errorMessage = appContext.getString(R.string.book_failed_to_unzip_restart_failed);
            } else if (result.longValue() == BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE) {
                errorMessage = appContext.getString(R.string.book_failed_to_update_the_status);
            } else if (result.longValue() == BOOK_SIZE_IS_NOT_AVAIABLE) {
                errorMessage = appContext.getString(R.string.book_size_is_not_available);
            } else if (result.longValue() == BOOK_FAILED_TO_WRITE) {
                errorMessage = appContext.getString(R.string.book_failed_to_write);
            } else if (result.longValue() == BOOK_FAILED_TO_CONNECT_TO_SERVER) {
                errorMessage = appContext.getString(R.string.unable_to_connect_to_server);
            } else if (result.longValue() == BOOK_POST_DOWNLOAD_PROCESS_FAILED) {
                errorMessage = appContext.getString(R.string.book_downloaded_but_post_process_failed);
            } else if (result.longValue() == FAILED_TO_DOWNLOAD_AO_FILE) {
                errorMessage = appContext.getString(R.string.book_downloaded_but_AO_failed);
            } else if (result.longValue() == SERVER_DID_NOT_RETURN_RESPONSE) {
                errorMessage = appContext.getString(R.string.server_did_not_return_response);
            } else if (result.longValue() == BOOK_FAILED_TO_SERVER_RESPONSE_ERROR) {
                errorMessage = appContext.getString(R.string.unknown_error);
            } else if (!newItemUrlFetched && (result.longValue() == BAD_URI || result.longValue() == BOOK_FAILED_TO_SERVER_RESPONSE_ERROR_NEED_RETRY)) {
                log.debug("result status - " + result);
                try {
                    String newLoginCredential = getLoginCredential();
                    if (newLoginCredential != null) {
                        newItemUrlFetched = true;
                        result = getNewItemURL(newLoginCredential, getFileSize());
                        continue;
                    } else {
                        result = NOT_AUTHENTICATED;
                        errorMessage = appContext.getString(R.string.not_authenticated);
                    }
                } catch (Exception e) {
                    log.error("Failed to download a chunk of the book. bookId:" + download.getBookID(), e);
                    errorMessage = appContext.getString(R.string.unknown_error);
                }
            } else {
                // Catches codes not listed above, including BAD_URI on the second pass.
                errorMessage = appContext.getString(R.string.book_download_general_error);
            }
            // Leaves the loop after one pass unless the refetch branch continued.
            break;
        }

        // The request time is updated for every result except these four, and positive results are
        // included.
        if (!(result.longValue() == SUCCESS || result.longValue() == ABORT_AS_DELETED || result.longValue() == APP_WAS_RESET
                || result.longValue() == BOOK_FAILED_TO_SERVER_RESPONSE_ERROR)) {
            log.debug("result status - " + result);
            updateBookDownloadRequestTime();

        }

        // Zero means no queue error. Codes not listed below, such as -22, leave it at zero, so no
        // error is set on the service queue for them.
        int displayErrorId = 0;
        // The comparison with 0 unboxes result, which is non-null here.
        if (!(result.longValue() == SUCCESS || (result > 0))) {
            if (result.longValue() == BAD_URI) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BAD_URI;
            else if (result.longValue() == NOT_ENOUGH_SPACE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_NOT_ENOUGH_SPACE;
            else if (result.longValue() == OUT_OF_SPACE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_OUT_OF_SPACE;
            else if (result.longValue() == NO_NETWORK) displayErrorId = BookdownloadService.DownloadQueue.ERROR_NO_NETWORK;
            else if (result.longValue() == NOT_AUTHENTICATED) displayErrorId = BookdownloadService.DownloadQueue.ERROR_NOT_AUTHENTICATED;
            else if (result.longValue() == UNKNOWN_ERROR) displayErrorId = BookdownloadService.DownloadQueue.ERROR_UNKNOWN_ERROR;
            else if (result.longValue() == IN_PROGRESS_ELSEWHERE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_IN_PROGRESS_ELSEWHERE;
            else if (result.longValue() == NETWORK_ISSUE_REQUEUE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_NETWORK_ISSUE_REQUEUE;
            else if (result.longValue() == ABORT_AS_DELETED) return;
            else if (result.longValue() == SERVER_LOSS) displayErrorId = BookdownloadService.DownloadQueue.ERROR_SERVER_LOSS;
            else if (result.longValue() == APP_WAS_RESET) displayErrorId = BookdownloadService.DownloadQueue.ERROR_APP_WAS_RESET;
            else if (result.longValue() == BOOK_FAILED_TO_UNZIP_RESTART_SUCCESS) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_FAILED_TO_UNZIP_RESTART_SUCCESS;
            else if (result.longValue() == BOOK_FAILED_TO_UNZIP_RESTART_FAILED) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_FAILED_TO_UNZIP_RESTART_FAILED;
            else if (result.longValue() == BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE;
            else if (result.longValue() == BOOK_SIZE_IS_NOT_AVAIABLE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_SIZE_IS_NOT_AVAIABLE;
            else if (result.longValue() == BOOK_FAILED_TO_WRITE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_FAILED_TO_WRITE;
            else if (result.longValue() == BOOK_FAILED_TO_CONNECT_TO_SERVER) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_FAILED_TO_CONNECT_TO_SERVER;
            else if (result.longValue() == BOOK_POST_DOWNLOAD_PROCESS_FAILED) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_POST_DOWNLOAD_PROCESS_FAILED;
            else if (result.longValue() == FAILED_TO_DOWNLOAD_AO_FILE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_FAILED_TO_DOWNLOAD_AO_FILE;
            else if (result.longValue() == SERVER_DID_NOT_RETURN_RESPONSE) displayErrorId = BookdownloadService.DownloadQueue.ERROR_SERVER_DID_NOT_RETURN_RESPONSE;
            else if (result.longValue() == BOOK_FAILED_TO_SERVER_RESPONSE_ERROR) displayErrorId = BookdownloadService.DownloadQueue.ERROR_BOOK_FAILED_TO_SERVER_RESPONSE_ERROR;
        }

        // Records the error against the book in the service queue so it can be displayed.
        if (displayErrorId != 0) {
            BookdownloadService.setQueueError(download.getBookID(), displayErrorId);
        }
        // Broadcast after the queue error, with the text chosen in the loop above.
        if (errorMessage != null) {
            sendMessage(download.getBookID(), errorMessage);
        }
    }


    /**
     * Any DAO failure is logged and swallowed so onPostExecute can still set the queue error and
     * send the message.
     */
    private void updateBookDownloadRequestTime() {
        try {
            dao.updateBookdownRequestTime(download);
        } catch (Exception e) {
            log.error("Failed to update the book failed time. error:" + e.getMessage(), e);
        }

    }

    /**
     * start the download process - download if the file doesn't exist.
     */
    private long performDownloadProcess(String loginCredential) {
        // Returns SUCCESS only when startDownload does. Exceptions are mapped here: the malformed
        // URL case comes first because it is a subclass of IOException, other I/O becomes
        // OUT_OF_SPACE or SERVER_LOSS, and anything else becomes BOOK_FAILED_TO_CONNECT_TO_SERVER.
        long result = 0L;
        try {

            // With content encryption the archive lives in the download folder, so any ".dnl"
            // files in the storage root are moved there first, and a partly downloaded archive
            // resumes from the new place; the thread waits one second when at least one file was
            // moved.
            if(AppUtils.useContentsEncryption()) {
                AppUtils.getAppExternalStorageContents();
                int count = AppUtils.moveFiles(AppUtils.getAppExternalStorageRoot(), AppUtils.getAppExternalStorageDownload(), ZIP_EXTENSION);
                if(count > 0) {
                    Thread.sleep(1000);
                }
            }
            log.info("Download process started for the book:" + download.getBookID());

            // The length of the existing archive becomes the start of the requested byte range.
            long fileSize = getFileSize();
            if (fileSize <= 1) {
                // A new or empty file broadcasts 0 percent so the UI shows progress from the
                // start.
                sendMessage(download.getBookID(), 0);// need to show the progress in the notification bar.
            }
            result = startDownload(loginCredential, fileSize);

        } catch (MalformedURLException e) {
            result = UNKNOWN_ERROR;
        } catch (IOException e) {
            log.error("Server timed out or other IOException " + e.getMessage(), e);
            // Device-full errors are recognised by "ENOSPC" in the exception message; other I/O
            // errors count as SERVER_LOSS.
            if (e.getMessage().contains("ENOSPC")) {
                log.error("No Space", e);
                result = OUT_OF_SPACE;
            } else {
                result = SERVER_LOSS;
            }
        } catch (Exception e) {
            log.error("Failed to download a chunk of the book. bookId:" + download.getBookID(), e);
            result = BOOK_FAILED_TO_CONNECT_TO_SERVER;
        }
        return result;
    }

    /**
     * start unzip and restart the process if unzip is failed.
     *
     * @return
     */
    private long performPostSuccessfulDownloadProcess() {
        // Reached only when the archive is full length. A successful unzip goes on to
        // performPostSuccessfulUnzip and a failed one restarts the download; any exception gives
        // BOOK_POST_DOWNLOAD_PROCESS_FAILED with no restart.
        long responseCode = SUCCESS;

        try {
            // Tells the UI that unzipping has begun.
            sendMessage(download.getBookID(), appContext.getResources().getString(R.string.Unzip_is_in_progress_));

            boolean isUnzipSuccessful;
            // With encryption the archive is unpacked in the download folder, the bookId folder is
            // copied into the contents folder, the temporary copy is deleted, and the target is
            // encrypted. Without encryption it is unpacked in the storage root.
            if(AppUtils.useContentsEncryption()) {
                isUnzipSuccessful = AppUtils.unzipFile(AppUtils.getAppExternalStorageDownload(), download.getBookID() + ZIP_EXTENSION, download);

                String tmpFolder = AppUtils.getAppExternalStorageDownload() + "/" + download.getBookID();
                String target = AppUtils.getAppExternalStorageContents() + "/" + download.getBookID();
                AppUtils.copyContents(tmpFolder, target);
                AppUtils.deleteContents(tmpFolder);

                AppUtils.encryptContents(appContext, target);
            } else {
                isUnzipSuccessful = AppUtils.unzipFile(AppUtils.getAppExternalStorageRoot(), download.getBookID() + ZIP_EXTENSION, download);
            }

            if (isUnzipSuccessful) {
                responseCode = performPostSuccessfulUnzip();
            } else {
                responseCode = performRestartBookDownload();
            }
        } catch (Exception e) {
            log.error("Error occurred while doing the post process of download.", e);
            responseCode = BOOK_POST_DOWNLOAD_PROCESS_FAILED;
        }
        return responseCode;
    }

    /**
     * start the restart book download process
     */
    private long performRestartBookDownload() {
        // Deletes the download row, marks the bookshelf entry not available, then has
        // restartDownload create a new download row. Both outcomes, -20 and -12, are failures to
        // onPostExecute, so the user sees a message. This is also the path taken when the file
        // grew larger than the book size.
        long responseCode;
        try {
            dao.deleteBookdownload(download.getBookID());
            log.info("Book was failed to unzip successfully.");
            BookshelfDao bsDao = new BookshelfDao(appContext);
            bsDao.updateToNOTAvailable(download.getBookID());
            if (restartDownload()) {
                responseCode = BOOK_FAILED_TO_UNZIP_RESTART_SUCCESS;
            } else {
                responseCode = BOOK_FAILED_TO_UNZIP_RESTART_FAILED;
            }
        } catch (Exception e) {
            log.error("error occurred restarting download.", e);
            responseCode = BOOK_FAILED_TO_UNZIP_RESTART_FAILED;
        }
        log.debug("performRestartBookDownload - responseCode:" + responseCode);
        return responseCode;
    }

    /**
     * fetches the AO file for audio books and marks the book as available.
     */
    private long performPostSuccessfulUnzip() {

        // Starts from SUCCESS, which can become FAILED_TO_DOWNLOAD_AO_FILE or
        // BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE. In every outcome the book is marked available and
        // its download and queue entries are removed.
        long responseCode = SUCCESS;

        log.debug("Book was unzipped successfully. bookId:" + download.getBookID());
        BookshelfDao bsDao = new BookshelfDao(appContext);
        BookshelfItem bookshelfItem = bsDao.getBook(download.getBookID());

        // Only books whose format equals "audio", ignoring case, fetch the extra file.
        if (bookshelfItem != null && bookshelfItem.getBookFormat() != null && bookshelfItem.getBookFormat().equalsIgnoreCase("audio")) {
            log.debug("book " + download.getBookID() + " is audio book.");
            sendMessage(download.getBookID(), appContext.getResources().getString(R.string.Downloading_AO_file_));
            int aoStatus = 0;
            // A status of 0 is retried up to five times with 10 s between tries, at most six
            // attempts and 50 s of waiting; any other status stops the loop, and only 1 counts as
            // success.
            int retries = 5;
            do {
                aoStatus = DownloadUtils.downloadAOIfRequired(appContext, download.getBookID());
                if (aoStatus == 0) {
                    if (retries > 0) {
                        retries--;
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } while (true);
            log.debug("---- isAODownloadSuccessful: " + (aoStatus == 1 ? "true" : "false"));
            // Any status other than 1 gives FAILED_TO_DOWNLOAD_AO_FILE. A status of -1 also queues
            // the server's last error response as a type 2 message. The book is still marked
            // available below.
            if (aoStatus != 1) {
                if (aoStatus == -1) {
                    Response response = DownloadUtils.lastErrorResponse;
                    BookdownloadService.addMessageQuee(2, download.getBookID(), response.getCode(), response.getSubCode(), response.getMessage());
                }
                responseCode = FAILED_TO_DOWNLOAD_AO_FILE;
                log.debug("Updating book as Available, as AO would be tried again in bookshelf.");
            } else {
                log.debug("book is fully available.");
            }
        }

        // With encryption, a stored location ending in the "nls-dtb" folder is rewritten to the
        // contents folder name, where copyContents placed the files, and saved to the bookshelf.
        if(AppUtils.useContentsEncryption() && bookshelfItem != null && bookshelfItem.getBookLocation().endsWith(File.separator + "nls-dtb")) {
            bookshelfItem.setBookLocation(bookshelfItem.getBookLocation().replace("nls-dtb", AppUtils.APP_CONTENTS_FOLDER_NAME));
            bsDao.updateFile(bookshelfItem);
        }

        // The update returns a row count; zero or less overrides any earlier code with
        // BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE.
        int count = bsDao.updateToAvailable(download.getBookID());
        log.debug("book update status :" + count);
        if (count <= 0) {
            log.debug("Unable to update the book status to Available.");
            responseCode = BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE;
        }

        // Both the download row and the service queue entry are removed on every path through this
        // method.
        dao.deleteBookdownload(download.getBookID());
        BookdownloadService.delQueue(download.getBookID());

        return responseCode;

    }

    /**
     * start the restart process - i.e, download the book again.
     */
    private boolean restartDownload() {
        // Returns true once the old files are gone and a new download row exists; any exception
        // returns false, which the caller turns into BOOK_FAILED_TO_UNZIP_RESTART_FAILED.
        boolean force = true;

        try {
            log.info("Since unzip is failed. restarting the download process.");

            // 1) delete zip file
            AppUtils.deleteFile(AppUtils.getAppExternalStorageRoot(), download.getBookID() + ZIP_EXTENSION);
            log.debug("removed the zip file.");

            // Also receives the archive name so the book's extracted files and archive are cleared
            // together.
            AppUtils.deleteBookFiles(download.getBookID(), download.getBookID() + ZIP_EXTENSION);
            log.debug("removed any files that were extracted.");

            // 2) create new record in download dao.
            BookshelfItem item = new BookshelfItem();
            // The item carries only the id and file name needed to create the new row, which
            // stores the current time and the original book size.
            item.setBookId(download.getBookID());
            item.setFileName(download.getFileName());
            dao.createBookDownload(item, System.currentTimeMillis(), download.getBookSize());
            log.debug("created new download request..");

        } catch (Exception e) {
            log.error("unable to restart the download process.", e);
            force = false;
        }
        return force;
    }

    /**
     * Both overloads broadcast the same local action with a "bookid" extra; this one adds
     * "percent" as a string, so listeners tell progress from status by the extra key.
     */
    private void sendMessage(String bookId, int percentage) {
        Intent intent = new Intent("download-progress-update-broadcasted-message");
        // add data
        intent.putExtra("bookid", bookId);
        intent.putExtra("percent", percentage + "");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Status text goes in the "status" extra; appending "" turns a null message into the text
     * "null".
     */
    private void sendMessage(String bookId, String message) {
        Intent intent = new Intent("download-progress-update-broadcasted-message");
        // add data
        intent.putExtra("bookid", bookId);
        intent.putExtra("status", message + "");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Must run before any task executes, because the notification, DAO, broadcast and resource
     * calls all read this context.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Ids starting with "BR", or not starting with "US-NLS-", replace "uid:[BOOK_ID]" as a whole;
     * "US-NLS-" ids fill only "[BOOK_ID]" and keep the "uid:" prefix. For example, a template
     * ending "uid:[BOOK_ID]" becomes "ABC1" for id ABC1 and "uid:US-NLS-1" for id US-NLS-1.
     */
    private String getBookDownloadUrl() {
        String fileURL = "";
        String url = getServiceURL();

        if (download.getBookID().startsWith("BR") || !(download.getBookID().startsWith("US-NLS-"))) {
            url = url.replace("uid:[BOOK_ID]", download.getBookID());
        } else {
            url = url.replace("[BOOK_ID]", download.getBookID());
        }
        fileURL = url;
        return fileURL;
    }

    /**
     * Chooses the download folder when content encryption is on and the storage root otherwise,
     * matching where performDownloadProcess moves the archive.
     */
    private String getBookDownloadFileName() {
        String path = null;
        if (AppUtils.useContentsEncryption()) {
            path = AppUtils.getAppExternalStorageDownload() + File.separator + download.getBookID() + ZIP_EXTENSION;
        } else {
            path =AppUtils.getAppExternalStorageRoot() + File.separator + download.getBookID() + ZIP_EXTENSION;
        }

        return path;
    }

    /**
     * Static, so one template serves every task.
     */
    public static String getServiceURL() {
        return serviceURL;
    }

    public static void setServiceURL(String url) {
        serviceURL = url;
    }

    /**
     * returns true if the stored file has the full book size, otherwise false.
     *
     * @return
     */
    private boolean isBookDownloadedFully() {
        // Equal length returns true and a shorter file returns false. A longer file throws
        // BookSizeExceedException; for a 1000-byte book, 1000 gives true, 800 gives false, and
        // 1200 throws.
        boolean isDownloadedFully = false;
        String fileName = getBookDownloadFileName();
        long fileSize = getFileSize();
        long totalsize = download.getBookSizeLong();


        if (fileSize == totalsize) {
            isDownloadedFully = true;
        } else if (fileSize > totalsize) {
            // some thing went wrong.
            log.warn("bytes requested exceeds the actual booksize.");
            throw new BookSizeExceedException("Bytes requested is greater than the size of the book.");
        }
        log.debug("isDownloadedFully: " + isDownloadedFully + " for book " + fileName);
        return isDownloadedFully;
    }

    /**
     * Returns 0 when the file is missing or its length cannot be read, so the next request then
     * starts from byte 0.
     */
    private long getFileSize() {
        long size = 0;
        FileInputStream fis = null;

        try {
            long start = System.nanoTime();
            String fileName = getBookDownloadFileName();
            File file = new File(fileName);
            if (file.exists()) {
                // File.length, not a FileChannel: pausing interrupts this thread, and an interrupted
                // channel read fails, which made a paused download restart from byte 0 without end.
                size = file.length();
                // Elapsed time in microseconds, from nanoseconds divided by 1000.
                long completed = (System.nanoTime() - start) / 1000;
                log.debug(">>>> completed  calcualting file size. time it took:" + completed);

            } else {
                log.debug("book doesn't exist, new file so size is zero.");
            }
        } catch (Exception e) {
            log.error("Error occurred while getting getFileSize() size,error:" + e.getMessage(), e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    log.error("Failed to close the file while calculating the file size getFileSize().", e1);
                }
            }
        }
        return size;
    }

    /**
     * @param http
     * @param prevFileSize
     * @return
     */
    private long writeToFile(HttpURLConnection http, long prevFileSize) {
        // Appends one HTTP response body to the archive. Returns SUCCESS, ABORT_AS_DELETED when a
        // status update finds the row gone, NETWORK_ISSUE_REQUEUE for a short body,
        // BOOK_FAILED_TO_CONNECT_TO_SERVER for timeouts and TLS errors, or BOOK_FAILED_TO_WRITE
        // otherwise. Both streams are closed in every case.
        InputStream input = null;
        OutputStream output = null;
        long responseCode = SUCCESS;
        int percentComplete = 0;
        int lastPercentComplete = -1;
        try {
            // check the length of the http
            long lengthOfFile = http.getContentLength();

            // write to file
            String fileName = getBookDownloadFileName();
            long storedFileSize = getFileSize();
            long totalFileSize = download.getBookSizeLong();

            // The file must be as long as it was when the Range start was chosen; otherwise
            // appended bytes would land at the wrong offset. The exception thrown here is caught
            // below as BOOK_FAILED_TO_WRITE.
            if (prevFileSize != storedFileSize) {
                log.warn("book size is changed since it was calculated before.. stopping the process.");
                throw new RuntimeException("book size is changed since it was calculated before.. stopping the process");
            }

            long total = storedFileSize;
            input = http.getInputStream();
            // Opened in append mode so new bytes follow the existing data, and wrapped in Sentry's
            // instrumented file stream.
            output = SentryFileOutputStream.Factory.create(new FileOutputStream(fileName, true), fileName, true);

            byte data[] = new byte[BYTE_READ_SIZE];
            int count = 0;
            long bytesFromCurrentSession = 0;
            long start = System.currentTimeMillis();
            while ((count = input.read(data)) > 0) {
                total += count;
                bytesFromCurrentSession += count;
                output.write(data, 0, count);
                // Flushed after every buffer so the file length, which is the resume point,
                // follows the bytes actually received.
                output.flush();
                //get the percentage information from the file size and update database
                double downloadStatus = (((double) total) / ((double) totalFileSize)) * 100; //due to type casting, the value is zero if everthing is casted into into.
                
                // If the status is between .5 and 1.0, round up to 1 so it's not still 0 to the end-user
                if(downloadStatus >= .5 && downloadStatus < 1){
                    downloadStatus = 1;
                }
                
                // Rounded to the nearest whole percent, so 49.6 becomes 50.
                percentComplete = (int) Math.round(downloadStatus);

                // report after 2 seconds, or after 0.5 seconds when the percentage changed
                long duration = System.currentTimeMillis() - start;
                // Reports at most every 0.5 s and only when the percentage changed, or every 2 s
                // regardless; for example, a change seen at 600 ms is reported, and an unchanged
                // value waits until 2 s have passed.
                if (duration > 2000 || (duration > 500 && percentComplete != lastPercentComplete)) {
                    // A non-success status here can only be ABORT_AS_DELETED; returning from
                    // inside the try still runs the finally block that closes both streams.
                    if ((responseCode = updateDownloadStatus(total, downloadStatus)) != SUCCESS) {
                        log.info("Since return code is not success, existing the download process.");
                        return responseCode;
                    }
                    lastPercentComplete = percentComplete;
                    start = System.currentTimeMillis();
                }
            }

            // Compares bytes from this response with its declared length; for example, a stream
            // that ends at 400,000 of 1,000,000 bytes gives NETWORK_ISSUE_REQUEUE, which ends
            // doInBackground's loop.
            if (responseCode == SUCCESS && bytesFromCurrentSession < lengthOfFile) {
                log.debug("total (" + bytesFromCurrentSession + ") downloaded less than length needed (" + lengthOfFile + ")so may need to retain bookdownload record for later");
                responseCode = NETWORK_ISSUE_REQUEUE;
            }
        } catch (SocketTimeoutException e) {
            log.error("connectivity issue. error:" + e.getMessage(), e);
            // lets assume that it is network issue.
            responseCode = BOOK_FAILED_TO_CONNECT_TO_SERVER;
        } catch (SSLException e) {
            log.error("SSLException: " + e.getMessage(), e);
            responseCode = BOOK_FAILED_TO_CONNECT_TO_SERVER;
        } catch (Exception e) {
            log.error("Failed to write the bytes to the file. error:" + e.getMessage(), e);
            responseCode = BOOK_FAILED_TO_WRITE;
        } finally {

            // Input and output are closed separately so a failure closing one still closes the
            // other.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    log.error("could not cleanly close IO stream.", e);
                }
            }

            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    log.error("could not cleanly close FOS stream.", e);
                }
            }
        }
        return responseCode;
    }

    /**
     * Returns ABORT_AS_DELETED when the download row has vanished, and SUCCESS otherwise, even
     * when the update itself fails.
     */
    private long updateDownloadStatus(long total, double downloadStatus) {
        long statusCode = SUCCESS;

        try {
            // startDownload passes -1 after a server error, which broadcasts and stores a
            // percentage of -1.
            int percentage = (int) Math.round(downloadStatus);

            sendMessage(download.getBookID(), percentage);
            Bookdownload dw = dao.getBookdownload(download.getBookID());
            // A missing row means the book was deleted while downloading; the percent update below
            // still runs.
            if (dw == null) {
                log.debug("Aborting download as book deleted for book id: " + download.getBookID());
                statusCode = ABORT_AS_DELETED;
            }
            download.setPercentComplete(percentage);
            download.setBytesComplete(total);
            dao.updateBookdownloadPercent(download);
            // At exactly 100 the UI is told that unzipping is about to start.
            if (percentage == 100) {
                String msg = appContext.getResources().getString(R.string.Download_complete_Unzip_will_start_now);
                sendMessage(download.getBookID(), msg);
            }
        } catch (Exception e) {
            log.error("failed to update the download status in the database or send the message, error:" + e.getMessage(), e);
        }
        return statusCode;
    }

    /**
     * Posts the credential to the item URL for a byte range and routes the answer by content type.
     * A download body goes to writeToFile, an XML body becomes a retryable or hard server error,
     * and any status other than 200 or 206 is BAD_URI.
     */
    private long startDownload(String loginCredential, long startByteNumber) throws IOException {
        String downloadUrl = download.getItemURL();
        // With no item URL yet, returning the retry code makes onPostExecute fetch one through
        // getNewItemURL.
        if (downloadUrl == null) {
            return BOOK_FAILED_TO_SERVER_RESPONSE_ERROR_NEED_RETRY;
        }
        long responseStatus = SUCCESS;
        // The log shows the starting byte counted from 1.
        log.debug("In getHttpRequest() - startingByteNumber:" + (startByteNumber + 1));
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        connection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
        connection.setRequestProperty("Accept", "application/xml");
        // The range runs from the current file length to the book size; for example, 1000 bytes on
        // disk and a 5000-byte book send "bytes=1000-5000".
        connection.setRequestProperty("Range", "bytes=" + startByteNumber + "-" + download.getBookSizeLong());

        // 27 s limits for connecting and for each read.
        connection.setConnectTimeout(27000);
        connection.setReadTimeout(27000);


        // Writing a request body makes HttpURLConnection send a POST. writeBytes writes one byte
        // per character, so the character count equals the Content-Length.
        String request = "Credential=" + loginCredential;
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "utf-8");
        connection.setRequestProperty("Content-Length", Integer.toString(request.length()));
        connection.setUseCaches(false);

        connection.connect();
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.writeBytes(request);
        wr.flush();
        wr.close();

        // get the contenttype.
        if (connection.getResponseCode() == 200 || connection.getResponseCode() == 206) {
            // A real file response clears this book's retry mark, so a later retryable error is
            // retried again.
            if (connection.getContentType().contains("application/x-download")) {
                deleteResponseNeedRetry();
                long lengthOfFile = connection.getContentLength();
                // An empty body gives SERVER_DID_NOT_RETURN_RESPONSE, and the connection is closed
                // before returning.
                if (lengthOfFile == 0) {
                    log.debug("Server did not retrurn response.");
                    responseStatus = SERVER_DID_NOT_RETURN_RESPONSE;
                    connection.disconnect();
                    return responseStatus;
                }
                // check if space is enough to store the book, requiring twice the content length.
                if (!AppUtils.isEnoughSpace(lengthOfFile * 2)) {
                    responseStatus = NOT_ENOUGH_SPACE;
                } else {
                    // Passes the start offset so writeToFile can confirm the file has not changed
                    // since.
                    responseStatus = writeToFile(connection, startByteNumber);
                }
            } else if (connection.getContentType().contains("text/xml")) {
                String response = readResponse(connection);
                ResponseParser parser = new ResponseParser();
                Response responseObj = parser.parse(response);
                AppData.getCurrentActivity();
                // Retryable answers queue only their system messages as type 1. Other answers also
                // queue the error as type 2, broadcast a percentage of -1, and return
                // BOOK_FAILED_TO_SERVER_RESPONSE_ERROR.
                responseStatus = checkResponseNeedRetry(responseObj);
                if (responseStatus == BOOK_FAILED_TO_SERVER_RESPONSE_ERROR_NEED_RETRY) {
                    List<String> sysMsgs = responseObj.getSysMsgs();
                    if(sysMsgs.size() > 0) {
                        for(int i = 0; i < sysMsgs.size(); i++) {
                            BookdownloadService.addMessageQuee(1, download.getBookID(), "", "", sysMsgs.get(i));
                        }
                    }
                } else {
                    BookdownloadService.addMessageQuee(2, download.getBookID(), responseObj.getCode(), responseObj.getSubCode(), responseObj.getMessage());
                    List<String> sysMsgs = responseObj.getSysMsgs();
                    if(sysMsgs.size() > 0) {
                        for(int i = 0; i < sysMsgs.size(); i++) {
                            BookdownloadService.addMessageQuee(1, download.getBookID(), "", "", sysMsgs.get(i));
                        }
                    }
                    updateDownloadStatus(getFileSize(), -1);
                    responseStatus = BOOK_FAILED_TO_SERVER_RESPONSE_ERROR;
                }
            } else {
                // not expected.
                responseStatus = UNKNOWN_ERROR;
            }
        } else {
            // if the code is not 200 or 206, it could be a bad request...
            responseStatus = BAD_URI; // Default, unable to make request.
        }
        // close connection
        connection.disconnect();
        return responseStatus;
    }

    /**
     * Synchronized per instance; the helper may log in automatically when no valid credential is
     * stored.
     */
    private synchronized String getLoginCredential() {
        return SecurityUtil.getUserCredentialWithAutoLogin(appContext);
    }

    /**
     * The first retryable answer for a book marks it in needRetryList and returns -22. Code 3 with
     * subcode 3 to 5 also clears the session credential so the next lookup logs in again; code 5
     * with subcode 7 only marks. A second such answer finds the mark, removes it and returns -21,
     * so a book gets one retry.
     */
    private long checkResponseNeedRetry(Response responseObj) {
        long mReturnValue = BOOK_FAILED_TO_SERVER_RESPONSE_ERROR;

        synchronized (needRetryList) {
            int listSize = needRetryList.size();
            for (int i = 0; i < listSize; i++) {
                if (needRetryList.get(i).equals(taskBookdownload.getBookID())) {
                    needRetryList.remove(i);
                    return mReturnValue;
                }
            }

            try {
                // Codes that are null or not numbers throw and are caught below, leaving the
                // default result.
                int msgType = Integer.parseInt(responseObj.getCode());
                int reason = Integer.parseInt(responseObj.getSubCode());

                if (msgType == 3 && reason >= 3 && reason <= 5) {
                    UserSession.setCredential(null);
                    UserSession.setCredentialExpirationTs(null);
                    needRetryList.add(taskBookdownload.getBookID());
                    mReturnValue = BOOK_FAILED_TO_SERVER_RESPONSE_ERROR_NEED_RETRY;
                } else if (msgType == 5 && reason == 7) {
                    needRetryList.add(taskBookdownload.getBookID());
                    mReturnValue = BOOK_FAILED_TO_SERVER_RESPONSE_ERROR_NEED_RETRY;
                }
            } catch (Exception e) {
                // codes that are not numeric keep the default result.
            }
        }

        return mReturnValue;
    }

    /**
     * Removes only the first entry for this book, then stops.
     */
    private void deleteResponseNeedRetry() {

        synchronized (needRetryList) {
            int listSize = needRetryList.size();
            for (int i = 0; i < listSize; i++) {
                if (needRetryList.get(i).equals(taskBookdownload.getBookID())) {
                    needRetryList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Base API server address, taken from the application context.
     */
    private String getContentUrl() {
        return AppUtils.getApiServerUrl(CustomApplication.getContext());
    }

    /**
     * Reads the XML body of a response as one line. The reader is always closed; a read error also
     * disconnects the connection before it is thrown on.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        // Lines are joined without separators, which a single XML document tolerates.
        String line;
        StringBuffer response = new StringBuffer("");
        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        try {
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        } finally {
            rd.close();
        }
        return response.toString();
    }

    /**
     * Fetches a new item URL for the book. On code "0" it stores the URL and expiry on the
     * download and reruns the full download and unpack loop, returning its result. Code "3" clears
     * the session credential and returns -22, and any other answer returns UNKNOWN_ERROR.
     */
    private long getNewItemURL(String loginCredential, long startByteNumber) throws IOException {
        long responseStatus = SUCCESS;

        String serviceUrl = AppUtils.getBARDUrl(CustomApplication.getContext(), getContentUrl()) + appContext.getString(R.string.nls_bard_byid_rest_url);
        log.debug("original wishlist url:" + serviceUrl);

        String fileURL = "";

        // Uses the same id rule as getBookDownloadUrl, but URL-encodes the id before substituting
        // it.
        if (download.getBookID().startsWith("BR") || !(download.getBookID().startsWith("US-NLS-"))) {
            serviceUrl = serviceUrl.replace("uid:[BOOK_ID]", AppUtils.getEncodedUrlParameter(download.getBookID()));
        } else {
            serviceUrl = serviceUrl.replace("[BOOK_ID]", AppUtils.getEncodedUrlParameter(download.getBookID()));
        }
        fileURL = serviceUrl;

        // startByteNumber appears only in this log line; the byte range is chosen again inside
        // performDownloadProcess.
        log.debug("In getHttpRequest() - startingByteNumber:" + (startByteNumber + 1));

        HttpURLConnection connection = (HttpURLConnection) new URL(fileURL).openConnection();
        connection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
        connection.setRequestProperty("Accept", "application/xml");
        connection.setConnectTimeout(27000);
        connection.setReadTimeout(27000);

        // Set to POST explicitly, and the credential is sent as a form body.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);

        String request = "Credential=" + loginCredential;
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "utf-8");
        connection.setRequestProperty("Content-Length", Integer.toString(request.length()));
        connection.setUseCaches(false);

        connection.connect();
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.writeBytes(request);
        wr.flush();
        wr.close();

        // get the contenttype.
        if (connection.getContentType().contains("text/xml")) {
            BookshelfDao bsdao = new BookshelfDao(appContext);
            BookshelfItem downloadedItem = bsdao.getBook(download.getBookID());
            String response = readResponse(connection);
            ResponseParser parser = new ResponseParser();
            Response responseObj = parser.parse(response);
            if (responseObj.getCode().equals("0")) {
                // Sets the URL and expiry on the in-memory download, which startDownload reads
                // next.
                download.setItemURL(responseObj.getItemURL());
                download.setUrlExpiresUTC(responseObj.getUrlExpiresUTC());
                downloadedItem.setItemURL(responseObj.getItemURL());
                downloadedItem.setItemURL(responseObj.getUrlExpiresUTC());

                // close connection
                connection.disconnect();

                // Mirrors doInBackground's loop and exception handling, except that percent is not
                // set to 100 before unpacking.
                try {
                    do {
                        Thread.yield();
                        responseStatus = performDownloadProcess(loginCredential);
                        if (responseStatus != SUCCESS) {
                            log.debug("There is a problem in downloading the book, existing the process. bookId:" + download.getBookID());
                            break;
                        }
                        if (isBookDownloadedFully()) {
                            log.debug("Whole book is downloaded successfully. bookId:" + download.getBookID());
                            break;
                        } else {
                            log.debug("A partial download of book is successful, continuing with next chunk. bookId:" + download.getBookID());
                        }
                    } while (true);

                    if (responseStatus == SUCCESS) {
                        responseStatus = performPostSuccessfulDownloadProcess();
                    }
                } catch (BookSizeExceedException bse) {
                    log.error("book size is exceeded." + bse.getMessage(), bse);
                    responseStatus = performRestartBookDownload();
                } catch (Exception e) {
                    log.error("Unknown exception occurred while downloading the book." + e.getMessage(), e);
                    responseStatus = UNKNOWN_ERROR;
                }
                return responseStatus;
            } else if (responseObj.getCode().equals("3")) {
                UserSession.setCredential(null);
                UserSession.setCredentialExpirationTs(null);
                return BOOK_FAILED_TO_SERVER_RESPONSE_ERROR_NEED_RETRY;
            } else {
                return UNKNOWN_ERROR;
            }
        } else {
            // close connection
            connection.disconnect();
            responseStatus = UNKNOWN_ERROR;
        }
        return responseStatus;
    }
}
