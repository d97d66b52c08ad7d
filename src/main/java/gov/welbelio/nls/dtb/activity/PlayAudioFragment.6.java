package gov.welbelio.nls.dtb.activity;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import androidx.core.app.NotificationCompat;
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
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.audio.AudioPlayerState;
import gov.welbelio.nls.playbackengine.model.SmilFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

/**
 * The book player screen.
 */

public class PlayAudioFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener,
    TextToSpeech.OnInitListener {
  public static final Log4jHelper log = Log4jHelper.getLog4JLogger("PlayAudioFragment");

  /**
   * Used to determine whether a status message is still valid once the speech
   * to text is done.
   */
  public static boolean isProgressRequestStillGood = false;

  // Running instances, keyed by book id
  private static HashMap<String, PlayAudioFragment> runningActivities = new HashMap<String, PlayAudioFragment>();
  
  private static Context mContext;

  public static AudioPlayerControl mAudioPlayerControl = null;

  public static Timer timer = null;
  PlayFragment.ActivityCallback mCallback;
  
  private NotificationCompat.Builder notificationBuilder;
  private RemoteViews remoteViews;
  public int navigationRequestCode;

  protected UserActivityService mUserActivityService;
  protected String mBookFormat;
  protected String mBookId;
  protected String mBookType;
  private String mBookTitle;
  private int displayMode;
  private boolean autoPlay;
  private BookPlayHolder mHolder;
  
  MediaSessionCompat mediaSession;

  // Background processing of the NCX and SMIL files.
  NcxFileProcessingTask ncxProcessingTask;
  SmilFileForwardProcessingTask smilFileForwardProcessingTask;
  SmilFileBackwardProcessingTask smilFileBackwardProcessingTask;
  SmilFileCurrentProcessingTask smilFileCurrentProcessingTask;
  
  private Notification notification;
  private PendingIntent pendingIntent;
  private PendingIntent pendingPlayPauseIntent;
  private PendingIntent pendingFastForwardIntent;
  private PendingIntent pendingRewindIntent;
  /**
   * Starts true so the first load counts as a book change.
   */
  private boolean recentlyChanged = true;
  private SleepTimerTask sleepTimerTask = null;
  PlayBroadcastReceiver playBroadcastReceiver = new PlayBroadcastReceiver();
  BookReadingService mBookReadingService = null;
  Button toneRateButton = null;
  SeekBar play_progress = null;
  boolean isPlaying = false; 
  boolean toneRateButtonState = true;  /* true is tone, false is speed */
  Bookplaystate playstate ;
  boolean isRecieverRegistered = false;	  /* true when receiver associated but not unregistered(detached) */
  private int prevtone = 0;
  private int prevspeed = 100;
  private boolean gotoSubActivity = false;
  private boolean contentOperated = false;
  
  private void startForwardProcessingTask() {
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
      // With no saved reading position, or for a facade book, no forward task runs, so both the
      // completion flag and its intent flag are set here; anything waiting on forward processing
      // would otherwise never see it finish.
      mHolder.setForwardSmilFileProcessCompleted(true);
      mHolder.setForwardSmilFileProcessCompletedIntentReceived(true);
    }
  }
  
  private void startBackwardProcessingTask() {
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
      // Mirrors the forward case: the backward pass is marked complete and received when there is
      // no saved SMIL file to start from.
      mHolder.setBackwardSmilFileProcessCompleted(true);
      mHolder.setBackwardSmilFileProcessCompletedIntentReceived(true);
    }
  }
  
  
  private void startBookParsingProcess() {
    try {
      BookReadingInfo bookInfo = mBookReadingService.getReadingPos(mBookId,
          mBookType, mBookFormat, mHolder.isFacadeBook());
      String smilFileName;
      if (mHolder.isFacadeBook()) {
        // A facade book always starts at the first spine item and ignores any saved position; with
        // no saved position otherwise, the current task is started with a null file name.
        smilFileName = (String) mHolder.getOpfFile().getSpineItems().get(0);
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
      // The NCX task gets an empty string argument; it is started after the current-SMIL task,
      // every time parsing begins.
      ncxProcessingTask.execute("");
      
    } catch (Exception e) {
      log.error(
          "Unable to start book parsing process, error:" + e.getMessage(), e);
    }
  }

  private ArrayList<AudioFile> getAudioFilesFromSmil(SmilFile smilFile) {
    ArrayList<AudioFile> audioFiles = new ArrayList<AudioFile>();
    // Files are gathered from every map entry; their order follows the map's value iteration
    // order.
    for (List<AudioFile> audioFilesList : smilFile.getSmilFileNameWithIdBasedAudioFiles().values()) {
      audioFiles.addAll(audioFilesList);
    }
    return audioFiles;
  }

  public static boolean isRunning() {
    log.debug("inforunningActivities.size()= "+runningActivities.size());
    for (PlayAudioFragment pa : runningActivities.values()) {
      log.debug("info"+pa);
    }
    // True while any fragment is registered, whichever book it holds.
    return runningActivities.size() > 0;
  }

  public static String getPlayingBookId() {
    Set<String> keySet = runningActivities.keySet();
    Iterator<String> iterator = keySet.iterator();
    // With more than one entry the id returned is whichever a HashMap yields first, which is not
    // defined.
    if (iterator.hasNext()) {
      return iterator.next();
    }
    return null;
  }
  
  
  public static void stopPlayingBookId(String bookId) {
    // bookId must not be null. Only the id returned by getPlayingBookId is paused, and only while
    // a player control exists and it is playing.
    if(bookId.equals(PlayAudioFragment.getPlayingBookId())) {
      PlayAudioFragment pa = PlayAudioFragment.runningActivities.get(bookId);
      if(pa != null && mAudioPlayerControl != null && pa.isPlaying) {
        pa.playPause(false);
      }
    }
  }
  
  @SuppressWarnings("deprecation")
  public static void finishActivity() {
    try {
        log.info(">>>> Releasing Memory!!");
        if (runningActivities != null) {
          Set<String> keys = runningActivities.keySet();
          for (String id : keys) {
            PlayAudioFragment o = runningActivities.get(id);
            // Text-to-speech shutdown errors are ignored so the rest of the cleanup still runs.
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

            // Playback is paused before the service is unbound and the shared control is cleared.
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
      // Runs even when cleanup throws, so the registry always ends up empty.
      runningActivities = null;
      runningActivities = new HashMap<String, PlayAudioFragment>();
    }

    return;
  }

  private AudioPlayerState getAudioPlayerStateBeforeS(Intent intent) {
    // for versions before Android S, use this older method
    return (AudioPlayerState) intent.getSerializableExtra("gov.welbelio.nls.dtb.service.AudioPlayerControl.UPDATE_PROGRESS");
  }

  public void stopAnyPendingHeldActions(boolean checkAccessibilityIsOn) {
    //make sure this is only called when accessibility is on
    if (checkAccessibilityIsOn && !AppUtils.isAccessibilityEnabled(getActivity())) return;
    
    if (mHolder != null && (mHolder.isBookCompletelyInitialized() || mHolder.isBookPartiallyInitialized())) {
      // Marks any pending spoken status message as stale so it is dropped once speech finishes.
      isProgressRequestStillGood = false;
      // if we tipe a valid operation we need to stop all other pending auto
      // operations
      if(timer != null ) {
        // A cancelled Timer cannot schedule again, so a new one must be created before the next
        // held action.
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
    // Also updates displayMode, which the label code below reads for the orientation.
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
          // Tone falls back to 0 and speed to 100 when no preference is stored, the same values
          // prevtone and prevspeed start with.
          prevtone = PreferenceConnector.readInteger(getActivity(),
              "tone_value", 0);
          playstate.setTone(prevtone);
          if (!mAudioPlayerControl.setTone(prevtone)) {
            AppUtils.showAlertMessage(AppData.getCurrentActivity(),	R.string.tone_control_failed);
          }

          // displayMode here was just refreshed by getSpaceCharcater above, since this block runs
          // only when playstate is not null.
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
          // A change of speed restarts the sleep timer's countdown.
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
	  Intent recentlyReadIntent = new Intent(mContext, RecentlyReadActivity.class);
	  recentlyReadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) ;
	  // Request code 23 must match the check in RecentlyReadOnActivityResult.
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
	  getActivity();

      if (resultCode == Activity.RESULT_OK
    	&& requestCode == 23
    	&& data != null) {
          Bundle extras = data.getExtras();
          // The result must carry a book id; a missing one would fail at the equals call below.
          String bookId     = extras.getString( "PLAY_BRAIILE_RECENTLY_READ_BOOK_ID" );
          String bookType   = extras.getString( "PLAY_BRAIILE_RECENTLY_READ_BOOK_TYPE" );
          String bookFormat = extras.getString( "PLAY_BRAIILE_RECENTLY_READ_BOOK_FORMAT" );

          autoPlay = isAutomaticStartPlayback();
          if(!bookId.equals(mBookId)) {
              // Clearing mBookId before recording the new book means no later code treats the old
              // id as current.
              mBookId = null;

              //Notify UserActivity that a book should be played
              mUserActivityService.updateCurrentReadingBook( bookId, bookType, bookFormat);
            mCallback.onBookSelectedFromGetBooks(bookId);
            recentlyChanged = true;
          } else { 
            // Choosing the same book while paused only applies the automatic five-second rewind,
            // if that setting is on.
            if (!isPlaying) {
              if (isAutomatic5secRewind()) {
                fiveSecRewind();
              }
            }
          }
      }
  }

  public boolean RecentlyReadInvalidArea(int clickedX, int clickedY){
    // true when the click falls on the progress bar, with a 50px margin on the right and bottom
    int[] loc = new int[2];
    play_progress.getLocationOnScreen(loc);
    int xmin = loc[0];
    int ymin = loc[1];
    int xmax = xmin+play_progress.getWidth();
    int ymax = ymin+play_progress.getHeight();

    // Example: a bar at (100, 800) that is 400 wide and 40 high accepts x from 100 to 550 and y
    // from 800 to 890.
    if(clickedX >= xmin && clickedX <= xmax + 50 && clickedY >= ymin && clickedY <= ymax + 50) {
      return true;
    } else {
      return false;
    }
  }

  //Automatic Start Playback setting
  private boolean isAutomaticStartPlayback() {
    // Off unless the stored value is "On", compared ignoring case.
    return PreferenceConnector.readString(getActivity(), "automatic_start_playback_value",
        "Off").equalsIgnoreCase("On");
  }
  
  private void changeContentOperated() {
    contentOperated = true;
  }

  //Automatic 5sec Rewind setting
  private boolean isAutomatic5secRewind() {
    return PreferenceConnector.readString(mContext, "automatic_five_sec_value",
        "Off").equalsIgnoreCase("On");
  }

  //Automatic 5sec Rewind
  private void fiveSecRewind() {
    if (mHolder != null && mHolder.isBookCompletelyInitialized()
        && contentOperated) {
      try {
        // Example: at 3000 ms this gives -2000, which is clamped to 0, the start of the book.
        long absoluteMs = mAudioPlayerControl.getPosition().getAbsolutePositionMS() - 5000;
        if (absoluteMs < 0) {
          absoluteMs = 0;
        }

        mAudioPlayerControl.setAbsolutePosition(absoluteMs);
      } catch(Exception ex) {
        log.error("onActivityResult: can't restore book position after no bookmark chosen");
      }

      // Cleared even when seeking fails, so the rewind applies at most once per content operation.
      contentOperated = false;
    }
  }
  
  public void setPlayFragmentGotoSubActivity() {
    gotoSubActivity = true;
  }

  private boolean useMediaSession() {
    // API 30 (Android R) and later use the media session notification; older versions use the
    // RemoteViews layout.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }
  
  private void createNotification() {
    try {
      Activity a = getActivity();
      Context applicationContext = a.getApplicationContext();
      Intent intent = new Intent(applicationContext, MainActivity.class);
      int intentFlags = 0;
      // FLAG_IMMUTABLE is added only on the media-session path, which needs API 30 or higher; that
      // path therefore covers the Android 12+ rule that every PendingIntent state its mutability.
      if(useMediaSession())
        intentFlags = PendingIntent.FLAG_IMMUTABLE;
      pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | intentFlags);

      // All three broadcasts use request code 0; they stay distinct PendingIntents because their
      // actions differ.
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
        // The channel, session metadata and style are set up only when the builder is first made;
        // later calls only refresh the actions and rebuild.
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
          // From API 33 the media controls follow the session's playback state, so the offered
          // actions switch between pause and play with isPlaying.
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
          // A reused builder keeps its old actions, so they are cleared before the three are added
          // again; without this each call would append three more.
          notificationBuilder.clearActions();
        }

        // Below API 33 the buttons are notification actions whose order must stay rewind (0),
        // play/pause (1), fast forward (2) to match setShowActionsInCompactView(0,1,2); from 33 on
        // they come from the media session playback state instead.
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
        if (remoteViews == null) {
          remoteViews = new RemoteViews(getActivity().getPackageName(), R.layout.status_bar);
        }
        remoteViews.setTextViewText(R.id.book_title, mBookTitle);
        if(Build.VERSION.SDK_INT < 29) {
          // Below API 29 the title is drawn in black.
          remoteViews.setTextColor(R.id.book_title, Color.BLACK); // Maybe need to fix in dark mode.
        }

        if(isPlaying) {
          remoteViews.setImageViewResource(R.id.status_bar_btn_play, android.R.drawable.ic_media_pause);
          remoteViews.setContentDescription(R.id.status_bar_btn_play, getString(R.string.stop));
        }

        remoteViews.setOnClickPendingIntent(R.id.status_bar_btn_play, pendingPlayPauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_btn_ff, pendingFastForwardIntent);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_btn_rew, pendingRewindIntent);

        // The legacy notification is built once; later calls only update the shared RemoteViews.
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
      // Any failure in this method is swallowed, so the service then is simply not put in the
      // foreground with this notification.
      mAudioPlayerControl.startForeground(1231, notification);
    } catch(Exception ex) {
      //Nothing
    }
  }

  public void stopNotification() {
    if(notification != null) {
      notification.deleteIntent = pendingIntent;
      // Passing true also removes the notification; clearing pendingIntent means the next
      // createNotification builds a new one.
      mAudioPlayerControl.stopForeground(true);
      pendingIntent = null;
    }
  }

}
