/*
 * Parses, on a background thread, every spine SMIL file that comes before a given starting file,
 * and stores the combined result in the shared BookPlayHolder singleton. execute stores the
 * starting name and submits doInBackground to a single-thread executor. doInBackground asks
 * getBackwardSmilFiles for the spine entries before the start. processBeginPartOfSmilFile then
 * runs each entry through a fresh parser and collector, and all of them write into one SmilFile. A
 * run that raises no exception ends by setting the backward-completed flag and broadcasting
 * STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED.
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

public class SmilFileBackwardProcessingTask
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
     * Delegates to the Future from the last execute. With true a run in progress may be
     * interrupted; with false only a run that has not started is stopped.
     */
    public void cancel(Boolean mayInterruptIfRunning) {
        future.cancel(mayInterruptIfRunning);
    }

    private void onExecute(String smilFileName) {
        // Each call creates its own executor and thread. The shutdown below lets the submitted run
        // finish but accepts no further tasks, so the thread ends once the work does.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        this.smilFileName = smilFileName;

        future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                result = doInBackground(SmilFileBackwardProcessingTask.this.smilFileName);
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
     * Returns the spine entries strictly before the last case-insensitive match of the starting
     * name. Example: spine [a, b, C, d] with start c matches at index 2 and returns [a, b]. If
     * nothing matches, or the match is the first entry, the position stays 0 and the list is
     * empty.
     */
    private List<String> getBackwardSmilFiles(String startingSmilFileName) {

        // The spine comes from the PPF file when the OPF reports the book protected, and from the
        // OPF itself otherwise.
        BookPlayHolder bookData = BookPlayHolder.getInstance();
        OpfFile opfFile = bookData.getOpfFile();

        List<String> spineItems = null;
        if (opfFile.isBookProtected()) {
            spineItems = bookData.getPpfFile().getSpineItems();
        } else {
            spineItems = opfFile.getSpineItems();
        }
        List<String> backwardSmilFiles = new ArrayList<String>();

        // position of the last spine item matching the starting file
        int lastSmilFilePosition = 0;
        for (int i = 0; i < spineItems.size(); i++) {
            if (spineItems.get(i).equalsIgnoreCase(startingSmilFileName)) {
                lastSmilFilePosition = i;
            }
        }
        for (int i = 0; i < lastSmilFilePosition; i++) {
            backwardSmilFiles.add(spineItems.get(i));

        }

        log.debug("number of backward smil files:" + backwardSmilFiles.size());

        return backwardSmilFiles;

    }

    /**
     * Parses each name in list order. The audio files from each successful parse are appended to
     * the holder's beginning-part list in that same order.
     */
    private void processBeginPartOfSmilFile(List<String> smilFileNames) throws Exception {
        BookPlayHolder bookData = BookPlayHolder.getInstance();
        // One SmilFile is shared by every iteration, so elements from all files build up in it
        // before it is published after the loop.
        SmilFile smilFile = new SmilFile();
        for (int j = 0; j < smilFileNames.size(); j++) {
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
            // Status 0 means success. On any other status the file's audio is skipped and the loop
            // moves on to the next name.
            if (status == 0) {
                audioFiles = collector.getAudioFiles();
                bookData.getBeginningPartOfAudioFiles().addAll(audioFiles);
            }
            else {
                log.error("processBeginPartOfSmilFile: parseSmilFile() returned error: " + status);
            }
        }
        // The SmilFile is published and flagged complete even when some files failed to parse, so
        // the broadcast follows every loop that finishes.
        bookData.setBeginningPartOfSmilFile(smilFile);
        bookData.setBackwardSmilFileProcessCompleted(true);
        log.debug("after-complete STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED broadcasting...");
        bookData.broadcastProgress(BookPlayHolder.STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED);

    }

    protected Boolean doInBackground(String smilFileName) {

        try {
            BookPlayHolder bookData = BookPlayHolder.getInstance();
            log.debug("startingSmilFile:" + smilFileName);

            List<String> backwardSmilFiles = this.getBackwardSmilFiles(smilFileName);

            // An empty list means the start file is the first spine entry or is absent, so there
            // is nothing to parse and completion is signalled directly.
            if (backwardSmilFiles != null && backwardSmilFiles.size() > 0) {
                this.processBeginPartOfSmilFile(backwardSmilFiles);
            }
            else {
                bookData.setBackwardSmilFileProcessCompleted(true);
                log.debug("STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED broadcasting...");
                bookData.broadcastProgress(BookPlayHolder.STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED);
            }

        } catch (Exception e) {
            // An exception skips the completion flag and broadcast in whichever branch raised it.
            // The error is only logged, and true is still returned.
            log.error("Error occurred in processing the smil files, error:"
                                + e.getMessage(), e);
        }
        return true;
    }

    /**
     * Builds the absolute path by joining the current book's directory and the spine name with the
     * platform separator. For example, /books/x and a.smil give /books/x/a.smil.
     */
    private String getSmilFileName(String smilFileName) {
        String smilFile =
                            AppUtils.getBookAbsolutePath(BookPlayHolder.
                                                                                                                       getInstance().
                                                                                                                       getBookId())
                                    +
                                    File.separator +
                                    smilFileName;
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
