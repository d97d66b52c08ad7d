package gov.welbelio.nls.playbackengine.audio;

import android.content.Context;

import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.BookSkippableElementsEnum;
import gov.welbelio.nls.playbackengine.model.ReadingPos;

import java.util.ArrayList;

import calrilio.amrwp.AMRWP;

/**
 * AudioPlayer: a multimedia audio book player
 *
 */
public class AudioPlayer {

	private static final String TAG = "AudioPlayer";
	private static final boolean DBG = false;

	public static final double PLAYBACK_RATE_NORMAL = 1.0d;
	public static final double PLAYBACK_RATE_MIN = 0.5d;
	public static final double PLAYBACK_RATE_MAX = 3.0d;
	/**
	 * One codec instance is shared by the book play state and the label play state.
	 */
	private AMRWP codec = new AMRWP();

	// Play Task requires the following
	private PlayTaskState playTaskState;
	private PlayTask playTask;
	private PlayTaskState playTaskStateLabel;
	private PlayTask playTaskLabel;
	private ToneControl toneControl3GP;
	private ToneControl toneControlMP3;
	private ToneControl toneControlLabel3GP;
	private ToneControl toneControlLabelMP3;

	/**
	 * Builds two independent play states, one for the book and one for labels, so a label can play
	 * alongside the book. Each state has a 3GP track and an MP3 track, and each track gets its own
	 * ToneControl bound to that track's audio session.
	 */
	public AudioPlayer(Context context, AudioPlayerControlDelegate del) {
		playTaskState = new PlayTaskState(del, codec, context);
		playTaskStateLabel = new PlayTaskState(del, codec, context);
		playTask = new PlayTask();
		toneControl3GP = null;
		toneControlMP3 = null;
		toneControlLabel3GP = null;
		toneControlLabelMP3 = null;

		// Each ToneControl is built in its own try block, so one failing track leaves the others
		// usable. A failed control stays null and setTone skips it.
		try {
			toneControl3GP = new ToneControl(playTaskState.get3GPAudioTrack().getAudioSessionId());
		} catch(Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error constructing ToneControl on 3GP track: " + e.toString());
		}

		try {
			toneControlMP3 = new ToneControl(playTaskState.getMP3AudioTrack().getAudioSessionId());
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error constructing ToneControl on MP3 track: " + e.toString());
		}

		try {
			toneControlLabel3GP = new ToneControl(playTaskStateLabel.get3GPAudioTrack().getAudioSessionId());
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error constructing ToneControl on 3GP track for label: " + e.toString());
		}

		try {
			toneControlLabelMP3 = new ToneControl(playTaskStateLabel.getMP3AudioTrack().getAudioSessionId());
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error constructing ToneControl on MP3 track for label: " + e.toString());
		}
	}


	/*
	 * setBookInformation(): Used by the controller to set player information
	 * such as the audiofile list and the file path of the book.  This should
	 * be called before the AudioPlayer is instructed to play anything.
	 */
	public void setBookInformation(String path, ArrayList<AudioFile> audioFiles,
			byte[] aesKey) throws DTBPlayFileInitializationException {
		// This check only logs when the thread is not named "main"; the call still goes ahead.
		if (!"main".equals(Thread.currentThread().getName())) {
			PlaybackEngine.Log4jError(TAG, "setBookInformation() possibly called on non-main thread: " + Thread.currentThread().getName());
		}
		playTaskState.setPath(path);
		// Adjacent contiguous segments are merged before the list is stored; see
		// collapseAudioFiles.
		playTaskState.setAudioFiles(collapseAudioFiles(audioFiles));
		playTaskState.setAESKey(aesKey);
		// Position is reset last, after the path, files and key are in place.
		playTaskState.initializePositionAtBeginning();
	}
	public void setPartialBookInformation(String path,
			ArrayList<AudioFile> audioFiles, byte[] aesKey)
		throws DTBPlayFileInitializationException {
		if (!"main".equals(Thread.currentThread().getName())) {
			PlaybackEngine.Log4jError(TAG, "setPartialBookInformation() possibly called on non-main thread: " + Thread.currentThread().getName());
		}
		playTaskState.setPath(path);
		playTaskState.setPartialAudioFiles(collapseAudioFiles(audioFiles));
		playTaskState.setAESKey(aesKey);
		playTaskState.initializePositionAtBeginning();
	}
	public void addAudioFilesToEndOfPartialBook(
			ArrayList<AudioFile> audioFiles)
		throws DTBPlayFileInitializationException {
		// Files added here are stored as given, without passing through collapseAudioFiles.
		playTaskState.addAudioFilesToEndOfPartialBook(audioFiles);
	}
	public synchronized void addAudioFilesToBeginningOfPartialBook(
			ArrayList<AudioFile> audioFiles)
		throws DTBPlayFileInitializationException {
		playTaskState.addAudioFilesToBeginningOfPartialBook(audioFiles);
	}
	public synchronized void finishedAddingPartialAudioFiles()
		throws DTBPlayFileInitializationException {
		playTaskState.finishedAddingPartialAudioFiles();
	}

