package gov.welbelio.nls.dtb.audio;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import gov.welbelio.nls.dtb.model.NavUtteranceFile;
import gov.welbelio.nls.dtb.parser.NavClassUtteranceParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.audio.AudioPlayerState;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.BookSkippableElementsEnum;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.NavHolder;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.model.ReadingPos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screens' handle on the playback engine: book set-up, position and navigation, play
 * and sound settings, bookmarks and the foreground notification all go through one PlaybackEngine.
 * The engine's progress reports are sent on as AUDIO_PLAYBACK_PROGRESS broadcasts.
 */
public class AudioPlayerControl {

	private static final String AUDIO_PLAYBACK_PROGRESS = "gov.welbelio.nls.dtb.service.AudioPlayerControl.AUDIO_PLAYBACK_PROGRESS";
	private static final String UPDATE_PROGRESS = "gov.welbelio.nls.dtb.service.AudioPlayerControl.UPDATE_PROGRESS";
	private static final String UTTERANCE_FILE_NAME = "nav-class-utterance.xml";
	/**
	 * Size of a fixed skip, and of each added step while a skip button is held.
	 */
	private static final int FIXED_SKIP_MS = 5000;
	private static final int HELD_STEP_INTERVAL_MS = 1000;
	private static final int NEXT_MULTIPLE = 1;
	private static final int PREVIOUS_MULTIPLE = 2;
	private static final int FORWARD_INCREASING = 3;
	private static final int REVERSE_INCREASING = 4;

	private static AudioPlayerControl currentAudioPlayerControl;
	private static BeepPlayer beepPlayer;

	public TextToSpeech textToSpeech;

	private final Context mContext;
	private final PlaybackEngine mPlaybackEngine;
	private boolean verbose = true;
	private NavUtteranceFile navUtteranceFile;
	private final Handler mHeldHandler = new Handler(Looper.getMainLooper());
	private Runnable mHeldAction;
	private int mHeldType;

	/**
	 * Starts and binds the engine's service; waitTillAudioServiceConnected must return before the
	 * book is set up.
	 */
	public AudioPlayerControl(Context context, Activity activity) {
		mContext = context;
		mPlaybackEngine = new PlaybackEngine(context);
		mPlaybackEngine.setOnPlaybackEngineListener(new PlaybackEngine.PlaybackEngineListener() {
			@Override
			public void connected() {
			}

			@Override
			public void didFinishWithResult(Long result) {
			}

			@Override
			public void updateProgress(AudioPlayerState aps) {
				Intent intent = new Intent(AUDIO_PLAYBACK_PROGRESS);
				intent.setPackage(mContext.getPackageName());
				intent.putExtra(UPDATE_PROGRESS, aps);
				mContext.sendBroadcast(intent);
			}
		});
		currentAudioPlayerControl = this;
	}

	public static AudioPlayerControl getCurrentAudioPlayerControl() {
		return currentAudioPlayerControl;
	}

	public static void setAudioPlayerControl(AudioPlayerControl audioPlayerControl) {
		currentAudioPlayerControl = audioPlayerControl;
	}

	public static void initBeepPlayer(Context context, int beepId, int dullBeepId, int doubleBeepId) {
		beepPlayer = new BeepPlayer(context, beepId, dullBeepId, doubleBeepId);
	}

	public static void beep() {
		if (beepPlayer != null)
			beepPlayer.doBeep();
	}

	public static void doubleBeep() {
		if (beepPlayer != null)
			beepPlayer.doDoubleBeep();
	}

	public static void dullBeep() {
		if (beepPlayer != null)
			beepPlayer.doDullBeep();
	}

	// Book set-up

	/**
	 * Blocks until the engine's service is bound, so it must not run on the main thread.
	 */
	public void waitTillAudioServiceConnected() {
		mPlaybackEngine.bmWaitTillAudioServiceConnected();
	}

	/**
	 * The engine reads the whole book from its folder (OPF, AO and PPF, every SMIL file, NCX) and
	 * hands all its audio files to the player, so the parts the screen parses later add nothing.
	 */
	public void initializeWithPartialBook(String bookId, boolean facade, ArrayList<AudioFile> audioFiles)
			throws DTBPlayFileInitializationException {
		if (!mPlaybackEngine.initializeWithBook(bookId, AppUtils.getBookAbsolutePath(bookId),
				SecurityUtil.retrieveRSAPrivateKey(mContext), SecurityUtil.getRSAPrivateKeyName(mContext), facade)) {
			throw new DTBPlayFileInitializationException("Unable to initialize the book " + bookId);
		}
	}

