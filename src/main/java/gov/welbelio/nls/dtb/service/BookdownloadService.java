/*
 * Queues book downloads in a static list guarded by the class monitor, and starts download tasks
 * for waiting entries from a started Android service. Callers add, pause, resume, delete and
 * requeue entries through static methods; delQueue, setQueueError, pauseQueue, resumeQueue and
 * makeQueue end by starting the service again. Each start runs onStartCommand, whose worker thread
 * checks connectivity, then takes waiting entries through getQueue, marks them in progress and
 * hands each book record to a BookDownloadTask2, broadcasting status text over
 * LocalBroadcastManager. Error codes carry type bits that decide whether a failed entry waits,
 * pauses or stops, and a separate list holds system and error messages for callers to drain.
 */
package gov.welbelio.nls.dtb.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
Background service which downloads the books
 */
public class BookdownloadService extends Service {

    private static final Log4jHelper log = Log4jHelper.getLog4JLogger("BookdownloadService");
    /**
     * Core pool size for tpexec.
     */
    private final int SIMULTANEOUS_DOWNLOAD_THREADS = 11;
    private static long mostRecentRequestTime = 0L;
    /**
     * Text of the last alert shown or dismissed; showAlert skips a message equal to it. It is
     * cleared when a start passes the network checks or when clearLatestAlert is called.
     */
    private static String latestAlertMessage = null;
    private BlockingQueue<Runnable> worksQueue = new ArrayBlockingQueue<>(10);
    /**
     * With a bounded ArrayBlockingQueue of 10, ThreadPoolExecutor adds threads beyond the 11 core
     * threads, up to 20, only once that queue is full; idle extra threads end after 60 seconds.
     */
    private ThreadPoolExecutor tpexec = new ThreadPoolExecutor(SIMULTANEOUS_DOWNLOAD_THREADS, 20, 60, TimeUnit.SECONDS, worksQueue);
    /**
     * Shared by all service instances and the static callers; the synchronized static methods and
     * the worker thread's synchronized block all lock BookdownloadService.class, so they see and
     * change it one at a time.
     */
    private static LinkedList<DownloadQueue> queue = new LinkedList<BookdownloadService.DownloadQueue>();
    /**
     * Read and written without the class lock; system messages are kept ahead of the first error
     * message.
     */
    private static LinkedList<MessageQueue> messageQueue = new LinkedList<BookdownloadService.MessageQueue>();
    /**
     * Per service instance, unlike latestAlertMessage, which is static.
     */
    private boolean alertShown = false;

