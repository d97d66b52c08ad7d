/*
 * Keeps one process-wide holder for the book being played: its parsed base files, the SMIL parts
 * and audio-file lists that other classes fill in, and the progress flags they set. getNewInstance
 * clears the previous holder and stores the book's id, format, facade mode and context. It then
 * parses the base files at once: the OPF for audio books, plus the AO and PPF when the OPF marks
 * the book protected, and the BOPF for any other format. Other classes reach the holder through
 * getInstance, set the NCX, SMIL parts and completion flags, and report progress with
 * broadcastProgress. getCombinedSmilFile merges the beginning, current and end SMIL parts in that
 * order and then drops them.
 */
package gov.welbelio.nls.dtb.play;

import android.content.Context;
import android.content.Intent;

import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BopfFile;
import gov.welbelio.nls.dtb.model.Response;
import gov.welbelio.nls.dtb.parser.BopfFileParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.dtb.util.DownloadUtils;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.model.AOFile;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.model.PpfFile;
import gov.welbelio.nls.playbackengine.model.SmilFile;
import gov.welbelio.nls.playbackengine.parser.AOFileParser;
import gov.welbelio.nls.playbackengine.parser.OpfFileParser;
import gov.welbelio.nls.playbackengine.parser.PpfFileParser;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

/**
 * stores playback related objects for each book
 */
public class BookPlayHolder {
	/**
	 * Action of the broadcast sent by broadcastProgress; the status text travels in the extra
	 * keyed by STATUS.
	 */
	public static final String PLAY_FILE_PARSING_PROGRESS = "gov.welbelio.nls.dtb.activity.PlayActivity.PLAY_FILE_PARSING_PROGRESS";
    private final static Log4jHelper log = Log4jHelper
			.getLog4JLogger("BookPlayHolder");


    /**
     * Extra key used by broadcastProgress; the STATUS_ constants below are the values sent under
     * it.
     */
    public static String STATUS = "status";
    public static String STATUS_INITIAL_SMIL_PROCESSING_COMPLETED = "STATUS_INITIAL_SMIL_PROCESSING_COMPLETED";
    public static String STATUS_FORWARD_SMIL_PROCESSING_COMPLETED = "STATUS_FORWARD_SMIL_PROCESSING_COMPLETED";
    public static String STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED = "STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED";
    public static String STATUS_NCX_PROCESSING_COMPLETED = "STATUS_NCX_PROCESSING_COMPLETED";
    public static String STATUS_NCX_PROCESSING_ERROR = "STATUS_NCX_PROCESSING_ERROR";

	/**
	 * Shared holder; null until getNewInstance or setNewInstance runs, and null again after
	 * clearStaticInstance.
	 */
	private static BookPlayHolder instance;
	private PpfFile ppfFile = null;
	private OpfFile opfFile = null;
	private NcxFile ncxFile = null;
	/**
	 * The three SMIL parts and the three matching audio lists below are set by other classes and
	 * consumed by getCombinedSmilFile.
	 */
	private SmilFile currentSmilFile = null;
	private SmilFile endPartOfSmilFile = null;
	private SmilFile beginningPartOfSmilFile = null;
	/**
	 * These lists start empty, but getCombinedSmilFile sets each one it merges to null, so later
	 * getters or addEndPartOfSmilFile then see null.
	 */
	private List<AudioFile> currentAudioFiles = new ArrayList<AudioFile>();
	private List<AudioFile> endPartOfAudioFiles = new ArrayList<AudioFile>();
	private List<AudioFile> beginningPartOfAudioFiles = new ArrayList<AudioFile>();
	private AOFile aoFile = null;
	private String bookFormat = null;
	private String bookId = null;
	private boolean facadeBook = false;
	private Context context = null;
	/**
	 * The four ProcessCompleted flags and the four IntentReceived flags are only changed through
	 * their setters; isBookCompletelyInitialized needs all eight to be true.
	 */
	private boolean isCurrentSmilFileProcessCompleted = false;
	private boolean isForwardSmilFileProcessCompleted = false;
	private boolean isBackwardSmilFileProcessCompleted = false;
	private boolean isNCXSmilFileProcessCompleted = false;
	private boolean isCurrentSmilFileProcessCompletedIntentReceived = false;
	private boolean isForwardSmilFileProcessCompletedIntentReceived = false;
	private boolean isBackwardSmilFileProcessCompletedIntentReceived = false;
	private boolean isNCXSmilFileProcessCompletedIntentReceived = false;