	public void addAudioFilesToBeginningOfPartialBook(ArrayList<AudioFile> audioFiles)
			throws DTBPlayFileInitializationException {
		mPlaybackEngine.bmAddAudioFilesToBeginningOfPartialBook(audioFiles);
	}

	public void addAudioFilesToEndOfPartialBook(ArrayList<AudioFile> audioFiles)
			throws DTBPlayFileInitializationException {
		mPlaybackEngine.bmAddAudioFilesToEndOfPartialBook(audioFiles);
	}

	public void finishedAddingPartialAudioFiles() throws DTBPlayFileInitializationException {
		mPlaybackEngine.bmFinishedAddingPartialAudioFiles();
	}

	public void markBookInitializationCompleted() {
		mPlaybackEngine.bmMarkBookInitializationCompleted();
	}

	// Position and navigation

	public List<NavLevel> getJumpByLevels() {
		return mPlaybackEngine.bmGetJumpByLevels();
	}

	public BookSkippableElementsEnum getSkippableElementStatus() throws DTBPositionException {
		return mPlaybackEngine.bmGetSkippableElementStatus();
	}

	public void setEnableSkip(boolean enableSkip) {
		mPlaybackEngine.bmSetEnableSkip(enableSkip);
	}

	public long getBookTotalTimeInMS() {
		return mPlaybackEngine.bmGetBookTotalTimeInMS();
	}

	public ReadingPos getPosition() {
		return mPlaybackEngine.getPosition();
	}

	public void setAbsolutePosition(long positionMS) {
		mPlaybackEngine.bmSetAbsolutePosition(positionMS);
	}

	public void setRelativePosition(long relPositionMS) throws DTBPositionException {
		mPlaybackEngine.bmSetRelativePosition(relPositionMS);
	}

	public boolean isEndOfBook() throws DTBPlayFileInitializationException {
		return mPlaybackEngine.bmIsEndOfBook();
	}

	/**
	 * Moves to the clip position without playing; a position the book lacks goes to its start.
	 */
	public void setPlayerPosition(String audioFileName, int positionMS) {
		mPlaybackEngine.bmSetPosition(audioFileName, positionMS);
	}

	public NavHolder getCurrentReadingNavElement(NavLevel level) {
		return mPlaybackEngine.bmGetCurrentReadingNavElement(level, getPosition());
	}

	/**
	 * @return the SMIL file holding the position, without its "#id", or null if none does
	 */
	public String getSmilFileName(ReadingPos readingPos) {
		String smilFileNameWithId = mPlaybackEngine.bmGetSmilFileNameWithId(readingPos);
		if (smilFileNameWithId == null || smilFileNameWithId.indexOf('#') < 0)
			return smilFileNameWithId;
		return smilFileNameWithId.substring(0, smilFileNameWithId.indexOf('#'));
	}

	/**
	 * The spoken label of the new place is played only when asked for and verbosity is not low.
	 */
	public NavHolder next(NavLevel level, boolean giveFeedback) {
		return mPlaybackEngine.nextOne(level, giveFeedback && verbose);
	}

	public NavHolder previous(NavLevel level) {
		return mPlaybackEngine.previousOne(level, verbose);
	}

	public void startNextMultiple(final NavLevel level) {
		startHeldAction(NEXT_MULTIPLE, new Runnable() {
			public void run() {
				next(level, false);
			}
		});
	}

	public boolean stopNextMultiple() {
		return stopHeldAction(NEXT_MULTIPLE);
	}

	public void startPreviousMultiple(final NavLevel level) {
		startHeldAction(PREVIOUS_MULTIPLE, new Runnable() {
			public void run() {
				mPlaybackEngine.previousOne(level, false);
			}
		});
	}

	public boolean stopPreviousMultiple() {
		return stopHeldAction(PREVIOUS_MULTIPLE);
	}

	/**
	 * Each step skips FIXED_SKIP_MS further than the one before.
	 */
	public void startForwardIncreasing() {
		startHeldAction(FORWARD_INCREASING, new Runnable() {
			int skipMS = 0;

			public void run() {
				mPlaybackEngine.forward(skipMS += FIXED_SKIP_MS);
			}
		});
	}

	public boolean stopForwardIncreasing() {
		return stopHeldAction(FORWARD_INCREASING);
	}

