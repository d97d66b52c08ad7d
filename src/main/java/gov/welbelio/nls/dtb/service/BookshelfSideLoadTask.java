/*
 * Scans for side-loaded books on a one-off background thread, then refreshes the bookshelf and
 * reports the outcome. execute hands onPreExecute, doInBackground and onPostExecute to a
 * single-thread executor in that order, so all three run on the worker thread. Only the popup and
 * the alert are posted to the main thread, through handler. The static isRunning flag is shared by
 * every instance; it is set at the start of each run and cleared at the end. setAppContext must be
 * called before execute, because every step reads the static context.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BookshelfSideLoadTask {

	private static final Log4jHelper log = Log4jHelper
			.getLog4JLogger("BookshelfSideLoadTask");

	private static Context appContext = null;
	public static boolean isRunning = false;
	Future future = null;

	public static final String STATUS_SUCCESS_WITH_RESULTS = "success_with_results";
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_ERROR = "error";

	Handler handler = new Handler(Looper.getMainLooper());
	String result = "";

	public static void setAppContext(Context appContext) {
		BookshelfSideLoadTask.appContext = appContext;
	}

	public void execute() throws Exception {
		onExecute();
	}

	public void onExecute() {
		ExecutorService bookshelfExecutor = Executors
				.newSingleThreadExecutor();
		future = bookshelfExecutor.submit(new Runnable() {

			@Override
			public void run() {
				onPreExecute();
				result = doInBackground();
				onPostExecute(result);
			}
		});
		// shutdown lets the task already submitted finish and then ends the thread, so each
		// execute call creates and releases its own executor.
		bookshelfExecutor.shutdown();
	}

	protected void onPreExecute() { 
		isRunning = true; 
	}

	public String doInBackground() {
		String lastResult = "";
		try {
			log.debug("Bookshelf Side Load Task started.");
			BookshelfService bookshelfService = BookshelfService
					.getInstance(appContext);
			boolean isanybooksideloaded = bookshelfService
					.scanForSidelLoadedBooks();
			
			// A reset during the scan yields an empty result, which onPostExecute matches to
			// neither status, so no message is shown but isRunning is still cleared.
			if (AppData.getReset()) {
				return "";
			}

			log.debug("Bookshelf Side Load Task completed, isanybooksideloaded: "
					+ isanybooksideloaded);

			// The bookshelf is refreshed on both success statuses, but not when the scan throws.
			lastResult = (isanybooksideloaded ? STATUS_SUCCESS_WITH_RESULTS
					: STATUS_SUCCESS);
			
			// refresh bookshelf
			log.debug("Referesh the bookshelf.");
			bookshelfService.refreshBookshelf();
			log.debug("refreshing bookshelf completed.");

		} catch (Exception ex) {
			log.error("Bookshelf Side Load task failed, error:"
					+ ex.getMessage(), ex);
			lastResult = STATUS_ERROR;
		}
		return lastResult;
	}

	protected void onPostExecute(Object resultObject) {
		String result = (String) resultObject;
		if (result.equals(STATUS_SUCCESS_WITH_RESULTS)) {
			handler.post(new Runnable() {
				public void run() {
					AppUtils.showPopupMessage(appContext, null, appContext
							.getString(R.string.sideload_completed), true);
				}
			});

			Intent uploadsUpdate = new Intent("booklist-changed");
			// The extra's key is the localized sideload_completed text, so receivers must look it
			// up through the same string resource.
			uploadsUpdate.putExtra(appContext.getString(R.string.sideload_completed), true);

			LocalBroadcastManager.getInstance(appContext).sendBroadcast(
					uploadsUpdate);

		} else if (result.equals(STATUS_ERROR)) {
			handler.post(new Runnable() {
				public void run() {
					AppUtils.showAlertMessage(AppData.getCurrentActivity(),
							R.string.sideload_failed);
				}
			});
		}
		isRunning = false;
	}
}
