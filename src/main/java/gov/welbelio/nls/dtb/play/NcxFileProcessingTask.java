/*
 * Parses the current book's NCX file on a background thread and stores the result in the shared
 * BookPlayHolder. execute starts a single-thread executor that runs doInBackground and then
 * onPostExecute. The NCX path comes from the PPF for protected books and from the OPF otherwise,
 * and the holder's AES key goes to the parser. Success or failure is reported through the holder's
 * flags and progress broadcasts, so a holder must already exist.
 */
package gov.welbelio.nls.dtb.play;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.parser.FaxppNcxFileParser;
import gov.welbelio.nls.dtb.parser.NcxElementCollector;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.model.PpfFile;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NcxFileProcessingTask {
	/**
	 * Assigned by execute; calling cancel before execute hits a null future.
	 */
	Future future;
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this
			.getClass().getSimpleName());
	String smilFileName;
	/**
	 * Written on the worker thread; doInBackground returns true on every path.
	 */
	Boolean result;

	public void execute(String smilFileName) throws Exception {
		onExecute(smilFileName);
	}

	/**
	 * Requires execute to have run first; the flag is handed straight to Future.cancel.
	 */
	public void cancel(Boolean mayInterruptIfRunning) {
		future.cancel(mayInterruptIfRunning);
	}

	private void onExecute(String smilFileName) {
		// Each call creates its own executor. shutdown right after submit still lets the submitted
		// task run to the end and then stops the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		this.smilFileName = smilFileName;
		future = executor.submit( new Runnable() {
			@Override
			public void run() {
				// The SMIL file name is passed through, but the parsing below does not use it.
				result = doInBackground(NcxFileProcessingTask.this.smilFileName);
				onPostExecute(result);
			}
		});
		executor.shutdown();

	}

	/**
	 * Protected books take the NCX name from the PPF and others from the OPF; the name is joined
	 * to the book folder path.
	 */
	private String getNcxFileName() {
		BookPlayHolder bookPlayHolder = BookPlayHolder.getInstance();
		OpfFile opfFile = bookPlayHolder.getOpfFile();
		String ncxFileName = null;
		// If the book is protected
		if (opfFile.isBookProtected()) {
			PpfFile ppfFile = bookPlayHolder.getPpfFile();
			ncxFileName = ppfFile.getNcxFileName();
			log.debug("protected ncx file name:" + ncxFileName);
		} else {
			ncxFileName = opfFile.getNcxFileName();
			log.debug("un-protected ncx file name:" + ncxFileName);
		}
		String ncxFilePath = AppUtils.getBookAbsolutePath(bookPlayHolder.getBookId()) + File.separator +  ncxFileName;
		return ncxFilePath;
	}

	/**
	 * Builds the same path as getNcxFileName but opens it as a stream, which the caller must
	 * close.
	 */
	private InputStream getNcxFile() throws Exception {

		BookPlayHolder bookPlayHolder = BookPlayHolder.getInstance();

		OpfFile opfFile = bookPlayHolder.getOpfFile();
		String ncxFileName = null;
		// If the book is protected
		if (opfFile.isBookProtected()) {
			PpfFile ppfFile = bookPlayHolder.getPpfFile();
			ncxFileName = ppfFile.getNcxFileName();
			log.debug("protected ncx file name:" + ncxFileName);
		} else {
			ncxFileName = opfFile.getNcxFileName();
			log.debug("un-protected ncx file name:" + ncxFileName);
		}

		String ncxFilePath = AppUtils.getBookAbsolutePath(bookPlayHolder
				.getBookId()) + File.separator + ncxFileName;

		File ncxFile = new File(ncxFilePath);
		return SentryFileInputStream.Factory.create(new FileInputStream(ncxFile), ncxFile);
	}

	protected Boolean doInBackground( String smilFileName) {

		BookPlayHolder bookPlayHolder = BookPlayHolder.getInstance();

		try {
			long startNcxParseTime = new Date().getTime();

			NcxFile ncxFile = new NcxFile();
			int returnCode = 1;
			FaxppNcxFileParser faxppNcxFileParser = new FaxppNcxFileParser();
			NcxElementCollector collector = new NcxElementCollector();
			collector.setNcxFile(ncxFile);
			// With content encryption on, the parser gets the path with ".en" appended. getAESKey
			// returns null for unprotected books and throws for a protected book without an AO,
			// which lands in the catch below.
			if(AppUtils.useContentsEncryption()) {
				
				returnCode  = faxppNcxFileParser.parseNcxFile(getNcxFileName() +  ".en", collector, bookPlayHolder.getAESKey());
			} else {
				returnCode  = faxppNcxFileParser.parseNcxFile(getNcxFileName(), collector, bookPlayHolder.getAESKey());
			}

			// A return code of 0 marks the NCX step done and broadcasts completion; any other code
			// broadcasts the error status.
			if(returnCode == 0) {
				bookPlayHolder.setNCXSmilFileProcessCompleted(true);
				bookPlayHolder.broadcastProgress(BookPlayHolder.STATUS_NCX_PROCESSING_COMPLETED);
			}else {
				log.error("processCurrentNcxFile: parseNcxFile() returned error: " + returnCode);
				bookPlayHolder.broadcastProgress(BookPlayHolder.STATUS_NCX_PROCESSING_ERROR);
			}

			long endNcxParseTime = new Date().getTime();
			long ncxParseTime = endNcxParseTime-startNcxParseTime;
			log.debug("Ncx file parsing time: "+ncxParseTime+" ms");
			// Whatever the return code, the NCX is stored, its most-used class names are computed
			// and the completed flag is set; only an exception skips these steps.
			bookPlayHolder.setNcxFile(ncxFile);
			ncxFile.determineMostFrequentlyUsedClassNames();

			log.debug("<< NCX file background parsing completed. ");

			bookPlayHolder.setNCXSmilFileProcessCompleted(true);
				log.debug("STATUS_NCX_PROCESSING_COMPLETED broadcasting...");


		}catch(Exception e) {
			log.error("Error occurred while processing the NCX in the background, error:" + e.getMessage());
			log.error("STATUS_NCX_PROCESSING_ERROR broadcasting...");
			bookPlayHolder.broadcastProgress(BookPlayHolder.STATUS_NCX_PROCESSING_ERROR);
		}
		// Returns true even after an exception.
		return true;
	}

	/**
	 * Empty hook that runs on the worker thread right after doInBackground.
	 */
	protected void onPostExecute(Boolean result) {
	}
}