	/*
	 * setLabel(): Sets up the interface to play a label no matter what other
	 * parts of the book are playing.  This means that the label is handled
	 * by a different, parallel playTaskStateLabel.
	 */
	public void setLabelFile(AudioFile label) throws DTBPlayFileInitializationException {
		if (playTaskStateLabel.getIsPlaying()) {
			stopLabel();
			int count = 0;
			try {
				// Checks at most 10 times, yielding between checks. If the label is still playing
				// after that, setup goes ahead anyway.
				while (++count <= 10 && playTaskStateLabel.getIsPlaying()) {
					// even at normal priority, this should alllow the stop operation to finish
					Thread.yield();
				}
			} catch (Exception e) {
			}
		}
		// The label uses the book's path and AES key, so the book information must be set first
		// for these to hold values.
		playTaskStateLabel.setPath(playTaskState.getPath());
		ArrayList<AudioFile> audioFiles = new ArrayList<AudioFile>(1);
		audioFiles.add(label);
		playTaskStateLabel.setAudioFiles(audioFiles);
		playTaskStateLabel.setAESKey(playTaskState.getAESKey());
		playTaskStateLabel.initializePositionAtBeginning();
	}

	public void setLabelFiles(ArrayList<AudioFile> audioFileLabelList) throws DTBPlayFileInitializationException {
		if (playTaskStateLabel.getIsPlaying())
			stopLabel();
		playTaskStateLabel.setPath(playTaskState.getPath());
		// The list is used as given, without collapsing.
		playTaskStateLabel.setAudioFiles(audioFileLabelList);
		playTaskStateLabel.setAESKey(playTaskState.getAESKey());
		playTaskStateLabel.initializePositionAtBeginning();
	}

	/*
	 * play(): plays an audio book from the currently initialized position.
	 * Playing is done via an AsyncTask, so the calling thread (should be the
	 * main UI thread) will immediately return from this method and should
	 * not be blocked.
	 */
	public void playAtBeginning() throws DTBPlayFileInitializationException {
		// This always rewinds, even while playing. A new task starts only when nothing is playing,
		// and any exception from execute is dropped without logging.
		playTaskState.initializePositionAtBeginning();
		/*
		 * Do play() clears any previous partial playback.
		 */
		playTaskState.setSendEventOnStop(false);
		if (!playTaskState.getIsPlaying()) {
			if (playTask == null)
				playTask = new PlayTask();
			try {
				playTask.execute(playTaskState);
			} catch (Exception e) {
			}
		}
	}
	public void playFile(String filename, int mseconds)
		throws DTBPlayFileInitializationException, DTBPositionException {
		/*
		 * Don't use this method for partial playback; use playFileForMS()
		 * with a positive offset instead.
		 */
		playTaskState.setSendEventOnStop(false);
		// An offset of 0 means no partial playback, so no event is sent on stop.
		playFileForMS(filename, mseconds, 0);
	}
	public void playFileForMS(String filename, int mseconds, int offsetMS)
			throws DTBPlayFileInitializationException, DTBPositionException {
		// A positive offset requests partial playback, with an event sent on stop
		playTaskState.initializePosition(filename, mseconds, offsetMS);
		// The position above is moved even while playing. Only the task start is skipped then, so
		// a running task keeps its earlier sendEventOnStop setting.
		if (!playTaskState.getIsPlaying()) {
			if (offsetMS > 0)
				playTaskState.setSendEventOnStop(true);
			if (playTask == null)
				playTask = new PlayTask();
			try {
				playTask.execute(playTaskState);
			} catch (Exception e) {
				PlaybackEngine.Log4jError(TAG, "playTask.execute() error :" + e.toString());
			}
		}
	}
	public void play() throws DTBPlayFileInitializationException {
		/*
		 * Do not initialize position if not calling playAtBeginning()...
		 *
		 * You can go back to the beginning asynchronously, by calling
		 * player.playAtBeginning();
		 * Or you can call synchronously like this:
		 * player.setAbsolutePosition(0);
		 */
		if (!playTaskState.isReady())
		{
			if (!playTaskState.isInitialized())
			{
				throw new DTBPlayFileInitializationException("AudioPlayer is not in an initialized state");
			}
			else
			{
				/* 
				 * if player is instantiated, but stopped we can call
				 * play at Beginning
				 */
				this.playAtBeginning();
				return;
			}
		}
		
		// Do play() clears any previous partial playback.
		
		playTaskState.setSendEventOnStop(false);
		if (!playTaskState.getIsPlaying()) {
			if (playTask == null) {
				playTask = new PlayTask();
			}
			try {
				playTask.execute(playTaskState);
			} catch (Exception e) {
				PlaybackEngine.Log4jError(TAG, "playTask.execute() error : " + e.toString());
			}
			// Make sure we are really playing before returning...
			int count = 0;
			// Yields at most 4 times while waiting for the task to report playing. The method can
			// still return before playback has started.
			while (!playTaskState.getIsPlaying() && count++ < 4)
				Thread.yield();
		}
	}

