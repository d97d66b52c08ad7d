package gov.welbelio.nls.dtb.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.play.NcxFileProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileBackwardProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileCurrentProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileForwardProcessingTask;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.NavHolder;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayAudioFragment extends Fragment implements
		AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	public static final Log4jHelper log = Log4jHelper.getLog4JLogger("PlayAudioFragment");
	private static Context mContext;

	// used to acuire the onclick from the user
	private int mSingleClickCount = 0;

	/**
	 * These are message codes for mHandler that tell a single tap on the tone/rate button from a
	 * double tap.
	 */
	private static final int MSG_SINGLE_TAP = 0x384;
	private static final int MSG_DOUBLE_TAP = 0x385;
	/**
	 * This is the time in milliseconds to wait for a second tap before treating a tap as single.
	 */
	private static final long DOUBLE_CLICK_TIME_DELTA = 500;

	AudioManager am;
	private int displayMode;

	private static final int RECENTLY_READ_REQUEST_CODE = 23;
	private static final int BOOKMARK_REQUEST_CODE = 10;
	private static final int NAVIGABLE_BOOK_REQUEST_CODE = 11;
	private static final int PAGE_REQUEST_CODE = 12;

	static final String STATIC_UTTERANCE_TEXT = "Move by ";

	private static HashMap<String, PlayAudioFragment> runningActivities = new HashMap<String, PlayAudioFragment>();

	TextToSpeech mTextToSpeech;
	PlayFragment.ActivityCallback mCallback;
	private RemoteViews remoteViews;
	public int navigationRequestCode;
	private BookPlayHolder mHolder;
	private boolean autoPlay;
	protected UserActivityService mUserActivityService;
	boolean skippable = true;

	long mBookProgressInMS;
	long mBookTotalTimeInMS;
	protected String mArgBookId = null;
	protected String mBookId;
	public static String currentBookId = "";
	public static String currentPlayTitle = "";
	public static String currentPlayTime = "";
	public static String currentBookFormat = "";
	public static String currentBookType = "";
	long pauseTime = 0;

	List<NavLevel> jumpByLevels = null;

	public Timer durationTimer = null;
	private DurationTimerTask durationTimerTask = null;
	private Object durationLockObj = new Object();
	public Timer sleepTimer = null;
	private SleepTimerTask sleepTimerTask = null;
	private int sleepTimerSelection = 0;

	private static boolean wasPlayingAudio = false;
	public static long resumeTime = 0;

	protected String mBookType;
	protected String mBookFormat;

	private String mBookTitle;

	SmilFileCurrentProcessingTask smilFileCurrentProcessingTask;
	SmilFileForwardProcessingTask smilFileForwardProcessingTask;
	SmilFileBackwardProcessingTask smilFileBackwardProcessingTask;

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
	Boolean playProgressIgnoreChange = false;
	Vibrator vibrator = null;

	int navLevelPosition = -1;

	int startTime = 0;
	/**
	 * These set the period, in milliseconds, of the held-button timers. Their first run comes
	 * after startTime.
	 */
	int timeInterval = 1000;
	int currentRateValueIndex = 1;

	boolean isPlaying = false;
	boolean toneRateButtonState = true;
	private boolean audioFocused = false;
	private boolean recentlyChanged = true;
	private Notification notification;
	private NotificationCompat.Builder notificationBuilder;
	private PendingIntent pendingPlayPauseIntent;
	private PendingIntent pendingIntent;
	private PendingIntent pendingFastForwardIntent;
	private PendingIntent pendingRewindIntent;
	MediaSessionCompat mediaSession;

	boolean delayUpdatingLocationTitle = false;
	boolean isRecieverRegistered = false;

	PlayBroadcastReceiver playBroadcastReceiver = new PlayBroadcastReceiver();
	AudioPlaybackProgressReceiver audioPlaybackProgressReceiver = new AudioPlaybackProgressReceiver();
	boolean firstBookSelected = false;
	boolean overrideSettings = false;
	private int prevGlobalTone = 0;
	private int prevGlobalSpeed = 100;
	private int prevtone = 0;
	private int prevspeed = 100;

	/**
	 * This flag is shared by the held-button listeners and their timer tasks. Set true on press,
	 * cleared on release or cancel, it gates whether a pending task may start continuous movement.
	 */
	public static boolean isProgressRequestStillGood = false;
	private ReadingPos savedReadingPos = null;

	/**
	 * Control for playing a book's file
	 */
	public static AudioPlayerControl mAudioPlayerControl = null;
	private boolean quietMode = false;
	private boolean playPausePressed = false;
	private boolean audioFocusResumeOnGain = false;
	private AudioFocusRequest mAudioFocusRequest = null;
	private int mContrastTextColor = Color.BLACK;
	private int mContrastBackgroundColor = Color.WHITE;

	/**
	 * A single timer is shared by all held buttons. Each press creates a new one after pending
	 * held actions are stopped.
	 */
	public static Timer timer = null;
	boolean seekBarTrackingTouch = false;
	public boolean isResumed = false;
	public boolean parentResume = false;

	class MultiplePreviousTimerTask extends TimerTask {
		int counter = 1;

		@Override
		public void run() {

			counter++;
			// The task runs once at startTime and then every timeInterval, and counter starts at
			// 1, so it reaches 3 on the second run. With 0 and 1000 ms, continuous skipping starts
			// about one second after the press, and it starts only once because counter keeps
			// rising past 3.
			if (counter == 3) {// for skipping 2 pulsation and start multiple
								// skips in pulsation
				if (isProgressRequestStillGood) {
					isProgressRequestStillGood = true;
					// Timer tasks run on the timer's own thread, so the player and the location
					// title are driven from the UI thread.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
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
		int counter = 1;

		@Override
		public void run() {
			counter++;
			if (counter == 3) {
				// This is cleared on release or cancel, so a run that lands after the finger is
				// lifted does not start rewinding.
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
		int counter = 1;

		@Override
		public void run() {
			counter++;
			if (counter == 3) { // for skipping 2 pulsation
				// This is cleared on release or cancel, so a run that lands after the finger is
				// lifted does not start fast forwarding.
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

	private View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Any failure in a click is logged rather than thrown on the UI thread.
			try {

				switch (v.getId()) {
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
					case R.id.increaseButton:
						changeToneOrSpeed(v.getId());

						break;
					// for navigation
					case R.id.navigation:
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
					case R.id.jump_rewind:
						changeContentOperated();
						// This returns early when accessibility is off. In that case the touch
						// listener on this button performs the action instead.
						if (!AppUtils.isAccessibilityEnabled(getActivity())) {
							return;
						}
						// check if beep on/off value is set to ON beep
						if (PreferenceConnector.readBoolean(getActivity(),
								"beep_value", false)) {
							playBeep();
						}
						stopAnyPendingHeldActions(true);
						prev();
						// Navigation counts as user activity, so the sleep countdown starts over.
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
					case R.id.tone_rate_button:
						// The first tap waits DOUBLE_CLICK_TIME_DELTA for a second one. A second
						// tap inside that window drops the pending single tap and sends a double
						// tap at once.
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
	 * This is a touch listener that can also stop its held action and timer from outside a touch
	 * event.
	 */
	interface LongTouchListener extends View.OnTouchListener {
		void cancelTimer();
	}

	private LongTouchListener jumpFastForwardOnTouchListener = new LongTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					((MainActivity) getActivity()).enablePaging(false);
					playBeep();
					log.debug("Forward button down");
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						// The shared static timer is replaced below, so any earlier held action is
						// stopped first.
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
					// This mirrors the down branch. If the book was not initialized at press time,
					// no timer was started and there is nothing to stop.
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						isProgressRequestStillGood = false;
						timer.cancel();
						// A false result means continuous forwarding never started, as on a press
						// shorter than the timer delay, so a single fixed step is taken instead.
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

			// Returning true consumes the touch only when accessibility is enabled. Otherwise the
			// event passes on, and the click handler for this button returns early, so only this
			// listener acts on it.
			return AppUtils.isAccessibilityEnabled(getActivity());
		}

		@Override
		public void cancelTimer() {
			// The timer is null until the first press that found the book initialized.
			if (timer != null) {
				isProgressRequestStillGood = false;
				timer.cancel();
				if (mAudioPlayerControl != null) {
					mAudioPlayerControl.stopForwardIncreasing();
				}
			}
		}
	};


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
						// A false result means continuous rewinding never started, so a single
						// fixed step back is taken instead.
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
						// When held skipping never started, the press counts as one step back at
						// the level the user selected.
						if (mAudioPlayerControl.stopPreviousMultiple()) {
							setLocationTitle();
						} else {
							NavLevel userSelectedLevel = getUserSelectedLevel();

							NavHolder nh = mAudioPlayerControl.previous(userSelectedLevel);
							// When the step returns navigation text, the title is left for a later
							// update instead of being set here.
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

}