	public void startReverseIncreasing() {
		startHeldAction(REVERSE_INCREASING, new Runnable() {
			int skipMS = 0;

			public void run() {
				mPlaybackEngine.reverse(skipMS += FIXED_SKIP_MS);
			}
		});
	}

	public boolean stopReverseIncreasing() {
		return stopHeldAction(REVERSE_INCREASING);
	}

	public void forwardFixed() {
		mPlaybackEngine.forward(FIXED_SKIP_MS);
	}

	public void reverseFixed() {
		mPlaybackEngine.reverse(FIXED_SKIP_MS);
	}

	/**
	 * Runs the step now and then every HELD_STEP_INTERVAL_MS on the main thread, until stopped.
	 */
	private void startHeldAction(int type, final Runnable step) {
		stopHeldAction(mHeldType);
		mHeldType = type;
		mHeldAction = new Runnable() {
			public void run() {
				step.run();
				mHeldHandler.postDelayed(this, HELD_STEP_INTERVAL_MS);
			}
		};
		mHeldHandler.post(mHeldAction);
	}

	/**
	 * @return true if the held action of this type was running
	 */
	private boolean stopHeldAction(int type) {
		if (mHeldAction == null || mHeldType != type)
			return false;
		mHeldHandler.removeCallbacks(mHeldAction);
		mHeldAction = null;
		return true;
	}

	public NcxFile getNavigableBook() {
		return mPlaybackEngine.bmGetNavigableBook();
	}

	public String getToneLevel() {
		return mPlaybackEngine.getToneLevel();
	}

	/**
	 * The utterance that nav-class-utterance.xml gives the nav class of the level at the reading
	 * position, or the level's name when it gives none.
	 */
	public String getUserSelectedLevelUtteranceText(NavLevel level) throws IOException {
		if (navUtteranceFile == null) {
			navUtteranceFile = new NavClassUtteranceParser().parse(mContext.getAssets().open(UTTERANCE_FILE_NAME));
		}
		String className = mPlaybackEngine.bmGetUserSelectedLevelNavClassName(level, getPosition());
		String utterance = (className == null) ? null : navUtteranceFile.getUtterance(className);
		return (utterance == null) ? level.getLevelName() : utterance;
	}

	// Playing

	/**
	 * @return false at the end of the book, where nothing is played
	 */
	public boolean play() {
		return mPlaybackEngine.play();
	}

	public void playAtBeginning() throws DTBPlayFileInitializationException {
		mPlaybackEngine.bmPlayAtBeginning();
	}

	public void playAtReadingPosition(String audioFileName, int positionMS)
			throws DTBPlayFileInitializationException, DTBPositionException {
		mPlaybackEngine.bmPlayFile(audioFileName, positionMS);
	}

	public boolean playAtNavPoint(String smilFileNameWithId) {
		return mPlaybackEngine.playAtNavPoint(smilFileNameWithId);
	}

	public boolean playAtBookmark(Bookmark bookmark) {
		return mPlaybackEngine.playAtBookmark(bookmark);
	}

	public void stop() {
		mPlaybackEngine.stop();
	}

	public void stopAudioPlayerControl() {
		mPlaybackEngine.bmStopAudioPlayerControl();
	}

	public boolean isPlaying() {
		return mPlaybackEngine.isPlaying();
	}

	// Sound

	/**
	 * @param percent speed in percent, 100 being normal
	 */
	public void setRate(int percent) {
		setRate(percent / 100f);
	}

	public void setRate(float rate) {
		mPlaybackEngine.setPlaybackSpeed(rate);
	}

	public boolean setTone(int tone) {
		return mPlaybackEngine.setTone(tone);
	}

	public void setVolume(float volume) {
		mPlaybackEngine.setVolume(volume);
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	// Bookmarks, notification and service

	/**
	 * @return one of the BookmarkService.BOOKMARK_* result codes
	 */
	public String createBookmark(boolean isUserBookmark) throws Exception {
		return mPlaybackEngine.bmCreateBookmark(isUserBookmark);
	}

	public void startForeground(int id, Notification notification) {
		mPlaybackEngine.serviceStartForeground(id, notification);
	}

	public void stopForeground(boolean removeNotification) {
		mPlaybackEngine.serviceStopForeground(removeNotification);
	}

	public void unbindService(Context context) {
		mPlaybackEngine.bmUnbindService(context);
	}
}
