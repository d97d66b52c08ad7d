package gov.welbelio.nls.dtb.activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.BookSkippableElementsEnum;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import java.util.List;

/**
 * Displays the user interface for audio playback and handles user controls related to playback.
 * Book playback commands are sent to the AudioPlayerControl.
 */
public class PlayAudioFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener
{
    public final static Log4jHelper log = Log4jHelper.getLog4JLogger("PlayAudioFragment");

    /**
     * The player control is static, so every instance of this fragment shares it.
     */
    public static AudioPlayerControl mAudioPlayerControl = null;
    private static Context mContext = null;
    TextToSpeech mTextToSpeech;
    protected UserActivityService mUserActivityService;
    private String mBookTitle;
    private int displayMode;
    Bookplaystate playstate;
    boolean skippable = true;
    List<NavLevel> jumpByLevels = null;
    Vibrator vibrator;
    LinearLayout mPlayerLayout;
    ImageButton sleepBtn;
    AudioManager am;
    Button play_pause;
    protected String mBookId;
    protected String mBookType;
    protected String mBookFormat;
    private BookPlayHolder mHolder;
    BookReadingService mBookReadingService;
    long mBookProgressInMS;
    long mBookTotalTimeInMS;
    TextView navigation_location;
    TextView navigation_location_type;
    TextView play_duration;
    ImageView play_duration_bookmark;
    Button navigation_selection;
    Button navigation;
    Button toneRateButton;
    ImageButton increaseButton;
    ImageButton decreaseButton;
    SeekBar play_progress;
    /**
     * When true, the next programmatic progress change is not turned into a seek.
     */
    Boolean playProgressIgnoreChange = false;
    TextView mTextViewBookTitle;
    /**
     * Stays -1 until restoreBookPosition selects a navigation level.
     */
    int navLevelPosition = -1;
    boolean isPlaying = false;
    boolean toneRateButtonState = true;
    TextView sleepText;
    private SleepTimerTask sleepTimerTask = null;
    PlayBroadcastReceiver playBroadcastReceiver = new PlayBroadcastReceiver();
    AudioPlaybackProgressReceiver audioPlaybackProgressReceiver = new AudioPlaybackProgressReceiver();
    boolean isRecieverRegistered;
    private boolean autoPlay;
    private int mContrastTextColor = Color.BLACK;
    private int mContrastBackgroundColor = Color.WHITE;
    protected String mArgBookId = null;
    /**
     * True only between the start and stop of a user drag on the progress bar.
     */
    boolean seekBarTrackingTouch = false;
    public boolean isResumed = false;
    private SettingUpdateReceiver settingUpdateReceiver = null;

