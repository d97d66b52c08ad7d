/*
 * Runs the audio book player screen. It builds the control panel and turns taps, long presses,
 * notification buttons and broadcasts into calls on the static AudioPlayerControl, then shows
 * position, tone, speed and sleep state in the views. setBookInfoData loads a book by running
 * setBookInfo on a worker thread. PlayBroadcastReceiver then reacts to parsing status values and
 * moves the BookPlayHolder from partially to completely initialized; most controls only alert
 * until then. Per-book tone, speed, skip and jump level live in a Bookplaystate row, and the
 * reading position is written through BookReadingService on pause, stop and progress broadcasts.
 * Three java.util.Timer families run off the UI thread (held buttons, a 100 ms duration timer, a
 * one-second sleep timer) and post view work back with runOnUiThread.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.play.NcxFileProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileBackwardProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileCurrentProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileForwardProcessingTask;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.audio.AudioPlayerState;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.BookSkippableElementsEnum;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.LevelTypeEnum;
import gov.welbelio.nls.playbackengine.model.NavElement;
import gov.welbelio.nls.playbackengine.model.NavHolder;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.model.SmilFile;
import gov.welbelio.nls.playbackengine.service.BookmarkService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The book player screen.
 *
 * Displays the user interface for audio playback and handles user controls related to playback.
 * Book playback commands are sent to the AudioPlayerControl.
 *
 * Playback screen for an audio book. It handles audio focus changes and text-to-speech init. The
 * static fields below are shared by every instance, so the last book set up overwrites them.
 */
