package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.dao.BookplaystateDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.model.Bookplaystate;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.LevelTypeEnum;
import gov.welbelio.nls.playbackengine.model.NavElement;
import gov.welbelio.nls.playbackengine.model.NavHolder;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.service.BookmarkService;

import java.io.IOException;
import java.util.List;

/**
 * Playback screen for an audio book. It handles audio focus changes and text-to-speech init. The
 * static fields below are shared by every instance, so the last book set up overwrites them.
 */
public class PlayAudioFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener{
    private static Context mContext;
    public static final Log4jHelper log = Log4jHelper.getLog4JLogger(PlayAudioFragment.class.getSimpleName());
    public static boolean isProgressRequestStillGood  = false;
    public static String currentBookId = "";
    public static String currentPlayTitle = "";
    public static String currentPlayTime = "";
    public static String currentBookType = "";
    public static String currentBookFormat = "";
    public static AudioPlayerControl mAudioPlayerControl =  null;
    AudioManager am;
    private boolean autoPlay;
    protected String mBookFormat;
    protected String mBookId;
    long mBookProgressInMS;
    private String mBookTitle;
    long mBookTotalTimeInMS;
    protected String mBookType;
    PlayFragment.ActivityCallback mCallback;
    private PendingIntent pendingIntent;
    Button play_pause;
    private boolean audioFocused = false;
    List<NavLevel> jumpByLevels = null;

    private DurationTimerTask durationTimerTask = null;

    private int sleepTimerSelection = 0;
    BookReadingService mBookReadingService = null;
    TextView navigation_location = null;
    TextView navigation_location_type = null;
    TextView play_duration = null;
    Button navigation_selection = null;
    SeekBar play_progress = null;
    Boolean playProgressIgnoreChange = false;
    int navLevelPosition = -1;

    boolean isPlaying = false;
    boolean delayUpdatingLocationTitle = false;


    private boolean playPausePressed = false;
    private AudioFocusRequest mAudioFocusRequest = null;
    boolean seekBarTrackingTouch = false;
    private boolean isEndOfBook = false;
    private boolean gotoSubActivity = false;
    private boolean contentOperated = false;


    /**
     * Touch listener whose repeat timer can be cancelled.
     */
    interface  LongTouchListener extends View.OnTouchListener {
        public void cancelTimer();
    }

    TextView mTextViewBookTitle;
    private BookPlayHolder mHolder;
    Bookplaystate playstate;

    /**
     * A row ID below zero means this state has never been stored. After the insert it is read
     * back, so playstate carries the stored row ID and later saves take the update path. A null
     * playstate is logged and nothing is saved.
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
         // Reloads by book ID and facade flag, the same key the insert just wrote.
         playstate = (new BookplaystateDao(getActivity())).getBookplaystate(mBookId, mHolder.isFacadeBook());
     } else {
         BookplaystateDao dao = new BookplaystateDao(getActivity());
         dao.updateBookplaystate(playstate);
     }
 }

    /**
     * Sets up the holder for the current book. If setup throws, it retries once as a facade book.
     * If that also fails, it shows an error on the handler thread. The recursion stops because the
     * second call passes true.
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
        // Only the "audio" format (any case) gets a player control. It is created once and kept in
        // the static field across instances.
        if (mBookFormat != null && mBookFormat.equalsIgnoreCase("audio")) {
            if (mAudioPlayerControl == null) {
                mAudioPlayerControl = new AudioPlayerControl(mContext, getActivity());
            }
            mHolder.setAudioControl(mAudioPlayerControl);
            // Waiting for the audio service blocks, so the wait and the parse run off the UI
            // thread. Parsing must not start before the service is connected.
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

    private void setStaticBookInfo(String bookTitle, String time) {
        currentBookId = mBookId;
        currentPlayTitle = bookTitle;
        currentPlayTime =  time;
        currentBookType = mBookType;
        currentBookFormat = mBookFormat;
    }

    public void showErrorMessage(final String message) {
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
     * Returns the index of the first BOOKLEVEL entry at level 1. Returns 0 when there is none or
     * when jumpByLevels is null.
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

    public int navigationRequestCode;
    /**
     * Playback is paused with fromOnPause true, so the sleep timer survives. autoPlay marks that
     * playback was running before the navigation screen opened. The request code tells the result
     * handler which list was shown: 10 for bookmarks, 11 for contents, 12 for pages.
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
            gotoSubActivity = true;
            mCallback.setGotoSubActivity();
        } else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
        }
    }

    public void navigationSelection() {

        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            // The pre-increment moves to the next level. setLevel wraps past the end back to 0, so
            // repeated presses cycle through all levels.
            setLevel(++navLevelPosition);

            updateReadingPosition();

            String text = "Move by " + this.navigation_selection.getText();
            speakText(text);
         }  else {
            AppUtils.showAlertMessage (this.getActivity(), R.string.book_is_not_fully_initialized);
         }
    }

    /**
     * Needs jumpByLevels set and navLevelPosition within its range. The value -1 (nothing chosen
     * yet) is not valid here.
     */
    public NavLevel getUserSelectedLevel() {
        return (NavLevel)jumpByLevels.get(navLevelPosition);
    }

