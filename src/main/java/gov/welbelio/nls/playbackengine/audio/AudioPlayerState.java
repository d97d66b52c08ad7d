/*
 * Holds a serializable snapshot of playback status: playing, encrypted and end-of-book flags, a
 * position and a whole-book position. Every accessor is synchronized on the instance, so a value
 * written on one thread is seen by readers on another. Each field is read separately, though, so
 * reading two fields is not one atomic snapshot. The constructor and setters are protected, so
 * only same-package or subclass code can build or change it.
 */
package gov.welbelio.nls.playbackengine.audio;

import java.io.Serializable;

public class AudioPlayerState implements Serializable {
	private static final long serialVersionUID = 9032009L;
	
	private boolean isPlaying;
	private boolean isEncrypted;
	private boolean isEndOfBook;
	private long playbackPos;
	/**
	 * Whole-book position, which AudioPlayer sets from getAbsolutePosition() before handing the
	 * state to the delegate.
	 */
	private long totalPlaybackPos;
	
	protected AudioPlayerState() {
		isPlaying = false;
		isEncrypted = false;
		isEndOfBook = false;
		playbackPos = 0;
		totalPlaybackPos = 0;
	}
	
	public synchronized boolean getIsPlaying() {
		return isPlaying;
	}
	
	protected synchronized void setIsPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	public synchronized boolean getIsEncrypted() {
		return isEncrypted;
	}
	
	protected synchronized void setIsEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}
	
	public synchronized boolean getIsEndOfBook() {
		return isEndOfBook;
	}
	
	protected synchronized void setIsEndOfBook(boolean isEndOfBook) {
		this.isEndOfBook = isEndOfBook;
	}
	
	public synchronized long getPlaybackPos() {
		return playbackPos;
	}
	
	protected synchronized void setPlaybackPos(long playbackPos) {
		this.playbackPos = playbackPos;
	}
	
	public synchronized long getTotalPlaybackPos() {
		return totalPlaybackPos;
	}
	
	protected synchronized void setTotalPlaybackPos(long totalPlaybackPos) {
		this.totalPlaybackPos = totalPlaybackPos;
	}
}