public class PlayAudioFragment extends Fragment implements
		AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener {

	/**
	 * Argument keys for the fragment's Bundle. newInstance and onCreate write and read the same
	 * literal strings, "param1" for the book id and "param2" for the autostart flag, so changing
	 * these constants alone would not change the keys actually used.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	public static final Log4jHelper log = Log4jHelper.getLog4JLogger("PlayAudioFragment");
	/**
	 * Static, so the timer tasks and the static helpers can reach a context. onStart fills it only
	 * when it is still null, while initViews overwrites it with the current activity each time the
	 * views are rebuilt.
	 */
	private static Context mContext;

	// used to acuire the onclick from the user
	private int mSingleClickCount = 0;

	/**
	 * Message ids handled by mHandler. The first tap on the tone/rate button posts MSG_SINGLE_TAP
	 * delayed by DOUBLE_CLICK_TIME_DELTA; a second tap within that 500 ms removes the pending
	 * single tap and sends MSG_DOUBLE_TAP at once.
	 */
	private static final int MSG_SINGLE_TAP = 0x384;
	private static final int MSG_DOUBLE_TAP = 0x385;
	private static final long DOUBLE_CLICK_TIME_DELTA = 500;

	/**
	 * Set in initViews. requestAudioFocus and releaseAudioFocus skip their work while it is still
	 * null.
	 */
	AudioManager am;
	/**
	 * Holds Configuration.orientation. Several label builders compare it with 1, the value of
	 * ORIENTATION_PORTRAIT, to put a newline (portrait) or a tab (landscape) between the label and
	 * its number.
	 */
	private int displayMode;

	/**
	 * Request codes stored in navigationRequestCode before a sub-activity is launched, because the
	 * ActivityResult launcher returns no code of its own. navigationInfo writes the literals 10,
	 * 12 and 11, which equal the bookmark, page and navigable-book constants. RecentlyRead writes
	 * 23, and only that value lets RecentlyReadOnActivityResult switch books.
	 */
	private static final int RECENTLY_READ_REQUEST_CODE = 23;
	private static final int BOOKMARK_REQUEST_CODE = 10;
	private static final int NAVIGABLE_BOOK_REQUEST_CODE = 11;
	private static final int PAGE_REQUEST_CODE = 12;

	/**
	 * Same prefix that navigationSelection builds inline before speaking the newly chosen jump
	 * level.
	 */
	static final String STATIC_UTTERANCE_TEXT = "Move by ";

	/**
	 * Static registry from book id to the fragment showing it. setBookInfoData removes this
	 * fragment's old entry before putting the new id, onDestroy removes the entry, and
	 * finishActivity replaces the whole map. isRunning, getPlayingBookId and stopPlayingBookId
	 * read it.
	 */
	private static HashMap<String, PlayAudioFragment> runningActivities = new HashMap<String, PlayAudioFragment>();

	TextToSpeech mTextToSpeech;
	/**
	 * Host activity, cast in onAttach. Used to fetch the media session, to report that a
	 * sub-activity was opened, and to hand over a book chosen from the recently read list.
	 */
	PlayFragment.ActivityCallback mCallback;
	private RemoteViews remoteViews;
	/**
	 * Code of the sub-activity launched last. onActivityResult passes it on to
	 * RecentlyReadOnActivityResult, which checks it against RECENTLY_READ_REQUEST_CODE.
	 */
	public int navigationRequestCode;
	/**
	 * Parsing and initialization state of the current book, replaced on every setBookInfo. Its
	 * partially and completely initialized flags gate almost every control in this class.
	 */
	private BookPlayHolder mHolder;
	/**
	 * When true, the next performAutoPlay starts playback, and performAutoPlay clears it at its
	 * end in every branch. navigationInfo sets it before pausing so that playback can resume when
	 * the user returns.
	 */
	private boolean autoPlay;
	protected UserActivityService mUserActivityService;
	/**
	 * Whether skippable book elements are skipped. It mirrors playstate.isSkippable and is pushed
	 * to the player with setEnableSkip whenever the two differ.
	 */
	boolean skippable = true;

	/**
	 * Elapsed and total book time cached from the player. The total stays 0 until a progress
	 * broadcast or restoreBookPosition fills it, and setSleepTimer refuses to start while it is 0.
	 */
	long mBookProgressInMS;
	long mBookTotalTimeInMS;
	/**
	 * Book id taken from the fragment arguments. initViews loads it only while mBookId is still
	 * null.
	 */
	protected String mArgBookId = null;
	protected String mBookId;
	/**
	 * Static snapshot of the book on screen, written by setStaticBookInfo. onDestroy clears all
	 * five fields, but only when the destroyed fragment's mBookId equals currentBookId.
	 */
	public static String currentBookId = "";
	public static String currentPlayTitle = "";
	public static String currentPlayTime = "";
	public static String currentBookFormat = "";
	public static String currentBookType = "";
	/**
	 * Wall-clock time of the last pause. PlayBroadcastReceiver resumes playback when the screen
	 * turns off less than 990 ms after this time.
	 */
	long pauseTime = 0;

	/**
	 * Levels the user can jump by, fetched from the player once the book is completely
	 * initialized. It stays null before that, so getUserSelectedLevel and setLevel, which index
	 * into it, need a fully initialized book.
	 */
	List<NavLevel> jumpByLevels = null;

	/**
	 * Duration timer that refreshes the elapsed time every 100 ms. durationLockObj keeps
	 * updateDuration calls from the timer thread and from UI callers from running at the same
	 * time.
	 */
	public Timer durationTimer = null;
	private DurationTimerTask durationTimerTask = null;
	private Object durationLockObj = new Object();
	/**
	 * Sleep timer that ticks once a second. sleepTimerSelection is the option the next sleep
	 * button press will choose: 0 to 3 are 15, 30, 45 and 60 minutes, 4 is the end of the current
	 * segment, 5 is off.
	 */
	public Timer sleepTimer = null;
	private SleepTimerTask sleepTimerTask = null;
	private int sleepTimerSelection = 0;

	/**
	 * Static record of whether playback was running when audio focus was lost, so that a later
	 * focus gain knows whether to resume.
	 */
	private static boolean wasPlayingAudio = false;
	public static long resumeTime = 0;

	protected String mBookType;
	protected String mBookFormat;

	private String mBookTitle;

	SmilFileCurrentProcessingTask smilFileCurrentProcessingTask;
	SmilFileForwardProcessingTask smilFileForwardProcessingTask;
	SmilFileBackwardProcessingTask smilFileBackwardProcessingTask;

	// Background processing of the NCX and SMIL files.
	NcxFileProcessingTask ncxProcessingTask;

	BookReadingService mBookReadingService = null;
	private FrameLayout mRootView;
	TextView navigation_location = null;
	TextView navigation_location_type = null;
	TextView play_duration = null;
	ImageView play_duration_bookmark = null;
	Button navigation = null;
	Button navigation_selection = null;
	Button toneRateButton = null;
	TextView sleepText = null;
	ImageButton sleepBtn = null;
	LinearLayout mPlayerLayout;
	TextView mTextViewBookTitle;

	Button play_pause = null;
	Bookplaystate playstate;
	ImageButton increaseButton = null;
	ImageButton decreaseButton = null;
	SeekBar play_progress = null;
	/**
	 * Set just before programmatic setProgress calls and on navigation clicks, so that
	 * onProgressChanged ignores the next change that does not come from the user instead of
	 * seeking.
	 */
	Boolean playProgressIgnoreChange = false;
	Vibrator vibrator = null;

	/**
	 * Index into jumpByLevels. It is -1 until a level is chosen, and while it is -1
	 * updateReadingPosition saves the default level instead.
	 */
	int navLevelPosition = -1;

	/**
	 * Held-button timers fire at once and then every 1000 ms. Each task acts on its second run,
	 * about one second after the finger goes down, so a shorter press counts as a single click.
	 */
	int startTime = 0;
	int timeInterval = 1000;
	int currentRateValueIndex = 1;

	/**
	 * This fragment's own record of whether audio is playing. playPause and playAtPosition toggle
	 * it, and several callers check it together with AudioPlayerControl.isPlaying.
	 */
	boolean isPlaying = false;
	/* true is tone, false is speed */
	boolean toneRateButtonState = true;
	/**
	 * Set when focus is granted and cleared on every loss, so requestAudioFocus does not ask again
	 * while focus is held.
	 */
	private boolean audioFocused = false;
	/**
	 * True until the first onResume, which then skips performAutoPlay.
	 * RecentlyReadOnActivityResult sets it again when a different book is chosen.
	 */
	private boolean recentlyChanged = true;
	/**
	 * Notification passed to AudioPlayerControl.startForeground. pendingIntent also serves as the
	 * marker that a notification exists: stopNotification clears it, and play paths rebuild the
	 * notification whenever it is null.
	 */
	private Notification notification;
	private NotificationCompat.Builder notificationBuilder;
	private PendingIntent pendingPlayPauseIntent;
	private PendingIntent pendingIntent;
	private PendingIntent pendingFastForwardIntent;
	private PendingIntent pendingRewindIntent;
	/**
	 * Taken from the host activity the first time a media-style notification is built, then reused
	 * for metadata and playback state.
	 */
	MediaSessionCompat mediaSession;

	/**
	 * Set after next or prev returned formatted navigation text. The following setLocationTitle
	 * then leaves the title alone once and clears the flag.
	 */
	boolean delayUpdatingLocationTitle = false;
	/* true when receiver associated but not unregistered(detached) */
	boolean isRecieverRegistered = false;

	/**
	 * Both receivers are registered in initViews with RECEIVER_NOT_EXPORTED. The first handles
	 * screen on/off and parsing progress, the second playback progress and the three notification
	 * buttons.
	 */
	PlayBroadcastReceiver playBroadcastReceiver = new PlayBroadcastReceiver();
	AudioPlaybackProgressReceiver audioPlaybackProgressReceiver = new AudioPlaybackProgressReceiver();
	boolean firstBookSelected = false;
	/**
	 * When true, onResume takes tone and speed straight from the global preferences instead of
	 * from the book's playstate.
	 */
	boolean overrideSettings = false;
	/**
	 * Last seen global and per-book tone and speed. onResume compares the globals with playstate
	 * to adopt a value that was changed on another screen.
	 */
	private int prevGlobalTone = 0;
	private int prevGlobalSpeed = 100;
	private int prevtone = 0;
	private int prevspeed = 100;

	/**
	 * Static flag shared by all four held-button timers. Release, cancel or any new action clears
	 * it, so a timer run that arrives late does nothing.
	 */
	public static boolean isProgressRequestStillGood = false;
	private ReadingPos savedReadingPos = null;

	/**
	 * Control for playing a book's file
	 * Shared by all instances and may be null during initial load, so callers check it.
	 */
	public static AudioPlayerControl mAudioPlayerControl = null;
	/**
	 * Saved and restored around the tone and speed restore in PlayBroadcastReceiver.
	 */
	private boolean quietMode = false;
	/**
	 * Set on every playPause. When the book finishes initializing it decides whether the saved
	 * position is restored or the user's earlier play press is kept, and it is reset there.
	 */
	private boolean playPausePressed = false;
	/**
	 * Set when focus is lost for good or for a while. onAudioFocusChange resumes on gain only
	 * while this flag and wasPlayingAudio are both true.
	 */
	private boolean audioFocusResumeOnGain = false;
	private AudioFocusRequest mAudioFocusRequest = null;
	/**
	 * Default text and background colors. populateViewForOrientation replaces them for each of the
	 * four recognized contrast settings.
	 */
	private int mContrastTextColor = Color.BLACK;
	private int mContrastBackgroundColor = Color.WHITE;

	/**
	 * Static timer for whichever held button is down. Every ACTION_DOWN replaces it, so only the
	 * latest press can be cancelled through this field.
	 */
	public static Timer timer = null;
	/**
	 * True while the user drags the seek bar. Meanwhile the duration timer does not move the thumb
	 * and updateTotalPlayback leaves the bar alone.
	 */
	boolean seekBarTrackingTouch = false;
	/**
	 * Cleared in onStart and set at the end of onResume.
	 */
	public boolean isResumed = false;
	/**
	 * Set from outside so that the next onResume behaves like a return from a sub-activity and
	 * skips the automatic five-second rewind.
	 */
	public boolean parentResume = false;

	/**
	 * Task for a held previous button. The timer starts at 0 ms and repeats every 1000 ms, so
	 * counter becomes 2 on the first run and 3 on the second. Multiple-previous therefore starts
	 * about one second into the hold and is never started twice by the same task.
	 */
	class MultiplePreviousTimerTask extends TimerTask {
		int counter = 1;

		@Override
		public void run() {

			counter++;
			if (counter == 3) {// for skipping 2 pulsation and start multiple
								// skips in pulsation
				if (isProgressRequestStillGood) {
					isProgressRequestStillGood = true;
					// Views must be changed on the UI thread, so the step is posted there.
					// getActivity() must still return an activity at that moment.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Jumps by the level shown on the navigation selection button, then
							// refreshes the location title.
							NavLevel userSelectedLevel = getUserSelectedLevel();
							mAudioPlayerControl
									.startPreviousMultiple(userSelectedLevel);
							setLocationTitle();
						}
					});
				}
			}
		}
	}

	/**
	 * Start rewinding
	 * 
	 */
	class RewindTimerTask extends TimerTask {
		/**
		 * Same one-second hold threshold as the previous-button task. After it is reached, reverse
		 * seeking speeds up until stopReverseIncreasing is called.
		 */
		int counter = 1;

		@Override
		public void run() {
			counter++;
			if (counter == 3) {
				if (isProgressRequestStillGood) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mAudioPlayerControl.startReverseIncreasing();
						}
					});
				}
			}
		}
	}

	/**
	 * Start fast forwarding
	 * 
	 */
	class FastForwardTimerTask extends TimerTask {
		/**
		 * Forward counterpart of RewindTimerTask. Forward seeking speeds up from the second run
		 * until stopForwardIncreasing.
		 */
		int counter = 1;

		@Override
		public void run() {
			counter++;
			if (counter == 3) { // for skipping 2 pulsation
				if (isProgressRequestStillGood) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mAudioPlayerControl.startForwardIncreasing();
						}
					});
				}
			}
		}
	}

	/**
	 * One click listener serves every button and dispatches by view id. An exception from any
	 * action is logged here rather than thrown.
	 */
	private View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {

				switch (v.getId()) {
					// Records a user action, so a later automatic five-second rewind may apply. It
					// then stops any held action and toggles playback.
					case R.id.play_pause:
						changeContentOperated();
						playBeep();
						stopAnyPendingHeldActions(true);
						playPause(false);
						break;
					case R.id.sleepBtn:
						playBeep();
						setSleepTimer();
						break;
					case R.id.bookmark:
						playBeep();
						stopAnyPendingHeldActions(true);
						bookmark();
						break;
					// Increase and decrease share changeToneOrSpeed, which reads
					// toneRateButtonState to decide between tone and speed.
					case R.id.increaseButton:
						changeToneOrSpeed(v.getId());

						break;
					// for navigation
					case R.id.navigation:
						// Opens the navigation list. playProgressIgnoreChange makes the next
						// non-user seek bar change leave the playback position alone.
						playBeep();
						stopAnyPendingHeldActions(true);
						navigationInfo();
						playProgressIgnoreChange = true;
						break;
					// navigation type selection button
					case R.id.navigation_info:
						playBeep();
						stopAnyPendingHeldActions(true);
						navigationSelection();
						break;
					case R.id.decreaseButton:
						changeToneOrSpeed(v.getId());

						break;
					// The jump, rewind and fast forward clicks only act with accessibility on.
					// With it off, their touch listeners already handled the press and the click
					// returns here before anything else.
					case R.id.jump_rewind:
						changeContentOperated();
						if (!AppUtils.isAccessibilityEnabled(getActivity())) {
							return;
						}
						// check if beep on/off value is set to ON beep
						if (PreferenceConnector.readBoolean(getActivity(),
								"beep_value", false)) {
							playBeep();
						}
						// After the jump, a current-segment sleep timer is told to measure its end
						// again from the new place.
						stopAnyPendingHeldActions(true);
						prev();
						if (sleepTimerTask != null) {
							sleepTimerTask.resetSleepTime();
						}
						break;
					case R.id.rewind:
						changeContentOperated();
						if (!AppUtils.isAccessibilityEnabled(getActivity())) {
							return;
						}
						// check if beep on/off value is set to ON beep
						if (PreferenceConnector.readBoolean(getActivity(),
								"beep_value", false)) {
							playBeep();
						}
						stopAnyPendingHeldActions(true);
						rewind();
						if (sleepTimerTask != null) {
							sleepTimerTask.resetSleepTime();
						}
						break;
					case R.id.jump_fast_forward:
						changeContentOperated();
						if (!AppUtils.isAccessibilityEnabled(getActivity())) {
							return;
						}
						// check if beep on/off value is set to ON beep
						if (PreferenceConnector.readBoolean(getActivity(),
								"beep_value", false)) {
							playBeep();
						}
						stopAnyPendingHeldActions(true);
						next();
						if (sleepTimerTask != null) {
							sleepTimerTask.resetSleepTime();
						}
						break;
					case R.id.fast_forward:
						changeContentOperated();
						if (!AppUtils.isAccessibilityEnabled(getActivity())) {
							return;
						}
						// check if beep on/off value is set to ON beep
						if (PreferenceConnector.readBoolean(getActivity(),
								"beep_value", false)) {
							playBeep();
						}
						stopAnyPendingHeldActions(true);
						fastForward();
						if (sleepTimerTask != null) {
							sleepTimerTask.resetSleepTime();
						}
						break;
					case R.id.go_back:
						playBeep();
						stopAnyPendingHeldActions(true);
						break;
					// Counts taps. The first one schedules MSG_SINGLE_TAP in 500 ms, and a second
					// one before that removes it and sends MSG_DOUBLE_TAP at once. Example: taps
					// at 0 and 300 ms give one double tap; taps at 0 and 700 ms give two single
					// taps.
					case R.id.tone_rate_button:
						mSingleClickCount++;
						mHandler.removeMessages(MSG_SINGLE_TAP);
						if (mSingleClickCount == 1) {
							// single click delayed by 500ms to wait for double
							// clicks are not detected
							mHandler.sendMessageDelayed(
									mHandler.obtainMessage(MSG_SINGLE_TAP),
									DOUBLE_CLICK_TIME_DELTA);
						} else {
							mSingleClickCount = 0;
							// Double click detected
							mHandler.removeMessages(MSG_DOUBLE_TAP);
							mHandler.sendMessage(
									mHandler.obtainMessage(MSG_DOUBLE_TAP));
						}
						break;

					default:
						break;
				}
			} catch (Exception ex) {
				log.error(
						"Error occured during onclick() :" + ex.getMessage(),
						ex);
			}

		}
	};

	/**
	 * Touch listener that can also drop its own pending timer, so cancelAllOnTouchTimers can stop
	 * every held-button action the same way.
	 */
	interface LongTouchListener extends View.OnTouchListener {
		void cancelTimer();
	}

	/**
	 * Fast forward button. Pressing starts FastForwardTimerTask. If the button is released before
	 * the task acted, stopForwardIncreasing returns false and one fixed forward step is taken
	 * instead.
	 */
	private LongTouchListener jumpFastForwardOnTouchListener = new LongTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					((MainActivity) getActivity()).enablePaging(false);
					playBeep();
					log.debug("Forward button down");
					// Held actions need the fully parsed book. Otherwise only an alert is shown,
					// and ACTION_UP also does nothing.
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						stopAnyPendingHeldActions(true);
						changeContentOperated();
						isProgressRequestStillGood = true;
						timer = new Timer();
						timer.schedule(new FastForwardTimerTask(), startTime, timeInterval);
					} else {
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_fully_initialized);
					}
					break;
				case MotionEvent.ACTION_UP:
					((MainActivity) getActivity()).enablePaging(true);
					log.debug("Forward button up");
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						// The flag is cleared before the timer is cancelled so a run already in
						// progress does not start a held action after release.
						isProgressRequestStillGood = false;
						timer.cancel();
						if (!mAudioPlayerControl.stopForwardIncreasing()) {
							mAudioPlayerControl.forwardFixed();
						}
						setLocationTitle();
						if (sleepTimerTask != null) {
							sleepTimerTask.resetSleepTime();
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					((MainActivity) getActivity()).enablePaging(true);
					cancelTimer();
					break;
			}

			// Returning true consumes the touch, so no click follows while accessibility is on.
			// With it off, the click still fires but the shared click listener returns early for
			// this button.
			return AppUtils.isAccessibilityEnabled(getActivity());
		}

		@Override
		public void cancelTimer() {
			// Used for ACTION_CANCEL and by cancelAllOnTouchTimers. Does nothing until some press
			// has created the shared timer.
			if (timer != null) {
				isProgressRequestStillGood = false;
				timer.cancel();
				if (mAudioPlayerControl != null) {
					mAudioPlayerControl.stopForwardIncreasing();
				}
			}
		}
	};


	/**
	 * Rewind counterpart: a short press gives one reverseFixed step, a hold gives ever faster
	 * reverse seeking until release.
	 */
	private LongTouchListener jumpRewindOnTouchListener = new LongTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					((MainActivity) getActivity()).enablePaging(false);
					playBeep();
					log.debug("Back button down");
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						stopAnyPendingHeldActions(true);
						changeContentOperated();
						isProgressRequestStillGood = true;
						timer = new Timer();
						timer.schedule(new RewindTimerTask(), startTime, timeInterval);
					} else {
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_fully_initialized);
					}
					break;
				case MotionEvent.ACTION_UP:
					((MainActivity) getActivity()).enablePaging(true);
					log.debug("Back button up");
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						isProgressRequestStillGood = false;
						timer.cancel();
						if (!mAudioPlayerControl.stopReverseIncreasing()) {
							mAudioPlayerControl.reverseFixed();
						}
						setLocationTitle();
						if (sleepTimerTask != null) {
							sleepTimerTask.resetSleepTime();
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					((MainActivity) getActivity()).enablePaging(true);
					cancelTimer();
					break;
			}

			return AppUtils.isAccessibilityEnabled(getActivity());
		}

		@Override
		public void cancelTimer() {
			if (timer != null) {
				isProgressRequestStillGood = false;
				timer.cancel();
				if (mAudioPlayerControl != null) {
					mAudioPlayerControl.stopReverseIncreasing();
				}
			}
		}
	};

	/**
	 * Previous button: a short press jumps back one unit of the selected level, a hold starts
	 * repeated backward jumps about a second in, which continue until release.
	 */
	private LongTouchListener multiplePreviousOnTouchListener = new LongTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					((MainActivity) getActivity()).enablePaging(false);
					log.debug("Previous button down");
					playBeep();
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						stopAnyPendingHeldActions(true);
						changeContentOperated();
						isProgressRequestStillGood = true;
						timer = new Timer();
						timer.schedule(new MultiplePreviousTimerTask(), startTime, timeInterval);
					} else {
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_fully_initialized);
					}
					break;
				case MotionEvent.ACTION_UP:
					((MainActivity) getActivity()).enablePaging(true);
					log.debug("Previous button up");
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						isProgressRequestStillGood = false;
						timer.cancel();
						// stopPreviousMultiple reports whether the held action had started. If it
						// had not, this was a short press and a single jump back is made.
						if (mAudioPlayerControl.stopPreviousMultiple()) {
							setLocationTitle();
						} else {
							NavLevel userSelectedLevel = getUserSelectedLevel();

							NavHolder nh = mAudioPlayerControl.previous(userSelectedLevel);
							// When the jump returned formatted navigation text, the title stays as
							// it is for one setLocationTitle call.
							if (nh != null && nh.getFormattedNavText() != null) {
								// the location title is updated later
								delayUpdatingLocationTitle = true;
							} else {
								setLocationTitle();
							}
						}
						if (sleepTimerTask != null) {
							sleepTimerTask.resetSleepTime();
						}
					}

					break;
				case MotionEvent.ACTION_CANCEL:
					((MainActivity) getActivity()).enablePaging(true);
					cancelTimer();
					break;
			}

			return AppUtils.isAccessibilityEnabled(getActivity());
		}

		@Override
		public void cancelTimer() {
			if (timer != null) {
				isProgressRequestStillGood = false;
				timer.cancel();
				if (mAudioPlayerControl != null) {
					mAudioPlayerControl.stopPreviousMultiple();
				}
			}
		}
	};

	/**
	 * param1 is the book id and param2 whether playback starts without a tap. onCreate reads both
	 * back and marks that a first book was chosen.
	 */
	public static PlayAudioFragment newInstance(String param1, Boolean param2) {

		PlayAudioFragment fragment = new PlayAudioFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		args.putBoolean("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(@NonNull  Context context) {
		super.onAttach(context);

		try {
			// The host must implement PlayFragment.ActivityCallback. Any other host fails here
			// with a ClassCastException.
			mCallback = (PlayFragment.ActivityCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(" must implement GetBookSelectedListener");
		}
	}

	@Override
	public void onCreate(@Nullable  Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional. Without them initViews falls back to the user's current reading
		// book.
		if (getArguments() != null) {
			mArgBookId = getArguments().getString("param1");
			autoPlay = getArguments().getBoolean("param2");
			firstBookSelected = true;
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull  Configuration newConfig) {
		// Rebuilds the layout for the new orientation. The fresh views know nothing of the book,
		// so the title, the tone/speed label and the jump level are set again below.
		super.onConfigurationChanged(newConfig);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup v = (ViewGroup) getView();
		populateViewForOrientation(inflater, v);
		
		displayMode = getResources().getConfiguration().orientation;
		
		if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio")) {
			
			try{
				
				// During the initial page load, mAudioPlayerControl and playstate
				// may still be null, so they are checked before use.
				if(mHolder.isBookCompletelyInitialized() && mAudioPlayerControl != null){
					
					stopAnyPendingHeldActions(false);
					setLocationTitleWithTotalPlayBack();
				}
				if(playstate != null){
					if (toneRateButtonState) {
						if(displayMode == Configuration.ORIENTATION_PORTRAIT) {
							toneRateButton.setText(getString(R.string.tone) + "\n" + getPrevLocalTone());
						}else {
							toneRateButton.setText(getString(R.string.tone) + "\t" + getPrevLocalTone());
						}
						toneRateButton.setContentDescription(getString(R.string.tone));
					} else {
						playstate.setSpeed(getPrevLocalSpeed());
						if(displayMode == Configuration.ORIENTATION_PORTRAIT) {
							toneRateButton.setText(getString(R.string.speed) + "\n" + getPrevLocalSpeed()+"%");
						} else {
							toneRateButton.setText(getString(R.string.speed) + "\t" + getPrevLocalSpeed()+"%");
						}
						toneRateButton.setContentDescription(getString(R.string.speed));
					}
				} else {
					toneRateButton.setText(getString(R.string.tone));
					toneRateButton.setContentDescription(getString(R.string.tone));
				}
				// Resets the jump level to the default, the first book level with level 1 when
				// there is one.
				setLevel(getDefaultNavLabel());
				
			}catch(Exception e){
				
				log.error("onConfigurationChanged():Error occurred while stopping the in-progress activities.",e);
			}
		}
	}

	@Override
	public void onResume() {
		// Views are rebuilt on every resume, so contrast and orientation changes made while away
		// take effect.
		super.onResume();

		LayoutInflater inflater = LayoutInflater.from(mContext);
		ViewGroup v = (ViewGroup) getView();
		populateViewForOrientation(inflater, v);
		
		if(playstate != null && mAudioPlayerControl != null){
			
			if (overrideSettings) {
				playstate.setSpeed(PreferenceConnector.readInteger(mContext, "speed_value", 100));
				playstate.setTone(PreferenceConnector.readInteger(mContext, "tone_value", 0));
			}else{
				
				// Apply settings for other button if a setting is changed from other locations.
				
				if(prevGlobalSpeed != getPlayStateSpeed()){
					prevspeed = getPlayStateSpeed();
					prevGlobalSpeed = getPlayStateSpeed();
				}
				
				if(prevGlobalTone != getPlayStateTone()) {
					prevtone = getPlayStateTone();
					prevGlobalTone = getPlayStateTone();
				}
				
				playstate.setSpeed(getPrevLocalSpeed());
				playstate.setTone(getPrevLocalTone());
				
			}

			if(!toneRateButtonState) {
			    toneRateButton.setText(getString(R.string.Speed_) + getSpaceCharcater() + getPrevLocalSpeed() + "%");
			}else {
			    toneRateButton.setText(getString(R.string.tone) + getSpaceCharcater() + getPrevLocalTone());
			}
			
        	// Pushes the effective speed and tone to the player so the sound matches the label.
        	mAudioPlayerControl.setRate(getPrevLocalSpeed());
        	mAudioPlayerControl.setTone(getPrevLocalTone());
        	
        }

		if (mHolder != null) {
			if (playstate != null) {
				// Reloads the stored state so that a skip setting changed on another screen
				// reaches the player.
				playstate = new	BookplaystateDao(getActivity()).getBookplaystate(mBookId, mHolder.isFacadeBook());
                
                if((playstate != null) && (skippable != playstate.isSkippable())){
                		
            		skippable = playstate.isSkippable();
            		if (mAudioPlayerControl != null) {
            			mAudioPlayerControl.setEnableSkip(playstate.isSkippable());
            		}
                }
			}

			// recentlyChanged is true on the first resume and after another recently read book was
			// chosen, and those resumes skip performAutoPlay. gotoSubActivity or parentResume mark
			// a return from another screen, which turns off the automatic five-second rewind.
			if (mHolder.isBookCompletelyInitialized()) {
				if (mAudioPlayerControl != null && !recentlyChanged) {
					performAutoPlay(gotoSubActivity || parentResume);
				}
			}
		}
		
		if(mAudioPlayerControl != null){
			
			// While playback continues, the sleep label is refreshed and the duration timer
			// restarted, because onPause cancelled it. Otherwise any sleep timer is cancelled.
			if (isPlaying && mAudioPlayerControl.isPlaying()) {
				if (sleepTimer != null) {
					sleepTimerTask.updateLabel();
				}
				
				setDurationTimer();
				
			} else {
				cancelSleepTimer();
			}
			
		}
		
		// One-shot flags are reset so only this resume acted on them.
		recentlyChanged=false;
		gotoSubActivity=false;
		
		isResumed = true;

		parentResume=false;
	}

	/**
	 * Both helpers assume playstate is set.
	 */
	private int getPlayStateSpeed() {
		return playstate.getSpeed();
	}

	private int getPlayStateTone() {
		return playstate.getTone();
	}

	/**
	 * Effective tone: the book's stored tone, or the global tone preference when no playstate
	 * exists yet.
	 */
	private int getPrevLocalTone() {


		if (playstate == null) {
			return PreferenceConnector.readInteger(getActivity(), "tone_value", 0);
		}
		
		return playstate.getTone();
	}

	/**
	 * Effective speed percent: the stored speed, or the speed preference with a default of 0 when
	 * no playstate exists yet.
	 */
	private int getPrevLocalSpeed() {


		if (playstate == null) {
			return PreferenceConnector.readInteger(getActivity(), "speed_value", 0);
		}
		
		return playstate.getSpeed();
	}
	
	
	/**
	 * Sends a focus event from the title view so that screen readers announce the book title.
	 */
	public void requestAccessibilityFocus(){
		
		mTextViewBookTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	}

	/**
	 * Picks what happens when the screen becomes ready. Already playing: only the title and level
	 * are refreshed. With a saved reading position: an optional five-second rewind, skipped when
	 * coming back from another screen, then either playback from the player's position or a
	 * restore of the level display. With no saved position and autoPlay set: playback starts from
	 * the player's current position.
	 */
	private void performAutoPlay(boolean backFromSetting) {

		if (isPlaying && mAudioPlayerControl.isPlaying()) {
			
            setLocationTitle();
            
			setLevel(navLevelPosition);
			
		} else {
			
			BookReadingInfo readingPos = mBookReadingService.getReadingPos(mBookId,  mBookType, mBookFormat, mHolder.isFacadeBook());
			
			if (readingPos != null) {
				
				if (!backFromSetting) {

					boolean anyRewind = isAutomatic5secRewind();

					if (anyRewind) {
						fiveSecRewind();
					}
				}

				if (autoPlay) {

					// Playback starts from wherever the player points now, provided a file name
					// and a non-negative offset are known.
					ReadingPos pos = mAudioPlayerControl.getPosition();
					if (pos != null) {
						String filename = pos.getFilename();
						int positionMS = pos.getPositionMS();

						if ((filename != null) && (positionMS >= 0)) {
							playAtPosition(filename, positionMS);
						} 
						else {
							log.debug("*** couldn't find audio file.");
						}
						
					} 
					else if (jumpByLevels != null) {
						restoreBookPosition();
					}
					
				} 
				else if (jumpByLevels != null) {
					restoreBookPosition();
				}
				
			} 
			else if (autoPlay){
				playPause(false);
				
				// A new book starts with the button in speed mode, since setBookInfoData sets
				// toneRateButtonState to false.
				toneRateButton.setText(getString(R.string.Speed_) + getSpaceCharcater() + playstate.getSpeed() + "%"); 
				
				playstate.setSpeed(getPrevLocalSpeed());
				updateSpeedRate(playstate.getSpeed());
			}
		}
		
		autoPlay = false;
	}

	@Override
	public void onDestroy() {

		try {

			if (playBroadcastReceiver != null && isRecieverRegistered) {

				getActivity().unregisterReceiver(playBroadcastReceiver);
				getActivity().unregisterReceiver(audioPlaybackProgressReceiver);
			}
			
			if (settingUpdateReceiver != null){
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(settingUpdateReceiver);
				settingUpdateReceiver = null;
			}

		} catch (Exception e) {
			// failures while unregistering receivers are ignored
		}
		try {
			
			stopNotification();
			
			if (isPlaying) {
				// playPause(true) toggles to paused and also stops the player control.
				playPause(true);
			}

			if (mAudioPlayerControl != null) {
				
				// The book is stopped when the fragment is destroyed.
				
				mAudioPlayerControl.stopAudioPlayerControl();
			}

			if (runningActivities != null) {
				runningActivities.remove(mBookId);
			}
			
			if(mBookId != null && mBookId.equals(currentBookId)){
			
				currentBookId = "";
				currentPlayTitle = "";
				currentPlayTime = "";
				currentBookType = "";
				currentBookFormat = "";
			}

			releaseAudioFocus();

			if (mTextToSpeech != null) {
				mTextToSpeech.shutdown();
				mTextToSpeech = null;
			}
			
		} catch (Exception e) {
			
			log.error("onDestroy(), failed - " + e.getMessage(), e);
			
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();
		if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio")) {
			if (mHolder != null && (mHolder.isBookCompletelyInitialized() || mHolder.isBookPartiallyInitialized())) {

				saveBookplaystate();
			}
			
			if (durationTimerTask != null){
				durationTimerTask.setCancelled(true);
			}

		}
	}

	// Starts the multiple-next navigation once the next button has been held long enough.
	class MultipleNextTimerTask extends TimerTask {

		/**
		 * Same hold threshold as the other tasks: multiple-next starts on the second run, about
		 * one second after the press.
		 */
		int counter = 1;

		@Override
		public void run() {

			if (++counter == 3 && isProgressRequestStillGood) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NavLevel selectedNavLevel = getUserSelectedLevel();
						mAudioPlayerControl.startNextMultiple(selectedNavLevel);
					}
				});
				log.debug(" start multiple next called");
			}
		}
	}

	/**
	 * Next button: a short press jumps forward one unit of the selected level, a hold starts
	 * repeated forward jumps that continue until release.
	 */
	private LongTouchListener multipleNextOnTouchListener = new LongTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
				((MainActivity) getActivity()).enablePaging(false);
				log.debug("Next button down");

				playBeep();

				if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
								
					stopAnyPendingHeldActions(true);
					changeContentOperated();
					
					isProgressRequestStillGood = true;
					timer = new Timer();
					timer.schedule(new MultipleNextTimerTask(), startTime, timeInterval);
				}
				else {
					AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_fully_initialized);
				}
				
				break;
			}
			case MotionEvent.ACTION_UP: {
				
				((MainActivity) getActivity()).enablePaging(true);
				
				log.debug("Next button up");

				if(mHolder != null && mHolder.isBookCompletelyInitialized()) {
					
					isProgressRequestStillGood = false;
                    timer.cancel();
                    
                    // stopNextMultiple reports whether the held action had started. If not, this
                    // was a short press, so a single forward jump is made and a current-segment
                    // sleep timer is remeasured.
                    if(mAudioPlayerControl.stopNextMultiple()) {
                        setLocationTitle();
                    }
                    else {
                            NavLevel labelNavLevelTemp = getUserSelectedLevel();
                            boolean foundMatchingLevel = false;
                            NavHolder navHolder = mAudioPlayerControl.next(labelNavLevelTemp,true );
                            if(navHolder != null && navHolder.getFormattedNavText() != null) {
                                foundMatchingLevel = true;
                            }

                            if (foundMatchingLevel) {
                                delayUpdatingLocationTitle = true;
                            }
                            else {
                                setLocationTitle();
                            }
                            if (sleepTimerTask != null) {
                            	sleepTimerTask.resetSleepTime();
                            }
                            
                    }
				}
				break;

			}
			case MotionEvent.ACTION_CANCEL: {
				((MainActivity) getActivity()).enablePaging(true);
				cancelTimer();
				break;
			}
			}
			
			// Same rule as the other held buttons: the touch is consumed only while accessibility
			// is on.
			if(AppUtils.isAccessibilityEnabled(getActivity())){
				
				return true;
				
			}
  			return false;
		}

		@Override
		public void cancelTimer() {

			if (timer != null) {
				isProgressRequestStillGood = false;
				timer.cancel();
				if (mAudioPlayerControl != null) {
					mAudioPlayerControl.stopNextMultiple();
				}
			}

		}
	};


	/**
	 * Set when play() could not start at the end of the book. The next play press restarts from
	 * the beginning if the position still equals the total length in whole seconds.
	 */
	private boolean isEndOfBook = false;

	/**
	 * Result launchers must be registered before the fragment is created, hence the field
	 * initializer. navigationInfo and RecentlyRead both launch through it.
	 */
	ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {

		@Override
		public void onActivityResult(ActivityResult result) {

			Intent data = result.getData();
			int resultCode = result.getResultCode();
			getActivity();

			// Result types 1 and 2 carry a SMIL file id to jump to, type 3 a bookmark id. Every
			// result, OK or not, is also passed to RecentlyReadOnActivityResult at the end.
			if (resultCode == Activity.RESULT_OK) {

				savedReadingPos = null;
				Bundle extras = data.getExtras();
				int resultType = extras.getInt("AUDIO_NAVIGATION_RESULT_TYPE");

				// navigation point chosen
				if (resultType == 1 || resultType == 2) {

					String smilFileId = extras.getString("NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID");
					try {
						// Starts playback at the chosen point and, if it was paused, switches the
						// UI to playing, starts the elapsed-time timer and makes sure the
						// notification exists.
						requestAudioFocus();
						mAudioPlayerControl.playAtNavPoint(smilFileId);
						if (!isPlaying) {
							isPlaying = true;
							changePlayPauseButton(false);
							setDurationTimer();
							if (pendingIntent == null) {
								createNotification();
							}
						}
					} catch (Exception e) {
						log.error("unable to play at navpoint.", e);
					}
				}

				// bookmark chosen
				if (resultType == 3) {

					savedReadingPos = null;
					int bookmarkId = extras.getInt("BOOKMAR_ID");
					Bookmark bookmark = BookmarkService.getInstance(mContext).getBookmark(bookmarkId);

					if (bookmark != null) {
						try {
							requestAudioFocus();
							mAudioPlayerControl.playAtBookmark(bookmark);
							changePlayPauseButton(false);
							setDurationTimer();
							if (pendingIntent == null) {
								createNotification();
							}
							if (!isPlaying) {
								isPlaying = true;
							}
						} catch (Exception e) {
							log.error("unable to play at bookmark.", e);
						}
					} else {
						log.debug("bookmark is not found for the given bookmark id.");
					}
				}

				// A jump moves the end of a current-segment sleep timer, so it is remeasured.
				if (sleepTimerTask != null) {
					sleepTimerTask.resetSleepTime();
				}
			}

			RecentlyReadOnActivityResult(navigationRequestCode, result.getResultCode(), data);
		}
	});

	// A single tap toggles the tone/rate button, a double tap resets tone or speed.
	private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {

			// Both messages clear the tap counter first so that the next tap starts a new
			// sequence. A single tap switches between tone and speed, a double tap sets the active
			// one back to its preference value.
			switch (message.what) {
			case MSG_SINGLE_TAP:
				mSingleClickCount = 0;
				playBeep();
				stopAnyPendingHeldActions(true);
				toggleToneRateButton();
				break;
			case MSG_DOUBLE_TAP:
				mSingleClickCount = 0;
				playBeep();
				stopAnyPendingHeldActions(true);
				resetToneOrSpeed();
				break;
			}
			return true;
		}
	});

	/**
	 * Set when a sub-activity is launched, here or by the host. The following onResume then skips
	 * the automatic five-second rewind and clears it.
	 */
	private boolean gotoSubActivity = false;
	/**
	 * Set by every user action that moves or starts playback. It lets updateReadingPosition write
	 * a full record and lets fiveSecRewind act once, after which fiveSecRewind clears it.
	 */
	private boolean contentOperated = false;
	/**
	 * Registered once in onStart through LocalBroadcastManager, unregistered and set back to null
	 * in onDestroy.
	 */
	private SettingUpdateReceiver settingUpdateReceiver = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		displayMode = getResources().getConfiguration().orientation;

		// The inflated layout is wrapped in a FrameLayout so populateViewForOrientation can swap
		// its content later without replacing the root view.
		FrameLayout view = new FrameLayout(getActivity());
		populateViewForOrientation(inflater, view);
		mRootView = view;

		// Loads the three beep sounds used for button feedback.
		AudioPlayerControl.initBeepPlayer(mContext, R.raw.beep, R.raw.beep_dull, R.raw.double_beep);
		
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    /**
     * Called to ask the fragment to save its current dynamic state.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears the container, picks text and background colors from the contrast preference, then
     * inflates play_audio_fragment and wires it through initViews. A contrast value other than the
     * four listed keeps the colors from before.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViews();
        String contrast = AppUtils.getContrast(viewGroup.getContext());
        if (contrast.equals("Black & White")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_background);
        } else if (contrast.equals("White & Black")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_background);
        } else if (contrast.equals("Black & Yellow")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_by_background);
        } else if (contrast.equals("Yellow & Black")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_background);
        }

        View rootView = inflater.inflate(R.layout.play_audio_fragment, viewGroup, false);
        initViews(rootView);
        viewGroup.addView(rootView);
    }

    /**
     * Registers the receiver for setting updates the first time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        // mContext is static, so here it is only filled when no earlier fragment has set it.
        if (mContext == null && getActivity() != null) {
            mContext = getActivity();
        }
        this.isResumed = false;
        // Registered once per fragment instance; onDestroy unregisters it and sets the field back
        // to null.
        if (settingUpdateReceiver == null) {
            settingUpdateReceiver = new SettingUpdateReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(settingUpdateReceiver, new IntentFilter("setting-update-broadcasted-message"));
        }

    }


    /**
     * Switches the screen to a book. Asking for the book already shown only handles autostart,
     * with an optional five-second rewind before playing. A new id registers this fragment under
     * it, stops playback, loads the bookshelf item, and starts loading the book on a worker
     * thread.
     */
    public void setBookInfoData(String p_bookID, boolean p_autoStart) {

        if (null == p_bookID) {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(),null,  getString(R.string.No_book_id_supplied), false);
            return;
        }

        if (mBookId != null && p_bookID.equals(mBookId)) {
            // Same book: it starts only for an audio book when autostart was asked for, nothing is
            // playing and the start-playback preference is On.
            if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio") && p_autoStart && !isPlaying) {
                if(isAutomatic5secRewind()){
                    fiveSecRewind();
                }
                if (isAutomaticStartPlayback()) {
                    //start the playback if user turned auto play feature on
                    playPause(false);
                    mAudioPlayerControl.setRate(getPrevLocalSpeed());// reset speed
                    autoPlay = false;
                }
            }
            return;
        } else {
            // This fragment is removed under its old id first so it does not stay registered under
            // the previous book.
            runningActivities.values().remove(this);
            mBookId = p_bookID;
            runningActivities.put(mBookId, this);
        }

        changeContentOperated();

        //
        // Stop any playback in progress.
        //
        if ((mAudioPlayerControl != null) && isPlaying) {
            mAudioPlayerControl.stop();
            isPlaying = false;
        }


        BookshelfService bookshelfService = BookshelfService.getInstance(getActivity());
        BookshelfItem book = bookshelfService.getBook(mBookId);
        if (null == book) {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(), null, getString(R.string.Failed_to_retrieve_item), false);
            return;
        }
        mBookType = book.getBookType();
        mBookFormat = book.getBookFormat();
        mBookTitle = book.getFileName();
        // A new book starts with the +/- buttons in speed mode, and their descriptions are set to
        // match.
        toneRateButtonState = false;
        if (increaseButton != null) {
            increaseButton.setContentDescription(mContext.getString(R.string.speed_increase));
        }
        if (decreaseButton != null) {
            decreaseButton.setContentDescription(mContext.getString(R.string.speed_decrease));
        }

        cancelSleepTimer();

        //
        // Setting the book info is done in a thread; the UI is updated afterwards on the UI thread.
        //
        new Thread() {
            // setBookInfo runs off the UI thread. The follow-up is posted through play_pause
            // because it touches views.
            @Override
            public void run() {
                setBookInfo(false);
                play_pause.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a book that is already fully parsed applies verbosity and autoplay
                        // here. Otherwise PlayBroadcastReceiver does both once parsing completes.
                        if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
                            setVerbositySetting();
                            performAutoPlay(false);
                        }
                        if (isPlaying) {
                            changePlayPauseButton(false);
                        }
                        setStaticBookInfo(mBookTitle, Long.toString(mBookTotalTimeInMS));
                    }
                });
            }
        }.start();
    }

    /**
     * Looks up and wires every view, registers both broadcast receivers, creates the
     * text-to-speech engine and loads the initial book when none is set yet. It runs each time
     * populateViewForOrientation rebuilds the layout.
     */
    public void initViews(View view) {
        BardBook currentReadingBook;

        if (getActivity() != null) {
            mContext = getActivity();
        }
        mPlayerLayout = view.findViewById(R.id.ll_player);
        mTextViewBookTitle = view.findViewById(R.id.title);
        mTextViewBookTitle.setFocusable(true);
        mTextViewBookTitle.setFocusableInTouchMode(true);
        navigation_location = view.findViewById(R.id.play_location);
        navigation_location_type = view.findViewById(R.id.play_location_type);
        play_duration = view.findViewById(R.id.play_duration);
        play_duration_bookmark = view.findViewById(R.id.play_duration_bookmark);
        navigation = view.findViewById(R.id.navigation);
        navigation.setOnClickListener(buttonsListener);

        play_progress = view.findViewById(R.id.play_progressbar);
        play_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The change right after a programmatic setProgress is skipped; fromUser (b) is
                // false for those.
                if (playProgressIgnoreChange && b == false) {
                    playProgressIgnoreChange = false;
                    return;
                }
                if (mAudioPlayerControl == null) {
                    return;
                }

                // The target is percentage i of the total length plus half a percent, capped at
                // the total. Example: total 3,600,000 ms and i = 50 give 1,800,000 + 18,000 =
                // 1,818,000 ms; i = 100 stays at 3,600,000; i = 0 goes to 0.
                try {
                    // start from the total book time, which is also the upper bound
                    long elapsedTimeMS = mAudioPlayerControl.getBookTotalTimeInMS();
                    mAudioPlayerControl.getPosition().getAbsolutePositionMS();

                    // convert % to time in ms.
                    long newProgressTime = (i * mAudioPlayerControl.getBookTotalTimeInMS()) / 100;
                    if (newProgressTime > 0) {
                        // add 1/200 of the total time, but do not go past the end of the book.
                        long nextProgressTime = newProgressTime + (elapsedTimeMS / 200);
                        if (nextProgressTime <= elapsedTimeMS) {
                            elapsedTimeMS = nextProgressTime;
                        }
                    } else {
                        elapsedTimeMS = 0;
                    }
                    changeContentOperated();
                    mAudioPlayerControl.setAbsolutePosition(elapsedTimeMS);
                } catch (Exception e) {
                    log.error("Error occured during onStopTrackingTouch() :" + e.getMessage(), e);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarTrackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int progress = play_progress.getProgress();

                    // On release the bar value maps straight to a time without the half-percent
                    // offset. Example: 25 of 3,600,000 ms gives 900,000 ms.
                    long newProgressTime = (progress * mAudioPlayerControl.getBookTotalTimeInMS()) / 100;
                    changeContentOperated();
                    mAudioPlayerControl.setAbsolutePosition(newProgressTime);
                    if (sleepTimerTask != null) {
                        sleepTimerTask.resetSleepTime();
                    }
                } catch (Exception e) {
                    log.error("Error occured during onStopTrackingTouch() :" + e.getMessage(), e);
                }
                seekBarTrackingTouch = false;
            }
        });
        // The bar cannot take keyboard focus; its description is rewritten with elapsed and total
        // time on each update.
        play_progress.setContentDescription("Progress Bar");
        play_progress.setFocusable(false);
        play_progress.setFocusableInTouchMode(false);
        // The jump and seek buttons get both a touch listener for press-and-hold and the shared
        // click listener, which covers accessibility clicks.
        ImageButton jump_previous_button = view.findViewById(R.id.jump_rewind);
        jump_previous_button.setOnTouchListener(multiplePreviousOnTouchListener);
        jump_previous_button.setOnClickListener(buttonsListener);
        navigation_selection = view.findViewById(R.id.navigation_info);
        navigation_selection.setOnClickListener(buttonsListener);

        ImageButton jump_next_button = view.findViewById(R.id.jump_fast_forward);
        jump_next_button.setOnTouchListener(multipleNextOnTouchListener);
        jump_next_button.setOnClickListener(buttonsListener);

        ImageButton bookmarkbutton = view.findViewById(R.id.bookmark);
        bookmarkbutton.setOnClickListener(buttonsListener);
        sleepText = view.findViewById(R.id.sleepText);
        sleepText.setText(getString(R.string.Sleep_Off));

        sleepBtn = view.findViewById(R.id.sleepBtn);
        sleepBtn.setOnClickListener(buttonsListener);

        ImageButton rewind_button = view.findViewById(R.id.rewind);
        rewind_button.setOnTouchListener(jumpRewindOnTouchListener);
        rewind_button.setOnClickListener(buttonsListener);

        play_pause = view.findViewById(R.id.play_pause);
        play_pause.setText(R.string.pause);
        play_pause.setOnClickListener(buttonsListener);

        final ImageButton fastforward_button = view.findViewById(R.id.fast_forward);
        fastforward_button.setOnTouchListener(jumpFastForwardOnTouchListener);
        fastforward_button.setOnClickListener(buttonsListener);

        toneRateButton = view.findViewById(R.id.tone_rate_button);
        toneRateButton.setOnClickListener(buttonsListener);
        // Hovering, as in touch exploration, announces the current tone or speed, and says normal
        // when it equals the global preference.
        toneRateButton.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (playstate == null) {
                    return false;
                }
                if (toneRateButtonState == true) {
                    int userSelectTone = PreferenceConnector.readInteger(getActivity(), "tone_value", 0);
                    if (getPrevLocalTone() == userSelectTone) {
                        toneRateButton.announceForAccessibility(getString(R.string.Tone_is_normal));
                    } else {
                        toneRateButton.announceForAccessibility(getString(R.string.Tone_is_) + getPrevLocalTone());
                    }
                } else {
                    int userSelectSpeed = PreferenceConnector.readInteger(getActivity(), "speed_value", 100);
                    if (getPrevLocalSpeed() == userSelectSpeed) {
                        toneRateButton.announceForAccessibility(getString(R.string.Speed_is_normal));
                    } else {
                        toneRateButton.announceForAccessibility(getString(R.string.Speed_is_) + getPrevLocalSpeed() + "%");
                    }
                }
                return false;
            }
        });

        if (null != playstate) {
            if (toneRateButtonState) {
                if (displayMode == Configuration.ORIENTATION_PORTRAIT) {
                    toneRateButton.setText(getString(R.string.tone) + "\n" + getPrevLocalTone());
                } else {
                    toneRateButton.setText(getString(R.string.tone) + "\t" + getPrevLocalTone());
                }
                toneRateButton.setContentDescription(getString(R.string.tone));
            } else {
                if (displayMode == Configuration.ORIENTATION_PORTRAIT) {
                    toneRateButton.setText(getString(R.string.speed) + "\n" + getPrevLocalSpeed() + "%");
                } else {
                    toneRateButton.setText(getString(R.string.speed) + "\t" + getPrevLocalSpeed() + "%");
                }
                toneRateButton.setContentDescription(getString(R.string.speed));
            }
        } else {
            toneRateButton.setText(getString(R.string.tone));
            toneRateButton.setContentDescription(getString(R.string.tone));
        }

        increaseButton = view.findViewById(R.id.increaseButton);
        increaseButton.setOnClickListener(buttonsListener);
        if (toneRateButtonState) {
            increaseButton.setContentDescription(mContext.getString(R.string.tone_increase));
        } else {
            increaseButton.setContentDescription(mContext.getString(R.string.speed_increase));
        }

        decreaseButton = view.findViewById(R.id.decreaseButton);
        decreaseButton.setOnClickListener(buttonsListener);
        if (toneRateButtonState) {
            decreaseButton.setContentDescription(mContext.getString(R.string.tone_decrease));
        } else {
            decreaseButton.setContentDescription(mContext.getString(R.string.speed_decrease));
        }

        // Android 12 and later reach the vibrator through VibratorManager; earlier versions use
        // the older system service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getActivity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = getVibratorBeforeR(getActivity());
        }
        // Created once per fragment; onInit sets the language when the engine is ready.
        if (null == mTextToSpeech) {
            mTextToSpeech = new TextToSpeech(mContext, PlayAudioFragment.this);
        }
        mBookReadingService = BookReadingService.getInstance(mContext);

        // Parsing progress and screen on/off go to playBroadcastReceiver. isRecieverRegistered
        // tells onDestroy to unregister both receivers.
        IntentFilter intentFilterParsingProgress = new IntentFilter("gov.welbelio.nls.dtb.activity.PlayActivity.PLAY_FILE_PARSING_PROGRESS");
        intentFilterParsingProgress.addAction(Intent.ACTION_SCREEN_ON);
        intentFilterParsingProgress.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(playBroadcastReceiver, intentFilterParsingProgress, Context.RECEIVER_NOT_EXPORTED);
        isRecieverRegistered = true;

        // Playback progress and the three notification buttons go to
        // audioPlaybackProgressReceiver.
        IntentFilter int_filter = new IntentFilter("gov.welbelio.nls.dtb.service.AudioPlayerControl.AUDIO_PLAYBACK_PROGRESS");
        int_filter.addAction("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_PLAY_PAUSE");
        int_filter.addAction("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_FF");
        int_filter.addAction("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_REW");
        getActivity().registerReceiver(audioPlaybackProgressReceiver, int_filter, Context.RECEIVER_NOT_EXPORTED);

        am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        mUserActivityService = UserActivityService.getInstance(mContext);
        currentReadingBook = mUserActivityService.getCurrentReadingBook();

        // With no book yet, the book from the arguments comes first, then the user's current
        // reading book.
        if (mBookId == null && mArgBookId != null) {
            setBookInfoData(mArgBookId, false);
        } else if (mBookId == null && currentReadingBook != null && currentReadingBook.getBookId() != null) {
            setBookInfoData(currentReadingBook.getBookId(), false);
        }

        // Applies the contrast colors chosen in populateViewForOrientation to the rebuilt views.
        TextView title = view.findViewById(R.id.title);
        title.setTextColor(mContrastTextColor);
        title.setBackgroundColor(mContrastBackgroundColor);

        TextView play_location = view.findViewById(R.id.play_location);
        play_location.setTextColor(mContrastTextColor);
        TextView play_location_type = view.findViewById(R.id.play_location_type);
        play_location_type.setTextColor(mContrastTextColor);
        RelativeLayout location_info = view.findViewById(R.id.play_location_info);
        location_info.setBackgroundColor(mContrastBackgroundColor);

        TextView duration = view.findViewById(R.id.play_duration);
        duration.setTextColor(mContrastTextColor);
        RelativeLayout duration_info = view.findViewById(R.id.play_duration_info);
        duration_info.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout linear_layout1 = view.findViewById(R.id.linear_layout1);
        linear_layout1.setBackgroundColor(mContrastBackgroundColor);

        TextView sleepText = view.findViewById(R.id.sleepText);
        sleepText.setTextColor(mContrastTextColor);
        sleepText.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout linear_layout2 = view.findViewById(R.id.linear_layout2);
        linear_layout2.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout linear_layout3 = view.findViewById(R.id.linear_layout3);
        linear_layout3.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout linear_layout4 = view.findViewById(R.id.linear_layout4);
        linear_layout4.setBackgroundColor(mContrastBackgroundColor);
        try {
            // Makes the play button match isPlaying after the rebuild.
            updateButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Vibrator getVibratorBeforeR(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void updateButtons() {
        // changePlayPauseButton takes a paused flag, hence the negation.
        changePlayPauseButton(!isPlaying);
    }
    /**
     * Brings back the book's stored state. Without a stored playstate it creates one from the
     * global tone and speed, derives skippable from the book's skippable element status and saves
     * it. With one, it restores the level and the location display. Both paths end by pushing
     * skippable to the player.
     */
    private void restoreBookPosition() {
        if (null == playstate) {
            playstate = new BookplaystateDao(getActivity()).getBookplaystate(mBookId, mHolder.isFacadeBook());
        }
        if (null == playstate) {
            playstate = new Bookplaystate();
            playstate.setTone(PreferenceConnector.readInteger(getActivity(), "tone_value", 0));
            playstate.setSpeed(PreferenceConnector.readInteger(getActivity(),
                    "speed_value", 100));

            try {
                BookSkippableElementsEnum bookSkippableElementsEnum = mAudioPlayerControl.getSkippableElementStatus();
                // Maps the skippable status: all defaulting to off, or mixed, makes the book
                // skippable; all defaulting to on, none, or an unknown value does not.
                switch (bookSkippableElementsEnum) {
                    case ALL_DEFAULT_STATE_FALSE:
                        skippable = true;
                        break;
                    case ALL_DEFAULT_STATE_TRUE:
                        skippable = false;
                        break;
                    case MIXED_DEFAULT_STATE:
                        skippable = true;
                        break;
                    case NONE:
                        skippable = false;
                        break;
                    default:
                        log.error("unknown state returned from getSkippableElementStatus()");
                        skippable = false;
                }
            } catch (DTBPositionException e) {
                log.error("getSkippableElementStatus: book is not in a valid state", e);
                skippable = false;
                playstate.setSkippable(skippable);
            }
            playstate.setSkippable(skippable);
            saveBookplaystate();
        } else {
            if (jumpByLevels == null) {
                try {
                    jumpByLevels = mAudioPlayerControl.getJumpByLevels();
                } catch (NullPointerException e) {
                    log.error("**** restoreBookPosition() : exception="+e.getMessage());
                }
            }
            if (jumpByLevels != null) {
                BookReadingInfo readingInfo = mBookReadingService.getReadingPos(mBookId, mBookType, mBookFormat, mHolder.isFacadeBook());
                if (readingInfo != null) {
                    navLevelPosition = readingInfo.getNavigationLevel();
                } else {
                    navLevelPosition = getDefaultNavLabel();
                }
                setLevel(navLevelPosition);
                // Fills the times here if no progress broadcast has done so yet.
                if ((mBookTotalTimeInMS == 0) && (mAudioPlayerControl != null)) {
                    if ((mHolder != null) && mHolder.isBookPartiallyInitialized()) {
                        mBookTotalTimeInMS = mAudioPlayerControl.getBookTotalTimeInMS();
                        mBookProgressInMS = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
                    }
                }
                setLocationTitleWithTotalPlayBack();
            }
        }
        skippable = playstate.isSkippable();
        mAudioPlayerControl.setEnableSkip(playstate.isSkippable());
    }

    /**
     * A rowID below 0 means the row was never stored: it is created, then reloaded so the object
     * carries its database id. Otherwise the row is updated in place.
     */
    private void saveBookplaystate() {
     if(playstate == null) {
         log.error("@@@@ null playstate in saveBookplaystate, not saving");
         return;
     }
     if(playstate.getRowID() < 0) {
         playstate.setBookID(mBookId);
         playstate.setFacadeBook(mHolder.isFacadeBook());
         BookplaystateDao dao = new BookplaystateDao(getActivity());
         dao.createBookPlaystate(playstate);
         playstate = (new BookplaystateDao(getActivity())).getBookplaystate(mBookId, mHolder.isFacadeBook());
     } else {
         BookplaystateDao dao = new BookplaystateDao(getActivity());
         dao.updateBookplaystate(playstate);
     }
 }

    /**
     * Builds the BookPlayHolder for the current book. For audio books it attaches the shared
     * player control and, on another thread, waits for the audio service before starting SMIL and
     * NCX parsing. If anything throws, it retries once as a facade book and then shows an error.
     */
    protected void setBookInfo(final boolean isFacade) {
        try {
        mTextViewBookTitle.post(new Runnable() {
            @Override
            public void run() {
                mTextViewBookTitle.setText(mBookTitle);
                mTextViewBookTitle.setContentDescription(mBookTitle);
            }
        });
        mHolder = BookPlayHolder.getNewInstance(mBookFormat, mBookId,  isFacade, mContext);

        setStaticBookInfo(mBookTitle, Long.toString(mBookTotalTimeInMS));
        if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio")) {
            // Created once and shared by every fragment through the static field.
            if (mAudioPlayerControl == null) {
                mAudioPlayerControl = new AudioPlayerControl(mContext, getActivity());
            }
            mHolder.setAudioControl(mAudioPlayerControl);
            Thread th = new Thread() {
                    @Override
                    public void run() {
                        mAudioPlayerControl.waitTillAudioServiceConnected();
                        startBookParsingProcess();

                    }
                };
                th.start();

        }

        } catch (Exception t) {
            log.debug("setBookInfo: unable to initialize the book." + t.getMessage());
            if (!isFacade) {
                setBookInfo(true);
            } else {
                log.error("setBookInfo: problem initializing facade book");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessage(getString(R.string.Unable_to_initialize_the_book_));
                    }
                });
            }
        }
    }

    /**
     * Publishes the current book into the static current* fields; onDestroy clears them when this
     * book's fragment goes away.
     */
    private void setStaticBookInfo(String bookTitle, String time) {
        currentBookId = mBookId;
        currentPlayTitle = bookTitle;
        currentPlayTime =  time;
        currentBookType = mBookType;
        currentBookFormat = mBookFormat;
    }

    public void showErrorMessage(final String message) {
        // Modal dialog whose only button, Close, dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns the index of the first book-level entry with level 1, or 0 when there is none or
     * jumpByLevels is null. Example: levels [Page, Book 1, Book 2] give 1.
     */
    private int getDefaultNavLabel() {
        int defaultLabelIndex = 0;
        if(jumpByLevels != null) {
            for(int i = 0; i <jumpByLevels.size();i++) {
                NavLevel nl = this.jumpByLevels.get(i);
                if ((nl.getLevelType().getCode().equals(LevelTypeEnum.BOOKLEVEL.getCode())) && (nl.getLevel() == 1)) {
                    defaultLabelIndex = i;
                    break;
                }
            }
        }
        return defaultLabelIndex;
    }
    /**
     * Opens the navigation screen that matches the selected jump level: bookmarks, pages, or
     * otherwise contents. Playback is paused first and autoPlay set so it can resume on return.
     * The pause passes fromOnPause true, which keeps the sleep timer.
     */
    public void navigationInfo() {
        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            if (isPlaying) {
                playPause(false, true);
                autoPlay = true;
            }
            Intent i = new Intent(mContext, PlayAudioNavigationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("PLAY_AUDIO_NAVIGATION_BOOK_ID", mBookId);
            i.putExtra("PLAY_AUDIO_NAVIGATION_BOOK_FACADE_STATUS", mHolder.isFacadeBook());
            if (getUserSelectedLevel().getLevelType().getCode().equals(LevelTypeEnum.BOOKMARK.getCode())){
                i.putExtra("PLAY_AUDIO_NAVIGATION_TYPE", PlayAudioNavigationActivity.TYPE_BOOKMARK);
                navigationRequestCode = 10;
                startActivityForResult.launch(i);
            } else if (getUserSelectedLevel().getLevelType().getCode().equals(LevelTypeEnum.PAGE.getCode())) {
                i.putExtra("PLAY_AUDIO_NAVIGATION_TYPE", PlayAudioNavigationActivity.TYPE_PAGE);
                navigationRequestCode = 12;
                startActivityForResult.launch(i);
            } else {
                i.putExtra("PLAY_AUDIO_NAVIGATION_TYPE", PlayAudioNavigationActivity.TYPE_CONTENTS);
                navigationRequestCode = 11;
                startActivityForResult.launch(i);
            }
            // Marks the next resume as a return from a sub-activity, both here and in the host.
            gotoSubActivity = true;
            mCallback.setGotoSubActivity();
        } else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
        }
    }

    /**
     * Moves the jump level one step, wrapping at the end, saves it with the reading position and
     * speaks the new level.
     */
    public void navigationSelection() {

        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            setLevel(++navLevelPosition);

            updateReadingPosition();

            String text = "Move by " + this.navigation_selection.getText();
            speakText(text);
         }  else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
         }
    }

    public NavLevel getUserSelectedLevel() {
        // Needs jumpByLevels loaded and navLevelPosition inside its range.
        return (NavLevel)jumpByLevels.get(navLevelPosition);
    }

    /**
     * Stores the level in playstate, wraps a position past the end back to 0 (with 4 levels, 4
     * becomes 0) and shows the level name. Book levels show the player's utterance text for that
     * level instead of the plain name.
     */
    public void setLevel(int position) {
        this.navLevelPosition = position;
        if(this.playstate !=null) {
            this.playstate.setNavigationLevel(this.navLevelPosition);
        }

        if(navLevelPosition >= this.jumpByLevels.size()) {
            navLevelPosition = 0;
        }


        NavLevel ul = this.jumpByLevels.get(navLevelPosition);
        String nameToSpeak = ul.getLevelName();
        if((ul.getLevelType().getCode().equals(LevelTypeEnum.BOOKLEVEL.getCode()))) {
             try {
                    nameToSpeak = mAudioPlayerControl.getUserSelectedLevelUtteranceText(ul);
                } catch (IOException e) {
                    e.printStackTrace();
                }

        }

        navigation_selection.setText(nameToSpeak);
        navigation_selection.setContentDescription(getString(R.string.current_level_) + nameToSpeak + getString(R.string._jump_by));
    }

    /**
     * Cancel all the timers running for the jump_fast_forward, jump_rewind,
     * multiple previous and multiple next buttons.
     */
    public void cancelAllOnTouchTimers() {
        // Clears the shared flag first, then stops each listener's held action.
        isProgressRequestStillGood = false;
        PlayAudioFragment.LongTouchListener thread;
        if (jumpFastForwardOnTouchListener != null) {
            thread = (PlayAudioFragment.LongTouchListener) jumpFastForwardOnTouchListener;
            thread.cancelTimer();
        }
        if (jumpRewindOnTouchListener != null) {
            thread = (PlayAudioFragment.LongTouchListener) jumpRewindOnTouchListener;
            thread.cancelTimer();
        }
        if (multiplePreviousOnTouchListener != null) {
            thread = (PlayAudioFragment.LongTouchListener) multiplePreviousOnTouchListener;
            thread.cancelTimer();
        }
        if (multipleNextOnTouchListener != null) {
            thread = (PlayAudioFragment.LongTouchListener) multipleNextOnTouchListener;
            thread.cancelTimer();
        }
    }

    /**
     * Shows the book title and the navigation element at the current position for the selected
     * level. When the element has no text, its class is used, then "Level n". When the previous
     * jump returned formatted text, this call only clears delayUpdatingLocationTitle.
     */
    private void setLocationTitle() {
        try {
            if (!delayUpdatingLocationTitle) {
                mTextViewBookTitle.setText(mBookTitle);
                NavLevel ul = getUserSelectedLevel();
                NavHolder nh = mAudioPlayerControl.getCurrentReadingNavElement(ul);
                if(nh != null) {
                    NavElement ne = nh.getNavElement();
                    if (ne != null) {
                        String title = ne.getNavText();
                        String type = AppUtils.convertFirstCharToUpperCase(ne.getNavClass());
                        if(title == null || title.trim().length() == 0) {
                            if(type != null) {
                                title = type;
                            } else {
                                title = getString(R.string.Level_) + ne.getLevel();
                            }
                        }
                        title = AppUtils.convertFirstCharToUpperCase(title);
                        this.navigation_location.setText(title);
                        this.navigation_location_type.setText(type);
                    }
                } else {
                    this.navigation_location.setText("");
                    this.navigation_location_type.setText("");
                }
            }
            delayUpdatingLocationTitle = false;
        } catch (Exception e) {
            log.error("Error occurred while setting up nav location text :" + e.getMessage(), e);
        }

    }
    /**
     * @param current - current progress in MS
     */
    private void updateTotalPlayback(long current) {
        // Maps elapsed time to a 0–100 bar value and updates the bar (unless it is being dragged)
        // plus the elapsed/total text. Example: 900,000 of 3,600,000 ms gives 25. A total of 0
        // gives 0, and a value above 100 is shown as 0.
        int progress = 0;
        if (this.mBookTotalTimeInMS != 0) {
            progress  = (int) ((current/(double)this.mBookTotalTimeInMS) * 100);
            if (progress > 100) {
                progress = 0;
            }
        }
        log.debug("updateProgress: current: " + current + " mBookTotalTimeInMS : " + this.mBookTotalTimeInMS);
        if (!seekBarTrackingTouch) {
            playProgressIgnoreChange = true; // marks the following setProgress as a programmatic update
            this.play_progress.setProgress(progress);
            this.play_progress.setContentDescription(mContext.getString(R.string.Progress_Bar_) + AppUtils.MSToTimeString(current) + mContext.getString(R.string._of_) + AppUtils.MSToTimeString(this.mBookTotalTimeInMS));
        }
        play_duration.setContentDescription(mContext.getString(R.string.Elapsed) + AppUtils.MSToTimeString(current) + mContext.getString(R.string._of_) + AppUtils.MSToTimeString(this.mBookTotalTimeInMS));
        String elapsed = AppUtils.MSToHHMMSS(current);
        String total = AppUtils.MSToHHMMSS(this.mBookTotalTimeInMS);
        play_duration.setText(elapsed + " / " + total);
    }

    /**
     * Refreshes the title and pushes mBookProgressInMS through a DurationTimerTask, creating an
     * unscheduled one if none exists, so the duration text and bookmark marker update at once.
     */
    private void setLocationTitleWithTotalPlayBack() {
        // Display the Book Title
        setLocationTitle();
        // Update/Initialize the total value, before starting the UI Timer
        if (this.durationTimerTask == null) {
            this.durationTimerTask = new PlayAudioFragment.DurationTimerTask();
        }
        this.durationTimerTask.updateDuration(true, mBookProgressInMS);
    }

    /**
     * Creates or deletes a bookmark at the current position; a bookmark jump level marks it as a
     * user bookmark. The result code picks the spoken message. Create and delete force the
     * duration task to reload nearby bookmarks so the marker changes at once.
     */
    public void bookmark() {
        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            try {

                NavLevel ul = getUserSelectedLevel();
                boolean isUserBookmark = ul.getLevelType().getCode().equals(LevelTypeEnum.BOOKMARK.getCode());


                String createBookmarkResultCode = mAudioPlayerControl.createBookmark(isUserBookmark);
                String messageToSpeak = "";
                if(createBookmarkResultCode.equals(BookmarkService.BOOKMARK_CREATED))  {
                    messageToSpeak = getString(R.string.bookmark_created);
                    this.durationTimerTask.updateDuration(true);
                } else if(createBookmarkResultCode.equals(BookmarkService.BOOKMARK_DELETED)) {
                    messageToSpeak = getString(R.string.bookmark_deleted);
                    this.durationTimerTask.updateDuration(true);
                } else if(createBookmarkResultCode.equals(BookmarkService.SYSTEM_BOOKMARK_CANNOT_BE_DELETED)) {
                    messageToSpeak = getString(R.string.system_bookmark_could_not_be_deleted);
                } else if(createBookmarkResultCode.equals(BookmarkService.BOOKMARK_CANNOT_BE_DELETED)) {
                    messageToSpeak = getString(R.string.bookmark_cannot_be_deleted);
                }
                speakText(messageToSpeak);
            } catch (Exception e) {
                log.error("Unable to bookmark, error:"+e.getMessage(), e);
            }
        } else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
        }
    }

    /**
     * Jumps one unit of the selected level forward. When the jump returns formatted text, the next
     * title refresh is skipped; otherwise the title is refreshed now.
     */
    public void next() {
        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            NavLevel ul = getUserSelectedLevel();
            final NavHolder nh =  mAudioPlayerControl.next(ul, true);
            if(nh != null && nh.getFormattedNavText() != null) {
                this.delayUpdatingLocationTitle = true;
            } else {
                setLocationTitle();
            }
        } else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
        }
    }

    public void prev() {
        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            NavLevel ul = getUserSelectedLevel();
            final NavHolder nh = mAudioPlayerControl.previous(ul);
            if(nh != null && nh.getFormattedNavText() != null) {
                this.delayUpdatingLocationTitle = true;
            } else {
                setLocationTitle();
            }

        } else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
        }
    }

    public void rewind() {
        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            try {
                // One fixed backward step, then a title refresh; errors are only logged.
                mAudioPlayerControl.reverseFixed();
                setLocationTitle();
            } catch (Exception e) {
                log.error("Error occured while moving in reverse :"+e.getMessage(), e);
            }
        } else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
        }
    }

    /**
     * Saves the reading position, stops the player, shows the play button, cancels both timers and
     * sets the sleep option back to 15 minutes.
     */
    public void stop() {
        try {
            isPlaying = false;
            if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
                updateReadingPosition();
            }
            mAudioPlayerControl.stop();
            play_pause.setBackgroundResource(R.drawable.play);
            play_pause.setText(R.string.play);
            play_pause.setContentDescription(getString(R.string.play));

            cancelDurationTimer();

            cancelSleepTimer();
            sleepTimerSelection = 0;

        } catch (Exception e) {
            log.error("Error occured while stop the book :"+e.getMessage(), e);
        }
    }

    /**
     * Public toggle. fromOnPause false means a pause also cancels the sleep timer.
     */
    public void playPause(boolean onPause) {
        playPause(onPause, false);
    }

    /**
     * Toggles playback once the book is at least partly initialized. Playing requests audio focus
     * and builds the notification; pausing saves the reading position and stops. onPause true also
     * stops the player control afterwards.
     */
    private void playPause(boolean onPause, boolean fromOnPause) {
        playPausePressed = true;
        if ( mHolder != null &&  mHolder.isBookPartiallyInitialized()) {
            // The stored speed is applied before either branch.
            mAudioPlayerControl.setRate(playstate.getSpeed());
            this.isPlaying = !this.isPlaying;
            try {
                if (this.isPlaying) {
                    if (isEndOfBook) {
                        long currentPosition = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
                        long currentBookTotalTime = mAudioPlayerControl.getBookTotalTimeInMS();
                        // Compares whole seconds. Example: total 3,600,450 ms and position
                        // 3,600,010 ms both give 3600, so playback restarts from the beginning.
                        if (currentBookTotalTime/1000 == currentPosition/1000) {
                            isEndOfBook = false;
                            requestAudioFocus();
                            mAudioPlayerControl.playAtBeginning();
                            changePlayPauseButton(false);
                            setDurationTimer();

                            if(pendingIntent == null) {
                                createNotification();
                            }
                            return;

                        } else {
                            isEndOfBook = false;
                        }
                    }

                    requestAudioFocus();
                    // play() returning false is taken as the end of the book: the UI stays paused
                    // and the user hears how to restart.
                    boolean ok = mAudioPlayerControl.play();

                    if(ok) {
                        changeContentOperated();
                        changePlayPauseButton(false);
                        setDurationTimer();
                        if(pendingIntent == null) {
                            createNotification();
                        }
                    } else {
                        // play did not start: the end of the book was reached
                        this.isPlaying = false;
                        isEndOfBook = true;
                        speakText(getString(R.string.Plus_play_start_to_goto_beginning_of_book_));
                    }
                } else {
                    if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
                        updateReadingPosition();
                    }
                    mAudioPlayerControl.stop();
                    // Remembered so that a screen-off right after this pause can resume playback
                    // in PlayBroadcastReceiver.
                    pauseTime = System.currentTimeMillis();
                    changePlayPauseButton(true);
                    cancelDurationTimer();

                    if(!fromOnPause) {
                        cancelSleepTimer();
                        sleepTimerSelection = 0;
                    }

                }

            } catch (Exception e) {
                log.error("Error occured while play/pausing the book :"+e.getMessage(), e);
            }

            if(onPause) {
                mAudioPlayerControl.stopAudioPlayerControl();
            }
        } else {
            AppUtils.showAlertMessage(getActivity(), R.string.book_is_not_ready_to_play);
            playPausePressed = false;
        }

    }

    /**
     * true shows the play icon, false the stop icon; the notification button is updated to match.
     */
    private void changePlayPauseButton(Boolean paused) {
        if(paused) {
            play_pause.setBackgroundResource(R.drawable.play);
            play_pause.setText(R.string.play);
            play_pause.setContentDescription(getString(R.string.play));
        } else {
            play_pause.setBackgroundResource(R.drawable.stop);
            play_pause.setText(R.string.stop);
            play_pause.setContentDescription(getString(R.string.stop));
        }
        changeNotificationPlayPauseButton(paused);
    }

    /**
     * Abandons the focus request built by requestAudioFocus_New, if there is one.
     */
    private void releaseAudioFocus() {
        if (am != null) {
            if (mAudioFocusRequest != null) {
                am.abandonAudioFocusRequest(mAudioFocusRequest);
            }
            audioFocused = false;
        }
    }

    /**
     * Toggles isPlaying and acts only when it becomes true: playback starts at the given audio
     * file and offset with the stored speed.
     */
    public void playAtPosition(String filename, int positionMS) {
        isPlaying = !isPlaying;

        if(isPlaying) {
            try {
                changeContentOperated();
                requestAudioFocus();
                mAudioPlayerControl.playAtReadingPosition(filename, positionMS);
                mAudioPlayerControl.setRate(playstate.getSpeed());
                changePlayPauseButton(false);
                setDurationTimer();
                if (pendingIntent == null) {
                    createNotification();
                }
            } catch (Exception e) {
                log.error("Error occured while playAtPosition the book :"+e.getMessage(), e);
            }
        }
    }

    /**
     * Saves where playback is. Before any user action, with a record already stored, only the
     * level is updated when it changed. Otherwise a full record with file, offset, SMIL file and
     * level is written. A level of -1 is replaced by the default level.
     */
    private void updateReadingPosition() {
        mAudioPlayerControl.setRate(playstate.getSpeed());
        ReadingPos rp =  mAudioPlayerControl.getPosition();
        if (rp != null)  {
            BookReadingInfo bookReadingInfo = mBookReadingService.getReadingPos(mBookId, mBookType, mBookFormat, mHolder.isFacadeBook());

            if (!contentOperated && bookReadingInfo != null) {
                int navigationInfoLevel = bookReadingInfo.getNavigationLevel();
                int currentNavigationLevel = this.navLevelPosition;
                if(navigationInfoLevel !=  currentNavigationLevel) {
                    if (currentNavigationLevel != -1) {
                        bookReadingInfo.setNavigationLevel(currentNavigationLevel);
                    } else {
                        bookReadingInfo.setNavigationLevel(getDefaultNavLabel());
                    }
                    mBookReadingService.updateAudioBookReadingPos(bookReadingInfo);
                }
            } else {
                String smilFileName = mAudioPlayerControl.getSmilFileName(rp);

                BookReadingInfo br = new BookReadingInfo();

                br.setAudioFileName(rp.getFilename());
                br.setPositionMS(rp.getPositionMS());
                br.setBookId(mBookId);
                br.setBookType(mBookType);
                br.setBookFormat(mBookFormat);
                br.setSmilFileName(smilFileName);
                br.setFacadeBook(mHolder.isFacadeBook());
                int currentNavigationLevel = this.navLevelPosition;
                if(currentNavigationLevel != -1) {
                    br.setNavigationLevel(currentNavigationLevel);
                } else {
                    br.setNavigationLevel(getDefaultNavLabel());
                }
                mBookReadingService.updateAudioBookReadingPos(br);
            }
            mBookProgressInMS = rp.getPositionMS();
        }
    }

	/**
	 * Records the book as completed and clears the user's current reading book.
	 */
	private void markBookReadingCompleted() {
		mBookReadingService.updateBookReadingCompleted(
				mBookId,
				mBookType,
				mBookFormat,
				mHolder.isFacadeBook());
		mUserActivityService.resetCurrentReadingBook();
	}

	public void fastForward() {
		if (mHolder == null || mHolder.isBookCompletelyInitialized() == false) {
			AppUtils.showAlertMessage(getActivity(), R.string.book_is_not_fully_initialized);
			return;
		}

		try {
			mAudioPlayerControl.forwardFixed();
			setLocationTitle();
		} 
		catch (Exception e) {
			log.error("Error occured while moving forward :" + e.getMessage(), e);
		}

	}

	/**
	 * Switches the +/- buttons between tone and speed, updates labels and descriptions and speaks
	 * the new mode. Refused until the book is partly initialized.
	 */
	public void toggleToneRateButton() {
		if (mHolder == null
			|| mHolder.isBookPartiallyInitialized() == false) {
			AppUtils.showAlertMessage(getActivity(), R.string.book_is_not_ready_to_play);
			return;
		}

		toneRateButtonState = !toneRateButtonState;

		if (toneRateButtonState) {
			if(displayMode == 1){
				toneRateButton.setText(getString(R.string.tone)+ "\n" + getPrevLocalTone());
			}else {
				toneRateButton.setText(getString(R.string.tone)+ "\t" + getPrevLocalTone());
			}
			toneRateButton.setContentDescription(getString(R.string.tone));
			increaseButton.setContentDescription(getString(R.string.tone_increase));
			decreaseButton.setContentDescription(mContext.getString(R.string.tone_decrease));
			speakText(getString(R.string.tone));
		} else {
			if(displayMode == 1){
				toneRateButton.setText(getString(R.string.speed)+ "\n" + getPrevLocalSpeed() + "%");
			}else {
				toneRateButton.setText(getString(R.string.speed)+ "\t" + getPrevLocalSpeed() + "%");
			}
			toneRateButton.setContentDescription(getString(R.string.speed));
			increaseButton.setContentDescription(getString(R.string.speed_increase));
			decreaseButton.setContentDescription(mContext.getString(R.string.speed_decrease));
			speakText(getString(R.string.speed));
		}
	}
	/**
	 * Speaks only while verbosity is Normal.
	 */
	private void speakText1(String text){
		if (PreferenceConnector.readString(getActivity(), "verbosity_value",
				"Normal").equalsIgnoreCase("Normal")) {
			speakText(text);
		}
	}

	/**
	 * Steps tone by 1 within -10..10 or speed by 25 within 50..300 percent, applies it and saves
	 * the playstate. A step past a limit plays a double beep and only announces the limit; landing
	 * on the global value plays a dull beep and says normal. Example: speed 275 goes up to 300; at
	 * 300 the maximum is announced and nothing changes.
	 */
	void changeToneOrSpeed(int viewId) {
		if (playstate != null) {
			playstate.setSpeed(getPrevLocalSpeed());
			playstate.setTone(getPrevLocalTone());
			toneRateButton.setText(getString(R.string.tone) + getSpaceCharcater() + getPrevLocalTone());
		}
		boolean flag = false;
		StringBuilder buf = new StringBuilder();
		if (playstate != null && mAudioPlayerControl != null) {

			if (toneRateButtonState) { // adjust tone
				int tone = getPrevLocalTone();
				int normalTone = PreferenceConnector.readInteger(getActivity(),
						"tone_value", 0);

				if (viewId == R.id.increaseButton) { // increase tone
					// Incremented before the check, so at 10 the value 11 fails and nothing is
					// applied.
					tone++;
					if (tone > 10) { // tone is set to max

						playDoubleBeep();
						buf.append(getString(R.string.Tone_is_set_to_maximum));

					} else {

						prevtone = tone;

						playstate.setTone(tone);
						boolean res = mAudioPlayerControl.setTone(tone);

						if (!res) {
							AppUtils.showAlertMessage(AppData.getCurrentActivity(),
									R.string.tone_control_failed);
						}

						if(displayMode == 1){
							toneRateButton.setText(getString(R.string.tone)+ "\n" + getPrevLocalTone());
						}else {
							toneRateButton.setText(getString(R.string.tone)+ "\t" + getPrevLocalTone());
						}
						toneRateButton.setContentDescription(getString(R.string.tone));
						if (tone == normalTone) {
							playDullBeep();

							buf.append(getString(R.string.Tone_is_set_to_normal));
						} else {
							playBeep();

							// Negative values use the minus wording with the magnitude, so -3 is
							// spoken with the minus message and 3.
							if (tone >= 0) {
								buf.append(getString(R.string.Tone_increased_to)).append(tone);
							} else {
								buf.append(getString(R.string.Tone_increased_to_minus)).append(-tone);
							}
						}

						flag = true;
					}
				} else { // decrease tone

					tone--;
					if (tone < -10) { // tone is set to min
						playDoubleBeep();

						buf.append(getString(R.string.Tone_is_set_to_minimum));
					} else {

						prevtone = tone;

						playstate.setTone(tone);
						boolean res = mAudioPlayerControl.setTone(tone);

						if (!res) {
							AppUtils.showAlertMessage(AppData.getCurrentActivity(),
									R.string.tone_control_failed);
						}

						if(displayMode == 1){
							toneRateButton.setText(getString(R.string.tone)+ "\n" + getPrevLocalTone());
						}else {
							toneRateButton.setText(getString(R.string.tone)+ "\t" + getPrevLocalTone());
						}
						toneRateButton.setContentDescription(getString(R.string.tone));
						if (tone == normalTone) {
							playDullBeep();

							buf.append(getString(R.string.Tone_is_set_to_normal));
						} else {
							playBeep();

							if (tone >= 0) {
								buf.append(getString(R.string.Tone_decreased_to)).append(tone);
							} else {
								buf.append(getString(R.string.Tone_decreased_to_minus)).append(-tone);
							}
						}

						flag = true;
					}
				}

			} else { // adjust rate
				int rate = getPrevLocalSpeed();
				int normalRate = PreferenceConnector.readInteger(getActivity(),
						"speed_value", 100);

				if (viewId == R.id.increaseButton) { // increase rate

					if (rate >= 300) { // rate is set to max

						playDoubleBeep();

						toneRateButton.setText(getString(R.string.speed) + getSpaceCharcater() + rate + "%");
						buf.append(getString(R.string.Speed_is_set_to_maximum));
					} else {
						rate += 25;

						prevspeed = rate;
						playstate.setSpeed(rate);
						updateSpeedRate(rate);

						if(displayMode == 1){
							toneRateButton.setText(getString(R.string.speed)+ "\n" + rate + "%");
						}else {
							toneRateButton.setText(getString(R.string.speed)+ "\t" + rate + "%");
						}
						toneRateButton.setContentDescription(getString(R.string.speed));
						if (rate == normalRate) {
							playDullBeep();

							buf.append(getString(R.string.Speed_is_set_to_normal));
						} else {
							playBeep();

							buf.append(getString(R.string.Speed_increased_to)).append(rate).append("%");
						}

						flag = true;
					}
				} else { // decrease rate

					if (rate <= 50) { // rate is set to min
						playDoubleBeep();

						toneRateButton.setText(getString(R.string.speed) + getSpaceCharcater() + rate + "%");
						buf.append(getString(R.string.Speed_is_set_to_minimum));
					} else {
						rate = rate - 25;

						prevspeed = rate;
						playstate.setSpeed(rate);

						playstate.setSpeed(getPrevLocalSpeed());

						updateSpeedRate(rate);

						if(displayMode == 1){
							toneRateButton.setText(getString(R.string.speed)+ "\n" + rate + "%");
						}else {
							toneRateButton.setText(getString(R.string.speed)+ "\t" + rate + "%");
						}
						toneRateButton.setContentDescription(getString(R.string.speed));
						if (rate == normalRate) {
							playDullBeep();

							buf.append(getString(R.string.Speed_is_set_to_normal));
						} else {
							playBeep();

							buf.append(getString(R.string.Speed_decreased_to)).append(rate).append("%");
						}

						flag = true;
					}
				}

				// on speed change, reset sleep timer
				if (sleepTimerTask != null) {
					sleepTimerTask.resetSleepTime();
				}

			} // end of rate/tone

			// speakText1 speaks only at Normal verbosity, so the extra calls while paused only
			// have effect at that level.
			speakText1(buf.toString());
			if (!isPlaying) {
				if(PreferenceConnector.readString(mContext, "verbosity_value", "Normal").equalsIgnoreCase("Low")) {
					speakText1(buf.toString());
				}
				if(PreferenceConnector.readString(mContext, "verbosity_value", "Normal").equalsIgnoreCase("Normal")) {
					speakText1(buf.toString());
				}
			}

			// Only a change that was applied is saved.
			if(flag){
				saveBookplaystate();
			}

		}
	}


	public void updateSpeedRate(int rate) {
		// Converts a percent to a rate factor. Example: 125 gives 1.25.
		float f_rate = ((float)rate)/100;
		if(mAudioPlayerControl!=null)
			mAudioPlayerControl.setRate(f_rate);
	}



	/* ---------------------------------- Sleep timer ------------------------------------- */


	private void cancelSleepTimer() {
		// Only marks the task cancelled. Its next tick shows Sleep Off, restores the volume and
		// stops its timer.
		if (sleepTimer != null) {
			if (sleepTimerTask != null) {
				sleepTimerTask.setCancelled(true);
			}
		}
	}

	/**
	 * Each press chooses the next option: 15, 30, 45, 60 minutes, end of the current segment, then
	 * off. An accepted option replaces any running sleep timer. Nothing starts before the book is
	 * fully initialized with a known length, or at the end of the book.
	 */
	private void setSleepTimer() {
		if (mHolder == null
			|| mHolder.isBookCompletelyInitialized() == false
			|| mBookTotalTimeInMS == 0		// book duration not set
			) {
			AppUtils.showAlertMessage(getActivity(), R.string.book_is_not_fully_initialized);
			return;
		}
		else {
			try {
				// At the end of the book, or on an initialization error, the timer is cancelled
				// and the option cycle restarts instead.
				if (mAudioPlayerControl.isEndOfBook()) {
					cancelSleepTimer();
					sleepTimerSelection = 0;
					return;
				}
			} 
			catch (DTBPlayFileInitializationException e1) {
				e1.printStackTrace();
				cancelSleepTimer();
				sleepTimerSelection = 0;
				return;
			}
		}

		// Announces the chosen option. Case 4 names the level whose end is the target, taken from
		// the tone level being played when that is a number from 1 to 6.
		switch (sleepTimerSelection) {

		case 0:
			speakText(getString(R.string.Sleep_15_minutes));
			break;

		case 1:
			speakText(getString(R.string.Sleep_30_minutes));
			break;

		case 2:
			speakText(getString(R.string.Sleep_45_minutes));
			break;

		case 3:
			speakText(getString(R.string.Sleep_60_minutes));
			break;

		case 4:

			try {

				NavLevel selectedLevel = null;		

				selectedLevel = getUserSelectedLevel();    

				// Bookmark and phrase levels are not used as segment ends; the default level is
				// used instead.
				if (selectedLevel.getLevelType() == LevelTypeEnum.BOOKMARK 
					|| selectedLevel.getLevelType() == LevelTypeEnum.PHRASE) {

					selectedLevel = jumpByLevels.get(getDefaultNavLabel());
				}

				String lvl = mAudioPlayerControl.getToneLevel();

				if (lvl != null) {
					// A tone level that is not a number throws here; the catch then skips the
					// announcement, but the timer still starts below.
					int lv = Integer.parseInt(lvl);

					if (lv >= 1 && lv <= 6) {

						for (int i = 0; i < jumpByLevels.size(); ++i) {
							NavLevel navLevel = jumpByLevels.get(i);
							if (navLevel.getLevel() == lv) {
								selectedLevel = navLevel;
								break;
							}
						}
					}

				}

				String speakText = mAudioPlayerControl.getUserSelectedLevelUtteranceText(selectedLevel);

				speakText(getString(R.string.Sleep_) + speakText);

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case 5:
			speakText(getString(R.string.Sleep_Off));
			cancelSleepTimer();
			sleepTimerSelection = 0;      // reset
			return;
		}

		// sleepTimer is assigned before the task is built because SleepTimerTask copies the
		// current sleepTimer into its timer field when created.
		if (sleepTimer != null) {
			sleepTimer.cancel();
		}

		sleepTimer = new Timer();
		sleepTimerTask = new SleepTimerTask(sleepTimerSelection);

		// First tick runs at once, then one every second.
		sleepTimer.schedule(sleepTimerTask, 0, 1000);

		// The next press takes the following option and wraps from 5 to 0. The running task also
		// sets the option back to 0 after 5 seconds, so a later press starts over at 15 minutes.
		sleepTimerSelection ++;
		if (sleepTimerSelection > 5) {
			sleepTimerSelection = 0;
		}
	}


	/* ---------------------------------- Duration timer ------------------------------------- */


	/**
	 * Cancel duration timer task
	 */
	private void cancelDurationTimer() {
		// Only marks the task; it cancels its own timer on its next run.
		if (durationTimer != null) {
			if (durationTimerTask != null) {
				durationTimerTask.setCancelled(true);

			}
		}
	}

	/**
	 * Set up update frequency.
	 */
	private void setDurationTimer() {
		// Replaces any previous duration timer. As with the sleep timer, durationTimer must be set
		// before the task copies it. The new task runs every 100 ms.
		if (durationTimer != null) {
			durationTimer.cancel();
			durationTimer.purge();
		}

		durationTimer = new Timer();
		durationTimerTask =  new DurationTimerTask();

		durationTimer.schedule(durationTimerTask, 0, 100);
	}

	// ---------------------------------------------------------

	@Override
	public void onInit(int status) {
		// Sets US English. If the engine field is null, the app shows an alert and exits.
		try {
			mTextToSpeech.setLanguage(Locale.US);
		} 
		catch (NullPointerException e) {
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(),
					R.string.tts_engine_failed);
		}
	}

	public void speakText(String texttospeak) {
		// Stops any utterance in progress and flushes the queue, so only the newest message is
		// heard.
		if (mTextToSpeech != null) {
			if(mTextToSpeech.isSpeaking()) {
				mTextToSpeech.stop();
			}
			speak(texttospeak, TextToSpeech.QUEUE_FLUSH);
		}
	}

	private void speak(String mTextToSpeak, int queue_mode) {
		mTextToSpeech.speak(mTextToSpeak, queue_mode, null, null);
	}

	private void setVerbositySetting() {
		// Verbose unless the verbosity preference is Low.
		boolean verbose = true;
		if (!PreferenceConnector.readString(mContext, "verbosity_value", "Normal").equalsIgnoreCase("Low")) {
			verbose = true;
		} else {
			verbose = false;
		}
		if(mAudioPlayerControl!=null)
			mAudioPlayerControl.setVerbose(verbose);
	}

	public static void updateVerbosity(boolean verbose) {
		// Applies to the shared player control when one exists.
		if(mAudioPlayerControl!=null)
			mAudioPlayerControl.setVerbose(verbose);
	}

	private boolean requestAudioFocus() {

		// Makes sure the notification exists, then asks for focus unless it is already held.
		// Returns false when focus was already held or no AudioManager is set.
		if (pendingIntent == null) {
			createNotification();
		}

		if (!audioFocused && am != null) {
			return requestAudioFocus_New();
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private boolean requestAudioFocus_Legacy() {

		// Stream-based request; a granted result sets audioFocused.
		int result = am.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocused = true;
			return true;
		}

		return false;
	}

	private boolean requestAudioFocus_New() {
		// Media-usage request that accepts delayed gain. Focus changes are delivered on mHandler's
		// looper.
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();

		mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(audioAttributes)
				.setAcceptsDelayedFocusGain(true)
				.setOnAudioFocusChangeListener(this, mHandler)
				.build();

		int res = am.requestAudioFocus(mAudioFocusRequest);

		if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocused = true;
			return true;
		}

		return false;
	}

	/**
	 * A gain resumes only if a loss paused playback: it steps back 5 seconds, refreshes the
	 * display and toggles play. A transient or permanent loss pauses and arms the resume. Any
	 * other change, such as a transient loss that allows ducking, only clears both flags.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

		// overrides method from AudioManager.OnAudioFocusChangeListener
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Gained focus
			audioFocused = true;
			if (!audioFocusResumeOnGain || !wasPlayingAudio) {
				return;
			}
			try {
				mAudioPlayerControl.setRelativePosition(-5000L);
				AppUtils.MSToHHMMSS(mBookProgressInMS);
				AppUtils.MSToHHMMSS(mBookTotalTimeInMS);
				setLocationTitleWithTotalPlayBack();
			} 
			catch (DTBPositionException e) {
				log.error("Unable to skip back after phone call.", e);
			}
			// playPause toggles, and isPlaying was set false on the loss, so this starts playback.
			playPause(false);
		} else if (
				(focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				&& (focusChange != AudioManager.AUDIOFOCUS_LOSS)
		) {
			audioFocused = false;
			audioFocusResumeOnGain=false;
		}else {

			// focus lost (permanently or transiently): pause and resume on gain
			audioFocused = false;
			audioFocusResumeOnGain=true;
			if(isPlaying){
				mAudioPlayerControl.stop();
				changePlayPauseButton(true);
				cancelDurationTimer();
				isPlaying = false;
				wasPlayingAudio = true;
			}else{
				wasPlayingAudio = false;
			}

		}
	}

	// ---------------------------- Verbose feedback ---------------------------

	public void playBeep() {
		// Beeps unless the beep preference is off; this reader treats a missing value as on.
		boolean beep = PreferenceConnector.readBoolean(getActivity(), "beep_value", true);
		if (beep) {
			AudioPlayerControl.beep();
		}
	}

	public void playDoubleBeep() {
		AudioPlayerControl.doubleBeep();
	}

	public void playDullBeep() {
		AudioPlayerControl.dullBeep();
	}

	// ---------------------------- Book state ---------------------------

	protected void setPlayerPosition() throws DTBPlayFileInitializationException, DTBPositionException {
		// Moves the player to the saved audio file and offset and restores the saved jump level. A
		// record without a SMIL file name leaves the player where it is.
		BookReadingInfo readingPos = mBookReadingService.getReadingPos(
				mBookId,
				mBookType,
				mBookFormat,
				mHolder.isFacadeBook());

		String currentPlayFile = null;

		if (readingPos != null) {
			currentPlayFile = readingPos.getSmilFileName();
			navLevelPosition = readingPos.getNavigationLevel();
		}

		if (currentPlayFile != null) {
			mAudioPlayerControl.setPlayerPosition(readingPos.getAudioFileName(), readingPos.getPositionMS());
			log.debug("set the current reading position " + readingPos.getAudioFileName() + ", pos:" + readingPos.getPositionMS());
		}

		if (mHolder != null
				&& mHolder.isBookCompletelyInitialized()) {
			updateReadingPosition();
		}
	}

	// --------------------- cancel processing tasks ----------------------------

	private void cancelBookProcessingTasks() {
		// Each parsing task is cancelled in its own try so one failure does not stop the others,
		// and each field is set to null in finally.
		try {
			if (smilFileCurrentProcessingTask != null) {
				smilFileCurrentProcessingTask.cancel(true);
			}
		}
		catch (Exception e) {
			log.error("unable to cancel smilFileCurrentProcessingTask, error: " + e.getMessage(), e);
		}
		finally {
			smilFileCurrentProcessingTask = null;
		}

		try {
			if (smilFileBackwardProcessingTask != null) {
				smilFileBackwardProcessingTask.cancel(true);
			}
		}
		catch (Exception e) {
			log.error("unable to cancel smilFileBackwardProcessingTask, error: " + e.getMessage(), e);
		}
		finally {
			smilFileBackwardProcessingTask = null;
		}

		try {
			if (smilFileForwardProcessingTask != null) {
				smilFileForwardProcessingTask.cancel(true);
			}
		}
		catch (Exception e) {
			log.error("unable to cancel smilFileForwardProcessingTask, error: " + e.getMessage(), e);
		}
		finally {
			smilFileForwardProcessingTask = null;
		}

		try {
			if (ncxProcessingTask != null) {
				ncxProcessingTask.cancel(true);	
			}
		}
		catch (Exception e) {
			log.error("unable to cancel ncxProcessingTask, error: " + e.getMessage(), e);
		}
		finally {
			ncxProcessingTask = null;
		}
	}

  
  private void startForwardProcessingTask() {
    // Starts parsing the SMIL files after the saved one. Facade books and books with no saved
    // position skip it and mark the step completed and received directly.
    BookReadingInfo bookInfo = mBookReadingService.getReadingPos(mBookId,
        mBookType, mBookFormat, mHolder.isFacadeBook());
    String backwardLocation;
    if (mHolder.isFacadeBook() || bookInfo == null) {
      backwardLocation = null;
    } else {
      backwardLocation = bookInfo.getSmilFileName();
    }
    if (backwardLocation != null) {
      smilFileForwardProcessingTask = new SmilFileForwardProcessingTask();
      try {
        smilFileForwardProcessingTask.execute(backwardLocation);
      } catch (Exception e) {
        log.error(
            "Unable to start forward processing process, error:" + e.getMessage(),
            e);
      }
    } else {
      mHolder.setForwardSmilFileProcessCompleted(true);
      mHolder.setForwardSmilFileProcessCompletedIntentReceived(true);
    }
  }
  
  private void startBackwardProcessingTask() {
    // Mirror image for the SMIL files before the saved one.
    BookReadingInfo bookInfo = mBookReadingService.getReadingPos(mBookId,
        mBookType, mBookFormat, mHolder.isFacadeBook());
    String backwardLocation;
    if (mHolder.isFacadeBook() || bookInfo == null) {
      backwardLocation = null;
    } else {
      backwardLocation = bookInfo.getSmilFileName();
    }
    if (backwardLocation != null) {
      smilFileBackwardProcessingTask = new SmilFileBackwardProcessingTask();
      try {
        smilFileBackwardProcessingTask.execute(backwardLocation);
      } catch (Exception e) {
        log.error(
            "Unable to start backword processing process, error:" + e.getMessage(),
            e);
      }
    } else {
      mHolder.setBackwardSmilFileProcessCompleted(true);
      mHolder.setBackwardSmilFileProcessCompletedIntentReceived(true);
    }
  }
  
  
  private void startBookParsingProcess() {
    // Starts parsing the first SMIL file to play (facade book: first spine item; otherwise the
    // saved SMIL file; otherwise null) and the NCX. PlayBroadcastReceiver handles the
    // BookPlayHolder status values that report their progress.
    try {
      BookReadingInfo bookInfo = mBookReadingService.getReadingPos(mBookId,
          mBookType, mBookFormat, mHolder.isFacadeBook());
      String smilFileName;
      if (mHolder.isFacadeBook()) {
        smilFileName = mHolder.getOpfFile().getSpineItems().get(0);
      } else if (bookInfo != null) {
        smilFileName = bookInfo.getSmilFileName();
      } else {
        smilFileName = null;
      }

      if (smilFileCurrentProcessingTask != null) {
        smilFileCurrentProcessingTask = null;
      }

      smilFileCurrentProcessingTask = new SmilFileCurrentProcessingTask();
      smilFileCurrentProcessingTask.execute(smilFileName);

      if (ncxProcessingTask != null) {
        ncxProcessingTask = null;
      }

      ncxProcessingTask = new NcxFileProcessingTask();
      ncxProcessingTask.execute("");
      
    } catch (Exception e) {
      log.error(
          "Unable to start book parsing process, error:" + e.getMessage(), e);
    }
  }

  private ArrayList<AudioFile> getAudioFilesFromSmil(SmilFile smilFile) {
    // Flattens every audio file list of the SMIL file into one list.
    ArrayList<AudioFile> audioFiles = new ArrayList<AudioFile>();
    for (List<AudioFile> audioFilesList : smilFile.getSmilFileNameWithIdBasedAudioFiles().values()) {
      audioFiles.addAll(audioFilesList);
    }
    return audioFiles;
  }

  public static boolean isRunning() {
    // True while any fragment is registered; the loop only logs entries.
    log.debug("inforunningActivities.size()= "+runningActivities.size());
    for (PlayAudioFragment pa : runningActivities.values()) {
      log.debug("info"+pa);
    }
    return runningActivities.size() > 0;
  }

  public static String getPlayingBookId() {
    // Returns the first key, or null when the map is empty. With several entries the choice
    // follows HashMap iteration order.
    Set<String> keySet = runningActivities.keySet();
    Iterator<String> iterator = keySet.iterator();
    if (iterator.hasNext()) {
      return iterator.next();
    }
    return null;
  }
  
  
  public static void stopPlayingBookId(String bookId) {
    // Pauses the book only if it is the one getPlayingBookId returns and it is playing.
    if(bookId.equals(PlayAudioFragment.getPlayingBookId())) {
      PlayAudioFragment pa = PlayAudioFragment.runningActivities.get(bookId);
      if(pa != null && mAudioPlayerControl != null && pa.isPlaying) {
        pa.playPause(false);
      }
    }
  }
  
  @SuppressWarnings("deprecation")
  public static void finishActivity() {
    // For each registered fragment it shuts down text-to-speech, pauses playback, unbinds the
    // audio service and clears the shared player control and holder, then removes play activities.
    // The map is replaced with an empty one in finally.
    try {
        log.info(">>>> Releasing Memory!!");
        if (runningActivities != null) {
          Set<String> keys = runningActivities.keySet();
          for (String id : keys) {
            PlayAudioFragment o = runningActivities.get(id);
            try {
              if(mAudioPlayerControl.textToSpeech != null) {
                mAudioPlayerControl.textToSpeech.shutdown();
              }

            } catch(Exception e) {
              //ignore thrown expection
            }

            if(o.playBroadcastReceiver != null) {
              if (o.isRecieverRegistered) {
                // the receiver is not unregistered here
              }
            }

            if (o.isPlaying) {
              o.playPause(false);
            }
            
            mAudioPlayerControl.unbindService(mContext);
            AudioPlayerControl.setAudioPlayerControl(null);
            mAudioPlayerControl = null;
            
            if (o.mHolder != null){
              BookPlayHolder.clearStaticInstance();
            }
            o.mHolder = null;
          }
        }
        // clear play activities
        AppData.removePlayActivities();
    } catch (Exception e) {
      log.error("finishActivity- failed to clean up the memory.", e);
    } finally {
      runningActivities = null;
      runningActivities = new HashMap<String, PlayAudioFragment>();
    }

    return;
  }

  private AudioPlayerState getAudioPlayerStateBeforeS(Intent intent) {
    // for versions before Android S, use this older method
    return (AudioPlayerState) intent.getSerializableExtra("gov.welbelio.nls.dtb.service.AudioPlayerControl.UPDATE_PROGRESS");
  }

  /**
   * Stops the held-button timer and all four held player actions. With the flag true it does
   * nothing while accessibility is off, and it also does nothing before the book is at least
   * partly initialized.
   */
  public void stopAnyPendingHeldActions(boolean checkAccessibilityIsOn) {
    //make sure this is only called when accessibility is on
    if (checkAccessibilityIsOn && !AppUtils.isAccessibilityEnabled(getActivity())) return;
    
    if (mHolder != null && (mHolder.isBookCompletelyInitialized() || mHolder.isBookPartiallyInitialized())) {
      isProgressRequestStillGood = false;
      // if we tipe a valid operation we need to stop all other pending auto
      // operations
      if(timer != null ) {
        timer.cancel();
      }
      mAudioPlayerControl.stopForwardIncreasing();
      mAudioPlayerControl.stopReverseIncreasing();
      mAudioPlayerControl.stopNextMultiple();
      mAudioPlayerControl.stopPreviousMultiple();

    } else {
      log.debug("stopAnyPendingHeldActions() NOT stopping, book not ready");
    }
  }

  private  String getSpaceCharcater() {
    // Refreshes displayMode and returns the label separator: a newline in portrait, a tab
    // otherwise.
    displayMode = getResources().getConfiguration().orientation;
    if( displayMode == Configuration.ORIENTATION_PORTRAIT) {
      return "\n";
    }else {
      //TODO: take this space string from lang folder
      return"\t";
    }
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
      super.onMultiWindowModeChanged(isInMultiWindowMode);
  }

  /**
   * Sets the active setting back to its global preference value, applies it, announces normal and
   * saves the playstate.
   */
  void resetToneOrSpeed() {
    if (playstate != null) {
      //Cancel last saved setting
      playstate.setSpeed(getPrevLocalSpeed());
      playstate.setTone(getPrevLocalTone());
      toneRateButton.setText(getString(R.string.tone) + getSpaceCharcater() + getPrevLocalTone());
    }
    StringBuilder toneOrSpeedMessage = new StringBuilder();

    if (playstate != null && mAudioPlayerControl != null ) {

      if (toneRateButtonState) {
        {
          prevtone = PreferenceConnector.readInteger(getActivity(),
              "tone_value", 0);
          playstate.setTone(prevtone);
          if (!mAudioPlayerControl.setTone(prevtone)) {
            AppUtils.showAlertMessage(AppData.getCurrentActivity(),	R.string.tone_control_failed);
          }

          if (displayMode == Configuration.ORIENTATION_PORTRAIT) {
            toneRateButton.setText(getString(R.string.tone) + "\n" + getPrevLocalTone());
          } else {
            toneRateButton.setText(getString(R.string.tone) + "\t" + getPrevLocalTone() );
          }
          toneRateButton.setContentDescription(getString(R.string.tone));
          playBeep();
          toneOrSpeedMessage.append(getString(R.string.Tone_is_set_to_normal));
            
          }
        }
      else {    //rate
        {
          prevspeed = PreferenceConnector.readInteger(getActivity(), "speed_value",
              100);
          playstate.setSpeed(prevspeed);
          
          updateSpeedRate(prevspeed);
          
          if (displayMode == Configuration.ORIENTATION_PORTRAIT) {
            toneRateButton.setText(getString(R.string.speed) + "\n" + prevspeed + "%");
          } else {
            toneRateButton.setText(getString(R.string.speed)+ "\t" + prevspeed + "%" );
          }
          toneRateButton.setContentDescription(getString(R.string.speed));
          playDullBeep();
          toneOrSpeedMessage.append(getString(R.string.Speed_is_set_to_normal));
          if (sleepTimerTask != null) {
            sleepTimerTask.resetSleepTime();
          }
        }
      }

      //Speak the current tone/rate
      speakText1(toneOrSpeedMessage.toString());

      if(!isPlaying) {
        if (PreferenceConnector.readString(mContext, "verbosity_value",
            "Normal").equalsIgnoreCase("Low")) {
          //Speak the current tone/rate
          speakText1(toneOrSpeedMessage.toString());
        }
        if (PreferenceConnector.readString(mContext, "verbosity_value",
            "Normal").equalsIgnoreCase("Normal")) {
          //Speak the current tone/rate
          speakText1(toneOrSpeedMessage.toString());
        }
      }
      //update book playstate
      saveBookplaystate();

    }
  }


  public void RecentlyRead()	{
	  // Opens the recently read list; request code 23 marks the result for
	  // RecentlyReadOnActivityResult.
	  Intent recentlyReadIntent = new Intent(mContext, RecentlyReadActivity.class);
	  recentlyReadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) ;
	  navigationRequestCode = 23;
	  startActivityForResult.launch(recentlyReadIntent);
	  gotoSubActivity = true;
          mCallback.setGotoSubActivity();
  }

  /*
   * If result has a new book selected switch to the new book. 
   * Note that when calling this function the audio player is already stopped.
   */

  public void RecentlyReadOnActivityResult(int requestCode, int resultCode, Intent data ) {
	  // Acts only on an OK result for the recently read request that carries data. A different
	  // book clears mBookId, records it as the current reading book and asks the host to open it;
	  // the same book only gets an optional five-second rewind if paused.
	  getActivity();

      if (resultCode == Activity.RESULT_OK
    	&& requestCode == RECENTLY_READ_REQUEST_CODE
    	&& data != null) {
          Bundle extras = data.getExtras();
          String bookId     = extras.getString( "PLAY_BRAIILE_RECENTLY_READ_BOOK_ID" );
          String bookType   = extras.getString( "PLAY_BRAIILE_RECENTLY_READ_BOOK_TYPE" );
          String bookFormat = extras.getString( "PLAY_BRAIILE_RECENTLY_READ_BOOK_FORMAT" );

          autoPlay = isAutomaticStartPlayback();
          if(!bookId.equals(mBookId)) {
              // Clearing mBookId makes a later setBookInfoData treat any id, even the old one, as
              // a new book.
              mBookId = null;

              //Notify UserActivity that a book should be played
              mUserActivityService.updateCurrentReadingBook( bookId, bookType, bookFormat);
            mCallback.onBookSelectedFromGetBooks(bookId);
            recentlyChanged = true;
          } else { 
            if (!isPlaying) {
              if (isAutomatic5secRewind()) {
                fiveSecRewind();
              }
            }
          }
      }
  }

  public boolean RecentlyReadInvalidArea(int x, int y){
    // true when the click falls on the progress bar, with a 50px margin on the right and bottom
    int[] loc = new int[2];
    // True when the point lies on the progress bar or within 50 px right of or below it. Example:
    // bar at (100, 800), 400 × 40 px, covers x 100..550 and y 800..890.
    play_progress.getLocationOnScreen(loc);
    int xmin = loc[0];
    int ymin = loc[1];
    int xmax = xmin+play_progress.getWidth();
    int ymax = ymin+play_progress.getHeight();

    if(x >= xmin && x <= xmax + 50 && y >= ymin && y <= ymax + 50) {
      return true;
    } else {
      return false;
    }
  }

  //Automatic Start Playback setting
  private boolean isAutomaticStartPlayback() {
    // String preference: "On" enables, anything else (default "Off") disables.
    return PreferenceConnector.readString(getActivity(), "automatic_start_playback_value",
        "Off").equalsIgnoreCase("On");
  }
  
  private void changeContentOperated() {
    // Marks a user action since the last five-second rewind or full position save.
    contentOperated = true;
  }

  //Automatic 5sec Rewind setting
  private boolean isAutomatic5secRewind() {
    return PreferenceConnector.readString(mContext, "automatic_five_sec_value",
        "Off").equalsIgnoreCase("On");
  }

  //Automatic 5sec Rewind
  private void fiveSecRewind() {
    // Steps back 5 seconds, not below 0, only after a user action since the last rewind, then
    // clears that mark. Example: position 3,000 ms goes to 0.
    if (mHolder != null && mHolder.isBookCompletelyInitialized()
        && contentOperated) {
      try {
        long absoluteMs = mAudioPlayerControl.getPosition().getAbsolutePositionMS() - 5000;
        if (absoluteMs < 0) {
          absoluteMs = 0;
        }

        mAudioPlayerControl.setAbsolutePosition(absoluteMs);
      } catch(Exception ex) {
        log.error("onActivityResult: can't restore book position after no bookmark chosen");
      }

      contentOperated = false;
    }
  }
  
  public void setPlayFragmentGotoSubActivity() {
    gotoSubActivity = true;
  }

  private boolean useMediaSession() {
    // Android 11 and later use media-session notifications; earlier versions use a RemoteViews
    // layout.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }
  
  private void createNotification() {
    // Builds or refreshes the playback notification and keeps it in the foreground through the
    // player control. Tapping opens MainActivity; play/pause, fast forward and rewind send
    // broadcasts that audioPlaybackProgressReceiver handles. Any exception is swallowed.
    try {
      Activity a = getActivity();
      Context applicationContext = a.getApplicationContext();
      Intent intent = new Intent(applicationContext, MainActivity.class);
      // FLAG_IMMUTABLE is only added on the media-session path.
      int intentFlags = 0;
      if(useMediaSession())
        intentFlags = PendingIntent.FLAG_IMMUTABLE;
      pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | intentFlags);

      pendingPlayPauseIntent = PendingIntent.getBroadcast(applicationContext,
          0,
          new Intent("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_PLAY_PAUSE"),
          intentFlags);

      pendingFastForwardIntent = PendingIntent.getBroadcast(applicationContext,
          0,
          new Intent("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_FF"),
          intentFlags);

      pendingRewindIntent = PendingIntent.getBroadcast(applicationContext,
          0,
          new Intent("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_REW"),
          intentFlags);

      if(useMediaSession()) {
        // Channel, metadata and style are set up once. Later calls below Android 13 only clear and
        // re-add the actions.
        if(notificationBuilder == null) {
          String channelId = applicationContext.getResources().getString(R.string.notification_channel_id);
          CharSequence channelName = applicationContext.getResources().getString(R.string.notification_channel_name);
          NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
          mChannel.enableLights(false);
          mChannel.enableVibration(false);
          NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
          notificationManager.createNotificationChannel(mChannel);
          BitmapDrawable bitmapDrawable = (BitmapDrawable)applicationContext.getDrawable(R.drawable.ic_launcher); 

          if(mediaSession == null)
            mediaSession = mCallback.getMediaSession();

          MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
              .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmapDrawable.getBitmap())
              .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mBookTitle);
          mediaSession.setMetadata(metadataBuilder.build());

          androidx.media.app.NotificationCompat.MediaStyle mediaStyle;
          // From Android 13 the buttons come from the session's playback state. Before that, three
          // actions are added in order, and the compact view shows indices 0, 1 and 2.
          if (Build.VERSION.SDK_INT >= 33) {
            if(isPlaying) {
              PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                  .setActions(PlaybackStateCompat.ACTION_PAUSE
                      | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                      | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                  .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                  .build();
              mediaSession.setPlaybackState(state);
            } else {
              PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                  .setActions(PlaybackStateCompat.ACTION_PLAY
                      | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                      | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                  .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                  .build();
              mediaSession.setPlaybackState(state);
            }
            mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken());
          } else {
            mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0,1,2);
          }
          notificationBuilder = new NotificationCompat.Builder(applicationContext, channelId)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) //Show on lock screen.
              .setSmallIcon(R.drawable.small_icon)
              .setStyle(mediaStyle);
        } else if (Build.VERSION.SDK_INT < 33) {
          notificationBuilder.clearActions();
        }

        if (Build.VERSION.SDK_INT < 33) {
          notificationBuilder.addAction(android.R.drawable.ic_media_rew,
              getString(R.string.Rewind), pendingRewindIntent); // #0
          if(isPlaying)
            notificationBuilder.addAction(android.R.drawable.ic_media_pause,
                getString(R.string.stop), pendingPlayPauseIntent); // #1
          else
            notificationBuilder.addAction(android.R.drawable.ic_media_play,
                getString(R.string.play), pendingPlayPauseIntent); // #1
          notificationBuilder.addAction(android.R.drawable.ic_media_ff,
              getString(R.string.Fast_forward), pendingFastForwardIntent); // #2
        }

        notification = notificationBuilder.build();

      } else {
        // Before Android 11 the custom status_bar layout holds the title and buttons, showing the
        // pause icon while playing.
        if (remoteViews == null) {
          remoteViews = new RemoteViews(getActivity().getPackageName(), R.layout.status_bar);
        }
        remoteViews.setTextViewText(R.id.book_title, mBookTitle);
        if(Build.VERSION.SDK_INT < 29) {
          remoteViews.setTextColor(R.id.book_title, Color.BLACK); // Maybe need to fix in dark mode.
        }

        if(isPlaying) {
          remoteViews.setImageViewResource(R.id.status_bar_btn_play, android.R.drawable.ic_media_pause);
          remoteViews.setContentDescription(R.id.status_bar_btn_play, getString(R.string.stop));
        }

        remoteViews.setOnClickPendingIntent(R.id.status_bar_btn_play, pendingPlayPauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_btn_ff, pendingFastForwardIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_btn_rew, pendingRewindIntent);

        if(notification == null) {
          String channelId = applicationContext.getResources().getString(R.string.notification_channel_id);
          CharSequence channelName = applicationContext.getResources().getString(R.string.notification_channel_name);
          NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
          mChannel.enableLights(false);
          mChannel.enableVibration(false);
          NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
          notificationManager.createNotificationChannel(mChannel);
          notification = new NotificationCompat.Builder(applicationContext, channelId)
              .setSmallIcon(R.drawable.small_icon)
              .setContent(remoteViews)
              .build();
        }
      }

      // Ongoing notification that opens the app when tapped
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      notification.contentIntent = pendingIntent;
      // Every startForeground call here uses the id 1231, so each update replaces the same
      // notification.
      mAudioPlayerControl.startForeground(1231, notification);
    } catch(Exception ex) {
      //Nothing
    }
  }

  public void stopNotification() {
    // Removes the notification and clears pendingIntent so the next play builds it again.
    if(notification != null) {
      notification.deleteIntent = pendingIntent;
      mAudioPlayerControl.stopForeground(true);
      pendingIntent = null;
    }
  }

	private void changeNotificationPlayPauseButton(Boolean playButton) {
		// Nothing to update while no notification has been set up.
		if (pendingIntent == null)
			return;

		try {
			if (useMediaSession()) {
				
				if (Build.VERSION.SDK_INT >= 33){ //Android T
					if(playButton){
						PlaybackStateCompat stateCompat = new PlaybackStateCompat.Builder()
							.setActions(
								PlaybackStateCompat.ACTION_PLAY |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
							.setState(PlaybackStateCompat.STATE_STOPPED, -1,
									0.0f).build();
							mediaSession.setPlaybackState(stateCompat);
					}
					else{
						PlaybackStateCompat stateCompat = new PlaybackStateCompat.Builder()
							.setActions(
								PlaybackStateCompat.ACTION_PAUSE |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
							.setState(PlaybackStateCompat.STATE_PLAYING, -1,
									0.0f).build();
						mediaSession.setPlaybackState(stateCompat);
					}
				}

				// With media session all the buttons are recreated,
				// not only the play button.
				if (notificationBuilder != null) {
					if (Build.VERSION.SDK_INT < 33) {
						notificationBuilder.clearActions();
						notificationBuilder.addAction(
								android.R.drawable.ic_media_rew,
								getString(R.string.Rewind), pendingRewindIntent);
						if (playButton)
							notificationBuilder.addAction(
									android.R.drawable.ic_media_play,
									getString(R.string.play),
									pendingPlayPauseIntent);
						else
							notificationBuilder.addAction(
									android.R.drawable.ic_media_pause,
									getString(R.string.stop),
									pendingPlayPauseIntent);
						notificationBuilder.addAction(
								android.R.drawable.ic_media_ff,
								getString(R.string.Fast_forward),
								pendingFastForwardIntent);

					}
					notification = notificationBuilder.build();
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					notification.contentIntent = pendingIntent;
					mAudioPlayerControl.startForeground(1231,
							notification);
				}

			} else {
				if (remoteViews != null) {
					// remoteViews needs a special treatment.
					if (playButton) {

						remoteViews.setImageViewResource(
								R.id.status_bar_btn_play,
								android.R.drawable.ic_media_play);
						remoteViews.setContentDescription(
								R.id.status_bar_btn_play, getString(R.string.play));
					} else {
						remoteViews.setImageViewResource(
								R.id.status_bar_btn_play,
								android.R.drawable.ic_media_pause);
						remoteViews
								.setContentDescription(
										R.id.status_bar_btn_play, getString(R.string.stop));

					}
				}
				if (notification != null)
					mAudioPlayerControl.startForeground(1231,
							notification);
			}
		} catch (Exception ex) {
			// A failed notification update is not important enough to
			// disturb the user with an alert.
		}
	}

	/**
	 * Counts down the chosen sleep time once a second, fades the volume over the last 10 seconds
	 * and pauses at the end.
	 */
	class SleepTimerTask extends TimerTask {
		private final Timer timer = sleepTimer; // the one this task runs on, not a later one
		/**
		 * Time until the pause. For a current-segment timer it is the segment's book time divided
		 * by the speed factor.
		 */
		private long speedAdjSleepTime;
		public static final int SLEEP_PERIOD = 1000; // 1 sec
		/**
		 * 1000 / 1000 gives one tick per second.
		 */
		public static final int NUM_TICKS_IN_SEC = (int) (1000 / SLEEP_PERIOD);
		private int tick = 0;
		private int timerSelection = 0;
		private boolean isCancelled;
		private int playbackSpeed;
        final String sleep = new String(getString(R.string.Sleep));
		private boolean sleepTimeSet;

		public SleepTimerTask(int timerSelection) {
			this.timerSelection = timerSelection;
			this.isCancelled = false;
			this.sleepTimeSet = false;
			this.playbackSpeed = getPrevLocalSpeed();
		}

		/**
		 * Only current-segment timers recompute after a jump or speed change: the next tick
		 * measures again from the new position and speed.
		 */
		public void resetSleepTime() {
			if(timerSelection == 4) {
				// current segment
				sleepTimeSet = false;
				this.playbackSpeed = getPrevLocalSpeed();
			}
		}
		
		private double volume = 1.0;
		
		private void resetVolume() {
			volume = 1.0;
			if (mAudioPlayerControl != null) {
				mAudioPlayerControl.setVolume((float) this.volume);
			}
		}

		/**
		 * Fixed options use their minutes in ms (15 minutes is 900,000). Current segment measures
		 * where the next jump at the chosen level lands, divides by speed and puts the player
		 * back. Fixed options are then capped at the listening time left in the book.
		 */
		private void setSleepTime() {
			// Set time based on selection
			long sleepTime = 0;
			switch(timerSelection) {
			case(0):
				// 15 minute sleep time
				sleepTime = 1000*60*15;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(1):
				// 30 minute sleep time
				sleepTime = 1000*60*30;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(2):
				// 45 minute sleep time
				sleepTime = 1000*60*45;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(3):
				// 60 minute sleep time
				sleepTime = 1000*60*60;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(4):
				// current segment
		 		 try {
					// Remember where user is.
					long currentPostion = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
					long totalTime = mBookTotalTimeInMS;
					// get current level
					NavLevel navLevel = getUserSelectedLevel();
					if (navLevel.getLevelType() == LevelTypeEnum.BOOKMARK
							|| navLevel.getLevelType() == LevelTypeEnum.PHRASE) {
						int defaultNavLabel = getDefaultNavLabel();
						navLevel = jumpByLevels.get(defaultNavLabel);
					}
					// Need to check tone for page turn and if there is one no
					// need to find the current level just assume for now that 
					// navlevel is the correct page to jump to
					String toneLevelPlaying = mAudioPlayerControl.getToneLevel();
					if (toneLevelPlaying != null) {
						int level = Integer.parseInt(toneLevelPlaying);
						if(level >= 1 && level <= 6) {
							for (int i = 0; i < jumpByLevels.size(); i++) {
								NavLevel tmpNavLevel = jumpByLevels.get(i);
								if (tmpNavLevel.getLevel() == level) {
									navLevel = tmpNavLevel;
									break;
								}
							}
						}
					}
					NavHolder nextPos = mAudioPlayerControl.next(navLevel, false);
					if (nextPos != null) {
						totalTime = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
					}
					sleepTime = totalTime - currentPostion;
					// Example: 90,000 ms of book time at 150% gives 90,000 × 100 / 150 = 60,000 ms
					// of listening.
					this.speedAdjSleepTime = Math.round((sleepTime * 100.0)
							/ playbackSpeed);
					mAudioPlayerControl.setAbsolutePosition(currentPostion);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			default:
				sleepTime = 1000*0;
				this.speedAdjSleepTime = sleepTime;
				break;
			}

			if (0 <= timerSelection && timerSelection <= 3) {
				// Check if time remaining < sleep time (ignore any speed adjustment)
				ReadingPos currentPosition = mAudioPlayerControl.getPosition();
				// Example: 20 minutes of book left at 200% is 10 minutes of listening, so a
				// 15-minute choice becomes 10 minutes.
				long pos = currentPosition.getAbsolutePositionMS();
				
				// Generate milliseconds to complete listening
				long timeRemaining = (mBookTotalTimeInMS - pos) * 100 / getPrevLocalSpeed();
				
				// Set the speed adjusted sleep time.
				this.speedAdjSleepTime = sleepTime > timeRemaining ? 
						timeRemaining : sleepTime;
			}
		}

		public void run() {
			// Checks the fragment is still attached, then handles cancellation, the one-time
			// setup, the pause at the end and the fade.
			tick++;

			PlayAudioFragment tmp = PlayAudioFragment.this;
			if (tmp.getActivity() == null) {
				sleepTimer.cancel();
				sleepTimer.purge();
				sleepTimer = null;
				return;
			}

			if(isCancelled) {

				tmp.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Thread.yield();
						sleepText.setText(getString(R.string.Sleep_Off));
						sleepText.setContentDescription(getString(R.string.Sleep_Off));
					}
				});

				if(this.volume != 1.0) {
					
					// allow volume to be adjusted before starting playback
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// reset the volume
					resetVolume();
				}
				timer.cancel();
				timer.purge();
				if (sleepTimer == timer) sleepTimer = null;

				return;
			}

			if (!sleepTimeSet) {
				// The following code is to handle user changing back to
				// "current segment" after the "current segment" value was used
				// which adjusts media player's time so that it
				// is at the end of the "current segment"
				if (isPlaying) {
					mAudioPlayerControl.stop();
					isPlaying = false;
				} 

				// setSleepTime may seek for a current-segment measurement, so playback was stopped
				// first and ticks restart at 0.
				setSleepTime();
				// reset ticks on sleep timer
				tick = 0;

				if(this.volume != 1.0) {
					resetVolume();
				}
				
				// isPlaying is false whenever playback was stopped above, so starting or resetting
				// a sleep timer begins playback.
				if(!isPlaying) {
					tmp.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							playPause(false);
						} 
					});
				}
				sleepTimeSet = true;
			}
			// Example: 900,000 ms at tick 300 leaves 600,000 ms.
			final long remainingTime = speedAdjSleepTime - (tick * SLEEP_PERIOD);
			log.debug("SleepTimerTask: tick = " + tick + " remaining time = " + remainingTime);

			// Within the last 100 ms: pause, block further autoplay, and let the next tick finish
			// the cancellation.
			if (remainingTime <= 100) {
				tmp.getActivity().runOnUiThread(new Runnable() {
	                public void run() {
	                	if (isPlaying) {
							playPause(false);
	                	}
						// Do not autoplay again, when a user says to stop
						autoPlay = false;
	                }
	            });
				// Cancel timer on next iteration
				setCancelled(true);
			} else {
				// After 5 seconds the next sleep button press starts over at 15 minutes.
				if (tick*SLEEP_PERIOD >= 5000){
					sleepTimerSelection = 0;
				}
				// Lower volume over 10s while sleep time remaining.
				if (remainingTime < 10000) {
					// Linear fade. Example: 4,000 ms left gives volume 0.4.
					volume = remainingTime/10000.0;
					mAudioPlayerControl.setVolume((float) volume);
				}
				// With one tick per second, tick % 1 is always 0, so the label updates on every
				// tick.
				if (tick % (1/NUM_TICKS_IN_SEC) == 0) {
					tmp.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							sleepText.setText(sleep + AppUtils.MSToHHMMSS(remainingTime));
							sleepText.setContentDescription(sleep + AppUtils.MSToTimeString(remainingTime));
						}
					});
				}
			}
		}

		public double getVolume() {
			return volume;
		}

		public boolean isCancelled() {
			return isCancelled;
		}

		public void setCancelled(boolean isCancelled) {
			this.isCancelled = isCancelled;
		}

		/**
		 * Updates the text label of the current sleep timer task
		 */
		public void updateLabel() {
			
			// Same remaining-time arithmetic as run, used to refresh the label on resume.
			long remainingTime = speedAdjSleepTime - (tick * SLEEP_PERIOD);
			sleepText.setText(sleep + AppUtils.MSToHHMMSS(remainingTime));
			sleepText.setContentDescription(sleep + AppUtils.MSToTimeString(remainingTime));
		}
	}

	/**
	 * Refreshes elapsed time every 100 ms and shows the bookmark marker within 5 seconds of a user
	 * bookmark before or after the position. For the bookmark fields, -2 means not looked up yet
	 * and -1 means none.
	 */
	class DurationTimerTask extends TimerTask {
		private final Timer timer = durationTimer; // the one this task runs on, not a later one
		private boolean isCancelled;
		private long currentPosition = 0;
		private long prevBookmark = -2;
		private long nextBookmark = -2;
		BookmarkService bookmarkService = BookmarkService.getInstance(mContext);
		
		public void run() {
			
			if(isCancelled) {
				timer.cancel();
				timer.purge();
				return;
			}

			// Skipped while dragging so the thumb is not pulled back under the finger.
			if(!seekBarTrackingTouch) {
				updateDuration(false);
			}
		}

		public void updateDuration(Boolean force) {
			ReadingPos pos = mAudioPlayerControl.getPosition();
			if (pos != null) {
				updateDuration(force, pos.getAbsolutePositionMS());
			}
		}

		public void updateDuration(final Boolean force,
				long currTimeInMS) {
			// Synchronized because the timer thread and UI callers share currentPosition and the
			// bookmark fields. Example: a bookmark at 3,000 ms gives the window 0..8,000 ms.
			// Passing the next bookmark, or sitting before the previous one inside its window,
			// reloads both neighbours.
			synchronized (durationLockObj) {
				if(force || nextBookmark ==-2){
					// Only do this on startup and after clicks
					updateNearBookmark(currTimeInMS);
				}
				// If current position changed since last update process
				if (force || currentPosition != currTimeInMS) {
					currentPosition = currTimeInMS;
					final Boolean markVisible;
					Boolean updateNearBookmark = false;
					//checking if we are before or after bookmark and it is in range
					Boolean markTouching = false;
					if (prevBookmark >= 0) {
						long lowerBound = Math.max(prevBookmark - 5000, 0);
						long upperBound = prevBookmark + 5000;
						if (lowerBound <= currentPosition && currentPosition <= upperBound) {
							markTouching = true;
							if(prevBookmark > currentPosition) {
								updateNearBookmark = true;
							}
						}
					}
					
					if (nextBookmark >= 0) {
						long lowerBound = Math.max(nextBookmark - 5000, 0);
						long upperBound = nextBookmark + 5000;
						if (lowerBound <= currentPosition && currentPosition <= upperBound) {
							markTouching =  true;
							if(nextBookmark < currentPosition) {
								updateNearBookmark = true;
							}
						}
					}
					markVisible = markTouching;
					
					PlayAudioFragment.this.getActivity().runOnUiThread(
							new Runnable() {
								public void run() {
									updateTotalPlayback(currentPosition);
									
									if (markVisible) {
										play_duration_bookmark
												.setVisibility(View.VISIBLE);
									} else {
										play_duration_bookmark
												.setVisibility(View.INVISIBLE);
									}
								}
							});
						
					if(updateNearBookmark) {
						updateNearBookmark(currTimeInMS);
					}
				}
			}
		}
		private void updateNearBookmark(long pageTime) {
			// Finds the next bookmark after pageTime and the one found at pageTime, or failing
			// that the previous one. System bookmarks are ignored, and -1 means none.
			String iBookId = mBookId;
			boolean partialBook = mHolder.isFacadeBook();
			Bookmark upcomingBookmark = bookmarkService
					.getNextBookmark(iBookId, partialBook,
							pageTime);
			if (upcomingBookmark != null && !upcomingBookmark.getTypeOfBookmark().equals("system")) {
				nextBookmark = upcomingBookmark.getAbsolutePositionMS();
			} else {
				nextBookmark = -1;
			}
			Bookmark prevBookmarkObj = bookmarkService.getBookmark(
					iBookId, partialBook, pageTime);
			if (prevBookmarkObj != null && !prevBookmarkObj.getTypeOfBookmark().equals("system")) {
				prevBookmark = prevBookmarkObj.getAbsolutePositionMS();
			} else {
				// check if we are sitting at a prev bookmark else unset
				//this is not the same as above because user might remove all bookmarks close on the top of each other
				prevBookmarkObj = bookmarkService
						.getPreviousBookmark(iBookId,
								partialBook, pageTime);
				if (prevBookmarkObj != null && !prevBookmarkObj.getTypeOfBookmark().equals("system")) {
					prevBookmark = prevBookmarkObj.getAbsolutePositionMS();
				} else {
					prevBookmark = -1;
				}
			}

		}


		public boolean isCancelled() {
			return isCancelled;
		}

		public void setCancelled(boolean isCancelled) {
			this.isCancelled = isCancelled;
		}
	}

	/**
	 * Screen-off stops held actions and may resume a book paused a moment before. Parsing progress
	 * drives initialization: the first SMIL file makes the book playable, later statuses mark the
	 * rest, and once the holder reports complete the levels, playstate and autoplay are set up.
	 */
	public class PlayBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isNCXProcessingError = false;
			try {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					stopAnyPendingHeldActions(false);
					setLocationTitle();

				// resume playback if the screen went off right after a pause
				if (AppUtils.isAccessibilityEnabled(getActivity()))
				{
				// Example: paused at 10,000 ms and screen off at 10,500 ms gives 500 < 990, so
				// with autoPlay set and accessibility on, playback resumes.
				if ( (System.currentTimeMillis() - pauseTime) < 990 && autoPlay && !isPlaying){
				playPause(false);
																								       }
				}
				}
				else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

				}
				else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {


				}
				else if (intent.getAction().equals("gov.welbelio.nls.dtb.activity.PlayActivity.PLAY_FILE_PARSING_PROGRESS")) {

					String status = intent.getStringExtra(BookPlayHolder.STATUS);
					 BookplaystateDao bookedDao ;
					// Initial SMIL done: its audio files go to the player as a partial book, the
					// saved position is restored, and the playstate is loaded or created from the
					// global preferences.
					if (status != null
							&& status.equalsIgnoreCase(BookPlayHolder.STATUS_INITIAL_SMIL_PROCESSING_COMPLETED) &&
							mHolder.getCurrentSmilFile() != null) {
						// First SMIL file is parsed. Ready for the playback

						mAudioPlayerControl.initializeWithPartialBook(mHolder.getBookId(), mHolder.isFacadeBook(),
								getAudioFilesFromSmil(mHolder.getCurrentSmilFile()));

						setPlayerPosition();
						bookedDao = new BookplaystateDao(getActivity());
						playstate = bookedDao.getBookplaystate(mBookId, mHolder.isFacadeBook());

						if (playstate == null) {
							playstate = new Bookplaystate();
							playstate.setTone(PreferenceConnector.readInteger(getActivity(),
									"tone_value", 0));
							playstate.setSpeed(PreferenceConnector.readInteger(getActivity(),
									"speed_value", 100));
							
							// Skippable unless the preference is "Play".
							skippable = !(PreferenceConnector.readString(getActivity(),
									"skippable_value", "Play").equals("Play"));

							playstate.setSkippable(skippable);

							int speed = playstate.getSpeed();
							int tone = playstate.getTone();
							prevspeed = speed;
							prevGlobalSpeed = speed;
							prevtone = tone;
							prevGlobalTone = tone;

							playstate.setSpeed(speed);
							playstate.setTone(tone);
							saveBookplaystate();

							updateSpeedRate(speed);
							mAudioPlayerControl.setTone(playstate.getTone());
						} else {

							boolean temp = quietMode;
							quietMode=true;
						int tone = getPrevLocalTone();


						if(	 mAudioPlayerControl != null )mAudioPlayerControl.setTone(tone);
						updateSpeedRate(getPrevLocalSpeed());
			 quietMode= temp;
						}
						
						// The book can play now; forward and backward parsing continue in the
						// background.
						mHolder.setBookPartiallyInitialized(true);
						mHolder.setCurrentSmilFileProcessCompletedIntentReceived(true);
						
						// start forward and backward SMIL file processing from here on
						startForwardProcessingTask();
						startBackwardProcessingTask();

					} else if (status != null
							&& status.equalsIgnoreCase(BookPlayHolder.STATUS_FORWARD_SMIL_PROCESSING_COMPLETED)) {
						mHolder.setForwardSmilFileProcessCompletedIntentReceived(true);
					} else if (status != null
							&& status.equalsIgnoreCase(BookPlayHolder.STATUS_BACKWARD_SMIL_PROCESSING_COMPLETED)) {
						// Backward parsing prepends the earlier audio files.
						if (mHolder.getBeginningPartOfSmilFile() != null) {
							mAudioPlayerControl.addAudioFilesToBeginningOfPartialBook(
									getAudioFilesFromSmil(mHolder.getBeginningPartOfSmilFile()));
						}
						mHolder.setBackwardSmilFileProcessCompletedIntentReceived(true);
					} else if (status != null
							&& status.equalsIgnoreCase(BookPlayHolder.STATUS_NCX_PROCESSING_COMPLETED)) {
						mHolder.setNCXSmilFileProcessCompletedIntentReceived(true);
					} else if (status != null
							&& status.equalsIgnoreCase(BookPlayHolder.STATUS_NCX_PROCESSING_ERROR)) {
						isNCXProcessingError = true;
						// Thrown so the catch below can reload the book.
						throw new Exception("ncx file processing error");
					}

					// Runs after every status and completes setup once the holder reports the book
					// fully initialized.
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						playstate.setSpeed(getPrevLocalSpeed());
						
						AppUtils.showPopupMessage( mContext ,null, getString(R.string.Book_is_fully_initialized_), false);

						// let the AudioPlayerControl know that book is fully initialized
						mAudioPlayerControl.finishedAddingPartialAudioFiles();
						mAudioPlayerControl.markBookInitializationCompleted();

						// Jump levels are only available now, so the default level is set here.
						jumpByLevels = mAudioPlayerControl.getJumpByLevels();
						setLevel(getDefaultNavLabel());
						
						// apply verbosity setting
						setVerbositySetting();

						// update the user's books_reading record
						mUserActivityService.updateCurrentReadingBook(mBookId, mBookType, mBookFormat);

						// If the user pressed play while parsing, the position is left as it is.
						if (!playPausePressed && !isPlaying) {
							// restore the playback position
							setPlayerPosition();
						}
						else {
							// user has already clicked play button, so reset the flag
							playPausePressed = false;
						}
						if (playstate == null) {
							BookplaystateDao dao = new BookplaystateDao(context);
							playstate = dao.getBookplaystate(
									mBookId, mHolder.isFacadeBook());
						}
						if (playstate == null) {
							playstate = new Bookplaystate();
							playstate.setBookID(mHolder.getBookId());
							playstate.setFacadeBook(mHolder.isFacadeBook());
							playstate.setNavigationLevel(getDefaultNavLabel());
							skippable = !(PreferenceConnector.readString(getActivity(),
									"skippable_value", "Play").equals("Play"));
							playstate.setSkippable(skippable);
							playstate.setTone(PreferenceConnector.readInteger(getActivity(),
									"tone_value", 0));
							playstate.setSpeed(PreferenceConnector.readInteger(getActivity(),
									"speed_value", 100));
							saveBookplaystate();
						} else {
							restoreBookPosition();
						}
						// autoPlay survives only with the start-playback preference On.
						if (!isAutomaticStartPlayback()) {
							autoPlay = false;
						}
						performAutoPlay(false);
                         
						if (playstate != null) {
							if (displayMode == 1)
								toneRateButton.setText( getString(R.string.speed) + "\n" + getPrevLocalSpeed() + "%");
							else
								toneRateButton.setText( getString(R.string.speed) + "\t" + getPrevLocalSpeed() + "%");
                            toneRateButton.setContentDescription(getString(R.string.speed) );
                        }
					} else {
						log.debug("*** book is not yet initialized completely!!");
					}

				}
			} catch (Exception e) {
				log.error("Error occurred in the play files parsing progress receiver, error:" +
						e.getMessage(), e);
				// For an NCX error on a regular book, setBookInfo(true) loads it again as a facade
				// book on a new thread.
				if (isNCXProcessingError) {
					// in case of NCX file processing error, reload the book info, but only if
					// this book is not a facade book. This runs in a separate thread.
					if (mHolder != null) {
						if (!mHolder.isFacadeBook()) {
							new Thread() {
								public void run() {
									setBookInfo(true);
								}
							}.start();
						}
						else {
							log.error("error initializing facade book");
						}
					}
					else {
						log.error("mHolder is null, can't check facade book status");
					}
				}
			}
		}
	}

	/**
	 * Handles player progress (keep-screen-on flag, level refresh, end of book, position save,
	 * times) and the three notification buttons.
	 */
	public class AudioPlaybackProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioPlayerState audioPlayerState;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				audioPlayerState = intent.getSerializableExtra("gov.welbelio.nls.dtb.service.AudioPlayerControl.UPDATE_PROGRESS",
					AudioPlayerState.class);
			} else {
				audioPlayerState = getAudioPlayerStateBeforeS(intent);
			}

			if (intent.getAction().equals("gov.welbelio.nls.dtb.service.AudioPlayerControl.AUDIO_PLAYBACK_PROGRESS")) {

				try {
					// Keeps the screen on while playing when auto lock is Off, and clears the flag
					// otherwise.
					if(PreferenceConnector.readString(getActivity(), "auto_lock_during_value", "Off").equalsIgnoreCase("Off") && isPlaying)
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					if (mHolder == null || !mHolder.isBookCompletelyInitialized()) {
						return;
					}

					log.debug("updateProgress: refreshing jump by control, current nav level position: " +
							navLevelPosition);
					// Refreshes the level button on every progress broadcast.
					setLevel(navLevelPosition);

					// At the end the UI is reset like a stop, and the sleep option returns to 15
					// minutes.
					if (audioPlayerState.getIsEndOfBook()) {
						isPlaying = false;
						mAudioPlayerControl.stop();
						changePlayPauseButton(true);
						cancelDurationTimer();
						cancelSleepTimer();
						sleepTimerSelection = 0;
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						
						// While playback continues, the reading position is saved on each progress
						// broadcast.
						updateReadingPosition();
					}

					// update the total book duration and elapsed time
					if (mAudioPlayerControl != null && mHolder != null && mHolder.isBookPartiallyInitialized()) {
						mBookTotalTimeInMS = mAudioPlayerControl.getBookTotalTimeInMS();
						mBookProgressInMS = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
					}
					setLocationTitleWithTotalPlayBack();

				} catch (Exception e) {

					log.error("Error occurred while updating the progress in updateProgress().", e);
				}
			}
			else if (intent.getAction().equals("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_PLAY_PAUSE")) {
				playBeep();
				stopAnyPendingHeldActions(true);
				playPause(false);

			} else if (intent.getAction().equals("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_FF")) {
				playBeep();
				if (mAudioPlayerControl != null)
					mAudioPlayerControl.forwardFixed();

				setLocationTitle();
			} else if (intent.getAction().equals("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_REW")) {
				playBeep();
				if ( mAudioPlayerControl != null) 
					mAudioPlayerControl.reverseFixed();     
				
				setLocationTitle();
			} 
		} 
	}

	/**
	 * On a contrast change, rebuilds the views and restores the tone/speed label, title and level.
	 * Other reasons are ignored.
	 */
	public class SettingUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String reason = intent.getStringExtra("reason");
			// The reason extra must be present.
			if (reason.equals("contrast")) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				populateViewForOrientation(inflater, (ViewGroup) getView());
				if (playstate == null || mAudioPlayerControl == null) {
					return;
				}
				if (!toneRateButtonState) {
					toneRateButton.setText(getString(R.string.Speed_) + getSpaceCharcater() + getPrevLocalSpeed() + "%");
				}
				else {
					toneRateButton.setText(getString(R.string.tone) + getSpaceCharcater() + getPrevLocalTone() );
				}
				// Clears the sleep label; the running task writes it again on its next tick.
				if (sleepTimer != null)
					sleepText.setText("");
				setLocationTitle();      

                if (jumpByLevels != null) {
                    setLevel(navLevelPosition);
                }
                

			}
		}
	}

}
