/*
 * Parses, on a background thread, the single SMIL file where playback starts, and stores its
 * elements and audio list in the shared BookPlayHolder singleton. execute stores the starting name
 * and submits doInBackground to a single-thread executor. doInBackground builds the list of spine
 * entries from the starting file onward, or takes the whole spine when no name is given. It then
 * hands only the first entry to processCurrentSmilFile. That method parses with a fresh parser and
 * collector, logs the parse time, publishes the SmilFile and audio files, and broadcasts
 * STATUS_INITIAL_SMIL_PROCESSING_COMPLETED.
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SmilFileCurrentProcessingTask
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
                result = doInBackground(SmilFileCurrentProcessingTask.this.smilFileName);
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
     * itself otherwise. The list is returned as obtained.
     */
    private List<String> getAllSmilFileNames() {
        BookPlayHolder bookData = BookPlayHolder.getInstance();
        OpfFile opfFile = bookData.getOpfFile();
        List<String> spineItems = null;
        if (opfFile.isBookProtected()) {
            spineItems = bookData.getPpfFile().getSpineItems();
        } else {
            spineItems = opfFile.getSpineItems();

        }
        return spineItems;
    }

    /**
     * Returns the spine from the first case-insensitive match of the starting name through to the
     * end, inclusive. Example: spine [a, B, c] with start b yields [B, c]. A later duplicate
     * changes nothing because found stays true. With no match the list is empty.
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

    private void processCurrentSmilFile(String currentSmilFileName)
            throws Exception {
        BookPlayHolder bookData = BookPlayHolder.getInstance();
        SmilFile smilFile = new SmilFile();

        // Wall-clock start time, used only for the debug timing log below.
        long smilFileStartTime = (new Date()).getTime();

        FaxppSmilFileParser parser = new FaxppSmilFileParser();
        SmilElementCollector collector = new SmilElementCollector();
        collector.setSmilFileName(currentSmilFileName);
        collector.setSmilFile(smilFile);

        int status = -1;
        List<AudioFile> audioFiles = null;

        // With contents encryption the file on disk has an extra .en suffix. The AES key is passed
        // in both branches.
        if (AppUtils.useContentsEncryption()) {
            status = parser.parseSmilFile(getSmilFileName(currentSmilFileName)+".en", collector, bookData.getAESKey());
        }
        else {
            status = parser.parseSmilFile(getSmilFileName(currentSmilFileName), collector, bookData.getAESKey());
        }

        // Status 0 means success. On a parse error an empty list replaces the null, so
        // setCurrentAudioFiles always receives a list and completion is still signalled.
        if (status == 0) {
            audioFiles = collector.getAudioFiles();
        }
        else {
            log.error("processCurrentSmilFile: parseSmilFile() returned error: " + status);
            audioFiles = new ArrayList<AudioFile>();
        }

        long smilFileEndTime = (new Date()).getTime();
        log.debug("Smil file parsing time: " + (smilFileEndTime - smilFileStartTime) + " ms");
        log.debug("!!!!! >>>>>> processCurrentSmilFile():" + audioFiles.size());
        // Publishing comes before the completed flag and the broadcast, so a listener that reacts
        // to the status finds the new SmilFile and audio list already set.
        bookData.setCurrentSmilFile(smilFile);
        bookData.setCurrentAudioFiles(audioFiles);
        bookData.setCurrentSmilFileProcessCompleted(true);
        log.debug("STATUS_INITIAL_SMIL_PROCESSING_COMPLETED broadcasting...");
        bookData.broadcastProgress(BookPlayHolder.STATUS_INITIAL_SMIL_PROCESSING_COMPLETED);

    }

    protected Boolean doInBackground(String startingSmilFileName) {

        try {

            log.debug("startingSmilFile:" + startingSmilFileName);
            List<String> forwardSmilFiles = null;
            // A null or empty name means starting from the beginning, so the first spine entry
            // becomes the current file.
            if (startingSmilFileName == null || startingSmilFileName.length() == 0) {
                forwardSmilFiles = this.getAllSmilFileNames();
            }
            else {
                forwardSmilFiles = this.getForwardSmilFiles(startingSmilFileName);
            }
            // Only the first entry, which is the starting file itself, is parsed. An empty list
            // (no matching name) leaves the holder untouched and nothing is broadcast.
            if (forwardSmilFiles != null && forwardSmilFiles.size() > 0) {
                this.processCurrentSmilFile(forwardSmilFiles.get(0));
            }

        } catch (Exception e) {
            // The error is logged without the stack trace and true is still returned. The
            // completion flag is not set when an exception escapes.
            log.error("Error occurred in processing the smil files, error:"
                                + e.getMessage());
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
