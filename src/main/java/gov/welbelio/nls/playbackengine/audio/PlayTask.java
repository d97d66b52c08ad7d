/*
 * Decodes and plays a book's audio files one after another on a worker thread, using the AMRWP
 * codec and the AudioTrack supplied by the shared PlayTaskState. execute starts doInBackground on
 * a single-thread executor. That loop opens the current file through setPosition, which picks the
 * 3gp or MP3 path by file extension, seeks to the state's offset and reads the first frame. Each
 * pass writes decoded bytes to the track, advances the file and book positions in milliseconds,
 * and polls flags in the state for stop, rate change, progress requests and repositioning. At each
 * file's end the state advances until nextPosition reports -1, and the result code reaches the
 * delegate through onPostExecute.
 */
package gov.welbelio.nls.playbackengine.audio;

import android.media.AudioTrack;

import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.util.AppUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import calrilio.amrwp.AMRWP;

public class PlayTask {
    /**
     * Holds the same object that later becomes state; the worker runnable reads it and passes it
     * to doInBackground.
     */
    PlayTaskState taskState;
    /**
     * Shared control and position record. Callers set flags on it (stop, new position, new rate,
     * progress request) that the playback loop checks once per frame.
     */
    private PlayTaskState state;
    /**
     * Byte size of one 3gp frame, as returned by the last seek. Each read asks for exactly this
     * many bytes, and a shorter read ends the file.
     */
    private long size;
    /**
     * Positions are in ms: playbackPos is within the current file and totalPlaybackPos is within
     * the whole book. The double twins accumulate fractional ms so that repeated rounding does not
     * drift.
     */
    private long playbackPos;
    private double dPlaybackPos;
    private long totalPlaybackPos;
    private double dTotalPlaybackPos;
    private AudioTrack audioTrack;
    /**
     * handle is the codec's file handle buffer, frame holds one encoded 3gp frame, and speech
     * receives the decoded bytes that are written to the track.
     */
    private byte[ ] handle, frame, speech;
    /**
     * One-element arrays serve as out-parameters that the codec fills in.
     */
    private int[ ] sampleRate;
    private long[ ] mp3PositionMS;
    /**
     * Decoder state and scratch memory, sized in ints from byte sizes the codec reports.
     */
    private int[ ] hDecState;
    private int[ ] hDecScratch;
    private int[ ] isWbpFrame;
    private int[ ] iSizeState;
    private int[ ] iSizeScratch;
    private int[ ] iPackedSize;
    private String filename;
    private boolean is3gp;
    /**
     * Last value returned by doInBackground.
     */
    Long taskResult;
    private AMRWP codec;
    private AudioPlayerState audioPlayerState;

    /**
     * Returns at once; playback runs on another thread.
     */
    public void execute(PlayTaskState taskState) throws Exception {
        this.onExecute(taskState);
    }