	private boolean isBookPartiallyInitialized = false;
	/**
	 * Set through setAudioControl; addEndPartOfSmilFile calls it, so it must be set before that
	 * method runs.
	 */
	private AudioPlayerControl mAudioPlayerControl;

	private BopfFile bopfFile = null;

	/**
	 * private constructor.
	 */
	private BookPlayHolder() {

	}

	/**
	 * Return the singleton instance of BookPlayHolder.
	 * @return {@link BookPlayHolder}
	 */
	public static BookPlayHolder getInstance() {
		// Callers such as the NCX task use the result without a null check, so a holder must have
		// been created first.
		return instance;
	}

	/**
	 * Return the AESKey i.e retrieved from the AOFile if the book is protected.
	 * @return {@link Key}
	 */
	public Key getAESKey() {
		// Throws when no OPF has been parsed or set yet.
		OpfFile opfFile = getOpfFile();
		if (opfFile == null)
			throw new RuntimeException("OPF file is empty!!");

		Key aesKey = null;
		// Unprotected books get null, which callers pass on as the key; a protected book with no
		// AO throws instead.
		if (opfFile.isBookProtected()) {
			AOFile aoFile = getAoFile();
			if(aoFile!=null){
				aesKey = aoFile.getTextAESKey();
			}else{
				throw new RuntimeException("AO file is empty.!!");
			}
		}
		return aesKey;
	}

	/**
	 * Return instance of BookPlayHolder by passing parameter bookId and access context.
	 * @param bookFormat
	 * @param bookId
	 * @param isFacade
	 * @param context 
	 * @return {@link BookPlayHolder} instance
	 */
	public static BookPlayHolder getNewInstance(String bookFormat,String bookId,boolean isFacade, Context context) {
		log.debug("****** NEW INSTANCE IS CREATED for bookID:" + bookId);
		// The old holder's files and book id are cleared before it is replaced, so code still
		// holding the old reference sees nulls.
		if (instance != null) {
			// release some of the resources.
			instance.aoFile = null;
			instance.opfFile = null;
			instance.ppfFile = null;
			instance.ncxFile = null;

			instance.aoFile = null;
			instance.bookId = null;
			instance.facadeBook = false;
			instance = null;
		}
		// The new holder is published before parsing, so if parseBaseFiles throws, getInstance
		// already returns this partly filled holder.
		instance = new BookPlayHolder();
		instance.bookFormat = bookFormat;
		instance.bookId = bookId;
		instance.facadeBook = isFacade;
		instance.context = context;

		// Parsing runs on the calling thread and can include an AO download. It throws
		// RuntimeException when the OPF, or for a protected book the AO or PPF, cannot be
		// produced.
		instance.parseBaseFiles();
		return instance;
	}

	/**
	 * Installs a holder built elsewhere. If it is the same object as the current one nothing is
	 * cleared; otherwise the old holder's files, format and id are nulled first.
	 */
	public static void setNewInstance(BookPlayHolder modifiedBookHolderObject) {

		if (instance != null && instance != modifiedBookHolderObject) {
			// release some of the resources.
			instance.aoFile = null;
			instance.opfFile = null;
			instance.ppfFile = null;
			instance.ncxFile = null;

			instance.aoFile = null;
			instance.bookFormat = null;
			instance.bookId = null;
			instance.facadeBook = false;
			instance = null;
		}
		instance = modifiedBookHolderObject;


	}

	/**
	 * Drops the shared reference without clearing any of the holder's fields.
	 */
	public static void clearStaticInstance() {
		instance = null;
	}

