/*
 * Plays beep, dull-beep and double-beep sounds through a one-stream SoundPool built with media
 * attributes. Sound resources come either from the four-argument constructor or from static IDs
 * set through setBeepResource(). The one-argument constructor reads those static IDs, so
 * setBeepResource() must run before it or the sounds stay unloaded. Each play method logs instead
 * of playing when the pool is gone or its sound ID is -1. release() nulls the pool, so every later
 * beep takes that logging path.
 */
package gov.welbelio.nls.playbackengine.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import gov.welbelio.nls.playbackengine.PlaybackEngine;

import calrilio.amrwp.AMRWP;

public class BeepPlayer {

	private static final String TAG = "BeepPlayer";
	private static final boolean DBG = false;

	private AMRWP codec = new AMRWP();
	private SoundPool soundPool;
	private int beepSoundId;
	private int beepDullSoundId;
	private int doubleBeepSoundId;
	/**
	 * -1 marks an unset resource; the one-argument constructor skips loading any sound whose
	 * static ID is still -1.
	 */
	private static int resourceBeepID = -1;
	private static int resourceDoubleBeepID = -1;
	private static int resourceBeepBullID = -1;

	/**
	 * Builds a pool with the deprecated constructor on the music stream, with quality argument 0.
	 */
	@SuppressWarnings("deprecation")
	private static SoundPool buildSoundPool_Legacy(int maxStreams) {
		return new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
	}
	
	// TODO: should we use a different audio stream for sounderpool, so we can
	// stop the beep while the book is playing - for low priority sounds?

	private static SoundPool buildSoundPool(int maxStreams) {
		// Media usage with music content makes beeps follow the media volume, like book playback.
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		// Both constructors pass maxStreams 1, so only one beep sounds at a time; a new play cuts
		// off the one still sounding.
		SoundPool soundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(maxStreams)
				.build();
		return soundPool;
	}
	public BeepPlayer(Context context)
	{
		super();
		soundPool = buildSoundPool(1);
		beepSoundId = -1;
		// Stays -1 when no resource is set, which leaves doBeep() only logging.
		if (soundPool != null && resourceBeepID != -1)
			beepSoundId = soundPool.load(context, resourceBeepID, 1);
		beepDullSoundId = -1;
		if (soundPool != null && resourceBeepBullID != -1)
			beepDullSoundId = soundPool.load(context, resourceBeepBullID, 1);
		doubleBeepSoundId = -1;
		if (soundPool != null && resourceDoubleBeepID != -1)
			doubleBeepSoundId = soundPool.load(context, resourceDoubleBeepID, 1);
	}

	/**
	 * Loads all three given resources without any -1 check. The last parameter shadows the static
	 * field of the same name, so that field is left unchanged.
	 */
	public BeepPlayer(Context context, int BeepID, int BeepBullID, int resourceDoubleBeepID)
	{
		super();
		soundPool = buildSoundPool(1);
		beepSoundId = -1;
		if (soundPool != null)
			beepSoundId = soundPool.load(context, BeepID, 1);
		beepDullSoundId = -1;
		if (soundPool != null)
			beepDullSoundId = soundPool.load(context, BeepBullID, 1);
		doubleBeepSoundId = -1;
		if (soundPool != null)
			doubleBeepSoundId = soundPool.load(context, resourceDoubleBeepID, 1);
	}

	public void doBeep() {
		// Only a warning: a thread not named main is logged, but the beep still plays.
		if (!"main".equals(Thread.currentThread().getName())) {
			PlaybackEngine.Log4jError(TAG, "doBeep() possibly called on non-main thread: " + Thread.currentThread().getName());
		}
		// Plays at full left and right volume, priority 1, no loop, rate 1.
		if (soundPool != null && beepSoundId != -1)
			soundPool.play(beepSoundId, 1, 1, 1, 0, 1);
		else
			PlaybackEngine.Log4jError(TAG, "doBeep(): not initialized");
	}

	public void doDullBeep() {
		if (!"main".equals(Thread.currentThread().getName())) {
			PlaybackEngine.Log4jError(TAG, "doBeep() possibly called on non-main thread: " + Thread.currentThread().getName());
		}
		if (soundPool != null && beepDullSoundId != -1)
			soundPool.play(beepDullSoundId, 1, 1, 1, 0, 1);
		else
			PlaybackEngine.Log4jError(TAG, "doDullBeep(): not initialized");
	}
	
	public void doDoubleBeep() {
		if (!"main".equals(Thread.currentThread().getName())) {
			PlaybackEngine.Log4jError(TAG, "doBeep() possibly called on non-main thread: " + Thread.currentThread().getName());
		}
		if (soundPool != null && doubleBeepSoundId != -1)
			soundPool.play(doubleBeepSoundId, 1, 1, 1, 0, 1);
		else
			PlaybackEngine.Log4jError(TAG, "doDoubleBeep(): not initialized");
	}
	
	/**
	 * Releases the sound pool and its sounds; later beeps only log.
	 */
	public void release() {
		// Nulling the field makes each do method's guard fail, so later calls log instead of using
		// a released pool. A second release() does nothing.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
	
	/**
     * Sets the beep resources used by BeepPlayer instances created with
     * BeepPlayer(Context).
     * @param BeepID resource ID for the beep tone
	 * @param BeepBullID resource ID for the dull beep tone
	 * @param DoubleBeepID resource ID for the double beep tone
     */
	public static void setBeepResource(int BeepID, int BeepBullID, int DoubleBeepID) {
		// Static fields, so they apply to every BeepPlayer(Context) built afterwards; existing
		// instances keep the sounds they already loaded.
		BeepPlayer.resourceBeepID = BeepID;
		BeepPlayer.resourceBeepBullID = BeepBullID;
		BeepPlayer.resourceDoubleBeepID = DoubleBeepID;
	}
}
