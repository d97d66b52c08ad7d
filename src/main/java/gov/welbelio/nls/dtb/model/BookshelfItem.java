/*
 * Describes one row of the bookshelf tree, which is either a folder (fileType "Folder") or a book
 * file ("File") linked to its folder through fileParentId, with parent id 0 marking a top-level
 * folder. Alongside plain metadata fields, a few methods derive answers: isFolder and
 * isRootLevelFolder test fileType, getBookFormat infers audio or braille when no format was set,
 * isBookAvailable reads a Y flag, and getFileDefiniteName builds a title without a leading
 * article. isEncrypted alone looks outside the object, checking the storage folders named by
 * AppUtils for the book id.
 */
package gov.welbelio.nls.dtb.model;

import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.File;

public class BookshelfItem {
	//Files and folders that reside in a bookshelf are either of type Folder or File.
	//Folder type represents book folder names (ex. Book, Audio Magazines, Braille Books etc.)
	//File type represents individual books under their respective book folders (ex. Quantum Computing for Babies, Law and Disorder 7 etc.)
	public static final String ITEM_TYPE_FOLDER = "Folder";
	public static final String ITEM_TYPE_FILE = "File";
	
	public static final String BOOK_TYPE_BOOK = "book";
	public static final String BOOK_TYPE_MAGAZINE = "magazine";
	
	public static final String FORMAT_AUDIO = "audio";
	public static final String FORMAT_BRAILLE = "braille";
	
	public static final String ROOT_CATEGORY_TYPE_AUDIO = "Audio";
	public static final String ROOT_CATEGORY_TYPE_BRAILLE = "Braille";
	public static final String ROOT_CATEGORY_USER_GUIDE = "User Guide";
	public static final String ROOT_CATEGORY_AUDIO_BOOKS = "Audio Books";
	public static final String ROOT_CATEGORY_BRAILLE_BOOKS = "Braille Books";
	public static final String ROOT_CATEGORY_AUDIO_MAGAZINES = "Audio Magazines";
	public static final String ROOT_CATEGORY_BRAILLE_MAGAZINES = "Braille Magazines";
	/**
	 * Parent id 0 marks a top-level folder.
	 */
	public static final int ROOT_CATEGORY_PARENT_ID = 0;
	
	/**
	 * Return values of isEncrypted; ENCRYPTING marks a book present in both the Contents folder
	 * and the root folder.
	 */
	public static final int UNENCRYPTED = 0;
	public static final int ENCRYPTED = 1;
	public static final int ENCRYPTING = 2;
	
	private int fileParentId;
	private int fileId;
	private int fileDisplayOrder;
	private String fileName;
	private String fileDefiniteName;
	private String fileType;
	private String bookType;
	private String bookFormat;
	private int bookCount;
	private boolean isChecked;  //used to manage the ListView.
	private String sectionItem; //used to manage the ExpandableItemList of the ListView
	private String bookId;
	private String bookLocation;
	private String bookAvailableFlag;
	private int totalBookCount;
	private String brailleVolumes;
	private String fileDownloadTime;
	/**
	 * Kept as text rather than a number, and package-private, unlike the other fields.
	 */
	String durationMS;
	/**
	 * These accessors sit ahead of the formatReadingTime field, which is declared further down;
	 * getBookFormat also reads that field.
	 */
	public String getFormatReadingTime() {
		return formatReadingTime;
	}


	public void setFormatReadingTime(String formatReadingTime) {
		this.formatReadingTime = formatReadingTime;
	}


