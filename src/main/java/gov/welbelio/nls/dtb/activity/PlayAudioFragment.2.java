package gov.welbelio.nls.dtb.activity;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.NavHolder;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.service.BookmarkService;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayAudioFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener {

	private static Context mContext;

	/**
	 * Static fields are shared across instances and reset on destroy by the owning fragment.
	 */
	public static String currentBookId = "";
	public static String currentPlayTitle = "";
	public static String currentPlayTime = "";
	public static String currentBookType = "";
	public static String currentBookFormat = "";

	/**
	 * Keyed by book id, and the entry is removed when the fragment is destroyed.
	 */
	private static HashMap<String, PlayAudioFragment> runningActivities = new HashMap<>();

	/**
	 * Shared by all instances and may be null during initial load, so callers check it.
	 */
	public static AudioPlayerControl mAudioPlayerControl = null;
	public static Timer timer = null;

	protected String mBookId;
	protected String mBookType;
	protected String mBookFormat;

	private BookPlayHolder mHolder;
	private FrameLayout mRootView;
	TextView mTextViewBookTitle;

	private PendingIntent pendingIntent;

	Bookplaystate playstate;
	boolean skippable = true;

	private boolean recentlyChanged=true;
	
	List<NavLevel> jumpByLevels = null;
	
	private DurationTimerTask durationTimerTask = null;
	
	public Timer sleepTimer = null;
	private SleepTimerTask sleepTimerTask = null;
	
	PlayBroadcastReceiver playBroadcastReceiver = new PlayBroadcastReceiver();
	AudioPlaybackProgressReceiver audioPlaybackProgressReceiver = new AudioPlaybackProgressReceiver();
	
	public static final Log4jHelper log = Log4jHelper.getLog4JLogger(PlayAudioFragment.class.getSimpleName());
	
	// this flag is being checked in MultipleNextTimerTask. if false, 
	// timer thread should stop. this is for safety measure.
	public static boolean isProgressRequestStillGood = false;
	
	private int displayMode;
	
	private boolean autoPlay;
	BookReadingService mBookReadingService = null;
	Button toneRateButton = null;

	public int navigationRequestCode;
	int navLevelPosition = -1;
	int startTime = 0;
	int timeInterval = 1000;

	boolean isPlaying = false;
	boolean toneRateButtonState =true;
	boolean delayUpdatingLocationTitle = false;
	
	boolean isRecieverRegistered=false;
	boolean firstBookSelected = false;

	boolean overrideSettings = false;


	private int prevGlobalTone = 0;
	private int prevGlobalSpeed = 100;
	
	private int prevtone = 0;
	private int prevspeed = 100;

	private ReadingPos savedReadingPos = null;
	protected String mArgBookId = null;

	public boolean isResumed = false;
	public boolean parentResume=false;
	
	PlayFragment.ActivityCallback mCallback;

	/**
	 * param1 is read as the book id and param2 as autoPlay in onCreate.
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
			// The host activity must implement PlayFragment.ActivityCallback, otherwise attaching
			// throws.
			mCallback = (PlayFragment.ActivityCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(" must implement GetBookSelectedListener");
		}
	}

	@Override
	public void onCreate(@Nullable  Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// firstBookSelected is set only when arguments were supplied.
		if (getArguments() != null) {
			mArgBookId = getArguments().getString("param1");
			autoPlay = getArguments().getBoolean("param2");
			firstBookSelected = true;
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull  Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup v = (ViewGroup) getView();
		populateViewForOrientation(inflater, v);
		
		displayMode = getResources().getConfiguration().orientation;
		
		if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio")) {
			
			// Failures here are logged and swallowed so the configuration change still completes.
			try{
				
				// During the initial page load, mAudioPlayerControl and playstate
				// may still be null, so they are checked before use.
				if(mHolder.isBookCompletelyInitialized() && mAudioPlayerControl != null){
					
					stopAnyPendingHeldActions(false);
					setLocationTitleWithTotalPlayBack();
				}
				if(playstate != null){
					if (toneRateButtonState) {
						// Portrait puts the value on a new line, landscape after a tab.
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
				setLevel(getDefaultNavLabel());
				
			}catch(Exception e){
				
				log.error("onConfigurationChanged():Error occurred while stopping the in-progress activities.",e);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LayoutInflater inflater = LayoutInflater.from(mContext);
		ViewGroup v = (ViewGroup) getView();
		populateViewForOrientation(inflater, v);
		
		if(playstate != null && mAudioPlayerControl != null){
			
			// With override on, global preferences replace the per-book speed and tone. The
			// defaults are 100 and 0.
			if (overrideSettings) {
				playstate.setSpeed(PreferenceConnector.readInteger(mContext, "speed_value", 100));
				playstate.setTone(PreferenceConnector.readInteger(mContext, "tone_value", 0));
			}else{
				
				// Apply settings for other button if a setting is changed from other locations.
				
				if(prevGlobalSpeed != getPlayStateSpeed()){
					// A playstate value that differs from the last seen global becomes both the
					// local and the global baseline.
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
			
        	// The player gets rate and tone after playstate is settled, so the engine matches the
        	// button label.
        	mAudioPlayerControl.setRate(getPrevLocalSpeed());
        	mAudioPlayerControl.setTone(getPrevLocalTone());
        	
        }

		if (mHolder != null) {
			if (playstate != null) {
				// playstate is reloaded only when one already existed. The reload may return null,
				// which the next check guards.
				playstate = new	BookplaystateDao(getActivity()).getBookplaystate(mBookId, mHolder.isFacadeBook());
                
                // The skip setting is pushed to the player only when it changed.
                if((playstate != null) && (skippable != playstate.isSkippable())){
                		
            		skippable = playstate.isSkippable();
            		if (mAudioPlayerControl != null) {
            			mAudioPlayerControl.setEnableSkip(playstate.isSkippable());
            		}
                }
			}

			if (mHolder.isBookCompletelyInitialized()) {
				// recentlyChanged starts true, so the first resume never auto-plays.
				// gotoSubActivity or parentResume is passed as backFromSetting, which skips the
				// automatic five-second rewind.
				if (mAudioPlayerControl != null && !recentlyChanged) {
					performAutoPlay(gotoSubActivity || parentResume);
				}
			}
		}
		
		if(mAudioPlayerControl != null){
			
			// The sleep label is refreshed only while actually playing. Otherwise the sleep timer
			// is cancelled.
			if (isPlaying && mAudioPlayerControl.isPlaying()) {
				if (sleepTimer != null) {
					sleepTimerTask.updateLabel();
				}
				
				setDurationTimer();
				
			} else {
				cancelSleepTimer();
			}
			
		}
		
		// These flags apply to one resume only and are reset here.
		recentlyChanged=false;
		gotoSubActivity=false;
		
		isResumed = true;

		parentResume=false;
	}

	private int getPlayStateSpeed() {
		return playstate.getSpeed();
	}

	private int getPlayStateTone() {
		return playstate.getTone();
	}

	private int getPrevLocalTone() {


		// Without a playstate the tone comes from preferences, defaulting to 0.
		if (playstate == null) {
			return PreferenceConnector.readInteger(getActivity(), "tone_value", 0);
		}
		
		return playstate.getTone();
	}

	private int getPrevLocalSpeed() {


		// Without a playstate the speed comes from preferences, defaulting to 0 here.
		if (playstate == null) {
			return PreferenceConnector.readInteger(getActivity(), "speed_value", 0);
		}
		
		return playstate.getSpeed();
	}
	
	
	public void requestAccessibilityFocus(){
		
		mTextViewBookTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	}

	/**
	 * If already playing, only the title and level are refreshed. Otherwise the saved reading
	 * position is restored or, with autoPlay, playback starts.
	 */
	private void performAutoPlay(boolean backFromSetting) {

		if (isPlaying && mAudioPlayerControl.isPlaying()) {
			
            setLocationTitle();
            
			setLevel(navLevelPosition);
			
		} else {
			
			ReadingPos readingPos = mBookReadingService.getReadingPos(mBookId,  mBookType, mBookFormat, mHolder.isFacadeBook());
			
			if (readingPos != null) {
				
				if (!backFromSetting) {

					boolean anyRewind = isAutomatic5secRewind();

					if (anyRewind) {
						fiveSecRewind();
					}
				}

				if (autoPlay) {

					ReadingPos pos = mAudioPlayerControl.getPosition();
					if (pos != null) {
						String filename = pos.getFilename();
						int positionMS = pos.getPositionMS();

						// Position 0 is valid and means the start of the file.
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
				// With no saved position and autoPlay set, playback starts fresh.
				playPause(false);
				
				toneRateButton.setText(getString(R.string.Speed_) + getSpaceCharcater() + playstate.getSpeed() + "%"); 
				
				playstate.setSpeed(getPrevLocalSpeed());
				updateSpeedRate(playstate.getSpeed());
			}
		}
		
		// autoPlay is honoured once per set of arguments.
		autoPlay = false;
	}

	@Override
	public void onDestroy() {

		try {

			// Receivers are unregistered only if the registered flag is set.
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
			
			// Teardown order is notification, playback, player, shared state, then audio focus.
			stopNotification();
			
			if (isPlaying) {
				playPause(true);
			}

			if (mAudioPlayerControl != null) {
				
				// The book is stopped when the fragment is destroyed.
				
				mAudioPlayerControl.stopAudioPlayerControl();
			}

			if (runningActivities != null) {
				runningActivities.remove(mBookId);
			}
			
			// The shared current-book fields are cleared only when this fragment owns them, so
			// another book's values are left intact.
			if(mBookId != null && mBookId.equals(currentBookId)){
			
				currentBookId = "";
				currentPlayTitle = "";
				currentPlayTime = "";
				currentBookType = "";
				currentBookFormat = "";
			}

			releaseAudioFocus();
			
		} catch (Exception e) {
			
			log.error("onDestroy(), failed - " + e.getMessage(), e);
			
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();
		if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio")) {
			// State is saved only when the book is at least partially initialized.
			if (mHolder != null && (mHolder.isBookCompletelyInitialized() || mHolder.isBookPartiallyInitialized())) {

				saveBookplaystate();
			}
			
			if (durationTimerTask != null){
				// The duration task stops through its cancelled flag.
				durationTimerTask.setCancelled(true);
			}

		}
	}

	// Starts the multiple-next navigation once the next button has been held long enough.
	class MultipleNextTimerTask extends TimerTask {

		int counter = 1;

		@Override
		public void run() {

			// counter starts at 1 and is pre-incremented, so it equals 3 only on the second run.
			// With startTime 0 and timeInterval 1000, multiple-next starts about one second after
			// the press and never again for the same timer.
			if (++counter == 3 && isProgressRequestStillGood) {
				// The timer runs on a background thread, so the player call is posted to the UI
				// thread.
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

	private LongTouchListener multipleNextOnTouchListener = new LongTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {

			// Paging stays disabled while the button is held and is re-enabled on up or cancel.
			case MotionEvent.ACTION_DOWN: {
				((MainActivity) getActivity()).enablePaging(false);
				log.debug("Next button down");

				playBeep();

				if (mHolder != null && mHolder.isBookCompletelyInitialized()) {
								
					stopAnyPendingHeldActions(true);
					changeContentOperated();
					
					isProgressRequestStillGood = true;
					// Each press creates a new timer in the static field, after any held action
					// has been stopped.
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
                    // The timer is cancelled only under the same initialization check that created
                    // it on down.
                    timer.cancel();
                    
                    // A true result means multiple-next was running. Otherwise the press counts as
                    // a single next, and the title update is deferred when the jump produced
                    // navigation text.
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
			
			// When accessibility is enabled the event is consumed. Otherwise false lets normal
			// click handling run as well.
			if(AppUtils.isAccessibilityEnabled(getActivity())){
				
				return true;
				
			}
  			return false;
		}

		@Override
		public void cancelTimer() {

			if (timer != null) {
				// The flag is cleared before the timer is cancelled so that a run already under
				// way does not start multiple-next after release.
				isProgressRequestStillGood = false;
				timer.cancel();
				if (mAudioPlayerControl != null) {
					mAudioPlayerControl.stopNextMultiple();
				}
			}

		}
	};


	private boolean isEndOfBook = false;

	/**
	 * AndroidX requires the launcher to be registered before the fragment is created, hence the
	 * field initializer.
	 */
	ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {

		@Override
		public void onActivityResult(ActivityResult result) {

			Intent data = result.getData();
			int resultCode = result.getResultCode();
			getActivity();

			if (resultCode == Activity.RESULT_OK) {

				savedReadingPos = null;
				// With RESULT_OK the result is expected to carry extras.
				Bundle extras = data.getExtras();
				int resultType = extras.getInt("AUDIO_NAVIGATION_RESULT_TYPE");

				// navigation point chosen
				if (resultType == 1 || resultType == 2) {

					String smilFileId = extras.getString("NAVIGABLE_BOOK_NAV_POINT_SMIL_FILE_ID");
					try {
						requestAudioFocus();
						mAudioPlayerControl.playAtNavPoint(smilFileId);
						// A notification is created only if none exists yet.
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

				if (sleepTimerTask != null) {
					sleepTimerTask.resetSleepTime();
				}
			}

			// Called for every result, including cancelled ones.
			RecentlyReadOnActivityResult(navigationRequestCode, result.getResultCode(), data);
		}
	});

	private int mSingleClickCount = 0;

	// 900 toggles the tone/rate button, 901 resets tone or speed.
	private Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {

			switch (message.what) {
			case 900:
				// Both actions reset the single-click count before acting.
				mSingleClickCount = 0;
				playBeep();
				stopAnyPendingHeldActions(true);
				toggleToneRateButton();
				break;
			case 901:
				mSingleClickCount = 0;
				playBeep();
				stopAnyPendingHeldActions(true);
				resetToneOrSpeed();
				break;
			}
			// Every message is reported handled, including unknown codes.
			return true;
		}
	});

	private boolean gotoSubActivity = false;
	private boolean contentOperated = false;
	private SettingUpdateReceiver settingUpdateReceiver = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		
		displayMode = getResources().getConfiguration().orientation;

		FrameLayout view = new FrameLayout(getActivity());
		populateViewForOrientation(inflater, view);
		mRootView = view;

		// The beep player is initialized with three sounds each time the view is created.
		AudioPlayerControl.initBeepPlayer(mContext, R.raw.beep, R.raw.beep_dull, R.raw.double_beep);
		
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}	
	
	/**
	 * cancelTimer lets a held-button timer be stopped outside the touch callback.
	 */
	interface LongTouchListener extends View.OnTouchListener {
		public void cancelTimer();
	}


}