	/**
	 * populate every base file(OPF, AO, PPF etc.) for the book.
	 */
	private void parseBaseFiles() {
		// Reads the format through the static instance, which is this object because
		// getNewInstance assigns it before calling. The match ignores case, so "Audio" counts;
		// every other value takes the BOPF path, and a null format throws NullPointerException.
		if (instance.bookFormat.equalsIgnoreCase("audio")) {
			parseOpfFile();
			// parseOpfFile throws rather than leave opfFile null, so it can be used directly here.
			opfFile.setIsFacadeBookMode(instance.facadeBook);
			log.debug("Is book Protected?" + opfFile.isBookProtected());
			if (opfFile.isBookProtected()) {
				// The AO is parsed before the PPF; its file name comes from the OPF parsed above.
				parseAOFile();
				parsePpfFile();
			}
		}else{
			parseBopfFile();
		}
	}

	/**
	 * parse ppf file into its in-memory objects.
	 */
	private void parsePpfFile() {
		// Parse errors are logged and swallowed; the null check below turns any failure into a
		// RuntimeException, so a protected audio book ends up with a PPF or getNewInstance throws.
		try {
			PpfFileParser fileParser = new PpfFileParser();
			ppfFile = fileParser.parse(AppUtils.getPpfFile(this
					.getBookId()));
		} catch (Exception e) {
			log.error(
					"error occurred while parsing PPF file for bookId:"
							+ this.getBookId(), e);
		}
		if (ppfFile == null)
			throw new RuntimeException("PPFfile parsing failed!");
	}

	/**
	 * parse Opf file into its in-memory objects.
	 */
	private void parseOpfFile() {
		try {
			OpfFileParser fileParser = new OpfFileParser();
			opfFile = fileParser.parse(AppUtils.getOpfFile(this
					.getBookId()));
			// If the parser returns null, this log line throws NullPointerException; the catch
			// logs it and the null check below then throws.
			log.debug("Successfully parsed opf file - AO file name:"
					+ opfFile.getAoFileName());
		} catch (Exception e) {
			log.error(
					"error occurred while parsing OPF file for bookId:"
							+ this.getBookId(), e);
		}
		if (opfFile == null)
			throw new RuntimeException("opfFile parsing failed!");
	}
	
	/**
	 * parse AO file into its in-memory objects, downloading it first if required.
	 */
	private void parseAOFile() {
		try {
			// The key name is read before the download attempt and is passed to the parser
			// together with the RSA private key.
			String aoKeyName = SecurityUtil.getRSAPrivateKeyName(context);

			// A result of 1 means an AO is on disk and gets parsed. A result of -1 queues the last
			// download error for BookdownloadService, and any other value is only logged. Both
			// non-1 cases leave aoFile null, so the check at the end throws.
			int isAoDownloadSuccessful = DownloadUtils.downloadAOIfRequired(context, this.getBookId());
			log.debug("isAoDownloadSuccessful:" + (isAoDownloadSuccessful==1 ? "true": "false"));
			if (isAoDownloadSuccessful == 1) {
				AOFileParser fileParser = new AOFileParser();
				// With content encryption on, the AO is read from its path with ".en" appended,
				// decrypted whole into memory and parsed from a byte stream. Otherwise it is
				// streamed from the plain file, and try-with-resources closes the stream.
				if(AppUtils.useContentsEncryption()) {
					byte[] dec = AppUtils.DecryptBytes(getAOFileName()
							+ ".en");
					aoFile = fileParser.parse(
							new ByteArrayInputStream(dec),
							SecurityUtil.retrieveRSAPrivateKey(context),
							aoKeyName);
				} else {
					File file = new File(getAOFileName());
					try (InputStream stream = SentryFileInputStream.Factory.create(new FileInputStream(file), file)) {
						aoFile = fileParser.parse(stream,
								SecurityUtil.retrieveRSAPrivateKey(context),
								aoKeyName);
					}
				}
				log.debug("Successfully parsed AO file");
			} else {
				if(isAoDownloadSuccessful == -1) {
					// Reads the last error response kept in a static field of DownloadUtils and
					// forwards its code, sub-code and message with this book id.
					Response lastErrorResponse = DownloadUtils.lastErrorResponse;
					String errorStr = lastErrorResponse.getCode();
					String errorCodeStr = lastErrorResponse.getSubCode();
					String errorMsgStr = lastErrorResponse.getMessage();
					BookdownloadService.addMessageQuee(2, this.getBookId(), errorStr, errorCodeStr, errorMsgStr);
				}
				log.debug("device doesn't have valid AO, and seem either couldn't be downloaded or downloaded one doesn't have valid key.");
			}
		} catch (Exception e) {
			log.error(
					"error occurred while parsing AO file for bookId:"
							+ this.getBookId(), e);
		}
		// Final check: a missing AO, or a key name that is null, empty or only whitespace such as
		// "  ", ends in RuntimeException even when the cause was already logged above.
		if(aoFile == null || aoFile.getKeyName()==null || aoFile.getKeyName().trim().length()==0) {
				throw new RuntimeException("AO doesn't have valid Key.");
		}
	}