	private String annotations;
	private String narrators;
	private String fileAuthor;
	private String series;
	private String subjects;
	private String issue;
	private String wishList;
	private String itemURL;
	private String urlExpiresUTC;
	private String formatReadingTime;
	
	
	public String getDurationMS() {
		return durationMS;
	}
	public void setDurationMS(String durationMS) {
		this.durationMS = durationMS;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public int getFileId() {
		return fileId;
	}
	public void setFileId(int fileId) {
		this.fileId = fileId;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getFileParentId() {
		return fileParentId;
	}
	public void setFileParentId(int fileParentId) {
		this.fileParentId = fileParentId;
	}	
	
	public String getFileAuthor() {
		return fileAuthor;
	}
	public void setFileAuthor(String fileAuthor) {
		this.fileAuthor = fileAuthor;
	}

	public int getFileDisplayOrder() {
		return fileDisplayOrder;
	}
	public void setFileDisplayOrder(int fileDisplayOrder) {
		this.fileDisplayOrder = fileDisplayOrder;
	}
	public int getBookCount() {
		return bookCount;
	}
	public void setBookCount(int bookCount) {
		this.bookCount = bookCount;
	}
	public String getBookId() {
		return bookId;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * Compares case-insensitively, so "folder" also counts; fileType must be set first, as a null
	 * fileType throws NullPointerException here.
	 */
	public boolean isFolder() {
		return fileType.equalsIgnoreCase(BookshelfItem.ITEM_TYPE_FOLDER) ? true : false;
	}
	/**
	 * Returns true for every item, whatever its type or fields.
	 */
	public boolean isSection() {
		return true;
	}
	public String getBookType() {
		return bookType;
	}
	public void setBookType(String bookType) {
		this.bookType = bookType;		
	}
	
	/**
	 * A set format is returned as is; only a null format is inferred. formatReadingTime is tested
	 * first, so an item with both a reading time and braille volumes reports "audio", and an item
	 * with neither returns null.
	 */
	public String getBookFormat() {
		if (bookFormat == null) {
			if (formatReadingTime != null) {
				return FORMAT_AUDIO;
			} else if (brailleVolumes != null){
				return FORMAT_BRAILLE;
			}			
		}
		return bookFormat;
	}


	public void setBookFormat(String bookFormat) {
		this.bookFormat = bookFormat;
	}

	/**
	 * True only for a folder whose parent id is 0; a book file with parent 0 is not a root folder,
	 * and a null fileType throws as in isFolder.
	 */
	public boolean isRootLevelFolder() {
		return (fileType.equalsIgnoreCase(BookshelfItem.ITEM_TYPE_FOLDER) && fileParentId == ROOT_CATEGORY_PARENT_ID) ? true :false; 
	}
	public String getBookLocation() {
		return bookLocation;
	}
	public void setBookLocation(String bookLocation) {
		this.bookLocation = bookLocation;
	}
	public String getBookAvailableFlag() {
		return bookAvailableFlag;
	}
	public void setBookAvailableFlag(String bookAvailableFlag) {
		this.bookAvailableFlag = bookAvailableFlag;
	}
	/**
	 * Accepts "Y" or "y"; a null flag or any other text means unavailable.
	 */
	public boolean isBookAvailable() {
		return (this.bookAvailableFlag != null && this.bookAvailableFlag.equalsIgnoreCase("Y"));
	}
	public int getTotalBookCount() {
		return totalBookCount;
	}
	public void setTotalBookCount(int totalBookCount) {
		this.totalBookCount = totalBookCount;
	}

	public String getBrailleVolumes() {
		return brailleVolumes;
	}
	public void setBrailleVolumes(String brailleVolumes) {
		this.brailleVolumes = brailleVolumes;
	}
	
	/**
	 * With contents encryption off this returns UNENCRYPTED without touching the file system.
	 * Otherwise the Contents copy decides: absent gives UNENCRYPTED even if the root copy exists;
	 * present with the root copy still there gives ENCRYPTING; present alone gives ENCRYPTED.
	 */
	public int isEncrypted() {
		int isEncrypted = UNENCRYPTED;
		if (AppUtils.useContentsEncryption()) {
			File desPathFile = new File(AppUtils.getAppExternalStorageContents() + File.separator + bookId);
			//A book folder in the Contents folder means the book is encrypted.
			//While the book folder still exists in the Root folder too, encryption is in progress.
			File srcPathFile = new File(AppUtils.getAppExternalStorageRoot() + File.separator + bookId);
			if (desPathFile.exists()) {
				if (srcPathFile.exists()) {
					isEncrypted = ENCRYPTING;
				} else {
					isEncrypted = ENCRYPTED;					
				}
			}
		}
		return isEncrypted;
	}
	
	/**
	 * Drops a leading "The ", "A " or "An " (case-sensitive, trailing space required), then
	 * capitalises the first letter and lower-cases the rest, so "The Lord OF Rings" becomes "Lord
	 * of rings" while "Another Day" keeps its first word and becomes "Another day". The result
	 * overwrites fileDefiniteName on every call, replacing any value given to the setter. fileName
	 * must be non-null and must leave at least one character after the article, since an empty
	 * remainder makes substring(0,1) throw.
	 */
	public String getFileDefiniteName() {
		if (fileName.startsWith("The ")) {
			this.fileDefiniteName = fileName.substring(4);	
		} else if (fileName.startsWith("A ")) {
			this.fileDefiniteName = fileName.substring(2);	
		} else if (fileName.startsWith("An ")) {
			this.fileDefiniteName = fileName.substring(3);	
		} else {
			this.fileDefiniteName = fileName;
		}
		this.fileDefiniteName = this.fileDefiniteName.substring(0,1).toUpperCase() + this.fileDefiniteName.substring(1).toLowerCase();
		return fileDefiniteName;
	}
	public void setFileDefiniteName(String fileDefiniteName) {
		this.fileDefiniteName = fileDefiniteName;
	}
	public String getSectionItem() {
		return sectionItem;
	}
	public void setSectionItem(String sectionItem) {
		this.sectionItem = sectionItem;
	}
	public String getFileDownloadTime() {
		return fileDownloadTime;
	}

	public void setFileDownloadTime(String fileDownloadTime) {
		this.fileDownloadTime = fileDownloadTime;
	}

	public String getAnnotations() {
		return annotations;
	}

	public void setAnnotations(String annotations) {
		this.annotations = annotations;
	}

	public String getNarrators() {
		return narrators;
	}

	public void setNarrators(String narrators) {
		this.narrators = narrators;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getSubjects() {
		return subjects;
	}

	public void setSubjects(String subjects) {
		this.subjects = subjects;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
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
