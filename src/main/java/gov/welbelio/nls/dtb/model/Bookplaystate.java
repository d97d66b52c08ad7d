/*
 * Plain holder of one book's kept play settings: navigation level, skip setting, speed, tone and
 * whether it is a facade book. Each field has a getter and a setter with no checks.
 */
package gov.welbelio.nls.dtb.model;

/**
 * The playback settings kept for one book. A new instance has rowID -1, meaning it is not stored
 * yet.
 */
public class Bookplaystate {
	/**
	 * Only setRowID changes it, and it takes any value, so nothing here keeps other negative ids
	 * out.
	 */
	private int rowID = -1;
	private String bookID;
	private int navigationLevel;
	private boolean skippable;
	private int speed;
	private int tone;
	private boolean facadeBook;

	public int getRowID() {
		return rowID;
	}

	public void setRowID(int rowID) {
		this.rowID = rowID;
	}

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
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
