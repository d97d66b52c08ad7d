package gov.welbelio.nls.playbackengine.model;

import gov.welbelio.nls.playbackengine.audio.AudioFile;

import java.util.List;

/**
 * Object holder of information when a user does a second navigation. it could be a NCX point
 * or a bookmark
 * <p/>
 * TODO: can improve this class so that it doesn't hold all variable but only what is need
 * depending on the type of object it actually holds
 */

public class NavHolder {
    /**
     * Which fields are filled depends on whether this holds a nav element or a bookmark; the rest
     * stay null.
     */
    NavElement navElement;
    Bookmark bookmark;
    String formattedNavText;
    String smilFileNameWithId;
    List<AudioFile> audioFiles;

    public NavElement getNavElement() {
        return navElement;
    }

    public void setNavElement(NavElement navElement) {
        this.navElement = navElement;
    }

    public List<AudioFile> getAudioFiles() {
        return audioFiles;
    }

    public void setAudioFiles(List<AudioFile> audioFiles) {
        this.audioFiles = audioFiles;
    }

    /**
     * Returns null for both a null list and an empty list.
     */
    public AudioFile getFirstAudioFile() {
        if (audioFiles != null && audioFiles.size() > 0) {
            return audioFiles.get(0);
        }
        return null;
    }

    public String getFormattedNavText() {
        return this.formattedNavText;
    }

    public void setFormattedNavText(String formattedNavText) {
        this.formattedNavText = formattedNavText;
    }

    public String getSmilFileNameWithId() {
        return smilFileNameWithId;
    }

    public void setSmilFileNameWithId(String smilFileNameWithId) {
        this.smilFileNameWithId = smilFileNameWithId;
    }

    public Bookmark getBookmark() {
        return this.bookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

}