    /**
     * A position at or past the list size wraps to 0. For example, with 3 levels, position 3
     * becomes 0. For BOOKLEVEL entries the spoken name comes from the player control. If that
     * throws IOException, the plain level name is kept.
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
        // Cleared first, so a repeat step already in progress sees the request as stale. Each
        // listener that is set must implement LongTouchListener, or the cast throws
        // ClassCastException.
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
     * When next() or prev() set delayUpdatingLocationTitle, this call skips one update and clears
     * the flag, so the following call refreshes the labels. The title falls back from the nav text
     * to the capitalised nav class, and then to "Level" plus the level number. A null nav holder
     * clears both labels. Any exception is only logged.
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
        int progress = 0;
        if (this.mBookTotalTimeInMS != 0) {
            progress  = (int) ((current/(double)this.mBookTotalTimeInMS) * 100);
            if (progress > 100) {
                progress = 0;
            }
        }
        log.debug("updateProgress: current: " + current + " mBookTotalTimeInMS : " + this.mBookTotalTimeInMS);
        // The bar is not moved while the user is dragging it, so the drag is not overridden. The
        // elapsed-time text below still updates.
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

    private void setLocationTitleWithTotalPlayBack() {
        // Display the Book Title
        setLocationTitle();
        // Update/Initialize the total value, before starting the UI Timer
        if (this.durationTimerTask == null) {
            // The timer task is created only on first use and then reused. It is seeded with the
            // last saved position.
            this.durationTimerTask = new PlayAudioFragment.DurationTimerTask();
        }
        this.durationTimerTask.updateDuration(true, mBookProgressInMS);
    }

    public void bookmark() {
        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            try {

                NavLevel ul = getUserSelectedLevel();
                // The selected level decides the kind of bookmark. Only the BOOKMARK level type
                // makes a user bookmark.
                boolean isUserBookmark = ul.getLevelType().getCode().equals(LevelTypeEnum.BOOKMARK.getCode());


                String createBookmarkResultCode = mAudioPlayerControl.createBookmark(isUserBookmark);
                String messageToSpeak = "";
                if(createBookmarkResultCode.equals(BookmarkService.BOOKMARK_CREATED))  {
                    messageToSpeak = getString(R.string.bookmark_created);
                    // The duration display is refreshed only when a bookmark was actually added or
                    // removed. An unrecognised result code speaks an empty string.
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

    public void next() {
        if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
            NavLevel ul = getUserSelectedLevel();
            final NavHolder nh =  mAudioPlayerControl.next(ul, true);
            // When the move returned formatted nav text, the next location-title refresh is
            // skipped once. Otherwise the title is refreshed right away.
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
     * The position is saved before stopping, because it is read from the player control. Stopping
     * also clears the sleep timer and its selection.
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

    public void playPause(boolean onPause) {
        playPause(onPause, false);
    }

    /**
     * Toggles between playing and stopped. It needs at least partial initialization and a non-null
     * playstate, since the speed is applied before any change. fromOnPause keeps the sleep timer
     * running when the stop comes from leaving the screen.
     */
    private void playPause(boolean onPause, boolean fromOnPause) {
        playPausePressed = true;
        if ( mHolder != null &&  mHolder.isBookPartiallyInitialized()) {
            mAudioPlayerControl.setRate(playstate.getSpeed());
            this.isPlaying = !this.isPlaying;
            try {
                if (this.isPlaying) {
                    // After a failed play set isEndOfBook, the next press restarts from the
                    // beginning only if the position is still at the end. Any other position just
                    // clears the flag and plays normally.
                    if (isEndOfBook) {
                        long currentPosition = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
                        long currentBookTotalTime = mAudioPlayerControl.getBookTotalTimeInMS();
                        // The comparison is in whole seconds. For example, a total of 3,600,400 ms
                        // and a position of 3,600,100 ms both give 3600, so they count as the end.
                        if (currentBookTotalTime/1000 == currentPosition/1000) {
                            isEndOfBook = false;
                            requestAudioFocus();
                            mAudioPlayerControl.playAtBeginning();
                            changePlayPauseButton(false);
                            setDurationTimer();

                            // The notification is created only once. pendingIntent stays null
                            // until createNotification has run.
                            if(pendingIntent == null) {
                                createNotification();
                            }
                            return;

                        } else {
                            isEndOfBook = false;
                        }
                    }

                    requestAudioFocus();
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
                    // The position is saved before stop(), while the control still holds it.
                    if ( mHolder != null &&  mHolder.isBookCompletelyInitialized()) {
                        updateReadingPosition();
                    }
                    mAudioPlayerControl.stop();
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

            // This runs after the toggle whatever its outcome, including after a caught exception.
            if(onPause) {
                mAudioPlayerControl.stopAudioPlayerControl();
            }
        } else {
            AppUtils.showAlertMessage(getActivity(), R.string.book_is_not_ready_to_play);
            playPausePressed = false;
        }

    }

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

    private void releaseAudioFocus() {
        if (am != null) {
            if (mAudioFocusRequest != null) {
                am.abandonAudioFocusRequest(mAudioFocusRequest);
            }
            // The flag is cleared even when no focus request was ever made, but only if an
            // AudioManager exists.
            audioFocused = false;
        }
    }

    public void playAtPosition(String filename, int positionMS) {
        // This only starts playback when the toggle lands on playing. The rate is applied after
        // playback starts.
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
     * Nothing is saved when the control has no position. Before contentOperated is set, an
     * existing stored record keeps its position, and only its navigation level is updated. This
     * way, opening a book without playing it does not move the saved place.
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
                    // -1 means no level has been chosen yet, so the default book level is stored
                    // instead.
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
            // This keeps the in-memory progress equal to the position just read, which is the seed
            // for the duration display.
            mBookProgressInMS = rp.getPositionMS();
        }
    }



}
