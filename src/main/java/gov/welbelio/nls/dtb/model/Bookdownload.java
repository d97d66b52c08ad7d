/*
 * Holds one queued or running download of a book: row id, book id, target file, request time,
 * progress as both percent and bytes, size, wish-list text and a download URL with its expiry
 * text. Apart from getBookSizeLong, which parses the stored size text, every member just stores or
 * returns a field.
 */
package gov.welbelio.nls.dtb.model;

public class Bookdownload {
	private int rowID;
	private String bookID;
	private String fileName;
	private long requestTime;
	private String formatReadingTime;
	private int percentComplete; 
	private long bytesComplete;
	private String bookSize;
	private String wishList;
	private String itemURL;
	private String urlExpiresUTC;
	
	public Bookdownload() {
		// Starts the byte count at zero explicitly; percentComplete and rowID rely on the int
		// default of 0.
		bytesComplete =0l;
	}

	public String getFormatReadingTime() {
		return formatReadingTime;
	}

	public void setFormatReadingTime(String formatReadingTime) {
		this.formatReadingTime = formatReadingTime;
	}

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}

	public long getBytesComplete() {
		return bytesComplete;
	}

	public void setBytesComplete(long bytesComplete) {
		this.bytesComplete = bytesComplete;
	}

	public String getBookSize() {
		return bookSize;
	}

	/**
	 * Parses the size text as a decimal long, so "1048576" gives 1048576; null or empty gives 0,
	 * while non-numeric text such as "1.5 MB" makes Long.valueOf throw NumberFormatException.
	 */
	public Long getBookSizeLong() {
		if (bookSize != null && bookSize.length() > 0)
			return Long.valueOf(bookSize).longValue();
		else
			return 0l;
	}

	public void setBookSize(String bookSize) {
		this.bookSize = bookSize;
	}

	public String getWishList() {
		return wishList;
	}

	public void setWishList(String wishList) {
		this.wishList = wishList;
	}

	public String getItemURL() {
		return itemURL;
	}

	public void setItemURL(String itemURL) {
		this.itemURL = itemURL;
	}

	public String getUrlExpiresUTC() {
		return urlExpiresUTC;
	}

	public void setUrlExpiresUTC(String urlExpiresUTC) {
		this.urlExpiresUTC = urlExpiresUTC;
	}
}