	public void playLabel() throws DTBPlayFileInitializationException {

		if (playTaskStateLabel.getIsPlaying()) {
			stopLabel();
			try {
				// By yielding, let the stopLabel function finish
				Thread.yield();
			} catch (Exception e) { }
		}
		if (!playTaskStateLabel.isReady()) {
			if (!playTaskStateLabel.isInitialized())
				throw new DTBPlayFileInitializationException("AudioPlayer is not in an initialized state for label");
			else {
				/*
				 * if player is instantiated, but stopped we can restart the
				 * label at its beginning.
				 */
				playTaskStateLabel.initializePositionAtBeginning();
			}
		}
		if (!playTaskStateLabel.getIsPlaying()) {
			// A new label task is created for every label playback, unlike the book task, which is
			// kept and reused.
			playTaskLabel = new PlayTask();
			try {
				playTaskLabel.execute(playTaskStateLabel);
			} catch (Exception e) {
				PlaybackEngine.Log4jError(TAG, "playTaskLabel.execute) error : " + e.toString());
			}
		}
	}

	/*
	 * setPosition(): sets the internal time marker of the playing file to the
	 * given value in milliseconds.  If the player is playing, a progress
	 * update is requested; otherwise the delegate is updated directly.
	 */
	public void setPosition(String filename, int msec) throws DTBPlayFileInitializationException, DTBPositionException {
		playTaskState.initializePosition(filename, msec, 0);
		// Progress is reported only when the whole book is loaded. With partial files the position
		// is set without notifying the delegate.
		if (playTaskState.getHasEntireBook()) {
			if (playTaskState.getIsPlaying()) {
				// While playing, the running task reports progress on request. Otherwise the
				// delegate is called directly on the caller's thread.
				playTaskState.setProgressRequested(true);
			} else {
				AudioPlayerState state = playTaskState.getAudioPlayerState();
				state.setTotalPlaybackPos(getAbsolutePosition());
				playTaskState.delegate.updateProgress(state);
			}
		}
	}

	/*
	 * stop(): stops the background AsyncTask if it is doing playback.
	 */
	public void stop() {
		/*
		 * Ensure that the ActionEvent is reset to a STOP state...
		 * Stop is a user-directed, real stop, so there should be no
		 * reason to play until the end of books for a normal stop.
		 */
		playTaskState.setSendEventOnStop(false);
		playTaskState.setPlayUntilOffsetMS(0);
		playTaskState.stop();
		// Spins without yielding until the task reports that it is not playing. It re-issues stop
		// whenever the stop flag reads false, and blocks the caller until playback ends.
		while (playTaskState.getIsPlaying()) {
			if (!playTaskState.getShouldStop()) {
				playTaskState.stop();
			}
		}
	}

