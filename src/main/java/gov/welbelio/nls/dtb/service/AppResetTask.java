/*
 * Resets the app on a worker thread by clearing application data and the current theme, then,
 * unless disabled, deleting the downloaded-book folders, and reports the outcome as STATUS_SUCCESS
 * or STATUS_ERROR. Callers either call execute and later block on get, or call executeGet to run
 * and wait in one step; both paths end in doInBackground.
 */
package gov.welbelio.nls.dtb.service;

import gov.welbelio.nls.dtb.CustomApplication;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background task which resets the app.
 */
public class AppResetTask {

    public static String STATUS_ERROR = "error";
    public static String STATUS_SUCCESS = "success";
    /**
     * Set by onExecute; get waits on it, so get is meant to follow execute.
     */
    Future future;
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    /**
     * Written by the worker thread; reading it after future.get() sees the worker's write because
     * Future.get orders the two.
     */
    String result = "";
    /**
     * Defaults to true, so a reset deletes the book folders unless setDeleteBooks(false) is called
     * first.
     */
    private boolean deleteBooks = true;

    public void execute() throws Exception {
        onExecute();
    }

    public String get() throws ExecutionException, InterruptedException {
        future.get();
        return result;
    }


    public void onExecute() {
        // A fresh single-thread executor per call, so each execute runs its own reset
        // independently of earlier ones.
        final ExecutorService threadPool = Executors.newSingleThreadExecutor();
        future = threadPool.submit(new Runnable() {

            public void run() {
                result = doInBackground();
            }

        });
        // shutdown lets the submitted task finish and then lets the thread end; it does not cancel
        // the reset.
        threadPool.shutdown();
    }

    public String executeGet() throws Exception {
        final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
        // Blocks the caller until the reset finishes and returns its status directly, without
        // touching the future or result fields.
        String res = mThreadPool.submit(new onExecuteGet()).get();
        mThreadPool.shutdown();
        return res;
    }

    public String doInBackground() {
        String status = STATUS_SUCCESS;
        try {
            log.debug("Resetting the app data is started..");
            // Data is cleared and the theme reset before any folder is deleted; if a later step
            // throws, these earlier steps stay done and the status becomes error.
            CustomApplication.getInstance().clearApplicationData();
            //Reset the current theme value
            AppUtils.resetCurrentTheme();
            log.debug("app data is reset, starting the clean up of books folder.");
            if (deleteBooks) {
                String oBFilePath = AppUtils.getAppExternalStorageRoot();
                File oBFile = new File(oBFilePath);
                if (oBFile.exists()) {
                    //Remove all the files that were downloaded
                    AppUtils.deleteFolder(oBFile);
                    log.debug("app folder is reset.");
                } else {
                    log.debug("app folder doesn't exist.");
                }

                //If contents encryption is enabled, then remove contents folder as well
                if(AppUtils.useContentsEncryption()){
                    // The contents folder is deleted without an existence check, unlike the
                    // storage root above.
                    oBFilePath = AppUtils.getAppExternalStorageContents();
                    oBFile = new File(oBFilePath);
                    AppUtils.deleteFolder(oBFile);
                }
            }

        } catch (Exception e) {
            // Any exception from any step is caught here, so callers get STATUS_ERROR rather than
            // an exception.
            log.error("Error occurred in while resetting the app, error:" + e.getMessage(), e);
            status = STATUS_ERROR;
        }
        return status;
    }

    public void setDeleteBooks(boolean deleteBooks) {
        this.deleteBooks = deleteBooks;
    }

    private class onExecuteGet implements Callable<String> {
        @Override
        public String call() throws Exception {
            return doInBackground();
        }
    }

}