    private void showAlert(final String message) {
        try {
            // While one dialog is showing, further alerts are dropped rather than stacked.
            if (alertShown)
                return;

            // The same text is not shown twice in a row; for example, a second "no network" alert
            // is suppressed until latestAlertMessage is cleared.
            if (latestAlertMessage != null && latestAlertMessage.equals(message))
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(AppData.getCurrentActivity());
            builder.setMessage(message);

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Both the OK button and cancel record the message, so the same alert stays
                    // suppressed after the user closes it.
                    alertShown = false;
                    latestAlertMessage = message;
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button okButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setFocusable(true);
                    okButton.setFocusableInTouchMode(true);
                    // Moves focus onto OK once the dialog is visible, so keyboard or focus
                    // navigation starts on the button.
                    okButton.requestFocus();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    alertShown = false;
                    latestAlertMessage = message;
                    dialogInterface.cancel();
                }
            });

            dialog.show();
            alertShown = true;
            // Recorded only after show returns; if building or showing the dialog throws, the
            // catch below shows the text as a popup instead and neither field changes.
            latestAlertMessage = message;
        } catch (Exception e) {
            AppUtils.showPopupMessage(AppData.getCurrentActivity(), null, message, true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        log.debug("BookdownloadService: Received start id " + startId + ": " + intent);

        // The current activity serves as context for the DAO, connectivity checks and broadcasts
        // on the worker thread.
        final Context context = AppData.getCurrentActivity();
        // Alerts are posted to the main looper because the checks below run on a background thread
        // and dialogs must be shown on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // All queue and database work runs on a new thread so onStartCommand returns at once.
        new Thread() {
            public void run() {
                final BookdownloadDao bookdownloadDao = new BookdownloadDao(context);
                DownloadQueue tempQueue = getQueue();
                Bookdownload bookdownload = null;
                // getQueue returns null when nothing is waiting or too many entries are in
                // progress, and also when the waiting entry has no database row; either way the
                // thread ends without alerting.
                if (tempQueue != null)
                    bookdownload = bookdownloadDao.getBookdownload(tempQueue.getBookId());

                if (bookdownload == null) {
                    log.debug("BookdownloadService: request to start but no requests in database, downloads in progress...");
                    return;
                }

                // No connection at all: alert and stop, leaving entries waiting for a later start.
                if (!AppUtils.isConnected(context)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showAlert(getString(R.string.msg_no_network_no_download));
                        }
                    });
                    return;

                }

                // The cellular alert fires only when not on Wi-Fi, cellular use is disallowed and
                // the device is on cellular; if none of the checks hold, downloads proceed.
                if (!AppUtils.isOnWifiWithoutReconnectionCheck(context)) {
                    if (!AppUtils.allowCellNetwork(context)) {
                        if (AppUtils.isOnCellular(context)) {
                            //Cellular downloads are not allowed, show the alert on the main thread
                            handler.post(new Runnable() {
                                public void run() {
                                    showAlert(getString(R.string.presently_on_cellular));
                                }
                            });
                            return;
                        }
                    }
                }
                //Reset the Latest alert message so that we show the top applicable alert next time somebody clicks on the download/download all button.
                latestAlertMessage = null;

                //Update the url
                BookDownloadTask2.setServiceURL(AppUtils.getApiServerUrl(context) + context.getString(R.string.nls_book_download_rest_url));
                //Set the app context
                BookDownloadTask2.setAppContext(context);

                int index = 0;
                // Starts every waiting entry that getQueue hands out in turn; since each started
                // entry becomes STATUS_ING, getQueue then counts it, so the loop stops when three
                // in-progress entries precede the next waiting one.
                while (bookdownload != null) {
                    //Retrieving is looking ok, now let us fire off the downloads.

                    synchronized (BookdownloadService.class) {
                        // Checked under the class lock: another start may already have taken this
                        // entry or its task may still be running, in which case this thread ends
                        // and leaves the rest to that run.
                        if (tempQueue.status != DownloadQueue.STATUS_WAIT || (tempQueue.task != null &&
                                tempQueue.task.future != null && !tempQueue.task.future.isDone() &&
                                !tempQueue.task.future.isCancelled())) {
                            return;
                        }

                        tempQueue.task = new BookDownloadTask2();
                        try {
                            log.debug(this.getClass().getSimpleName() + ": Starting BookDownloadTask thread " + (index++));
                            // Marked in progress before execute so a getQueue on another thread no
                            // longer treats this entry as waiting.
                            setQueueStatus(bookdownload.getBookID(), DownloadQueue.STATUS_ING);
                            // Exceptions from starting the task are caught and ignored, and the
                            // "Downloading" broadcast below is still sent.
                            tempQueue.task.execute(bookdownload);
                        } catch (Exception e) {
                        }
                    }

                    // Receivers key on bookid and show the percent extra as text; here it is a
                    // status word, not a number.
                    Intent intent = new Intent("download-progress-update-broadcasted-message");
                    intent.putExtra("bookid", bookdownload.getBookID());
                    intent.putExtra("percent", "Downloading");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // Fetched after the current entry is marked in progress, so it returns a
                    // different waiting entry or null.
                    tempQueue = getQueue();
                    if (tempQueue != null)
                        bookdownload = bookdownloadDao.getBookdownload(tempQueue.getBookId());
                    else
                        bookdownload = null;

                    if (bookdownload == null)
                        log.debug(this.getClass().getSimpleName() + ": No more bookdownload requests waiting.");
                    // Gives other threads, such as those running the newly started tasks, a chance
                    // to run between starts.
                    Thread.yield();
                }
            }
        }.start();

        // START_NOT_STICKY tells Android not to recreate the service after the process is killed;
        // the static methods start it again when the queue changes.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        log.debug("BookdownloadService onDestroy() called");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static void resetMostRecentRequestTime() {
        mostRecentRequestTime = 0L;
    }

    public static void clearMostRecentRequestTime() {
        mostRecentRequestTime = 0L;
    }

    /**
     * A book already in the list is ignored with no broadcast. Otherwise the entry goes just
     * before the last entry that has an error, else at the end: for [A ok, B error, C ok] the loop
     * leaves pos 2, so the new entry goes to index 1, ahead of B.
     */
    public static synchronized void addQueue(final String bookId) {
        int pos = 0;
        //Check for duplicate queue
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            DownloadQueue download = queue.get(i);
            if (bookId.equals(download.getBookId())) return;
            if (download.getError() != DownloadQueue.ERROR_NONE)
                pos = i + 1;
        }

        DownloadQueue download = new DownloadQueue();
        download.setBookId(bookId);
        download.setStatus(DownloadQueue.STATUS_WAIT);
        download.setError(DownloadQueue.ERROR_NONE);

        if (pos > 0)
            queue.add(pos - 1, download);
        else
            queue.add(download);

        Intent intent = new Intent("download-progress-update-broadcasted-message");
        intent.putExtra("bookid", bookId);
        intent.putExtra("percent", "Queued for download");
        LocalBroadcastManager.getInstance(AppData.getCurrentActivity()).sendBroadcast(intent);
    }

    public static synchronized void delQueue(final String bookId) {
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            DownloadQueue download = queue.get(i);
            if (bookId.equals(download.getBookId())) {
                queue.remove(i);
                size--;
            }
        }

        // Restarts the service so a freed slot can go to the next waiting entry.
        AppUtils.startBookDownloadBackgroundService(AppData.getCurrentActivity());
    }

    /**
     * Changes only the status field; position in the list and error code stay as they are.
     */
    public static synchronized void setQueueStatus(final String bookId, int status) {
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            DownloadQueue download = queue.get(i);
            if (bookId.equals(download.getBookId())) {
                download.setStatus(status);
                queue.set(i, download);
            }
        }
    }

    /**
     * Only an entry currently in progress is changed; for any other status the call does nothing
     * but restart the service.
     */
    public static synchronized void setQueueError(final String bookId, int _error) {
        int size = queue.size();
        for (int i = 0; i < size; i++) {
            DownloadQueue download = queue.get(i);
            if (bookId.equals(download.getBookId())) {

                if (download.getStatus() == DownloadQueue.STATUS_ING) {
                    // Retry-type errors put the entry back to waiting in place up to five times;
                    // the sixth such error clears the counter and falls through to the type bits
                    // below.
                    if ((_error & DownloadQueue.ERROR_TYPE_RETRY) == DownloadQueue.ERROR_TYPE_RETRY) {
                        download.retry++;

                        if (download.retry < 6) {
                            download.setStatus(DownloadQueue.STATUS_WAIT);
                            queue.set(i, download);
                            break;
                        }

                        download.retry = 0;
                    }

                    // The type bits are tested in order WAIT, then PAUSE, so a code with both bits
                    // waits. For example ERROR_NETWORK_ISSUE_REQUEUE 0x4008 has the WAIT bit,
                    // ERROR_APP_WAS_RESET 0x200b has the PAUSE bit, and ERROR_BOOK_FAILED_TO_WRITE
                    // 0x000f has neither, so it ends in STATUS_NONE.
                    if ((_error & DownloadQueue.ERROR_TYPE_WAIT) == DownloadQueue.ERROR_TYPE_WAIT) {
                        download.setStatus(DownloadQueue.STATUS_WAIT);
                    } else if ((_error & DownloadQueue.ERROR_TYPE_PAUSE) == DownloadQueue.ERROR_TYPE_PAUSE) {
                        download.setStatus(DownloadQueue.STATUS_PAUSE);
                    } else {
                        download.setStatus(DownloadQueue.STATUS_NONE);
                    }

                    // The error is stored and the entry moved to the end, behind entries that have
                    // not failed; addQueue then inserts new books ahead of the last failed entry.
                    download.setError(_error);
                    queue.remove(i);
                    queue.add(download);
                }
                break;
            }
        }

        AppUtils.startBookDownloadBackgroundService(AppData.getCurrentActivity());
    }

    /**
     * Scans from the front: in-progress entries are counted, and the first waiting entry is
     * returned only if fewer than three in-progress entries come before it. For [ING, ING, WAIT]
     * it returns the WAIT entry; for [ING, ING, ING, WAIT] it returns null at the third ING.
     * Paused and STATUS_NONE entries are skipped.
     */
    public static synchronized DownloadQueue getQueue() {
        int size = queue.size();
        DownloadQueue find = null;
        DownloadQueue rst = null;
        int count = 0;

        for (int i = 0; i < size; i++) {
            find = queue.get(i);
            if (find == null) continue;

            if (find.status == DownloadQueue.STATUS_ING) {
                count++;

                if (count >= 3)
                    return rst;
            } else if (find.status == DownloadQueue.STATUS_WAIT) {
                rst = find;
                break;
            }

            find = null;
        }

        return rst;
    }

    /**
     * Returns the first entry with this book ID, or null when none matches or bookId is null.
     */
    public static synchronized DownloadQueue getQueue(final String bookId) {
        if (bookId == null) return null;

        int size = queue.size();
        for (int i = 0; i < size; i++) {
            DownloadQueue download = queue.get(i);
            if (bookId.equals(download.getBookId()))
                return download;
        }

        return null;
    }

    /**
     * Not synchronized itself; getQueue and setQueueStatus each take the class lock, so another
     * thread may act between cancelling the task and marking the entry paused.
     */
    public static void pauseQueue(final String bookId) {
        DownloadQueue download = getQueue(bookId);
        if (download != null && download.task != null) {
            download.task.cancel();
        }

        setQueueStatus(bookId, DownloadQueue.STATUS_PAUSE);

        Intent intent = new Intent("download-progress-update-broadcasted-message");
        intent.putExtra("bookid", bookId);
        intent.putExtra("percent", "Download paused");
        LocalBroadcastManager.getInstance(AppData.getCurrentActivity()).sendBroadcast(intent);

        // Restarts the service so the slot freed by this pause goes to the next waiting entry.
        AppUtils.startBookDownloadBackgroundService(AppData.getCurrentActivity());
    }

    /**
     * Gives this book the first slot: if three entries are already in progress, the third one
     * found is cancelled and set back to waiting in place. Then the target moves to the front as
     * waiting. For [A ING, B ING, C ING, D PAUSE], resuming D gives [D WAIT, A ING, B ING, C
     * WAIT].
     */
    public static synchronized void resumeQueue(final String bookId) {
        int size = queue.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            DownloadQueue download = queue.get(i);
            if (download != null && download.status == DownloadQueue.STATUS_ING) {
                count++;
                if (count >= 3) {
                    if (download.task != null) {
                        download.task.cancel();
                    }
                    download.setStatus(DownloadQueue.STATUS_WAIT);
                    queue.set(i, download);
                    break;
                }
            }
        }

        DownloadQueue download = getQueue(bookId);
        queue.remove(download);
        download.setStatus(DownloadQueue.STATUS_WAIT);
        // At index 0, getQueue returns this entry before any other waiting entry.
        queue.add(0, download);

        AppUtils.startBookDownloadBackgroundService(AppData.getCurrentActivity());
    }

    /**
     * Rebuilds the whole list from the database rows on a background thread and then starts the
     * service.
     */
    public static void makeQueue() {
        new Thread() {
            public void run() {
                BookdownloadDao bookdownloadDao = new BookdownloadDao(AppData.getCurrentActivity());
                List<Bookdownload> list = bookdownloadDao.getBookdownloads();
                int count = 0;

                // Retries a null result up to six times, 500 ms apart, so about three seconds
                // after the first read it gives up and leaves the list unchanged.
                while (list == null) {
                    if (count > 5) return;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    list = bookdownloadDao.getBookdownloads();
                    count++;
                }

                synchronized (BookdownloadService.class) {
                    // The list is replaced while holding the class lock, so no other queue method
                    // sees it half-built; entries already in the old list, with their tasks and
                    // statuses, are dropped.
                    queue = new LinkedList<DownloadQueue>();

                    for (int i = 0; i < list.size(); i++) {
                        // addQueue takes the same monitor again, which Java allows; duplicate book
                        // IDs collapse to one entry, and each book gets a "Queued for download"
                        // broadcast.
                        addQueue(list.get(i).getBookID());
                    }
                }

                AppUtils.startBookDownloadBackgroundService(AppData.getCurrentActivity());
            }
            ;
        }.start();
    }

    /**
     * Maps a stored error code to user-facing text from resources; ERROR_NONE,
     * ERROR_IN_PROGRESS_ELSEWHERE and ERROR_ABORT_AS_DELETED give an empty string, and any code
     * not listed gives the general download error.
     */
    public static String getQueueErrorMessage(Context context, int errorCode) {
        String errorMessage = "";

        switch (errorCode) {
            case DownloadQueue.ERROR_NONE:
                break;

            case DownloadQueue.ERROR_NETWORK_ISSUE_REQUEUE:
                errorMessage = context.getString(R.string.waiting_for_connection);
                break;

            case DownloadQueue.ERROR_BOOK_FAILED_TO_UNZIP_RESTART_FAILED:
                errorMessage = context.getString(R.string.book_failed_to_unzip_restart_failed);
                break;

            case DownloadQueue.ERROR_BOOK_FAILED_TO_UNZIP_RESTART_SUCCESS:
                errorMessage = context.getString(R.string.book_failed_to_unzip_restart_success);
                break;
            case DownloadQueue.ERROR_BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE:
                errorMessage = context.getString(R.string.book_failed_to_update_the_status);
                break;
            case DownloadQueue.ERROR_BOOK_SIZE_IS_NOT_AVAIABLE:
                errorMessage = context.getString(R.string.book_size_is_not_available);
                break;

            case DownloadQueue.ERROR_BOOK_FAILED_TO_WRITE:
                errorMessage = context.getString(R.string.book_failed_to_write);
                break;
            case DownloadQueue.ERROR_BOOK_FAILED_TO_CONNECT_TO_SERVER:
                errorMessage = context.getString(R.string.unable_to_connect_to_server);
                break;
            case DownloadQueue.ERROR_BOOK_POST_DOWNLOAD_PROCESS_FAILED:
                errorMessage = context.getString(R.string.book_downloaded_but_post_process_failed);
                break;
            case DownloadQueue.ERROR_FAILED_TO_DOWNLOAD_AO_FILE:
                errorMessage = context.getString(R.string.book_downloaded_but_AO_failed);
                break;
            case DownloadQueue.ERROR_SERVER_DID_NOT_RETURN_RESPONSE:
                errorMessage = context.getString(R.string.server_did_not_return_response);
                break;
            case DownloadQueue.ERROR_BOOK_FAILED_TO_SERVER_RESPONSE_ERROR:
            case DownloadQueue.ERROR_UNKNOWN_ERROR:
                errorMessage = context.getString(R.string.unknown_error);
                break;

            case DownloadQueue.ERROR_BAD_URI:
                errorMessage = context.getString(R.string.bad_server_web);
                break;
            case DownloadQueue.ERROR_OUT_OF_SPACE:
            case DownloadQueue.ERROR_NOT_ENOUGH_SPACE:
                errorMessage = context.getString(R.string.not_enough_internal);
                break;
            case DownloadQueue.ERROR_NO_NETWORK:
                errorMessage = context.getString(R.string.no_network);
                break;
            case DownloadQueue.ERROR_NOT_AUTHENTICATED:
                errorMessage = context.getString(R.string.not_authenticated);
                break;
            case DownloadQueue.ERROR_IN_PROGRESS_ELSEWHERE:
            case DownloadQueue.ERROR_ABORT_AS_DELETED:
                errorMessage = "";
                break;
            case DownloadQueue.ERROR_SERVER_LOSS:
                errorMessage = context.getString(R.string.waiting_for_connection);
                break;
            case DownloadQueue.ERROR_APP_WAS_RESET:
                errorMessage = context.getString(R.string.app_was_reset);
                break;
            default:
                errorMessage = context.getString(R.string.book_download_general_error);
        }

        return errorMessage;
    }

    /**
     * A system message goes in front of the first error message; other types, or a system message
     * when no error message exists, go to the end. For [error, x], pos becomes 1 and the system
     * message goes to index 0.
     */
    public static void addMessageQuee(int type, final String bookId, String code, String subCode, String message) {
        int pos = 0;

        if (type == MessageQueue.TRYPE_SYSTEM) {
            int msize = messageQueue.size();
            for (int i = 0; i < msize; i++) {
                MessageQueue messageQ = messageQueue.get(i);
                if (messageQ.getType() == MessageQueue.TRYPE_ERROR) {
                    pos = i + 1;
                    break;
                }
            }
        }

        MessageQueue messageQ = new MessageQueue(type, bookId, code, subCode, message);

        if (pos > 0)
            messageQueue.add(pos - 1, messageQ);
        else
            messageQueue.add(messageQ);
    }

    /**
     * Removes and returns the head of the message list, or null when the list is empty.
     */
    public static MessageQueue getMessageQueue() {
        MessageQueue messageQ = null;
        if (messageQueue.size() > 0) {
            messageQ = messageQueue.get(0);
            messageQueue.remove(0);
        }
        return messageQ;
    }

    public static void clearLatestAlert() {
        latestAlertMessage = null;
    }

    public static class DownloadQueue {

        public static final int STATUS_NONE = 0;
        public static final int STATUS_WAIT = 1;
        /**
         * In progress; getQueue counts these entries against the three-entry limit.
         */
        public static final int STATUS_ING = 2;
        public static final int STATUS_PAUSE = 3;

        //Success
        public static final int ERROR_SUCCESS = 0;

        /**
         * The values from 0x2000 to 0x8000 are bit flags inside the error codes below;
         * setQueueError tests each with a mask. For example ERROR_NO_NETWORK 0xa004 has both the
         * RETRY bit 0x8000 and the PAUSE bit 0x2000, so it retries five times and then pauses.
         */
        public static final int ERROR_TYPE_PAUSE = 0x2000;
        public static final int ERROR_TYPE_WAIT = 0x4000;
        public static final int ERROR_TYPE_RETRY = 0x8000;


        public static final int ERROR_NONE = 0;
        public static final int ERROR_APP_WAS_RESET = 0x200b;
        public static final int ERROR_BAD_URI = 0x2001;
        public static final int ERROR_ABORT_AS_DELETED = 0x2009;
        public static final int ERROR_NOT_ENOUGH_SPACE = 0x2002;
        public static final int ERROR_OUT_OF_SPACE = 0x2003;
        public static final int ERROR_NO_NETWORK = 0xa004;
        public static final int ERROR_NETWORK_ISSUE_REQUEUE = 0x4008;
        public static final int ERROR_NOT_AUTHENTICATED = 0x2005;
        public static final int ERROR_UNKNOWN_ERROR = 0x2006;
        public static final int ERROR_BOOK_UNABLE_TO_UPDATE_TO_AVAILABLE = 0x000d;
        public static final int ERROR_BOOK_FAILED_TO_WRITE = 0x000f;
        public static final int ERROR_BOOK_FAILED_TO_CONNECT_TO_SERVER = 0x2010;
        public static final int ERROR_BOOK_POST_DOWNLOAD_PROCESS_FAILED = 0x2011;
        public static final int ERROR_FAILED_TO_DOWNLOAD_AO_FILE = 0x2012;
        public static final int ERROR_SERVER_DID_NOT_RETURN_RESPONSE = 0x2013;
        public static final int ERROR_BOOK_FAILED_TO_SERVER_RESPONSE_ERROR = 0x2015;
        public static final int ERROR_BOOK_FAILED_TO_UNZIP_RESTART_SUCCESS = 0x2014;
        public static final int ERROR_BOOK_FAILED_TO_UNZIP_RESTART_FAILED = 0x400c;
        public static final int ERROR_BOOK_SIZE_IS_NOT_AVAIABLE = 0x200e;
        public static final int ERROR_IN_PROGRESS_ELSEWHERE = 0x2007;
        public static final int ERROR_SERVER_LOSS = 0x200a;


        String bookId = null;
        int status = 0;
        int error = 0;
        /**
         * Counts consecutive retry-type errors for this entry; setQueueError resets it to zero on
         * the sixth.
         */
        int retry = 0;
        /**
         * Set when onStartCommand starts the entry; its future tells whether a download is still
         * running, and pause and resume cancel it through this field.
         */
        BookDownloadTask2 task = null;

        public void setBookId(String _bookId) {
            bookId = _bookId;
        }

        public String getBookId() {
            return bookId;
        }

        public void setStatus(int _status) {
            status = _status;
        }

        public int getStatus() {
            return status;
        }

        public void setError(int _error) {
            error = _error;
        }

        public int getError() {
            return error;
        }

    }

    public static class MessageQueue {

        public static final int TRYPE_NONE = 0;
        public static final int TRYPE_SYSTEM = 1;
        public static final int TRYPE_ERROR = 2;

        int type = TRYPE_NONE;
        String bookId = "";
        String code = "";
        String subCode = "";
        String message = "";

        public MessageQueue() {
        }

        public MessageQueue(int _type, String _bookId, String _code, String _subCode, String _message) {
            type = _type;
            bookId = _bookId;
            code = _code;
            subCode = _subCode;
            message = _message;
        }

        public void setType(int _type) {
            type = _type;
        }

        public int getType() {
            return type;
        }

        public void setBookId(String _bookId) {
            bookId = _bookId;
        }

        public String getBookId() {
            return bookId;
        }

        public void setCode(String _code) {
            code = _code;
        }

        public String getCode() {
            return code;
        }

        public void setSubCode(String _subCode) {
            subCode = _subCode;
        }

        public String getSubCode() {
            return subCode;
        }

        public void setMessage(String _message) {
            message = _message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Returned from onBind; it only gives access to the service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /*
        There are no client methods that have been implemented.  This is a background service for purely downloading the books.
     */
    public class LocalBinder extends Binder {
        BookdownloadService getService() {
            return BookdownloadService.this;
        }
    }

}
