/*
 * Holds one audio clip reference: a file name, a start and end time in milliseconds within that
 * file, skip flags, a SMIL reference id, and an absolute position. It has only plain getters and
 * setters and does no checking.
 */
package gov.welbelio.nls.playbackengine.audio;

/**
 * Object model representing an individual audio file
 *
 */
public class AudioFile {
    /**
     * Neither constructor sets this id, so it stays null until setSmilRefId is called.
     */
    private String smilRefId;
    private String filename;
    /**
     * Times are in milliseconds as int. Nothing here checks that startMS is at most endMS.
     */
    private int startMS;
    private int endMS;
    private boolean skippable;
    private boolean skipDefaultState;
    /**
     * A long that stays 0 until set, since no constructor takes it.
     */
    private long absolutePos;

    /**
     * Clips made with this constructor start as not skippable, with the skip default state false.
     */
    public AudioFile(String filename, int startMS, int endMS) {
        this(filename, startMS, endMS, false, false);
    }

    public AudioFile(String filename, int startMS, int endMS, boolean skippable, boolean skipDefaultState) {
        this.filename = filename;
        this.startMS = startMS;
        this.endMS = endMS;
        this.skippable = skippable;
        this.skipDefaultState = skipDefaultState;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getStartMS() {
        return startMS;
    }

    public void setStartMS(int startMS) {
        this.startMS = startMS;
    }

    public int getEndMS() {
        return endMS;
    }

    public void setEndMS(int endMS) {
        this.endMS = endMS;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public boolean isSkipDefaultState() {
        return skipDefaultState;
    }

    public void setSkipDefaultState(boolean skipDefaultState) {
        this.skipDefaultState = skipDefaultState;
    }

    public String getSmilRefId() {
        return smilRefId;
    }

    public void setSmilRefId(String smilRefId) {
        this.smilRefId = smilRefId;
    }

    public long getAbsolutePos() {
        return absolutePos;
    }

    public void setAbsolutePos(long absolutePos) {
        this.absolutePos = absolutePos;
    }
}
