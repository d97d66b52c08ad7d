package gov.welbelio.nls.playbackengine.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.BookSkippableElementsEnum;
import gov.welbelio.nls.playbackengine.model.ReadingPos;

import java.util.ArrayList;

import calrilio.amrwp.AMRWP;

/**********************************************************************
Object contains DTB book/task state data.

These methods are implemented as thread-safe.

Two parallel AudioTrack objects are kept (one for 3gp audio and one for
.mp3 audio) so the AudioTrack buffers don't have to be flushed when
switching between the 3gp and .mp3 sections of a book.
*/

public class PlayTaskState {

    //Routine to create a new AudioTrack Object
    private
    AudioTrack newAudioTrack(int nChannelMask, int nMinBufferSize) {

        AudioTrack track;
            // All tracks use 48000 Hz 16-bit PCM. The buffer size is in bytes and is set by the
            // caller.
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(48000)
                            .setChannelMask(nChannelMask)
                            .build())
                    .setBufferSizeInBytes(nMinBufferSize)
                    .build();
        return track;
    }

    private AudioTrack audioTrackMake(int nChannelMask, int nMinBufferSize){
        AudioTrack track = newAudioTrack(nChannelMask, nMinBufferSize);
        return track;
    }

    protected AudioTrack audioTrack3GP;
    protected AudioTrack audioTrackMP3;
    protected boolean    is3gp;

    protected AMRWP codec;

    private AudioPlayerState audioPlayerState;

    private boolean newRate;
    private boolean newPosition;
    private int playbackPos;

    private int offsetMS;
    private boolean isPlaying;
    private boolean isEndOfBook;
    private boolean shouldStop;
    private boolean progressRequested;
    private long playUntilOffsetMS;
    private int audioFileIndex;
    private boolean isEncrypted;
    private byte[] AESKey;
    private String path;
    private float rate;
    private ArrayList<AudioFile> audioFiles;
    private boolean enableSkip;
    private boolean sendEventOnStop; //allow player stop broadcast
    protected AudioPlayerControlDelegate delegate;
    private Context context;

    //Is this the complete book (true) or just a part (false)
    private boolean hasEntireBook;

    /**
     * Both tracks are built up front so switching between 3gp and mp3 sections needs no new track.
     */
    protected PlayTaskState(AudioPlayerControlDelegate delegate, AMRWP codec, Context context) {

        this.delegate = delegate;
        this.codec = codec;

        // Creates one buffer four times as big as minimum for 3gp
        // and one buffer twice as large as minimum for mp3
        audioTrack3GP = audioTrackMake(AudioFormat.CHANNEL_OUT_MONO,
                AudioTrack.getMinBufferSize(48000,
                               AudioFormat.CHANNEL_OUT_MONO,
                               AudioFormat.ENCODING_PCM_16BIT) * 4);
            // is3gp selects which of the two tracks getAudioTrack() returns.
            is3gp = true;  // Leave this set to true unless audio mode switches for 3gp > mp3


        audioTrackMP3 = audioTrackMake(AudioFormat.CHANNEL_OUT_STEREO,
                AudioTrack.getMinBufferSize(48000,
                            AudioFormat.CHANNEL_OUT_STEREO,
                                AudioFormat.ENCODING_PCM_16BIT) * 2);

        this.context = context;

        this.audioPlayerState = new AudioPlayerState();
        this.offsetMS = 0;
        this.isPlaying = false;
        this.isEndOfBook = false;
        this.shouldStop = false;
        this.newPosition = false;
        this.newRate = false;
        this.progressRequested = false;
        this.playUntilOffsetMS = 0;
        this.isEncrypted = false;
        this.audioFiles = null;

        AESKey = new byte[]{0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};
        this.audioFileIndex = -1; //-1 for uninitialized
        this.rate = 1.0F;
        this.playbackPos = 0;

        this.enableSkip = false; //false == don't skip
        this.sendEventOnStop = false;
        this.hasEntireBook = false;  //assume book is not complete until told otherwise
    }

    /**
     * Returns the shared state object itself. Setters in this class keep its playing, end-of-book
     * and encrypted flags in step.
     */
    protected synchronized AudioPlayerState getAudioPlayerState() {
        return this.audioPlayerState;
    }

    protected synchronized AudioTrack getAudioTrack() {

        if(is3gp){
            return audioTrack3GP;
        }
        else{ return audioTrackMP3;}

    }

    protected synchronized AudioTrack get3GPAudioTrack() {

            return audioTrack3GP;

    }

    protected synchronized AudioTrack getMP3AudioTrack() {

        return audioTrackMP3;
        }

    protected synchronized int getOffsetMS() {
        return this.offsetMS;
    }

    protected synchronized boolean getIsPlaying() {
        return this.isPlaying;
    }

    //broadcast "audio player stopped" if allowed
    protected synchronized void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        this.audioPlayerState.setIsPlaying(isPlaying);
        // The flag is cleared before sending, so one setSendEventOnStop(true) yields at most one
        // broadcast, and only on a transition to not playing.
        if (!isPlaying && this.sendEventOnStop) {
            this.sendEventOnStop = false;
            Intent intent = new Intent();
            intent.setAction("gov.welbelio.nls.dtb.playerStopped");
            context.sendBroadcast(intent);
        }
    }

    protected synchronized boolean getIsEndOfBook() {
        return this.isEndOfBook;
    }

    protected synchronized void setIsEndOfBook(boolean isEndOfBook) {
        this.isEndOfBook = isEndOfBook;
        this.audioPlayerState.setIsEndOfBook(isEndOfBook);
    }

    protected synchronized boolean getShouldStop() { return this.shouldStop; }

    protected synchronized void setShouldStop(boolean shouldStop) {
        this.shouldStop = shouldStop;
    }

    protected synchronized boolean getNewPosition() {
        return this.newPosition;
    }

    protected synchronized void setNewPosition(boolean newPosition) {
        this.newPosition = newPosition;
    }

    protected synchronized boolean getNewRate() {
        return this.newRate;
    }

    protected synchronized void setNewRate(boolean newRate) {
        this.newRate = newRate;
    }

    protected synchronized boolean getProgressRequested() {
        return this.progressRequested;
    }

    protected synchronized void setProgressRequested(boolean progressRequested) {
        this.progressRequested = progressRequested;
    }

    protected synchronized long getPlayUntilOffsetMS() {
        return this.playUntilOffsetMS;
    }

    protected synchronized void setPlayUntilOffsetMS(long playUntilOffsetMS) {
        this.playUntilOffsetMS = playUntilOffsetMS;
    }

    protected synchronized boolean getIsEncrypted() {
        return this.isEncrypted;
    }

    protected synchronized void setIsEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
        this.audioPlayerState.setIsEncrypted(isEncrypted);
    }

    protected synchronized ArrayList<AudioFile> getAudioFiles() {
        return this.audioFiles;
    }

    //sets up a complete book (calling this with null is the same as resetting)
    protected synchronized void setAudioFiles(ArrayList<AudioFile> audioFiles) {
        this.audioFiles = audioFiles;
        // hasEntireBook decides whether absolute positions and play-until deltas are allowed.
        hasEntireBook = true;
    }

    //sets up a partial book (calling this with null is the same as resetting)
    protected synchronized void setPartialAudioFiles(ArrayList<AudioFile> audioFiles) {
        this.audioFiles = audioFiles;
        hasEntireBook = false;
    }

    //adds content to the end of an incomplete book
    protected synchronized void addAudioFilesToEndOfPartialBook(
            ArrayList<AudioFile> addAudioFiles) throws DTBPlayFileInitializationException {
        if (addAudioFiles == null) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        if (hasEntireBook == true) {
            throw new DTBPlayFileInitializationException("AudioPlayer already has a complete book");
        }
        // Requires a list already set through setPartialAudioFiles(). Entries are appended to that
        // list in place.
        this.audioFiles.addAll(addAudioFiles);
    }

    //adds content to the beginning of an incomplete book
    protected synchronized void addAudioFilesToBeginningOfPartialBook(
            ArrayList<AudioFile> addAudioFiles) throws DTBPlayFileInitializationException {
        if (addAudioFiles == null) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        if (hasEntireBook == true) {
            throw new DTBPlayFileInitializationException("AudioPlayer already has a complete book");
        }
        this.audioFiles.addAll(0, addAudioFiles);
        // Prepending shifts the current entry right by the number added. The index follows it so
        // the position still refers to the same file. -1 stays uninitialized.
        if (this.audioFileIndex != -1) {
            this.audioFileIndex += addAudioFiles.size();
        }


    }

    protected synchronized void finishedAddingPartialAudioFiles()
            throws DTBPlayFileInitializationException {
        if (this.audioFiles == null) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        if (hasEntireBook == true) {
            throw new DTBPlayFileInitializationException("AudioPlayer already has a complete book");
        }
        // After this the book counts as complete, and any further partial adds throw.
        hasEntireBook = true;
    }

    protected synchronized String getPath() {
        return this.path;
    }

    protected synchronized void setPath(String value) {
        this.path = value;
    }

    protected synchronized byte[] getAESKey() {
        if (this.AESKey != null) {
            return this.AESKey;
        }
        else {
            byte[] defaultKey = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            return defaultKey;
        }
    }

    protected synchronized void setAESKey(byte[] AESKey) {
        this.AESKey = AESKey;
    }

    protected synchronized float getRate() {
        return this.rate;
    }

    protected synchronized void setRate(float rate) {
        this.rate = rate;
        // newRate signals a running play loop to apply the rate. When not playing only the stored
        // value changes.
        if (this.isPlaying == true) {
            this.newRate = true;
        }
    }

    protected synchronized void setPlaybackPos(int playbackPos) {
        this.playbackPos = playbackPos;
    }

    public synchronized boolean getEnableSkip() {
        return this.enableSkip;
    }

    public synchronized void setEnableSkip(boolean enableSkip) {
        this.enableSkip = enableSkip;
    }

    protected synchronized boolean getSendEventOnStop() {
        return this.sendEventOnStop;
    }

    protected synchronized void setSendEventOnStop(boolean send) { this.sendEventOnStop = send; }

    protected synchronized boolean getHasEntireBook() {
        return this.hasEntireBook;
    }

    protected synchronized void setHasEntireBook(boolean hasEntireBook) {
        this.hasEntireBook = hasEntireBook;
    }

    protected synchronized void stop() {
        // Only signals a running loop. It has no effect when nothing is playing.
        if (isPlaying == true) {
            this.shouldStop = true;
        }
    }

    //Is the AudioPlayer initialized, but perhaps not in a ready state
    protected synchronized boolean isInitialized() {
        // Initialized only needs a non-empty file list. Ready also needs a position, meaning
        // audioFileIndex is not -1.
        return this.audioFiles != null && !this.audioFiles.isEmpty();
    }

    //Is the AudioPlayer in a ready state (initialized with a position)
    protected synchronized boolean isReady() {
        return this.audioFileIndex != -1 && !(this.audioFiles == null || this.audioFiles.isEmpty());
    }

    protected synchronized void initializePositionAtBeginning()
            throws DTBPlayFileInitializationException {
        if (this.isInitialized() == false) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        this.audioFileIndex = 0;
        // Starts at the first entry's start time, which need not be 0 when entries cover parts of
        // a file.
        this.offsetMS = this.audioFiles.get(this.audioFileIndex).getStartMS();
        this.playUntilOffsetMS = 0;
        this.playbackPos = 0;
        if (this.isPlaying == true) {
            // newPosition is raised only while playing. A stopped player starts from offsetMS
            // directly.
            this.newPosition = true;
        }
    }

    //Requires boolean hasEntireBook to be up to date
    protected synchronized void initializePosition(String filename, int offsetMS, int
            playUntilDeltaMS) throws DTBPlayFileInitializationException,
            DTBPositionException {
        if (this.isInitialized() == false) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        // Without the whole book, absolute positions are not computed, so a play-until delta,
        // which needs one, is refused.
        if (hasEntireBook == false && playUntilDeltaMS != 0) {
            throw new DTBPositionException("AudioPlayer does not have a complete book");
        }

        // Searches from the first entry, so the first matching entry wins.
        this.audioFileIndex = 0;

        while (this.audioFileIndex < this.audioFiles.size()) {
            AudioFile audioFile = this.audioFiles.get(this.audioFileIndex);
            boolean match = false;
            // Entries may share a filename with adjacent time ranges. End-exclusive matching makes
            // a boundary offset resolve to the later entry. Only the last entry includes its end,
            // so the exact end of the book still matches.
            if ((this.audioFileIndex + 1) < this.audioFiles.size()) {
                match = ((audioFile.getFilename().equals(filename)) &&
                                (offsetMS >= audioFile.getStartMS()) &&
                                (offsetMS < audioFile.getEndMS()));
            } else {
                match = ((audioFile.getFilename().equals(filename)) &&
                        (offsetMS >= audioFile.getStartMS()) &&
                        (offsetMS <= audioFile.getEndMS()));
            }
            if (match) {
                this.offsetMS = offsetMS;
                this.playUntilOffsetMS = 0;
                this.playbackPos = 0;
                if (playUntilDeltaMS != 0) {
                    try {
                        // Depends on audioFileIndex and offsetMS having just been set above.
                        // playUntilOffsetMS is stored as an absolute book position. Example:
                        // absolute 60000 plus delta 5000 gives 65000. If this lookup fails, only a
                        // log is written and the value stays 0.
                        long absolutePositionMS = getAbsolutePosition();
                        this.playUntilOffsetMS = absolutePositionMS + playUntilDeltaMS;
                    } catch (DTBPositionException e) {
                        PlaybackEngine.Log4jError("PlayTaskState",
                                "initializePosition(): Error: can't get absolute position");
                    }
                }
                if (this.isPlaying == true) {
                    this.newPosition = true;
                }
                this.setIsEndOfBook(false);
                return;
            }
            this.audioFileIndex++;
        }
        // With no match the index goes back to -1, so isReady() turns false and the previous
        // position is lost.
        this.audioFileIndex = -1;
        throw new DTBPositionException("No audio files found matching filename <" + filename +
                "> and offset " + offsetMS);
    }

    protected synchronized int nextPosition() {
        if (!this.isReady()) {
            return -1;
        }
        // Advances to the next entry, passing over skippable ones when skipping is enabled.
        // Returns -1 at the end. If every remaining entry was skipped, the index is left on the
        // last entry.
        while (this.audioFileIndex < this.audioFiles.size() - 1) {
            this.audioFileIndex++;
            if (!shouldSkip()) {
                this.offsetMS = this.audioFiles.get(this.audioFileIndex).getStartMS();
                this.playbackPos = 0;
                return this.audioFileIndex;
            }
        }
        return -1;
    }

    //returns true if enableSkip is true and audio file is skippable, false otherwise
    private synchronized boolean shouldSkip() {
        // Expects audioFileIndex to point at a valid entry. Callers check isReady() first.
        AudioFile audioFile = this.audioFiles.get(this.audioFileIndex);
        boolean shouldSkip = this.enableSkip && audioFile.isSkippable();
        return shouldSkip;
    }

    protected synchronized AudioFile getAudioFile() {
        if(!this.isReady()) {
            PlaybackEngine.Log4jError("PlayTaskState", "Error: PlayTaskState.getAudioFile(), no current file");
            return null;
        }
        return this.audioFiles.get(this.audioFileIndex);
    }

    protected synchronized void setRelativePosition(long relativeMS) throws DTBPositionException {
        if (this.isReady() == false) {
            throw new DTBPositionException("AudioPlayer is not in a ready state");
        }
        // Zero returns before the playbackPos fold, so no position change and no newPosition
        // signal happen.
        if (relativeMS == 0) {
            return;
        }

        AudioFile audioFile = this.audioFiles.get(this.audioFileIndex);
        // While playing, playbackPos runs ahead of offsetMS. It is folded into offsetMS and reset
        // to 0 so it is not counted twice. This is skipped while newPosition is set, because
        // offsetMS then holds a requested seek target that playback progress must not overwrite.
        if (playbackPos>offsetMS && newPosition==false) { //if playing use playbackPos, not AudioTrack pos
            offsetMS=playbackPos;
            playbackPos=0;
        }
        if (relativeMS < 0) {
            if (this.offsetMS + relativeMS >= audioFile.getStartMS()) {
                //move backwards without changing the audio file needed
                this.offsetMS += relativeMS; //relativeMS is negative
                this.newPosition = true;
                PlaybackEngine.Log4jDebug("PlayTaskState","setRelativePosition: moved" +
                        " to offset in current file: "+this.offsetMS);
            } else {
                //move backwards and change the audio file needed
                long negRelativeMS = (this.offsetMS + relativeMS) -
                        audioFile.getStartMS();
                for (int i = this.audioFileIndex - 1; i >= 0; i--) {
                    AudioFile audioFileTmp = this.audioFiles.get(i);
                    if (audioFileTmp.getEndMS()+negRelativeMS >= audioFileTmp.getStartMS()) {
                        this.offsetMS = (int) (audioFileTmp.getEndMS() + negRelativeMS);
                        this.audioFileIndex = i;
                        this.newPosition = true;
                        PlaybackEngine.Log4jDebug("PlayTaskState","setRelativePosition: moved " +
                                "to offset in new file, index "+i+", offset: "+this.offsetMS);
                        return;
                    } else {
                        // This entry is too short to absorb the overshoot, so its length is used
                        // up and the search continues one entry further back. Example: -1500
                        // across an entry 0..1000 leaves -500.
                        negRelativeMS += audioFileTmp.getEndMS() - audioFileTmp.getStartMS();
                    }
                }
                PlaybackEngine.Log4jError("PlayTaskState","setRelativePosition:" +
                        " couldn't move to relative offset");
                throw new DTBPositionException("Couldn't move to position, before " +
                        "beginning of book");
            }
        } else {  //relativeMS > 0
            if (this.offsetMS + relativeMS <= audioFile.getEndMS()) {
                //move forwards without changing the audio file needed
                this.offsetMS += relativeMS;
                this.newPosition = true;
                PlaybackEngine.Log4jDebug("PlayTaskState","setRelativePosition: moved" +
                        " to offset in current file: "+this.offsetMS);
            } else {
                //move forwards and change the audio file needed
                long posRelativeMS = (this.offsetMS + relativeMS) - audioFile.getEndMS();
                for (int i = this.audioFileIndex + 1; i < this.audioFiles.size(); i++) {
                    AudioFile audioFileTmp = this.audioFiles.get(i);
                    // Strict < means a jump into a later entry never lands exactly on its end.
                    // Within the current entry, the <= above does allow landing on the end.
                    if (posRelativeMS + audioFileTmp.getStartMS() < audioFileTmp.getEndMS()) {
                        this.offsetMS =
                                (int) (audioFileTmp.getStartMS() +
                                        posRelativeMS);
                        this.audioFileIndex = i;
                        this.newPosition = true;
                        PlaybackEngine.Log4jDebug("PlayTaskState","setRelativePosition: moved " +
                                "to offset in new file, index "+i+", offset: "+this.offsetMS);
                        return;
                    } else {
                        posRelativeMS -= audioFileTmp.getEndMS() - audioFileTmp.getStartMS();
                    }
                }
                PlaybackEngine.Log4jError("PlayTaskState","setRelativePosition:" +
                        " couldn't move to relative offset");
                throw new DTBPositionException("Couldn't move to position, past " +
                        "end of book");
            }
        }
    }

    protected synchronized ReadingPos getPosition() {
        if (this.isReady() == false) {
            return null;
        }

        AudioFile audioFile = this.audioFiles.get(this.audioFileIndex);
        // Reading the position can change state. Pending playback progress is committed to
        // offsetMS here.
        if (playbackPos>offsetMS && newPosition==false) { //if playing use playbackPos, not AudioTrack pos
            offsetMS=playbackPos;
            playbackPos=0;
        }
        ReadingPos readingPos = new ReadingPos(audioFile.getFilename(), this.offsetMS);
        return readingPos;
    }

    //Requires boolean hasEntireBook to be up to date
    protected synchronized ReadingPos getPositionIncludingAbsolute() throws DTBPositionException {
        ReadingPos readingPos = this.getPosition();
        if (readingPos != null) {
            // For a partial book the absolute position is reported as 0, since earlier entries are
            // not known.
            if (this.getHasEntireBook()) {
                readingPos.setAbsolutePositionMS(this.getAbsolutePosition());
            } else {
                readingPos.setAbsolutePositionMS(0);
            }
        }
        return readingPos;
    }

    //Requires boolean hasEntireBook to be up to date
    protected synchronized long getAbsolutePosition() throws DTBPositionException {
        long absolutePositionMS = 0;
        // Absolute position is the sum of the lengths of all earlier entries plus the distance
        // from the current entry's start. Example: earlier lengths 3000 and 2000, current start
        // 500, offset 1200 gives 5700. Expects a ready state so audioFileIndex is a valid index.
        for (int i = 0; i < this.audioFileIndex ; i++) {
            AudioFile audioFileTmp = this.audioFiles.get(i);
            absolutePositionMS += audioFileTmp.getEndMS() - audioFileTmp.getStartMS();
        }
        AudioFile audioFile = this.audioFiles.get(this.audioFileIndex);
        // Same playbackPos fold as getPosition(), so the absolute value reflects audio already
        // played.
        if (playbackPos>offsetMS && newPosition==false) { //if playing use playbackPos, not AudioTrack pos
            offsetMS=playbackPos;
            playbackPos=0;
        }
        absolutePositionMS += this.offsetMS - audioFile.getStartMS();
        return absolutePositionMS;
    }

    //Requires boolean hasEntireBook to be up to date
    protected synchronized void setAbsolutePosition(long offsetMS) throws
            DTBPositionException, DTBPlayFileInitializationException {
        if (this.isInitialized() == false) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        // Offset 0 is still accepted on a partial book and maps to the start of the first entry
        // held.
        if (hasEntireBook == false && offsetMS != 0) {
            throw new DTBPositionException("AudioPlayer does not have a complete book");
        }
        if (offsetMS < 0) {
            throw new DTBPositionException("Couldn't move to position, negative offset");
        }

        long currentOffsetMS = offsetMS;
        for (int i = 0; i < this.audioFiles.size(); i++) {
            AudioFile audioFileTmp = this.audioFiles.get(i);
            long relativePositionMS = audioFileTmp.getEndMS() - audioFileTmp.getStartMS();
            // Walks the entries, subtracting each length until the remainder fits. Example:
            // lengths 3000 and 2000. Absolute 3000 is not < 3000 in the first entry, so it becomes
            // 0 in the second. Absolute 5000 reaches the end of the last entry, because only the
            // last entry compares with <=.
            if ((i+1 < this.audioFiles.size() && currentOffsetMS < relativePositionMS) ||
                    (i+1 == this.audioFiles.size() && currentOffsetMS <= relativePositionMS)) {
                this.offsetMS = (int) (audioFileTmp.getStartMS() + currentOffsetMS);
                this.audioFileIndex = i;
                this.newPosition = true;
                this.playbackPos = 0;
                if (this.offsetMS < audioFileTmp.getStartMS() + audioFileTmp.getEndMS()) {
                    this.setIsEndOfBook(false);
                }
                PlaybackEngine.Log4jDebug("PlayTaskState","setAbsolutePosition: moved to offset" +
                        " in file, index "+ i +", offset: "+this.offsetMS);
                return;
            }
            currentOffsetMS -= relativePositionMS;
        }
        PlaybackEngine.Log4jError("PlayTaskState","setAbsolutePosition: couldn't move to" +
                " absolute offset");
        throw new DTBPositionException("Couldn't move to position, past end of book");
    }

    protected synchronized ReadingPos getEndOfBookPosition()
            throws DTBPlayFileInitializationException {
        if (this.isInitialized() == false) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        // Only reports the end position. The current position is left unchanged.
        AudioFile audioFile = this.audioFiles.get(this.audioFiles.size() - 1);
        ReadingPos readingPos = new ReadingPos(audioFile.getFilename(), audioFile.getEndMS());
        return readingPos;
    }

    protected synchronized void setAbsolutePositionEndOfBook()
            throws DTBPlayFileInitializationException {
        if (this.isInitialized() == false) {
            throw new DTBPlayFileInitializationException("No book file information has been set");
        }
        AudioFile audioFile = this.audioFiles.get(this.audioFiles.size() - 1);
        // End of book is the end time of the last entry. It is marked end of book right away
        // rather than waiting for playback to reach it.
        this.offsetMS = audioFile.getEndMS();
        this.audioFileIndex = this.audioFiles.size() - 1;
        this.newPosition = true;
        this.playbackPos = 0;
        this.setIsEndOfBook(true);
    }



    /**
     * Same value as getRate(), widened to double.
     */
    protected synchronized double getRateScale() {
        return (double) this.rate;
    }

    //assumes boolean hasEntireBook is up to date (caller should have fresh data)
    protected synchronized BookSkippableElementsEnum getSkippableElementStatus()
            throws DTBPositionException {
        if (this.isReady() == false) {
            throw new DTBPositionException("AudioPlayer is not in a ready state");
        }
        if (hasEntireBook == false) {
            throw new DTBPositionException("AudioPlayer does not have a complete book");
        }
        boolean hasSkippable = false;
        boolean hasDefaultStateTrue = false;
        boolean hasDefaultStateFalse = false;
        // Only skippable entries count toward the default-state flags. Example: skippable entries
        // with default states true and false give MIXED_DEFAULT_STATE. No skippable entries give
        // NONE.
        for (int i = 0; i < this.audioFiles.size(); i++) {
            AudioFile audioFile = this.audioFiles.get(i);
            if (audioFile.isSkippable()) {
                hasSkippable = true;
                if (audioFile.isSkipDefaultState()) {
                    hasDefaultStateTrue = true;
                } else {
                    hasDefaultStateFalse = true;
                }
            }
        }
        BookSkippableElementsEnum bookSkippableElementsEnum;
        if (hasSkippable == false) {
            bookSkippableElementsEnum = BookSkippableElementsEnum.NONE;
        } else if (hasDefaultStateFalse) {
            if (hasDefaultStateTrue) {
                bookSkippableElementsEnum = BookSkippableElementsEnum.MIXED_DEFAULT_STATE;
            } else {
                bookSkippableElementsEnum = BookSkippableElementsEnum.ALL_DEFAULT_STATE_FALSE;
            }
        } else {
            bookSkippableElementsEnum = BookSkippableElementsEnum.ALL_DEFAULT_STATE_TRUE;
        }
        return bookSkippableElementsEnum;
    }

    public void release() {
        if(audioTrack3GP != null){
            // A track that is still playing is stopped before flush, since flush only discards
            // data on a stopped or paused track. After release neither track can be used again.
            if (audioTrack3GP.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack3GP.stop();
            }
            audioTrack3GP.flush();
            audioTrack3GP.release();
        }
        if(audioTrackMP3 != null) {
            if (audioTrackMP3.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrackMP3.stop();
            }
            audioTrackMP3.flush();
            audioTrackMP3.release();
        }
        // Set after the tracks are released so a running loop sees the stop request and exits.
        this.shouldStop = true;
    }

}