	public void stopLabel() {
		playTaskStateLabel.stop();
		// Blocks the caller until the label task reports that it has stopped.
		while (playTaskStateLabel.getIsPlaying()) {
			Thread.yield();
		}
	}

	/*
	 * setRelativePosition(): advance the internal time marker of the playing
	 * file forward or backwards a specified number of milliseconds.
	 */
	public void setRelativePosition(long msec) throws DTBPositionException {
		playTaskState.setRelativePosition(msec);

	}

	/*
	 * setAbsolutePosition: sets the internal time marker of the entire book
	 * to a specified position in milliseconds.
	 */
	public void setAbsolutePosition(long msec) throws DTBPlayFileInitializationException, DTBPositionException {
		playTaskState.setAbsolutePosition(msec);
		// Unlike setPosition, progress is reported here whether or not the whole book is loaded.
		if (playTaskState.getIsPlaying()) {
			playTaskState.setProgressRequested(true);
		} else {
			AudioPlayerState state = playTaskState.getAudioPlayerState();
			state.setTotalPlaybackPos(getAbsolutePosition());
			playTaskState.delegate.updateProgress(state);
		}
	}
	
	public void setAbsolutePositionEndOfBook() throws DTBPlayFileInitializationException, DTBPositionException {
		playTaskState.setAbsolutePositionEndOfBook();
		// The delegate is updated directly, even while playing.
		AudioPlayerState state = playTaskState.getAudioPlayerState();
		state.setTotalPlaybackPos(getAbsolutePosition());
		playTaskState.delegate.updateProgress(state);
	}

	/*
	 * setRate(): change the playback rate, from 0.5 to 3 times the normal
	 * playback speed.  Values outside that range are ignored.
	 */
	public void setRate(float rate) {
		// Bounds are inclusive: 0.5 and 3.0 are accepted, while 0.49 is ignored without notice.
		// The label state always gets the same rate as the book.
		if (rate >= PLAYBACK_RATE_MIN && rate <= PLAYBACK_RATE_MAX) {
			playTaskState.setRate(rate);
			playTaskStateLabel.setRate(rate);
		}
	}

	public void setEnableSkip(boolean enable) {
		// Only the book state is affected; label playback ignores this setting.
		playTaskState.setEnableSkip(enable);
	}

	/*
	 * requestProgress(): calls for the AsyncTask to send information about
	 * it's sleeping state to it's control delegate.
	 */
	public void requestProgress() {
		playTaskState.setProgressRequested(true);
	}

	/*
	 * isPlaying(): returns true if the AsyncTask is in playback mode.  Multiple
	 * tasks could be executed sequentially, so the only way to know if playback
	 * is being done is to check a boolean displaying the state of things.
	 */
	public boolean isPlaying() {
		return playTaskState.getIsPlaying();
	}

	public boolean isEndOfBook() {
		return playTaskState.getIsEndOfBook();
	}

	/*
	 * getPosition(): determine the time marker of the AudioTrack.  If the playback rate
	 * varies, this mark might not move as fast as expected.
	 */
	public ReadingPos getPosition() throws DTBPositionException {
		return playTaskState.getPositionIncludingAbsolute();
	}

	public long getAbsolutePosition() throws DTBPositionException {
		return playTaskState.getAbsolutePosition();
	}

	public ReadingPos getEndOfBookPosition() throws DTBPlayFileInitializationException {
		return playTaskState.getEndOfBookPosition();
	}

	public void setTone(int value) {
		// A tone change also enables each control. Controls left null by a failed construction are
		// skipped.
		if (toneControl3GP != null) {
			toneControl3GP.setTone(value);
			toneControl3GP.setEnabled(true);
		}
		if (toneControlMP3 != null) {
			toneControlMP3.setTone(value);
			toneControlMP3.setEnabled(true);
		}
		if (toneControlLabel3GP != null) {
			toneControlLabel3GP.setTone(value);
			toneControlLabel3GP.setEnabled(true);
		}
		if (toneControlLabelMP3 != null) {
			toneControlLabelMP3.setTone(value);
			toneControlLabelMP3.setEnabled(true);
		}
	}

	public BookSkippableElementsEnum getSkippableElementStatus() throws DTBPositionException {
		return playTaskState.getSkippableElementStatus();
	}

