/*
 * Carries the state of one open book between the code that reads it and the code that stores or
 * restores it: identifiers and format, the current audio or SMIL file with a position, volume and
 * navigation level, playback settings, and a page, line and absolute-line location. Every field is
 * a plain getter/setter pair with no checks and no links between fields, so setting one never
 * changes another. Unset numbers read as 0, unset strings as null and unset booleans as false, so
 * callers must tell a real zero from a never-set value themselves.
 */
package gov.welbelio.nls.dtb.model;

public class BookReadingInfo {
	
	private String bookId;
	private String bookType;
	private String audioFileName;
	/**
	 * Held as an int, so the largest position it can hold is Integer.MAX_VALUE; a long value must
	 * be narrowed by the caller before it is set.
	 */
	private int positionMS;
	private int volumeNumber;
	private String bookFormat;
	private String smilFileName;
	private int navigationLevel;
	private boolean skippable;
	private int speed;
	private int tone;
	private boolean facadeBook;
	private int timePerChar;
	
	/**
	 * The page, line and absolute-line fields are independent; nothing here keeps absoluteLine
	 * consistent with pageNumber and lineNumber.
	 */
	private int pageNumber;
	private int lineNumber;
	private int absoluteLine;
	
	public String getBookId() {
		return bookId;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public String getBookType() {
		return bookType;
	}
	public void setBookType(String bookType) {
		this.bookType = bookType;
	}
	public String getAudioFileName() {
		return audioFileName;
	}
	public void setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
	}
	public int getPositionMS() {
		return positionMS;
	}
	public void setPositionMS(int positionMS) {
		this.positionMS = positionMS;
	}
	public int getVolumeNumber() {
		return volumeNumber;
	}
	public void setVolumeNumber(int volumeNumber) {
		this.volumeNumber = volumeNumber;
	}
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	public int getLineNumber() {
		return lineNumber;
	}
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	public int getAbsoluteLine() {
		return absoluteLine;
	}
	public void setAbsoluteLine(int absoluteLine) {
		this.absoluteLine = absoluteLine;
	}
	public int getTimePerChar() {
		return timePerChar;
	}
	public void setTimePerChar(int timePerChar) {
		this.timePerChar = timePerChar;
	}
	public String getBookFormat() {
		return bookFormat;
	}
	public void setBookFormat(String bookFormat) {
		this.bookFormat = bookFormat;
	}
	public String getSmilFileName() {
		return smilFileName;
	}
	public void setSmilFileName(String smilFileName) {
		this.smilFileName = smilFileName;
	}
	public int getNavigationLevel() {
		return navigationLevel;
	}
	public void setNavigationLevel(int navigationLevel) {
		this.navigationLevel = navigationLevel;
	}
	public boolean isSkippable() {
		return skippable;
	}
	public void setSkippable(boolean skippable) {
		this.skippable = skippable;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public int getTone() {
		return tone;
	}
	public void setTone(int tone) {
		this.tone = tone;
	}
	public boolean isFacadeBook() {
		return facadeBook;
	}
	public void setFacadeBook(boolean facadeBook) {
		this.facadeBook = facadeBook;
	}
}
