package gov.welbelio.nls.dtb.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.AudioPlayerState;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayAudioFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener,
		TextToSpeech.OnInitListener {

	private static Context mContext;
	public static final Log4jHelper log = Log4jHelper.getLog4JLogger("PlayAudioFragment");
	/**
	 * Static, so it is shared by every instance and read by the held-button timer tasks.
	 */
	public static boolean isProgressRequestStillGood = false;
	public static AudioPlayerControl mAudioPlayerControl = null;

	private BookPlayHolder mHolder;

	boolean skippable = true;
	private boolean autoPlay;
	private int displayMode;
	/**
	 * Milliseconds from System.currentTimeMillis(), compared against screen-off time.
	 */
	long pauseTime = 0;
	List<NavLevel> jumpByLevels = null;

	protected String mBookFormat;
	protected String mBookId;
	long mBookProgressInMS;
	long mBookTotalTimeInMS;
	protected String mBookType;
	protected UserActivityService mUserActivityService;
	Bookplaystate playstate;
	public Timer sleepTimer = null;
	private int sleepTimerSelection = 0;
	Button toneRateButton = null;
	TextView sleepText = null;
	int navLevelPosition = -1;
	boolean isPlaying = false;
	boolean toneRateButtonState = true;
	private int prevGlobalTone = 0;
	/**
	 * Speed is a percentage shown with "%", so 100 means 100%; tone defaults to 0.
	 */
	private int prevGlobalSpeed = 100;
	private int prevtone = 0;
	private int prevspeed = 100;
	private boolean quietMode = false;
	private boolean playPausePressed = false;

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
				// Resumes playback only when accessibility is on, auto-play is set, nothing is
				// playing, and the screen went off less than 990 ms after the last pause. For
				// example, a pause at t=10 000 ms followed by screen-off at t=10 500 ms resumes,
				// but screen-off at t=11 000 ms does not.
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
							
							// skippable is false when the preference is "Play", its default, and
							// true for any other value.
							skippable = !(PreferenceConnector.readString(getActivity(),
									"skippable_value", "Play").equals("Play"));

							playstate.setSkippable(skippable);

							// A new play state takes its speed and tone from the global
							// preferences, and both the local and global "previous" values start
							// equal to them.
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

							// quietMode is forced on while the stored tone and speed are
							// reapplied, then set back to its earlier value, so the flag is
							// unchanged once this branch finishes.
							boolean temp = quietMode;
							quietMode=true;
						int tone = getPrevLocalTone();


						if(	 mAudioPlayerControl != null )mAudioPlayerControl.setTone(tone);
						updateSpeedRate(getPrevLocalSpeed());
			 quietMode= temp;
						}
						
						// The book is marked partially initialized and the completion intent
						// recorded before the forward and backward SMIL tasks start.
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
						// Thrown so the catch block below runs, which reloads the book info for
						// non-facade books.
						throw new Exception("ncx file processing error");
					}

					// This check runs after every parsing status, not only NCX completion, so
					// whichever status arrives last starts the full initialization.
					if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
						playstate.setSpeed(getPrevLocalSpeed());
						
						AppUtils.showPopupMessage( mContext ,null, getString(R.string.Book_is_fully_initialized_), false);

						// let the AudioPlayerControl know that book is fully initialized
						mAudioPlayerControl.finishedAddingPartialAudioFiles();
						mAudioPlayerControl.markBookInitializationCompleted();

						jumpByLevels = mAudioPlayerControl.getJumpByLevels();
						setLevel(getDefaultNavLabel());
						
						// apply verbosity setting
						setVerbositySetting();

						// update the user's books_reading record
						mUserActivityService.updateCurrentReadingBook(mBookId, mBookType, mBookFormat);

						// If the user pressed play before initialization finished, the saved
						// position is not applied, so the current playback is not moved; the flag
						// is only cleared here.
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
						// A book with no saved play state gets one from the global preferences and
						// the default navigation level; otherwise the saved position is restored.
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
						// Auto-play is cleared when automatic start is off, so performAutoPlay
						// runs with the updated flag.
						if (!isAutomaticStartPlayback()) {
							autoPlay = false;
						}
						performAutoPlay(false);
                         
						if (playstate != null) {
							// Display mode 1 puts the speed value on a new line; other modes
							// separate it with a tab.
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
				if (isNCXProcessingError) {
					// in case of NCX file processing error, reload the book info, but only if
					// this book is not a facade book. This runs in a separate thread.
					if (mHolder != null) {
						if (!mHolder.isFacadeBook()) {
							// Runs setBookInfo(true) on a new thread instead of the receiver's
							// thread.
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

	public class AudioPlaybackProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioPlayerState audioPlayerState;
			// The typed getSerializableExtra overload only exists from API 33 (TIRAMISU); older
			// versions use the helper. The extra is read before the action is checked.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				audioPlayerState = intent.getSerializableExtra("gov.welbelio.nls.dtb.service.AudioPlayerControl.UPDATE_PROGRESS",
					AudioPlayerState.class);
			} else {
				audioPlayerState = getAudioPlayerStateBeforeS(intent);
			}

			if (intent.getAction().equals("gov.welbelio.nls.dtb.service.AudioPlayerControl.AUDIO_PLAYBACK_PROGRESS")) {

				try {
					// Keep-screen-on is reapplied on every progress broadcast, before the
					// initialization check. It stays on only while playing with auto-lock set to
					// "Off", and is cleared otherwise.
					if(PreferenceConnector.readString(getActivity(), "auto_lock_during_value", "Off").equalsIgnoreCase("Off") && isPlaying)
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					// Progress broadcasts are ignored until the book is completely initialized.
					if (mHolder == null || !mHolder.isBookCompletelyInitialized()) {
						return;
					}

					log.debug("updateProgress: refreshing jump by control, current nav level position: " +
							navLevelPosition);
					setLevel(navLevelPosition);

					// At end of book, playback stops, the sleep timer and its selection (0) are
					// reset, and keep-screen-on is cleared.
					if (audioPlayerState.getIsEndOfBook()) {
						isPlaying = false;
						mAudioPlayerControl.stop();
						changePlayPauseButton(true);
						cancelDurationTimer();
						cancelSleepTimer();
						sleepTimerSelection = 0;
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						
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

	// touch listener for held media buttons whose repeat timer can be cancelled
	interface LongTouchListener extends View.OnTouchListener {
		void cancelTimer();
	}

	public class SettingUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String reason = intent.getStringExtra("reason");
			if (reason.equals("contrast")) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				populateViewForOrientation(inflater, (ViewGroup) getView());
				if (playstate == null || mAudioPlayerControl == null) {
					return;
				}
				// When toneRateButtonState is false the button shows speed; when it is true it
				// shows tone.
				if (!toneRateButtonState) {
					toneRateButton.setText(getString(R.string.Speed_) + getSpaceCharcater() + getPrevLocalSpeed() + "%");
				}
				else {
					toneRateButton.setText(getString(R.string.tone) + getSpaceCharcater() + getPrevLocalTone() );
				}
				if (sleepTimer != null)
					sleepText.setText("");
				setLocationTitle();      

                setLevel(navLevelPosition);	
                

			}
		}
	}

	/**
	 * counter starts at 1 and becomes 3 on the second run, so the action fires once, on the second
	 * tick, and only if the hold request is still valid. The work is posted to the UI thread
	 * because TimerTask runs on the Timer's own thread.
	 */
	class MultiplePreviousTimerTask extends TimerTask {
		int counter = 1;
		@Override
		public void run() {
			counter++;
			if (counter == 3 && isProgressRequestStillGood) {
				isProgressRequestStillGood = true;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NavLevel lvl = getUserSelectedLevel();
						mAudioPlayerControl.startPreviousMultiple(lvl);
						setLocationTitle();
					}});
			}
         }
	}

	class MultipleNextTimerTask extends TimerTask {
		int counter = 1;

		@Override
		public void run() {
			counter++;
			if (counter == 3 && isProgressRequestStillGood) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NavLevel lvl = getUserSelectedLevel();
						mAudioPlayerControl.startNextMultiple(lvl);
					}
				} );
				log.debug(" start multiple next called");
			}
		} }

	class RewindTimerTask extends TimerTask{
		int counter = 1;
		@Override
		public void run() {
			counter++;
			if (counter == 3 && isProgressRequestStillGood){
				getActivity().runOnUiThread(new Runnable(){					
					@Override
					public void run(){
						mAudioPlayerControl.startReverseIncreasing();
					}});
			}
		}	
	}

	class FastForwardTimerTask extends TimerTask{
		int counter = 1;
		@Override
		public void run() {
			counter++;
			if (counter == 3 && isProgressRequestStillGood){
				getActivity().runOnUiThread(new Runnable(){					
					@Override
					public void run(){  
						mAudioPlayerControl.startForwardIncreasing();
					}});
			}
		}
		
	}

}
