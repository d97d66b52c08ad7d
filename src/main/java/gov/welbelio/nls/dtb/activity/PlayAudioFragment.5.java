package gov.welbelio.nls.dtb.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.play.NcxFileProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileBackwardProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileCurrentProcessingTask;
import gov.welbelio.nls.dtb.play.SmilFileForwardProcessingTask;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.LevelTypeEnum;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class PlayAudioFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener {

	private static Context mContext;
	public static final Log4jHelper log = Log4jHelper.getLog4JLogger("PlayAudioFragment");
	public static AudioPlayerControl mAudioPlayerControl = null;
	/**
	 * Static, so the playing-at-focus-loss flag outlives any single fragment instance.
	 */
	private static boolean wasPlayingAudio = false;
	AudioManager am;
	private int displayMode;
	protected String mBookFormat;
	protected String mBookId;
	long mBookProgressInMS;
	long mBookTotalTimeInMS;
	protected String mBookType;
	private BookPlayHolder mHolder;
	TextToSpeech mTextToSpeech;
	protected UserActivityService mUserActivityService;
	NcxFileProcessingTask ncxProcessingTask;
	private PendingIntent pendingIntent;
	Bookplaystate playstate;
	SmilFileBackwardProcessingTask smilFileBackwardProcessingTask;
	SmilFileCurrentProcessingTask smilFileCurrentProcessingTask;
	SmilFileForwardProcessingTask smilFileForwardProcessingTask;
	private boolean audioFocused = false;
	List<NavLevel> jumpByLevels = null;
	public Timer durationTimer = null;
	private DurationTimerTask durationTimerTask = null;
	public Timer sleepTimer = null;
	private SleepTimerTask sleepTimerTask = null;
	/**
	 * Index of the next sleep choice, 0..5.
	 */
	private int sleepTimerSelection = 0;
	BookReadingService mBookReadingService = null;
	Button toneRateButton = null;
	ImageButton increaseButton = null;
	ImageButton decreaseButton = null;
	/**
	 * -1 until a saved reading position supplies a navigation level.
	 */
	int navLevelPosition = -1;
	boolean isPlaying = false;
	boolean toneRateButtonState = true;
	/**
	 * Defaults are tone 0 and speed 100%, until a change is made.
	 */
	private int prevtone = 0;
	private int prevspeed = 100;
	private boolean audioFocusResumeOnGain = false;

	private AudioFocusRequest mAudioFocusRequest = null;
	/**
	 * Marks the book completed before clearing it as the current reading book.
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
		// Moving forward needs the book completely initialized. Tone and speed changes need only
		// partial initialization.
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

	public void toggleToneRateButton() {
		if (mHolder == null
			|| mHolder.isBookPartiallyInitialized() == false) {
			AppUtils.showAlertMessage(getActivity(), R.string.book_is_not_ready_to_play);
			return;
		}

		toneRateButtonState = !toneRateButtonState;

		if (toneRateButtonState) {
			// displayMode 1 puts the value on its own line. Other modes use a tab.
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
	 * Speaks only when verbosity is "Normal". Low verbosity stays silent.
	 */
	private void speakText1(String text){
		if (PreferenceConnector.readString(getActivity(), "verbosity_value",
				"Normal").equalsIgnoreCase("Normal")) {
			speakText(text);
		}
	}

	/**
	 * Tone runs from -10 to 10 in steps of 1 and speed from 50% to 300% in steps of 25. At a limit
	 * a double beep plays and nothing changes. Reaching the user's normal value from preferences
	 * plays the dull beep.
	 */
	void changeToneOrSpeed(int viewId) {
		// Brings the play state in line with the local tone and speed before any step is applied.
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
					tone++;
					// Tone is checked after the step, so 10 pressed up becomes 11, fails the check
					// and stays at 10.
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

							if (tone >= 0) {
								buf.append(getString(R.string.Tone_increased_to)).append(tone);
							} else {
								buf.append(getString(R.string.Tone_increased_to_minus)).append(tone);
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
								buf.append(getString(R.string.Tone_decreased_to));
							} else {
								buf.append(getString(R.string.Tone_decreased_to_minus));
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

					// Speed is checked before the step, so 275 can still rise to 300 but 300
					// cannot rise further.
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

			speakText1(buf.toString());
			if (!isPlaying) {
				if(PreferenceConnector.readString(mContext, "verbosity_value", "Normal").equalsIgnoreCase("Low")) {
					speakText1(buf.toString());
				}
				if(PreferenceConnector.readString(mContext, "verbosity_value", "Normal").equalsIgnoreCase("Normal")) {
					speakText1(buf.toString());
				}
			}

			// The play state is saved only when tone or speed actually changed, not when a limit
			// was hit.
			if(flag){
				saveBookplaystate();
			}

		}
	}


	public void updateSpeedRate(int rate) {
		// Percent becomes a rate factor, e.g. 125 gives 1.25f.
		float f_rate = ((float)rate)/100;
		if(mAudioPlayerControl!=null)
			mAudioPlayerControl.setRate(f_rate);
	}



	/* ---------------------------------- Sleep timer ------------------------------------- */


	private void cancelSleepTimer() {
		if (sleepTimer != null) {
			if (sleepTimerTask != null) {
				sleepTimerTask.setCancelled(true);
			}
		}
	}

	/**
	 * Each call announces the current choice, starts a timer for it and advances the choice. The
	 * choice cycles 0..5: 15, 30, 45, 60 minutes, end of a navigation level, then off.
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
				// At the end of the book no timer starts, and the cycle resets so the next press
				// starts again at 15 minutes.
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

				// A bookmark or phrase level cannot end a sleep period, so the default navigation
				// level is used instead.
				if (selectedLevel.getLevelType() == LevelTypeEnum.BOOKMARK 
					|| selectedLevel.getLevelType() == LevelTypeEnum.PHRASE) {

					selectedLevel = jumpByLevels.get(getDefaultNavLabel());
				}

				String lvl = mAudioPlayerControl.getToneLevel();

				if (lvl != null) {
					int lv = Integer.parseInt(lvl);

					// A reported level from 1 to 6 overrides the selection with the matching entry
					// in jumpByLevels. Any other value keeps the earlier choice.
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

		// Off cancels the running task and returns before a new timer is scheduled.
		case 5:
			speakText(getString(R.string.Sleep_Off));
			cancelSleepTimer();
			sleepTimerSelection = 0;      // reset
			return;
		}

		// The old timer is cancelled first so that only one sleep timer runs at a time.
		if (sleepTimer != null) {
			sleepTimer.cancel();
		}

		sleepTimer = new Timer();
		sleepTimerTask = new SleepTimerTask(sleepTimerSelection);

		// Starts at once and ticks every 1000 ms.
		sleepTimer.schedule(sleepTimerTask, 0, 1000);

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
		if (durationTimer != null) {
			durationTimer.cancel();
			durationTimer.purge();
		}

		durationTimer = new Timer();
		durationTimerTask =  new DurationTimerTask();

		// Starts at once and ticks every 100 ms.
		durationTimer.schedule(durationTimerTask, 0, 100);
	}

	// ---------------------------------------------------------

	@Override
	public void onInit(int status) {
		try {
			mTextToSpeech.setLanguage(Locale.US);
		} 
		catch (NullPointerException e) {
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(),
					R.string.tts_engine_failed);
		}
	}

	/**
	 * Stops any utterance and flushes the queue, so the newest announcement replaces older ones.
	 * Does nothing when no engine exists.
	 */
	public void speakText(String texttospeak) {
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
		// Any verbosity other than "Low", in any letter case, counts as verbose.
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
		if(mAudioPlayerControl!=null)
			mAudioPlayerControl.setVerbose(verbose);
	}

	/**
	 * A notification is created before the first focus request. Returns false without asking when
	 * focus is already held or no AudioManager is set.
	 */
	private boolean requestAudioFocus() {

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
	 * Pauses on permanent or transient focus loss and resumes on the next gain only if audio was
	 * playing at the loss. Any other change, such as a duck request, clears focus and the resume
	 * flag without pausing.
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
				// Resumes 5000 ms (5 s) before the point where playback stopped.
				mAudioPlayerControl.setRelativePosition(-5000L);
				AppUtils.MSToHHMMSS(mBookProgressInMS);
				AppUtils.MSToHHMMSS(mBookTotalTimeInMS);
				setLocationTitleWithTotalPlayBack();
			} 
			catch (DTBPositionException e) {
				log.error("Unable to skip back after phone call.", e);
			}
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
		// The single beep honours the beep preference, which defaults to on. Double and dull beeps
		// always play.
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
		BookReadingInfo readingPos = mBookReadingService.getReadingPos(
				mBookId,
				mBookType,
				mBookFormat,
				mHolder.isFacadeBook());

		String currentPlayFile = null;

		// With no saved record, or no SMIL file name in it, the player keeps its current position.
		if (readingPos != null) {
			currentPlayFile = readingPos.getSmilFileName();
			navLevelPosition = readingPos.getNavigationLevel();
		}

		if (currentPlayFile != null) {
			mAudioPlayerControl.setPlayerPosition(readingPos.getAudioFileName(), readingPos.getPositionMS());
			log.debug("set the current reading position " + readingPos.getAudioFileName() + ", pos:" + readingPos.getPositionMS());
		}

		// The reading position is updated only once the whole book is initialized.
		if (mHolder != null
				&& mHolder.isBookCompletelyInitialized()) {
			updateReadingPosition();
		}
	}

	// --------------------- cancel processing tasks ----------------------------

	private void cancelBookProcessingTasks() {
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
}