	/**
	 * Builds the book folder path, a separator and the AO name from the OPF, so the OPF must
	 * already be parsed.
	 */
	private String getAOFileName(){
		return AppUtils.getBookAbsolutePath(this.getBookId())
				+File.separator
				+ opfFile.getAoFileName();
	}

	public PpfFile getPpfFile() {
		return ppfFile;
	}

	public void setPpfFile(PpfFile ppfFile) {
		this.ppfFile = ppfFile;
	}

	public OpfFile getOpfFile() {
		return opfFile;
	}

	public void setOpfFile(OpfFile opfFile) {
		this.opfFile = opfFile;
	}

	public NcxFile getNcxFile() {
		return ncxFile;
	}

	public void setNcxFile(NcxFile ncxFile) {
		this.ncxFile = ncxFile;
	}

	public SmilFile getCurrentSmilFile() {
		return currentSmilFile;
	}

	public void setCurrentSmilFile(SmilFile currentSmilFile) {
		this.currentSmilFile = currentSmilFile;
	}

	public SmilFile getEndPartOfSmilFile() {
		return endPartOfSmilFile;
	}

	public void setEndPartOfSmilFile(SmilFile endPartOfSmilFile) {
		this.endPartOfSmilFile = endPartOfSmilFile;
	}

	/**
	 * Appends the given files to the stored end-part list and passes the same list to the audio
	 * control. The argument must be an ArrayList because of the cast. Only
	 * DTBPlayFileInitializationException is caught and logged; a ClassCastException or an unset
	 * control propagates.
	 */
	public void addEndPartOfSmilFile(List<AudioFile> endPartOfAudioFiles) {
		try {
			this.endPartOfAudioFiles.addAll(endPartOfAudioFiles);
			mAudioPlayerControl.addAudioFilesToEndOfPartialBook((ArrayList<AudioFile>)endPartOfAudioFiles);
		} catch (DTBPlayFileInitializationException e) {
			log.error("Unable to add to the end of part of smil files, error:" + e.getMessage(),e);
		}
	}

	public SmilFile getBeginningPartOfSmilFile() {
		return beginningPartOfSmilFile;
	}

	public void setBeginningPartOfSmilFile(SmilFile beginningPartOfSmilFile) {
		this.beginningPartOfSmilFile = beginningPartOfSmilFile;
	}

	public AOFile getAoFile() {
		return aoFile;
	}

	public void setAoFile(AOFile aoFile) {
		this.aoFile = aoFile;
	}

	public String getBookId() {
		return bookId;
	}

	public boolean isFacadeBook() {
		return facadeBook;
	}

	/**
	 * broadcast current progress .
	 */
	public void broadcastProgress(String message) {
		// setPackage limits delivery to receivers inside the app's package; the context used is
		// the one given to getNewInstance.
		Intent intent = new Intent(PLAY_FILE_PARSING_PROGRESS);
		intent.setPackage("gov.welbelio.nls.dtb");
        intent.putExtra(STATUS, message);
        context.sendBroadcast(intent);
    }

	public boolean isCurrentSmilFileProcessCompleted() {
		return isCurrentSmilFileProcessCompleted;
	}

	public void setCurrentSmilFileProcessCompleted(
			boolean isCurrentSmilFileProcessCompleted) {
		this.isCurrentSmilFileProcessCompleted = isCurrentSmilFileProcessCompleted;
	}

	public boolean isForwardSmilFileProcessCompleted() {
		return isForwardSmilFileProcessCompleted;
	}