    private void onExecute(PlayTaskState taskState) {
        this.taskState = taskState;

        // Each call creates a new single-thread executor. shutdown lets the submitted task run to
        // completion but accepts no new tasks. onPostExecute runs on the worker thread after
        // doInBackground returns, so delegate callbacks come from that thread and not from the
        // caller's thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                PlayTask.this.taskResult = PlayTask.this.doInBackground(PlayTask.this.taskState);
                PlayTask.this.onPostExecute(PlayTask.this.taskResult);
            }
        });
        executor.shutdown();
    }

    private void publishProgress(AudioPlayerState audioPlayerState) {
        this.onProgressUpdate(audioPlayerState);
    }

    /**
     * Returns 0 when playback stopped or the book ended. When a file could not be opened or
     * positioned, it returns the negated setPosition code, so -1 becomes 1.
     */
    protected Long doInBackground(PlayTaskState taskState) {
        int get3gpSize, getMp3Size;
        long retval, ret;
        int iVal, iReSize, iTmp, iCount;
        double dTmp;
        AudioFile audioFile;

        this.state = taskState;
        this.audioPlayerState = this.state.getAudioPlayerState();
        AMRWP amrwpCodec = this.codec = this.state.codec;

        this.state.setIsPlaying(true);
        this.state.setNewPosition(false);
        this.state.setShouldStop(false);
        retval = 0;
        this.dPlaybackPos = 0.0;
        this.playbackPos = 0L;
        this.dTotalPlaybackPos = 0.0;
        this.totalPlaybackPos = 0L;
        this.audioPlayerState.setPlaybackPos(0);
        this.audioPlayerState.setTotalPlaybackPos(0);

        // Initialize frame and speech buffers
        this.frame = new byte[ 328 ];
        this.speech = new byte[ 31008 ];
        this.mp3PositionMS = new long[ 1 ];
        this.sampleRate = new int[ 1 ];
        this.iSizeState = new int[ 1 ];
        this.iSizeScratch = new int[ 1 ];
        this.iPackedSize = new int[ 1 ];
        this.isWbpFrame = new int[ 1 ];
        // One handle buffer serves both formats, so it is sized to the larger of the two handle
        // sizes the codec reports.
        get3gpSize = amrwpCodec.get3GPFileHandleSize();
        getMp3Size = amrwpCodec.getMP3FileHandleSize();
        if ( get3gpSize < getMp3Size )
            get3gpSize = getMp3Size;
        this.handle = new byte[ get3gpSize ];

        ret = this.setPosition();
        // Stop if the file could not be opened or positioned
        if(this.is3gp) {
            // For 3gp any negative result is fatal; for MP3, -10 still counts as a usable
            // position.
            if (ret < 0) {
                this.state.setIsPlaying(false);
                retval = -ret;
                return retval;
            }
        } else {
            if( ret < 0 && ret != -10) {
                this.state.setIsPlaying(false);
                retval = -ret;
                return retval;
            }
        }

        this.state.setIsEndOfBook(false);
        this.audioPlayerState.setIsEndOfBook(false);
        audioFile = this.state.getAudioFile();
        iCount = 0;
        while (true) {

            // Decode the current frame; for MP3, -10 means a frame without samples
            if (( this.is3gp && ret > 0 ) || ( !(this.is3gp) && ( ret > 0 || ret == -10 ) )) {
                // A 3gp decoder error discards the frame and sets ret to 0, which sends the loop
                // to the end-of-file branch below. Otherwise the decoder's count is doubled to
                // give the number of bytes written.
                if(this.is3gp) {
                    iVal = amrwpCodec.DIFamrwbpdecode(this.hDecState, this.frame, this.speech);
                    if (iVal < 0) {
                        this.frame = new byte[328];
                        ret = 0;
                    } else
                        iVal <<= 1;
                } else {
                    // For MP3 the decode return is itself the byte count. A -10 frame writes
                    // nothing and leaves the positions unchanged.
                    if (ret != -10)
                        iVal = (int)ret;
                    else
                        iVal = 0;
                }

                if (iVal > 0 ) {
                    if (this.is3gp) {
                        // Converts bytes to played ms, scaled by the rate. For 3gp at 48000 Hz the
                        // divisor is 48 × 2 = 96 bytes per ms, so 960 bytes at rate scale 1.0 give
                        // dTmp = 10 ms. MP3 uses a factor of 4 instead of 2.
                        dTmp = ((double) iVal) * this.state.getRateScale() / ((double) this.sampleRate[ 0 ]
                                / 1000.0 * 2.0 /*bytes/msec*/);
                    } else {
                        dTmp = ((double) iVal) * this.state.getRateScale() / ((double) this.sampleRate[ 0 ]
                                / 1000.0 * 4.0 /*bytes/msec*/);
                    }
                    // Negative when this chunk would run past the file's end ms.
                    double toPlayerEndMS = audioFile.getEndMS() - ( this.dPlaybackPos + dTmp );
                    if ( toPlayerEndMS < 0.0 ) {
                        // Past the end of this file: trim the bytes to write
                        if(this.is3gp) {
                            // Example: the chunk is 960 bytes (10 ms) and the end falls 3.99 ms
                            // before the chunk ends. Then 96 × -3.99 = -383.04 rounds to -383,
                            // giving iReSize = 577; 577 % 4 = 1, so 580 bytes are written and dTmp
                            // becomes 6.01 ms.
                            iReSize = (int) (iVal + Math.round( sampleRate[ 0 ] / 1000.0 * 2.0 /*bytes/msec*/
                                    * toPlayerEndMS / this.state.getRateScale() ));
                        } else {
                            iReSize = (int) (iVal + Math.round( sampleRate[ 0 ] / 1000.0 * 4.0 /*bytes/msec*/
                                    * toPlayerEndMS / this.state.getRateScale() ));
                        }
                        iVal = iReSize;
                        iTmp = iReSize % 4;
                        if ( iTmp != 0 ) {
                            iVal = iReSize + 4 - iTmp; // pad so as to round up to multiple of 4
                        }
                        dTmp += toPlayerEndMS;
                    }
                    // Only the first iVal bytes of speech are written.
                    this.audioTrack.write(this.speech, 0, iVal);

                    // The file position always advances; the book position advances only when
                    // getHasEntireBook is true.
                    this.dPlaybackPos += dTmp;
                    this.playbackPos = Math.round( this.dPlaybackPos );
                    this.state.setPlaybackPos( (int)this.playbackPos );
                    this.audioPlayerState.setPlaybackPos( this.playbackPos );
                    if ( this.state.getHasEntireBook() ) {
                        this.dTotalPlaybackPos += dTmp;
                        this.totalPlaybackPos = Math.round( this.dTotalPlaybackPos );
                        this.audioPlayerState.setTotalPlaybackPos( this.totalPlaybackPos );
                    }
                }
            }

            // This branch keeps the current file going. The loop leaves it only when ret is 0 or
            // the file position has reached the file's end ms.
            if ( 0 != ret && this.playbackPos < audioFile.getEndMS() ) {
                // Stop once the requested play-until position has been reached
                long playUntilOffsetMS = this.state.getPlayUntilOffsetMS();
                // The limit is compared with the book position, and 0 means no limit. Once the
                // limit is reached it is reset to 0, and the file is closed and the track stopped
                // before returning.
                if ( playUntilOffsetMS != 0 && playUntilOffsetMS <= this.totalPlaybackPos ) {
                    this.state.setPlayUntilOffsetMS( 0 );
                    this.state.setShouldStop( false );
                    if(this.is3gp) {
                        amrwpCodec.Close3GPFile(this.handle);
                    } else {
                        amrwpCodec.CloseMP3File(this.handle);
                    }
                    this.audioTrack.flush();
                    this.audioTrack.stop();
                    this.state.setIsPlaying( false );

                    publishProgress(this.audioPlayerState);
                    return retval;
                }

                // Progress is pushed every 100 frames. Counting starts again from the first pass
                // after each positioning, since iCount is reset to 0 there.
                if ( (iCount % 100) == 0 ) {
                    publishProgress(this.audioPlayerState);
                }

                if(this.state.getShouldStop()) {
                    this.state.setShouldStop(false);
                    if(this.is3gp) {
                        amrwpCodec.Close3GPFile(this.handle);
                    } else {
                        amrwpCodec.CloseMP3File(this.handle);
                    }
                    this.audioTrack.flush();
                    this.audioTrack.stop();
                    this.state.setIsPlaying( false );
                    publishProgress(this.audioPlayerState);
                    return retval;
                }

                // If the user has requested a new rate then set it.
                if(this.state.getNewRate() ) {
                    this.state.setNewRate( false );
                    amrwpCodec.setRate(this.state.getRate());
                }
                // If the user has requested a progress update from the audio track then
                // notify the delegate
                if(this.state.getProgressRequested() ) {
                    this.state.setProgressRequested(false);
                    publishProgress(this.audioPlayerState);
                }

                // If the user has requested that we go to a new position then do this immediately
                // and check for errors
                if( this.state.getNewPosition() ) {
                    // The current file is closed before setPosition reopens the state's audio file
                    // at its new offset. continue goes straight to handling the frame that
                    // setPosition just read.
                    if(this.is3gp) {
                        amrwpCodec.Close3GPFile(this.handle);
                    } else {
                        amrwpCodec.CloseMP3File(this.handle);
                    }

                    ret = this.setPosition();
                    if(this.is3gp) {
                        if (ret < 0) {
                            this.audioTrack.flush();
                            this.audioTrack.stop();
                            this.state.setIsPlaying(false);
                            retval = -ret;
                            return retval;
                        }
                    } else {
                        if( ret < 0 && ret != -10) {
                            this.audioTrack.flush();
                            this.audioTrack.stop();
                            this.state.setIsPlaying(false);
                            retval = -ret;
                            return retval;
                        }
                    }
                    audioFile = this.state.getAudioFile();
                    iCount = 0;
                    continue;
                }

                // Reads the next frame for the following pass. For 3gp, one frame of size bytes is
                // read into frame. For MP3, the next frame is decoded directly into speech, and
                // the return is its byte count or a code.
                if(this.is3gp) {
                    ret = amrwpCodec.dfread3gp( this.frame, 1L, this.size, this.handle );
                    if(this.size != ret) {
                        // Invalid frame: clear the buffer and signal an error.
                        this.frame = new byte[328];
                        ret = 0;
                    }
                } else {
                    ret = amrwpCodec.MP3DecodeNextFrame( this.speech, this.mp3PositionMS,
                            this.handle );
                }
                iCount++;
                continue;
            }

            // End of this file: move on to the next position, or finish the book
            this.state.setShouldStop( false );
            // Reached when ret is 0 or the file's end ms has been reached; the file is closed
            // before moving on.
            if(this.is3gp) {
                amrwpCodec.Close3GPFile(this.handle);
            } else {
                amrwpCodec.CloseMP3File(this.handle);
            }
            // -1 means no further file remains. Otherwise the next file opens from its offset and
            // the loop carries on.
            if ( this.state.nextPosition() == -1 ) {
                break;
            }
            ret = this.setPosition();
            if(this.is3gp) {
                if (ret < 0) {
                    this.audioTrack.flush();
                    this.audioTrack.stop();
                    this.state.setIsPlaying(false);
                    retval = -ret;
                    return retval;
                }
            } else {
                if( ret < 0 && ret != -10) {
                    this.audioTrack.flush();
                    this.audioTrack.stop();
                    this.state.setIsPlaying(false);
                    retval = -ret;
                    return retval;
                }
            }
            audioFile = this.state.getAudioFile();
            iCount = 0;
        }
        // End-of-book path. A DTBPlayFileInitializationException from setAbsolutePositionEndOfBook
        // is ignored, so the end of the book is still flagged and reported.
        this.audioTrack.flush();
        this.audioTrack.stop();
        try {
            this.state.setAbsolutePositionEndOfBook();
        } catch (DTBPlayFileInitializationException e) {
            // ignored
        }
        this.audioPlayerState.setIsEndOfBook(true);
        this.state.setIsPlaying( false );

        publishProgress(this.audioPlayerState);
        return retval;
    }

    protected float getMinVolume() {
        return AudioTrack.getMinVolume();
    }

    protected float getMaxVolume() {
        return AudioTrack.getMaxVolume();
    }

    /**
     * Returns -1 while no track is assigned; setPosition assigns it.
     */
    protected int setVolume(float gain) {
        if (this.audioTrack != null)
            return this.audioTrack.setVolume(gain);
        else
            return -1;
    }

    /**
     * Called at the start, on each reposition and on each file change. Returns the first frame's
     * result: positive when a frame was read, 0 when none was read, and negative on failure.
     */
    private long setPosition() {
        long ret=0;
        // Build the path of the .3gp or .mp3 file
        this.filename =this.state.getPath()+"/"+this.state.getAudioFile().getFilename();

        new File(this.filename).exists();

        // Any name not ending in .mp3 (case ignored under Locale.US) is played as 3gp, and the
        // choice is copied into the state.
        this.is3gp = !(this.filename.toLowerCase(Locale.US).endsWith(".mp3"));
        this.state.is3gp = this.is3gp;

        // Open our device
        this.audioTrack = this.state.getAudioTrack();
        // play() runs on every positioning, so a track stopped earlier is started again here.
        this.audioTrack.play();
        if( this.is3gp ) {
            ret = setPosition3GP();
        } else {
            ret = setPositionMP3();
        }
        return ret;
    }

    private long setPosition3GP() {
        long ret;
        boolean [ ] isEncrypted = { false };
        int retCode = -1;

        this.state.setIsPlaying( true );
        // Each char is narrowed to its low byte and a 0 terminator is appended for the codec;
        // "a.3gp" becomes 6 bytes.
        char[] file = this.filename.toCharArray();
        int sourceSize = file.length;
        int asciiDecimal = sourceSize + 1;
        byte[] ascFile = new byte[asciiDecimal];
        // Fixed at 48000 for 3gp. This matches the decoder init below and feeds the byte-to-ms
        // conversion in the loop.
        this.sampleRate[0] = 48000;
        // Convert the filename from a character to a byte array
        int i = 0, j = 0;
        for (i = 0; i < sourceSize; i++) {
            ascFile[j] = (byte)file[i];
            j++;
        }
        ascFile[j] = 0;
        // Open the encoded 3gp file
        if(AppUtils.useContentsEncryption()) {
            // With contents encryption the name gains ".en". The buffer holds the name, '.', 'e',
            // 'n' and the terminator, so "a.3gp" needs 9 bytes.
            byte[] ascFileEnc = new byte[asciiDecimal + 3];
            for( i = 0; i < (asciiDecimal-1); i++) {
                ascFileEnc[i] = ascFile[i];
            }
            ascFileEnc[i++] = '.';
            ascFileEnc[i++] = 'e';
            ascFileEnc[i++] = 'n';
            ascFileEnc[i++] = 0;
            retCode = this.codec.Open3GPFile(handle, ascFileEnc, true, this.state.getAESKey(), isEncrypted);
        } else {
            retCode = this.codec.Open3GPFile(handle, ascFile, true, this.state.getAESKey(), isEncrypted);
        }
        // A return code of 0 means that the file did open
        if(retCode != 0) {
            return -1;
        }
        this.state.setIsEncrypted(isEncrypted[ 0 ]);
        this.audioPlayerState.setIsEncrypted(isEncrypted[ 0 ]);

        this.codec.DIFamrwbpqueryBlockSize(this.iSizeState, this.iSizeScratch);
        // Sizes come in bytes; shifting by 2 divides by 4 to get an int count, so 1000 bytes
        // become 250 ints.
        this.hDecState = new int[this.iSizeState[0] >> 2];
        this.hDecScratch = new int[this.iSizeScratch[0] >> 2];
        this.codec.DIFamrwbpinit(this.hDecState, this.hDecScratch, 48000, 1, 1, 0, this.state.getRate());
        //Query the packed size of the first frame in order to initialize the cumulative
        //total to process.
        this.codec.DIFamrwbpgetFrameProperties(this.hDecState, this.frame, this.iPackedSize,this.isWbpFrame);
        //Initialize for reading in additional frames.
        int[] sample = new int[1];

        // Positions restart at the state's offset within this file; the book position is
        // recomputed below.
        this.dPlaybackPos = this.playbackPos = this.state.getOffsetMS();
        this.state.setPlaybackPos( 0 );
        this.state.setNewPosition( false );
        this.audioPlayerState.setPlaybackPos( this.playbackPos );
        // Find the sample corresponding to this time point
        long sampleIndex = this.codec.TGPMillisecondToSample(this.handle, 0, (int)this.playbackPos, sample);
        this.state.getAudioFile();
        if( sampleIndex == 0 ) {
            // Seeking before first sample -- need to advance at least one
            sampleIndex = 1;
        }
        // The seek returns the size of the frame at that sample. It is kept in size for every
        // later read of this file.
        this.size = this.codec.TGPSeekToSample(this.handle, 0, sampleIndex);
        // Seek performed now get and return the next frame
        ret = this.codec.dfread3gp( this.frame, 1L, this.size, this.handle );

        // If the absolute position is unavailable, totalPlaybackPos keeps its previous value.
        try {
            this.totalPlaybackPos = this.state.getAbsolutePosition();
        } catch (DTBPositionException e) {
            // We may not have the length of the file or book.
        }
        this.dTotalPlaybackPos = this.totalPlaybackPos;
        this.audioPlayerState.setTotalPlaybackPos( this.totalPlaybackPos );
        return ret;
    }

    private long setPositionMP3() {
        long ret;
        this.state.setIsPlaying( true );
        char[] file = this.filename.toCharArray();
        int sourceSize = file.length;
        int asciiDecimal = sourceSize + 1;
        byte[] ascFile = new byte[asciiDecimal];
        // Convert the filename from a character to a byte array
        int i = 0, j = 0;
        for (i = 0; i < sourceSize; i++) {
            ascFile[j] = (byte) file[i];
            j++;
        }
        ascFile[j] = 0;
        // Open the encoded mp3 file
        boolean [ ] isEncrypted = { false };
        int retCode = -1;
        if(AppUtils.useContentsEncryption()) {
            byte[] ascFileEnc = new byte[asciiDecimal + 3];
            for( i = 0; i < (asciiDecimal-1); i++) {
                ascFileEnc[i] = ascFile[i];
            }
            ascFileEnc[i++] = '.';
            ascFileEnc[i++] = 'e';
            ascFileEnc[i++] = 'n';
            ascFileEnc[i++] = 0;
            // OpenMP3File also fills sampleRate, which then sets the MP3 track's playback rate.
            retCode = this.codec.OpenMP3File(handle, ascFileEnc, true, this.state.getAESKey(), isEncrypted,
                    this.sampleRate, this.state.getRate() );
        } else {
            retCode = this.codec.OpenMP3File(handle, ascFile, true, this.state.getAESKey(), isEncrypted,
                    this.sampleRate, this.state.getRate() );
        }
        // A return code of 0 means that the file did open
        if(retCode != 0) {
            return -1;
        }
		this.state.setIsEncrypted(isEncrypted[ 0 ]);
        this.audioPlayerState.setIsEncrypted(isEncrypted[ 0 ]);
        this.state.audioTrackMP3.setPlaybackRate(this.sampleRate[0]);
        this.dPlaybackPos = this.playbackPos = this.state.getOffsetMS();
        this.state.setPlaybackPos( 0 );
        this.state.setNewPosition( false );
        this.audioPlayerState.setPlaybackPos( this.playbackPos );
        // On seek failure the file is closed here before -1 is returned.
        retCode = this.codec.MP3SeekToMillisecond((int)this.playbackPos, handle);
        if ( retCode != 0 ) {
            this.codec.CloseMP3File(handle);
            return -1;
        }
        this.state.getAudioFile();
        // Decode the first frame
        ret = this.codec.MP3DecodeNextFrame( this.speech, this.mp3PositionMS, handle );
        // The decoded position only ever moves playbackPos forward, never back. The first decode's
        // return becomes ret, so the loop writes that frame from speech.
        if ( ret >= 0 || ret == -10 ) {
            long ms = this.mp3PositionMS[ 0 ];
            // Seeking to the returned MS should give same result
            // but might return slightly different one
            if ( ms > this.playbackPos ) {
                this.dPlaybackPos = this.playbackPos = ms;
                this.state.setPlaybackPos(  (int)this.playbackPos );
                this.audioPlayerState.setPlaybackPos( this.playbackPos );
            }
        }
        try {
            this.totalPlaybackPos = this.state.getAbsolutePosition();
        } catch (DTBPositionException e) {
            // We may not have the length of the file or book.
        }
        this.dTotalPlaybackPos = this.totalPlaybackPos;
        this.audioPlayerState.setTotalPlaybackPos( this.totalPlaybackPos );
        return ret;
    }

    // Handle progress updates by calling the corresponding delegate method
    protected void onProgressUpdate(AudioPlayerState audioPlayerState) {
        // The delegate is optional; progress is dropped when none is set.
        if (this.state.delegate != null) {
            this.state.delegate.updateProgress(audioPlayerState);
        }
    }

    protected void onCancelled(Long result) {
        // Passes the result to the delegate's finish callback.
        this.state.delegate.didFinishWithResult(result);
    }

    // Handle the task completion by calling the corresponding delegate method
    protected void onPostExecute(Long result) {
        // result is doInBackground's return: 0 on stop or end of book, positive on a positioning
        // failure.
        this.state.getPosition();
        if (this.state.delegate != null) {
            this.state.delegate.didFinishWithResult(result);
        }
    }
}
