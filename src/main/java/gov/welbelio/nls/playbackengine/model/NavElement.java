package gov.welbelio.nls.playbackengine.model;

import gov.welbelio.nls.playbackengine.audio.AudioFile;

/**
 * The <code>NavElement</code> object is the base class that represents the basic new elements. The two
 * basic elements in the nav file are navPoints and navPages
 */

public abstract class NavElement {
    protected String navID; // this maps to content attribute of navLabel, navPoint/nav/navTarget
    protected String navClass;
    protected String navText;
    /**
     * NavPoint's filename split methods read this field. NavPage overrides the accessors with its
     * own field, so for pages this one stays unset.
     */
    protected String smilFileNameAndId;
    // Audio file holding the audio headings. Has volume information.
    private AudioFile headingsFile;
    /**
     * NavPoint declares its own level and overrides the accessors, so this field stays 0 for
     * NavPoint instances.
     */
    protected int level = 0;

    public String getNavID() {
        return navID;
    }

    public void setNavID(String navID) {
        this.navID = navID;
    }

    public String getNavClass() {
        return navClass;
    }

    public void setNavClass(String navClass) {
        this.navClass = navClass;
    }

    public String getNavText() {
        return navText;
    }

    public void setNavText(String navText) {
        this.navText = navText;
    }

    public String getSmilFileNameAndId() {
        return smilFileNameAndId;
    }

    public void setSmilFileNameAndId(String smilFileNameAndId) {
        this.smilFileNameAndId = smilFileNameAndId;
    }

    public AudioFile getHeadingsFile() {
        return headingsFile;
    }

    public void setHeadingsFile(AudioFile headingsFile) {
        this.headingsFile = headingsFile;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