	public void setForwardSmilFileProcessCompleted(
			boolean isForwardSmilFileProcessCompleted) {
		this.isForwardSmilFileProcessCompleted = isForwardSmilFileProcessCompleted;
	}

	public boolean isBackwardSmilFileProcessCompleted() {
		return isBackwardSmilFileProcessCompleted;
	}

	public void setBackwardSmilFileProcessCompleted(
			boolean isBackwardSmilFileProcessCompleted) {
		this.isBackwardSmilFileProcessCompleted = isBackwardSmilFileProcessCompleted;
	}

	public boolean isNCXSmilFileProcessCompleted() {
		return isNCXSmilFileProcessCompleted;
	}

	public void setNCXSmilFileProcessCompleted(
			boolean isNCXSmilFileProcessCompleted) {
		this.isNCXSmilFileProcessCompleted = isNCXSmilFileProcessCompleted;
	}

	/**
	 * True only when each of the four parsing steps is marked done and each matching intent is
	 * marked received.
	 */
	public boolean isBookCompletelyInitialized() {
		return isCurrentSmilFileProcessCompleted
				&& isForwardSmilFileProcessCompleted
				&& isBackwardSmilFileProcessCompleted
				&& isNCXSmilFileProcessCompleted
				&& isCurrentSmilFileProcessCompletedIntentReceived
				&& isForwardSmilFileProcessCompletedIntentReceived
				&& isBackwardSmilFileProcessCompletedIntentReceived
				&& isNCXSmilFileProcessCompletedIntentReceived;
	}

	/**
	 * Copies the source's nested lookup and parent maps into the target; a later part overwrites
	 * equal keys. Each audio file is then registered by clip begin and by SMIL ref id, and the
	 * target's absolute position advances by its duration, e.g. startMS 2000 and endMS 5500 add
	 * 3500. A null or empty list only merges the maps.
	 */
	private void populateCombinedSmilFile(SmilFile targetSmilFile, SmilFile srcSmilFile, List<AudioFile> audioList){
		
		targetSmilFile.getNestedSmilLookupMap().putAll(srcSmilFile.getNestedSmilLookupMap());
		targetSmilFile.getNestedSmilParentMap().putAll(srcSmilFile.getNestedSmilParentMap());
		
		if(audioList != null && audioList.size() > 0){

			for (AudioFile audioFile : audioList) {
				targetSmilFile.addAudioFileClipBeginBasedEntry(audioFile.getFilename(), audioFile.getStartMS(), audioFile.getSmilRefId());
				targetSmilFile.addSmilFileNameWithIdBasedAudioFile(audioFile.getSmilRefId(), audioFile) ;

				targetSmilFile.updateAbsolutePosition((audioFile.getEndMS()-audioFile.getStartMS()));
			}
			
		}
		
	}

	/**
	 * Parts are merged beginning, current, end, so durations add up in reading order. Each merged
	 * part and its audio list are nulled afterwards, so a second call returns a SmilFile without
	 * those entries and the part getters return null.
	 */
	public SmilFile getCombinedSmilFile() {

		// Combine the beginning, current and end parts into a single smil file.
		SmilFile combinedSmilFile = new SmilFile();

		// First Beginning part of the smil
		if(beginningPartOfSmilFile != null) {
			populateCombinedSmilFile(combinedSmilFile, beginningPartOfSmilFile, beginningPartOfAudioFiles);
			// Now free the objects to avoid big memory consumption....
			this.beginningPartOfSmilFile = null;
			this.beginningPartOfAudioFiles = null;
		}
		// Then the main half of the smil
		if(currentSmilFile != null) {
			populateCombinedSmilFile(combinedSmilFile, currentSmilFile, currentAudioFiles);
			// Now free the objects to avoid big memory consumption....
			this.currentSmilFile = null;
			this.currentAudioFiles = null;
		}
		// Then the last half of the smil
		if(endPartOfSmilFile != null) {
			populateCombinedSmilFile(combinedSmilFile, endPartOfSmilFile, endPartOfAudioFiles);
			// Now free the objects to avoid big memory consumption....
			this.endPartOfSmilFile = null;
			this.endPartOfAudioFiles = null;
		}

		log.debug(">>>> combinedSmilFile.getSmilFileNameWithIdBasedAudioFiles().size(): - " + combinedSmilFile.getSmilFileNameWithIdBasedAudioFiles().size());
		log.debug(">>>> combinedSmilFile.getAudioFileClipBeginBasedMap().size(): - " + combinedSmilFile.getAudioFileClipBeginBasedMap().size());

		log.debug(">>>> combinedSmilFile.getNestedSmilLookupMap().size(): - " + combinedSmilFile.getNestedSmilLookupMap().size());
		log.debug(">>>> combinedSmilFile.getNestedSmilParentMap().size(): - " + combinedSmilFile.getNestedSmilParentMap().size());
				
		return combinedSmilFile;
	}