    /**
     * Called to ask the fragment to save its current dynamic state.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // The container is cleared first, so each call leaves exactly one inflated player view.
        viewGroup.removeAllViews();
        // Colors are chosen before inflating because initViews applies them. An unrecognized
        // contrast name keeps the previous colors, which start as black on white.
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
        // mContext is static and only filled here when still null. initViews refreshes it from the
        // current activity.
        if (mContext == null && getActivity() != null) {
            mContext = getActivity();
        }
        // isResumed is reset on every start.
        this.isResumed = false;
        // The settings receiver is registered at most once per fragment instance.
        if (settingUpdateReceiver == null) {
            settingUpdateReceiver = new SettingUpdateReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(settingUpdateReceiver, new IntentFilter("setting-update-broadcasted-message"));
        }

    }


    public void setBookInfoData(String p_bookID, boolean p_autoStart) {

        if (null == p_bookID) {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(),null,  getString(R.string.No_book_id_supplied), false);
            return;
        }

        // The same book is never reloaded. Only an audio book that is asked to auto-start while
        // paused gets the optional 5-second rewind and then playback. The rewind runs before
        // playback starts.
        if (mBookId != null && p_bookID.equals(mBookId)) {
            if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio") && p_autoStart && !isPlaying) {
                if(isAutomatic5secRewind()){
                    fiveSecRewind();
                }
                if (isAutomaticStartPlayback()) {
                    //start the playback if user turned auto play feature on
                    playPause(false);
                    // Playback is started first and the saved per-book speed is applied
                    // afterwards.
                    mAudioPlayerControl.setRate(getPrevLocalSpeed());// reset speed
                    autoPlay = false;
                }
            }
            return;
        } else {
            // The id is stored before the bookshelf lookup. If the lookup below fails, a later
            // call with the same id takes the early return above.
            mBookId = p_bookID;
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
        // A newly opened book starts with the speed control selected. The descriptions are updated
        // only if initViews has already created the buttons.
        toneRateButtonState = false;
        if (increaseButton != null) {
            increaseButton.setContentDescription(mContext.getString(R.string.speed_increase));
        }
        if (decreaseButton != null) {
            decreaseButton.setContentDescription(mContext.getString(R.string.speed_decrease));
        }

        // Any running sleep timer is cancelled when the book changes.
        cancelSleepTimer();

        //
        // Setting the book info is done in a thread; the UI is updated afterwards on the UI thread.
        //
        new Thread() {
            @Override
            public void run() {
                setBookInfo(false);
                play_pause.post(new Runnable() {
                    @Override
                    public void run() {
                        // Verbosity and auto-play are applied only once the book is fully
                        // initialized. The title and total time are shown in either case.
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
                // This flag swallows exactly one programmatic change: when it is set and the
                // change did not come from the user, the change is dropped and the flag is
                // cleared, so the next programmatic update seeks again.
                if (playProgressIgnoreChange && b == false) {
                    playProgressIgnoreChange = false;
                    return;
                }
                if (mAudioPlayerControl == null) {
                    return;
                }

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
                        // Any non-positive percentage seeks to the very start of the book.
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

                    // Unlike onProgressChanged, no 1/200 offset is added on release. A null player
                    // control throws here, is logged by the catch, and the drag flag is still
                    // cleared below.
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
        play_progress.setContentDescription("Progress Bar");
        // The progress bar takes no keyboard focus. It is changed by touch only.
        play_progress.setFocusable(false);
        play_progress.setFocusableInTouchMode(false);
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
        // This is the initial label only. updateButtons at the end sets the label for the real
        // playing state.
        play_pause.setText(R.string.pause);
        play_pause.setOnClickListener(buttonsListener);

        final ImageButton fastforward_button = view.findViewById(R.id.fast_forward);
        fastforward_button.setOnTouchListener(jumpFastForwardOnTouchListener);
        fastforward_button.setOnClickListener(buttonsListener);

        toneRateButton = view.findViewById(R.id.tone_rate_button);
        toneRateButton.setOnClickListener(buttonsListener);
        toneRateButton.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Nothing is announced before a play state exists. Returning false leaves the
                // hover event unconsumed.
                if (playstate == null) {
                    return false;
                }
                if (toneRateButtonState == true) {
                    int userSelectTone = PreferenceConnector.readInteger(getActivity(), "tone_value", 0);
                    // Reports "normal" when the book's value equals the user's default preference:
                    // tone 0, speed 100.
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

        // Portrait puts the value on a second line and landscape separates it with a tab. Without
        // a play state, only the tone label is shown.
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
        // Content descriptions follow whichever control, tone or speed, is currently selected.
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

        // From API level S the vibrator comes from VibratorManager. Older levels use
        // VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getActivity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = getVibratorBeforeR(getActivity());
        }
        // The TextToSpeech engine is created once. onInit is delivered to this fragment.
        if (null == mTextToSpeech) {
            mTextToSpeech = new TextToSpeech(mContext, PlayAudioFragment.this);
        }
        mBookReadingService = BookReadingService.getInstance(mContext);

        IntentFilter intentFilterParsingProgress = new IntentFilter("gov.welbelio.nls.dtb.activity.PlayActivity.PLAY_FILE_PARSING_PROGRESS");
        intentFilterParsingProgress.addAction(Intent.ACTION_SCREEN_ON);
        intentFilterParsingProgress.addAction(Intent.ACTION_SCREEN_OFF);
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. System screen on/off broadcasts
        // are still delivered.
        getActivity().registerReceiver(playBroadcastReceiver, intentFilterParsingProgress, Context.RECEIVER_NOT_EXPORTED);
        isRecieverRegistered = true;

        IntentFilter int_filter = new IntentFilter("gov.welbelio.nls.dtb.service.AudioPlayerControl.AUDIO_PLAYBACK_PROGRESS");
        int_filter.addAction("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_PLAY_PAUSE");
        int_filter.addAction("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_FF");
        int_filter.addAction("gov.welbelio.nls.dtb.service.AudioPlayerControl.NOTIFICATION_BAR_REW");
        getActivity().registerReceiver(audioPlaybackProgressReceiver, int_filter, Context.RECEIVER_NOT_EXPORTED);

        am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        mUserActivityService = UserActivityService.getInstance(mContext);
        currentReadingBook = mUserActivityService.getCurrentReadingBook();

        // A book is chosen only when none is loaded yet. The explicit argument id wins over the
        // current reading book. This call comes after play_pause and the services are set, since
        // setBookInfoData uses them.
        if (mBookId == null && mArgBookId != null) {
            setBookInfoData(mArgBookId, false);
        } else if (mBookId == null && currentReadingBook != null && currentReadingBook.getBookId() != null) {
            setBookInfoData(currentReadingBook.getBookId(), false);
        }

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
        // Failures while syncing the play/pause button are printed and ignored, so view setup
        // still completes.
        try {
            updateButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Vibrator getVibratorBeforeR(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void updateButtons() {
        changePlayPauseButton(!isPlaying);
    }
    private void restoreBookPosition() {
        // A stored play state is loaded only when none is held in memory. mHolder must be non-null
        // here.
        if (null == playstate) {
            playstate = new BookplaystateDao(getActivity()).getBookplaystate(mBookId, mHolder.isFacadeBook());
        }
        // With no stored state, a new one starts from the user's default tone (0) and speed (100).
        // It is saved at once, so later calls take the stored path.
        if (null == playstate) {
            playstate = new Bookplaystate();
            playstate.setTone(PreferenceConnector.readInteger(getActivity(), "tone_value", 0));
            playstate.setSpeed(PreferenceConnector.readInteger(getActivity(),
                    "speed_value", 100));

            try {
                BookSkippableElementsEnum bookSkippableElementsEnum = mAudioPlayerControl.getSkippableElementStatus();
                // Books whose elements all default to not skipped, or mix defaults, allow
                // skipping. All-skipped, NONE, unknown states and a position error disable it.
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
            // Jump levels are fetched only once. A NullPointerException leaves them null, and the
            // position restore below is then skipped.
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
                // The total time is read only while it is still 0, and only after the holder
                // reports partial initialization.
                if ((mBookTotalTimeInMS == 0) && (mAudioPlayerControl != null)) {
                    if ((mHolder != null) && mHolder.isBookPartiallyInitialized()) {
                        mBookTotalTimeInMS = mAudioPlayerControl.getBookTotalTimeInMS();
                        mBookProgressInMS = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
                    }
                }
                setLocationTitleWithTotalPlayBack();
            }
        }
        // Both paths end by pushing the play state's skip setting to the shared player control,
        // which must be non-null.
        skippable = playstate.isSkippable();
        mAudioPlayerControl.setEnableSkip(playstate.isSkippable());
    }


}
