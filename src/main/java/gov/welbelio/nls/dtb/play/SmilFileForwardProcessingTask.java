/*
 * Parses, on a background thread, every spine SMIL file after the starting one, and stores the
 * combined result in the shared BookPlayHolder singleton. execute stores the starting name and
 * submits doInBackground to a single-thread executor. doInBackground builds the list from the
 * starting file onward, or takes the whole spine when no name is given. processEndPartOfSmilFile
 * parses every entry except the first, which SmilFileCurrentProcessingTask handles from the same
 * list. All parsed files feed one SmilFile and the holder's end-part audio. A run that raises no
 * exception ends by setting the forward-completed flag and broadcasting
 * STATUS_FORWARD_SMIL_PROCESSING_COMPLETED.
 */
package gov.welbelio.nls.dtb.play;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.parser.FaxppSmilFileParser;
import gov.welbelio.nls.dtb.parser.SmilElementCollector;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.model.SmilFile;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SmilFileForwardProcessingTask
{
    private final Log4jHelper log = Log4jHelper.
                                                             getLog4JLogger(this.getClass().getSimpleName());

    /**
     * Written by execute before the task is submitted, and read on the worker thread through the
     * outer-instance reference.
     */
    String smilFileName;
    /**
     * Set on the worker thread from the return value of doInBackground, which is always true.
     */
    Boolean result;
    /**
     * Null until execute runs, so cancel must be called after execute.
     */
    Future future;

    public void execute(String smilFileName)
            throws Exception {
        this.onExecute(smilFileName);
    }

    /**
     * Delegates to the Future from the last execute; true lets a run in progress be interrupted.
     */
    public void cancel(Boolean mayInterruptIfRunning) {
        future.cancel(mayInterruptIfRunning);
    }

    private void onExecute(String smilFileName) {
        // Each call creates its own executor and thread. shutdown lets the submitted run finish
        // and then the thread ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        this.smilFileName = smilFileName;

        future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                result = doInBackground(SmilFileForwardProcessingTask.this.smilFileName);
                onPostExecute(result);
            }
        });
        executorService.shutdown();
    }

    /**
     * Runs on the worker thread after doInBackground and receives its result; the body is empty
     * here.
     */
    protected void onPostExecute(Boolean result) {

    }

    /**
     * Takes the spine from the PPF file when the OPF reports the book protected, and from the OPF
     * itself otherwise.
     */
    private List<String> getAllSmilFileNames() {
        BookPlayHolder bookData = BookPlayHolder.getInstance();
        OpfFile opfFile = bookData.getOpfFile();
        List<String> spineItems = null;
        if (opfFile.isBookProtected()) {
            spineItems = bookData.getPpfFile().getSpineItems();
        }
        else {
            spineItems = opfFile.getSpineItems();

        }
        return spineItems;
    }

    /**
     * Returns the spine from the first case-insensitive match through to the end, inclusive.
     * Example: spine [a, b, c, d] with start B yields [b, c, d], of which c and d are later parsed
     * here. With no match the list is empty.
     */
    private List<String> getForwardSmilFiles(String startingSmilFileName) {
        List<String> spineItems = getAllSmilFileNames();
        List<String> forwardSmilFiles = new ArrayList<String>();
        boolean found = false;
        for (int i = 0; i < spineItems.size(); i++) {
            if (spineItems.get(i).equalsIgnoreCase(startingSmilFileName)) {
                found = true;
            }
            if (found) {
                forwardSmilFiles.add(spineItems.get(i));
            }
        }
        log.debug("number of forward smil files:" + forwardSmilFiles.size());
        return forwardSmilFiles;
    }

    /**
     * Expects at least two names. Every file writes into the one SmilFile created here, which is
     * published only after the loop.
     */
    private void processEndPartOfSmilFile(List<String> smilFileNames) throws Exception {
        BookPlayHolder bookData = BookPlayHolder.getInstance();
        SmilFile smilFile = new SmilFile();
        // the first file is the current one and is handled separately
        for (int j = 1; j < smilFileNames.size(); j++) {
            String currentSmilFileName = smilFileNames.get(j);

            FaxppSmilFileParser parser = new FaxppSmilFileParser();
            SmilElementCollector collector = new SmilElementCollector();
            collector.setSmilFileName(currentSmilFileName);
            collector.setSmilFile(smilFile);

            int status = -1;
            List<AudioFile> audioFiles = null;
            // With contents encryption the file on disk has an extra .en suffix. The AES key is
            // passed in both branches.
            if (AppUtils.useContentsEncryption()) {
                status = parser.parseSmilFile(getSmilFileName(currentSmilFileName)+".en", collector, bookData.getAESKey());
            }
            else {
                status = parser.parseSmilFile(getSmilFileName(currentSmilFileName), collector, bookData.getAESKey());
            }
            // Status 0 means success. On any other status the file contributes no audio and the
            // loop continues.
            if (status == 0) {
                audioFiles = collector.getAudioFiles();
                // Called once per parsed file, in spine order.
                bookData.addEndPartOfSmilFile(audioFiles);
            }
            else {
                log.error("processEndPartOfSmilFile: parseSmilFile() returned error: " + status);
            }
        }
        // The SmilFile is set and flagged complete even if some files failed, so the broadcast
        // follows every loop that finishes.
        bookData.setEndPartOfSmilFile(smilFile);
        bookData.setForwardSmilFileProcessCompleted(true);
        log.debug("STATUS_FORWARD_SMIL_PROCESSING_COMPLETED broadcasting...");
        bookData.broadcastProgress(BookPlayHolder.STATUS_FORWARD_SMIL_PROCESSING_COMPLETED);

    }
    

    protected Boolean doInBackground(String startingSmilFileName) {

        try {

            log.debug("startingSmilFile:" + startingSmilFileName);
            List<String> forwardSmilFiles = null;
            if (startingSmilFileName == null || startingSmilFileName.length()==0) {
                forwardSmilFiles = this.getAllSmilFileNames();
            }
            else {
                forwardSmilFiles = this.getForwardSmilFiles(startingSmilFileName);
            }
            // More than one entry is needed because the first is skipped. With zero or one entry,
            // completion is signalled without any parsing.
            if (forwardSmilFiles != null && forwardSmilFiles.size() > 1) {
                this.processEndPartOfSmilFile(forwardSmilFiles);
            }
            else {
                BookPlayHolder bookData = BookPlayHolder.getInstance();
                bookData.setForwardSmilFileProcessCompleted(true);
                log.debug("STATUS_FORWARD_SMIL_PROCESSING_COMPLETED broadcasting...");
                bookData.broadcastProgress(BookPlayHolder.STATUS_FORWARD_SMIL_PROCESSING_COMPLETED);
            }

        } catch (Exception e) {
            // The error is logged with its stack trace and true is still returned. When an
            // exception escapes, the completion flag and the broadcast are not reached.
            log.error("Error occurred in processing the smil files, error:"
                                + e.getMessage(), e);
        }
        return true;
    }

    /**
     * Joins the current book's absolute directory and the spine name with the platform separator.
     */
    private String getSmilFileName(String smilFileName) {
        String smilFile =
                            AppUtils.getBookAbsolutePath(BookPlayHolder.
                                                                                                                       getInstance().
                                                                                                                       getBookId())
                            + File.separator + smilFileName;
        return smilFile;
    }

    /**
     * Opens the resolved file as a stream wrapped by Sentry's file instrumentation; closing it is
     * left to the caller.
     */
    private InputStream getSmilFile(String smilFileName) throws Exception {
        String smilFilePath = getSmilFileName(smilFileName);
        File smilFile = new File(smilFilePath);
        return SentryFileInputStream.Factory.create(new FileInputStream(smilFile), smilFile);
    }


}