	public List<AudioFile> getCurrentAudioFiles() {
		return currentAudioFiles;
	}

	public void setCurrentAudioFiles(List<AudioFile> currentAudioFiles) {
		this.currentAudioFiles = currentAudioFiles;
	}

	public List<AudioFile> getEndPartOfAudioFiles() {
		return endPartOfAudioFiles;
	}

	public void setEndPartOfAudioFiles(List<AudioFile> endPartOfAudioFiles) {
		this.endPartOfAudioFiles = endPartOfAudioFiles;
	}

	public List<AudioFile> getBeginningPartOfAudioFiles() {
		return beginningPartOfAudioFiles;
	}

	public void setBeginningPartOfAudioFiles(
			List<AudioFile> beginningPartOfAudioFiles) {
		this.beginningPartOfAudioFiles = beginningPartOfAudioFiles;
	}

	public boolean isBookPartiallyInitialized() {
		return isBookPartiallyInitialized;
	}

	public void setBookPartiallyInitialized(boolean isBookPartiallyInitialized) {
		this.isBookPartiallyInitialized = isBookPartiallyInitialized;
	}

	public boolean isCurrentSmilFileProcessCompletedIntentReceived() {
		return isCurrentSmilFileProcessCompletedIntentReceived;
	}

	public void setCurrentSmilFileProcessCompletedIntentReceived(
			boolean isCurrentSmilFileProcessCompletedIntentReceived) {
		this.isCurrentSmilFileProcessCompletedIntentReceived = isCurrentSmilFileProcessCompletedIntentReceived;
	}

	public boolean isForwardSmilFileProcessCompletedIntentReceived() {
		return isForwardSmilFileProcessCompletedIntentReceived;
	}

	public void setForwardSmilFileProcessCompletedIntentReceived(
			boolean isForwardSmilFileProcessCompletedIntentReceived) {
		this.isForwardSmilFileProcessCompletedIntentReceived = isForwardSmilFileProcessCompletedIntentReceived;
	}

	public boolean isBackwardSmilFileProcessCompletedIntentReceived() {
		return isBackwardSmilFileProcessCompletedIntentReceived;
	}

	public void setBackwardSmilFileProcessCompletedIntentReceived(
			boolean isBackwardSmilFileProcessCompletedIntentReceived) {
		this.isBackwardSmilFileProcessCompletedIntentReceived = isBackwardSmilFileProcessCompletedIntentReceived;
	}

	public boolean isNCXSmilFileProcessCompletedIntentReceived() {
		return isNCXSmilFileProcessCompletedIntentReceived;
	}

	public void setNCXSmilFileProcessCompletedIntentReceived(
			boolean isNCXSmilFileProcessCompletedIntentReceived) {
		this.isNCXSmilFileProcessCompletedIntentReceived = isNCXSmilFileProcessCompletedIntentReceived;
	}

	public void setAudioControl(AudioPlayerControl audioControl) {
		mAudioPlayerControl = audioControl;
	}

	/**
	 * parse Bopf file into its in-memory objects.
	 */
	private void parseBopfFile() {
		// Unlike the OPF, AO and PPF steps, a BOPF failure is only logged, so a non-audio book can
		// end with bopfFile null and no exception.
		try {
			BopfFileParser fileParser = new BopfFileParser();
			bopfFile = fileParser.parse(AppUtils.getBopfFile(this.getBookId()));
			log.debug("Successfully parsed bopf file");
		} catch (Exception e) {
			log.error(
					"error occurred while parsing BOPF file for bookId:"
							+ this.getBookId(), e);
		}

	}

}
