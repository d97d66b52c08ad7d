/*
 * Bound Android service that fronts one AudioPlayer for book playback and one BeepPlayer for cue
 * sounds. Clients bind, take the instance through MyBinder and call its methods directly; nearly
 * every method forwards to a lazily created player. The service registers itself as the player's
 * control delegate, so progress and finish callbacks flow back through it to the one listener a
 * client has set. Rate, tone and volume are also kept in fields so their getters answer without
 * asking the player. onDestroy releases both players.
 */
package gov.welbelio.nls.playbackengine.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.audio.AudioPlayer;
import gov.welbelio.nls.playbackengine.audio.AudioPlayerControlDelegate;
import gov.welbelio.nls.playbackengine.audio.AudioPlayerState;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.BookSkippableElementsEnum;
import gov.welbelio.nls.playbackengine.model.ReadingPos;

import java.util.ArrayList;

public class AudioPlaybackService extends Service
  implements AudioPlayerControlDelegate
{
  private static final String TAG = "APS";
  private static final boolean DBG = false;
  public static final String AUDIO_STOPED = "gov.welbelio.nls.playbackengine.service.AudioPlaybackService.AUDIO_STOPED";
  public static final String AUDIO_PLAYBACK_STOPED = "gov.welbelio.nls.playbackengine.service.AudioPlaybackService.AUDIO_PLAYBACK_STOPED";
  public static final String UPDATE_PROGRESS = "gov.welbelio.nls.playbackengine.service.AudioPlaybackService.UPDATE_PROGRESS";
  public static final String AUDIO_PLAYBACK_PROGRESS = "gov.welbelio.nls.playbackengine.service.AudioPlaybackService.AUDIO_PLAYBACK_PROGRESS";
  /**
   * The only receiver of the relayed player callbacks. Setting a new listener replaces the old
   * one, and null silences the callbacks.
   */
  private AudioPlaybackServiceListener mAPS_Listener = null;

  private AudioPlayer mPlayer = null;
  private BeepPlayer mBeepPlayer = null;

  private final IBinder mBinder = new MyBinder();

  /**
   * Rate, tone and volume hold the last values set through this service. They start at 1.0, 0 and
   * 1.0 and are never read back from the player.
   */
  private float rate = 1.0F;

  private int tone = 0;

  private float volume = 1.0F;

  public void setOnAudioPlaybackServiceListener(AudioPlaybackServiceListener listener)
  {
    this.mAPS_Listener = listener;
  }

  public void onCreate()
  {
  }

  /**
   * Creates the player early when the service is started. The return value 2 is START_NOT_STICKY,
   * so the system does not recreate the service after killing it unless start requests are still
   * pending.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    PlaybackEngine.Log4jDebug("APS", "onStartCommand");
    Context context = getApplicationContext();
    if (this.mPlayer == null) {
      this.mPlayer = new AudioPlayer(context, this);
    }

    return 2;
  }

  /**
   * Creation is lazy, so any call, even stop or isPlaying, builds a player with no book loaded if
   * none exists yet.
   */
  private AudioPlayer getPlayer() {
    if (this.mPlayer == null) {
      Context context = getApplicationContext();
      this.mPlayer = new AudioPlayer(context, this);
    }
    return this.mPlayer;
  }

  /**
   * The beep player is created on the first beep, separate from the book player, so cue sounds
   * work whether or not a book is loaded.
   */
  private BeepPlayer getBeepPlayer() {
    if (this.mBeepPlayer == null) {
      Context context = getApplicationContext();
      this.mBeepPlayer = new BeepPlayer(context);
    }
    return this.mBeepPlayer;
  }
  
  public void onDestroy()
  {
    PlaybackEngine.Log4jDebug("APS", "onDestroy");
    // The players' media resources go with the service.
    if (this.mPlayer != null) {
      this.mPlayer.release();
      this.mPlayer = null;
    }
    if (this.mBeepPlayer != null) {
      this.mBeepPlayer.release();
      this.mBeepPlayer = null;
    }
  }

  public IBinder onBind(Intent intent) {
    PlaybackEngine.Log4jDebug("APS", "onBind");
    return this.mBinder;
  }

  /**
   * The player calls this as its delegate. The call is dropped when no listener is set.
   */
  public void updateProgress(AudioPlayerState audioPlayerState)
  {
    if (this.mAPS_Listener != null)
      this.mAPS_Listener.updateProgress(audioPlayerState);
  }

  /**
   * Passes the player's finish result on unchanged; it is dropped when no listener is set.
   */
  public void didFinishWithResult(Long aLong) {
    if (this.mAPS_Listener != null)
      this.mAPS_Listener.didFinishWithResult(aLong);
  }

  public void stopService()
  {
    PlaybackEngine.Log4jDebug("APS", "stopService");
  }

  /**
   * Releases any current player before loading, so each book starts on a fresh player and the
   * previous book's position and state are discarded.
   */
  public void setBookInformation(String bookID, ArrayList<AudioFile> audioFiles, byte[] bookKey)
    throws DTBPlayFileInitializationException
  {
    if (this.mPlayer != null) {
      this.mPlayer.release();
      this.mPlayer = null;
    }

    getPlayer().setBookInformation(bookID, audioFiles, bookKey);
  }

  /**
   * Unlike setBookInformation, this keeps the existing player and passes the files to it.
   */
  public void setPartialBookInformation(String aBookID, ArrayList<AudioFile> theAudioFiles, byte[] theKey)
    throws DTBPlayFileInitializationException
  {
    getPlayer().setPartialBookInformation(aBookID, theAudioFiles, theKey);
  }

  public void setLabelFile(AudioFile aAudioFile) throws DTBPlayFileInitializationException
  {
    getPlayer().setLabelFile(aAudioFile);
  }

  public void setLabelFiles(ArrayList<AudioFile> aAudioFiles) throws DTBPlayFileInitializationException
  {
    getPlayer().setLabelFiles(aAudioFiles);
  }

  public void playAtBeginning() throws DTBPlayFileInitializationException
  {
    getPlayer().playAtBeginning();
  }

  public void playFile(String fileName, int offsetMS) throws DTBPlayFileInitializationException, DTBPositionException
  {
    getPlayer().playFile(fileName, offsetMS);
  }

  public void playFileForMS(String fileName, int offsetMS, int timeMS) throws DTBPlayFileInitializationException, DTBPositionException
  {
    getPlayer().playFileForMS(fileName, offsetMS, timeMS);
  }

  public void play() throws DTBPlayFileInitializationException
  {
    getPlayer().play();
  }

  public void playLabel() throws DTBPlayFileInitializationException {
    getPlayer().playLabel();
  }

  public void setPosition(String pathToChunk, int offsetMS) throws DTBPlayFileInitializationException, DTBPositionException {
    getPlayer().setPosition(pathToChunk, offsetMS);
  }

  public void stop() {
    getPlayer().stop();
  }

  public void stopLabel() {
    getPlayer().stopLabel();
  }

  public void setRelativePosition(long milliSecs) throws DTBPositionException {
    getPlayer().setRelativePosition(milliSecs);
  }

  public void setAbsolutePosition(long milliSecs) throws DTBPlayFileInitializationException, DTBPositionException {
    getPlayer().setAbsolutePosition(milliSecs);
  }

  public void setAbsolutePositionEndOfBook() throws DTBPlayFileInitializationException, DTBPositionException {
    getPlayer().setAbsolutePositionEndOfBook();
  }

  public void setEnableSkip(boolean value)
  {
    getPlayer().setEnableSkip(value);
  }

  public void requestProgress()
  {
    getPlayer().requestProgress();
  }

  public boolean isPlaying() {
    return getPlayer().isPlaying();
  }

  public boolean isEndOfBook() {
    return getPlayer().isEndOfBook();
  }

  public ReadingPos getPosition() throws DTBPositionException {
    return getPlayer().getPosition();
  }

  public long getAbsolutePosition() throws DTBPositionException {
    return getPlayer().getAbsolutePosition();
  }

  public ReadingPos getEndOfBookPosition() throws DTBPlayFileInitializationException {
    return getPlayer().getEndOfBookPosition();
  }

  public void setRate(float aRate)
  {
    // getRate returns this stored value, not one queried from the player.
    this.rate = aRate;
    getPlayer().setRate(aRate);
  }

  public float getRate()
  {
    return this.rate;
  }

  public void doBeep()
  {
    getBeepPlayer().doBeep();
  }

  public void doDullBeep()
  {
    getBeepPlayer().doDullBeep();
  }

  public void doDoubleBeep()
  {
    getBeepPlayer().doDoubleBeep();
  }

  public void setTone(int aTone)
  {
    // getTone returns this stored value rather than asking the player.
    this.tone = aTone;
    getPlayer().setTone(aTone);
  }

  public int getTone()
  {
    return this.tone;
  }

  public float getMinVolume()
  {
    return getPlayer().getMinVolume();
  }

  public float getMaxVolume() {
    return getPlayer().getMaxVolume();
  }

  /**
   * The player's int result is returned unchanged. The stored volume is updated whatever that
   * result is.
   */
  public int setVolume(float aVolume)
  {
    this.volume = aVolume;
    return getPlayer().setVolume(aVolume);
  }

  public float getVolume()
  {
    return this.volume;
  }

  public BookSkippableElementsEnum getSkippableElementStatus() throws DTBPositionException {
    return getPlayer().getSkippableElementStatus();
  }

  public AudioPlayerState getAudioPlayerState()
  {
    return getPlayer().getAudioPlayerState();
  }

  /**
   * Implemented by a client to receive the player callbacks that this service relays.
   */
  public static abstract interface AudioPlaybackServiceListener
  {
    public abstract void updateProgress(AudioPlayerState paramAudioPlayerState);

    public abstract void didFinishWithResult(Long paramLong);
  }

  /**
   * getService returns the live service object itself, so binding through it works only within the
   * same process.
   */
  public class MyBinder extends Binder
  {
    public AudioPlaybackService getService()
    {
      return AudioPlaybackService.this;
    }
  }
}
