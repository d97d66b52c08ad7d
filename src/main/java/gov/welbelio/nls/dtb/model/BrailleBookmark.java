/*
 * Holds where a braille bookmark sits, by volume, page and line, with its book id, row id, title
 * and type. As an Item it is a flat leaf: never a folder, with no parent or children, and always
 * at level 0.
 */
package gov.welbelio.nls.dtb.model;

/**
 * A bookmark at a line of a braille book, either "user" or "system". As an Item it shows its
 * title.
 */
public class BrailleBookmark implements Item {
	private int rowID;
	private String bookID;
	private int volumeNumber;
	private int pageNumber;
	private int lineNumber;
	private String title;
	/**
	 * Any string is accepted; nothing here checks that it is "user" or "system".
	 */
	private String typeOfBookmark;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTypeOfBookmark() {
		return typeOfBookmark;
	}

	public void setTypeOfBookmark(String typeOfBookmark) {
		this.typeOfBookmark = typeOfBookmark;
	}

	public boolean isFolder() {
		return false;
	}

	public boolean hasChildren() {
		return false;
	}

	public Folder getParent() {
		return null;
	}

	public boolean hasParent() {
		return false;
	}

	/**
	 * The title doubles as the display name, so a bookmark without a title returns null here.
	 */
	public String getDisplayName() {
		return title;
	}

	public Integer getLevel() {
		return 0;
	}

}
