/*
 * Identifies a playback position as an audio file name plus a millisecond offset within that file,
 * built either from a clip's start or from explicit values.
 */
package gov.welbelio.nls.playbackengine.model;

import gov.welbelio.nls.playbackengine.audio.AudioFile;

public class ReadingPos {
	private String filename;
	private int positionMS;
	/**
	 * Neither constructor sets this, so it stays 0 until setAbsolutePositionMS is called.
	 */
	private long absolutePositionMS;

	public ReadingPos(AudioFile af) {
		filename = af.getFilename();
		positionMS = af.getStartMS();
	}

	public ReadingPos(String name, int posMS) {
		filename = name;
		positionMS = posMS;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getPositionMS() {
		return positionMS;
	}

	public void setPositionMS(int positionMS) {
		this.positionMS = positionMS;
	}
	
	public long getAbsolutePositionMS() {
		return absolutePositionMS;
	}
	
	public void setAbsolutePositionMS(long absolutePositionMS) {
		this.absolutePositionMS=absolutePositionMS;
	}
	

}