	public AudioPlayerState getAudioPlayerState() {
		return playTaskState.getAudioPlayerState();
	}

	/**
	 * getMinVolume returns the minimum gain value supported by this
	 * AudioPlayer corresponding to completely mute.
	 * @return the minimum gain value
	 */
	public float getMinVolume() {
		// A PlayTask is created here if none exists, so volume limits can be queried before
		// anything has played.
		if (playTask == null)
			playTask = new PlayTask();
		return playTask.getMinVolume();
	}

	/**
	 * getMaxVolume returns the maximum gain value supported by this
	 * AudioPlayer.
	 *
	 * @return the maximum gain value
	 */
	public float getMaxVolume() {
		if (playTask == null)
			playTask = new PlayTask();
		return playTask.getMaxVolume();
	}

	/**
	 * setVolume sets the volume to a given value between min and max.
	 *
	 * @param gain the gain value to set
	 * @return the result reported by the play task
	 */
	public int setVolume(float gain) {
		if (playTask == null)
			playTask = new PlayTask();
		return playTask.setVolume(gain);
	}

	/**
	 * Need to collapse the audio files so there are no adjacent times
	 * from the same source.
	 * 
	 * @param phrases the phrases to collapse
	 * @return the collapsed phrase list
	 */
	private ArrayList<AudioFile> collapseAudioFiles(ArrayList<AudioFile> phrases) {
		// Step through each phrase: merge with previous phrase if audio 
		// files are contiguous. Cache the partially merged
		// phrase in case the next audio files are also contiguous.

		if (phrases.isEmpty()) {
			// An empty input is returned as the same list, not copied.
			return phrases;
		}

		// Example: (a, 0-1000), (a, 1000-2500), (b, 0-400), (a, 2500-3000) becomes (a, 0-2500),
		// (b, 0-400), (a, 2500-3000). Only phrases that are neighbours in the list are merged.
		ArrayList<AudioFile> phraseList = new ArrayList<AudioFile>(phrases.size());
		AudioFile current = null;
		for (AudioFile phrase : phrases) {
			// First time through?
			if (current == null) {
				// A new AudioFile is made so that setEndMS never alters the caller's objects.
				current = new AudioFile(phrase.getFilename(), phrase.getStartMS(), phrase.getEndMS(), phrase.isSkippable(), phrase.isSkipDefaultState());
				continue;
			}
			// The phrase we just came across references a different audio file
			if (!current.getFilename().equals(phrase.getFilename())) {
				phraseList.add(current);
				current = new AudioFile(phrase.getFilename(), phrase.getStartMS(), phrase.getEndMS(), phrase.isSkippable(), phrase.isSkipDefaultState());
				continue;
			}
			// Phrases reference the same audio file
			// Merge the current and the next phrase if they are exactly contiguous
			// and with the same skip info
			if (phrase.getStartMS() == current.getEndMS()
					&& phrase.isSkippable() == current.isSkippable()
					&& phrase.isSkipDefaultState() == current.isSkipDefaultState()) {
				// Merging needs an exact match. A 1 ms gap or overlap, or differing skip flags,
				// keeps the phrases apart.
				current.setEndMS(phrase.getEndMS());
			}
			// Phrases reference same audio file but are not contiguous
			else {
				phraseList.add(current);
				current = new AudioFile(phrase.getFilename(), phrase.getStartMS(), phrase.getEndMS(), phrase.isSkippable(), phrase.isSkipDefaultState());
			}
		}
		// The last pending phrase is added after the loop. It is non-null because the list was not
		// empty.
		phraseList.add(current);
		return phraseList;
	}

	public void release() {
		// Playback is stopped before either state releases its resources.
		if (isPlaying()) {
			stop();
		}
		if (playTaskState != null) {
			playTaskState.release();
		}
		if (playTaskStateLabel != null) {
			playTaskStateLabel.release();
		}
		if (toneControl3GP != null) {
			toneControl3GP.release();
		}
		if (toneControlMP3 != null) {
			toneControlMP3.release();
		}
		if (toneControlLabel3GP != null) {
			toneControlLabel3GP.release();
		}
		if (toneControlLabelMP3 != null) {
			toneControlLabelMP3.release();
		}
	}

}
