/*
 * Keeps the bookshelf as a tree of folders and books in BookshelfDao, linked by parent id, with
 * the root categories at parent id 0. getInstance wires one shared instance to its DAOs and helper
 * services, and every other call goes through that instance. Each time a book is added, moved or
 * deleted, the folder book counts and the shelf-wide totals are recomputed. Deleting a book also
 * clears its files on storage, its reading positions, its current-reading pointer and, inside
 * folders, its download queue and row. Scans import side-loaded books, copy and encrypt book
 * folders into the contents area, and report progress through broadcasts.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.dao.BookmarkDao;
import gov.welbelio.nls.dtb.dao.BookshelfDao;
import gov.welbelio.nls.dtb.dao.BrailleBookmarkDao;
import gov.welbelio.nls.dtb.exception.DBFullException;
import gov.welbelio.nls.dtb.helper.BooshelfSideLoadHelper;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.dtb.util.DownloadUtils;
import gov.welbelio.nls.playbackengine.service.BookmarkService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookshelfService {

	/**
	 * A sort order equal to this column name gets the recent-activity query instead of the generic
	 * sorted query.
	 */
	private static final String SORT_COLUMN_FILE_DOWNLOAD_TIME = "file_download_time";

	/**
	 * Replaced on every getInstance call, so broadcasts and preference reads use the context
	 * passed most recently.
	 */
	private Context mContext 							= null;
	private final Log4jHelper log 		= Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * The DAO and service fields below are set only once, when getInstance first builds the
	 * instance.
	 */
	BookshelfDao bookshelfDao 							= null;
	BookmarkDao bookmarkDao 							= null;
	UserActivityService userActivityService 			= null;
	BookReadingService bookReadingService 				= null;
	BookmarkService bookmarkService 					= null;
	BrailleBookmarkService brailleBookmarkService 		= null;
	/**
	 * The shared instance, created lazily by getInstance.
	 */
	static BookshelfService _service					= null;
	
	
	private BookshelfService(){
	
	}
	
	/**
	 * Builds the instance on the first call, and nothing else creates one. Later calls only
	 * refresh the context on the instance and on bookshelfDao. The other services keep the context
	 * they were created with.
	 */
	public static BookshelfService getInstance(Context context){
		if(_service == null){
			_service = new BookshelfService();
			_service.bookshelfDao 				= new BookshelfDao(context);
			_service.userActivityService 		= UserActivityService.getInstance(context);
			_service.bookReadingService 		= BookReadingService.getInstance(context); 
			_service.bookmarkDao 				= new BookmarkDao(context);
			// The bookmark service is given the same BookmarkDao instance that this class holds.
			_service.bookmarkService 			= BookmarkService.getInstance(context, _service.bookmarkDao);
			_service.brailleBookmarkService 	= BrailleBookmarkService.getInstance(context); 
		} else {
			// Only the bookshelf DAO gets the new context. The other services are not re-fetched.
			_service.bookshelfDao.mContext = context;
		}
		_service.mContext 					= context;
		return _service;
	}
	
	public int getFileId(int parentId, String name){
		return bookshelfDao.getFileId(parentId, name);
	}

	public int getOrgFileId(int parentId, String name){
		return bookshelfDao.getOrgFileId(parentId, name);
	}

	/**
	 * A folder is always inserted. A book is inserted only when no row matches its id, type and
	 * format, and a duplicate is only logged.
	 */
	public void addFile(BookshelfItem fileItem) {
		
		boolean addToBookshelf = true;
		
		if(fileItem.isFolder()){	
			log.debug("file " + fileItem.getFileName() + " is folder.");
			addToBookshelf = true;
		}else{
			log.debug("file " + fileItem.getFileName() + " is book, checking if it already exists.");
			if(isBookExists(fileItem)){
				addToBookshelf = false;
			}
		}
		log.debug("add file? " + addToBookshelf);
		
		if(addToBookshelf){
			log.debug("adding file to db.");
			// New items go to the end of their parent folder. For example, if the largest display
			// order under the parent is 4, the new item gets 5.
			fileItem.setFileDisplayOrder(bookshelfDao.getMaxDisplayOrder(fileItem.getFileParentId()) + 1);
			retryableFileAdd(fileItem);
			// Folders hold no books, so only a new book triggers the recount of its parent, the
			// total recount and the local "booklist-changed" broadcast.
			if(!fileItem.isFolder()){
				log.debug("updating book count. folder id:" + fileItem.getFileParentId());
				updateBookCount(fileItem.getFileParentId());
				updateTotalBookCounts(null);
				Intent intent = new Intent("booklist-changed");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		}else{
			log.debug("book already exists. can't be added.");
		}  
	}
	
	/**
	 * Tries the insert up to three times. Each DBFullException frees room by purging the oldest
	 * deleted book's leftovers before the next try. If the third attempt also fails, the method
	 * returns without adding the item and without telling the caller.
	 */
	private void retryableFileAdd(BookshelfItem fileItem){
		
		int retyrCount = 0;
		while(retyrCount < 3){
			try {
				log.debug("adding file to bookshelf - retyrCount:" + retyrCount);
				bookshelfDao.addFile(fileItem);
				log.debug("book " + fileItem.getBookId() + " is added to bookshelf.");
				break;
			} catch (DBFullException dex) {
				// free space by dropping the oldest deleted book's leftovers, then retry
				String deleteBookId = bookshelfDao.getOldestDeletedBook();
	    		bookmarkService.deleteBookmarks(deleteBookId, true);
	    		bookmarkService.deleteBookmarks(deleteBookId, false);
	    		brailleBookmarkService.deleteBrailleBookmarks(deleteBookId);
	    		bookshelfDao.removeDeleteBookEntry(deleteBookId);
	    		log.debug("removed bookmarks and bookshelf entries for oldest bookd id:" + deleteBookId);
	    		retyrCount++;
			}	
		}	
	}

	/**
	 * Returns true when the DAO finds a row matching the item's book id, type and format. The same
	 * id in another format counts as a different book.
	 */
	public boolean isBookExists(BookshelfItem fileItem) {
		
		BookshelfItem bookItem = bookshelfDao.getBook(fileItem.getBookId(), fileItem.getBookType(), fileItem.getBookFormat());
		try {
			if(bookItem == null){
				log.debug("book " + fileItem.getBookId() + " doesn't exist in db.");
				return false;
			}else{
				log.debug("book " + fileItem.getBookId() + "  exist in db.");
				return true;
			}	
		} catch (Exception e) {
			log.error("Unable to query isBookExists" , e);
			return false;
		}
	}

	/**
	 * Recounts the books directly under the folder through the DAO and stores the count on the
	 * folder row. If the id names a book rather than a folder, nothing is written.
	 */
	public void updateBookCount(int folderId) {
		// get the books under the folder & update the count in current folder.
		int bookCount = bookshelfDao.getBookCountWithinAFolder(folderId);
		BookshelfItem folderItem = bookshelfDao.getFile(folderId);
		if(folderItem.isFolder()){
			folderItem.setBookCount(bookCount);
			bookshelfDao.updateFile(folderItem);
			log.debug("book count was updated successfully!!");
		}
		
	}

	/**
	 * Recounts the parent folder of each item. When several items share a parent, that parent is
	 * recounted once per item.
	 */
	public void updateBookCount(List<BookshelfItem> fileItems) {
		for(BookshelfItem fileItem: fileItems){
			// get the books under the folder & update the count in current folder.
			int bookCount = bookshelfDao.getBookCountWithinAFolder(fileItem.getFileParentId());
			BookshelfItem folderItem = bookshelfDao.getFile(fileItem.getFileParentId());
			if(folderItem.isFolder()){
				folderItem.setBookCount(bookCount);
				bookshelfDao.updateFile(folderItem);
				log.debug("book count was updated successfully, for " + folderItem.getFileName());
			}
		}	
	}
	
	public BookshelfItem getFile(int fileId) {
		return bookshelfDao.getFile(fileId);
	}
	
	public List<BookshelfItem> getFilesByParentId(int parentId){
		return bookshelfDao.getFilesByParentId(parentId);
	}
	
	/**
	 * sortOrder must not be null, because equals is called on it. Any value other than the
	 * download-time column is passed through to the DAO as it stands.
	 */
	public List<BookshelfItem> getFilesByParentId(int parentId, String sortOrder){
		
		if (sortOrder.equals(SORT_COLUMN_FILE_DOWNLOAD_TIME))
			return bookshelfDao.getFilesByParentIdAndSortByRecentActivity(parentId);
		else
			return bookshelfDao.getFilesByParentId(parentId, sortOrder);
	}

	public List<BookshelfItem> getFoldersByParentId(int parentId){
		// Runs the category setup once per instance, so the initial data exists before folders are
		// listed.
		if(!categoriesInitialized)
			getBookCategories();
		
		return bookshelfDao.getFoldersByParentId(parentId);
	}

	/**
	 * Set by getBookCategories after the root rows are known to exist. Only getFoldersByParentId
	 * reads it.
	 */
	private boolean categoriesInitialized = false;
	/**
	 * Seeds the initial root categories when parent 0 has none. In that case it also refreshes the
	 * bookshelf before reading them again.
	 */
	public List<BookshelfItem> getBookCategories(){
		List<BookshelfItem> allBookCategories 	= null;
		
		allBookCategories = bookshelfDao.getFilesByParentId(0);
        if(allBookCategories == null || allBookCategories.size() == 0){
        	bookshelfDao.createInitialData();
        	refreshBookshelf();
        	allBookCategories = bookshelfDao.getFilesByParentId(0);
        }
        categoriesInitialized = true;
        
        
        List<BookshelfItem> validCategories = new ArrayList<BookshelfItem>();
        for (BookshelfItem fileItem : allBookCategories) {
        	boolean isAValidCategory = false;
        	
        	// A category that holds books is always kept. An empty one is kept according to the
        	// "show_me_value" preference, which defaults to "Both audio and braille" and keeps
        	// everything. For example, with "Audio only", an empty braille category is dropped
        	// while an empty audio category stays. Any other preference value drops all empty
        	// categories.
        	if(fileItem.getBookCount() > 0){
        		isAValidCategory = true;
        	}else{
        		String showMe = PreferenceConnector.readString(mContext, "show_me_value", "Both audio and braille");
        		if(!showMe.equalsIgnoreCase("Both audio and braille")){
        			if(showMe.equalsIgnoreCase("Audio only") && fileItem.getBookFormat().equalsIgnoreCase("audio"))
        				isAValidCategory = true;
        			else if (showMe.equalsIgnoreCase("Braille only") && fileItem.getBookFormat().equalsIgnoreCase("braille"))
        				isAValidCategory = true;
        		}else{
        			isAValidCategory = true;
        		}
        	}

        	if( isAValidCategory )
    			validCategories.add(fileItem);
        }
        
        //make sure you return something.
        if( validCategories.size() == 0 )
        	return allBookCategories;
        else
        	return validCategories;
	}
	
	/**
	 * Keeps the root items whose name starts with firstWord, compared case-sensitively. A null
	 * prefix, or a prefix that matches nothing, returns every root item.
	 */
	public List<BookshelfItem> getBookCategories(String firstWord){
		List<BookshelfItem> allBookCategories 	= null;
		
		allBookCategories = bookshelfDao.getAllFilesByParentId(0);
		List<BookshelfItem> validCategories = new ArrayList<BookshelfItem>();
		
		if (firstWord != null) {
			for (BookshelfItem fileItem : allBookCategories) {
				if (fileItem.getFileName() != null
						&& fileItem.getFileName().startsWith(firstWord))
					validCategories.add(fileItem);
			}
		}
        
        //make sure you return something.
        if( validCategories.size() == 0 )
        	return allBookCategories;
        else
        	return validCategories;
	}
	
	/**
	 * Maps the format and type pair to a localized root-category name and returns the root items
	 * with that name, ignoring case. item_format must not be null. A null or unknown type matches
	 * no name, so the full root list is returned. For example, ("braille", "magazine") returns
	 * only the Braille Magazines root.
	 */
	public List<BookshelfItem> getBookRootCategory(String item_format, String item_type){
		List<BookshelfItem> allBookCategories 	= null;
		
		allBookCategories = bookshelfDao.getAllFilesByParentId(0);
		List<BookshelfItem> validCategories = new ArrayList<BookshelfItem>();
		
		String getItemName = null;
		
		if(item_format.equalsIgnoreCase("audio") && "book".equalsIgnoreCase(item_type)){
			getItemName = mContext.getString(R.string.Audio_Books);
		}
		if(item_format.equalsIgnoreCase("audio") && "magazine".equalsIgnoreCase(item_type)){
			getItemName = mContext.getString(R.string.Audio_Magazines);
		}
		if(item_format.equalsIgnoreCase("braille") && "book".equalsIgnoreCase(item_type)){
			getItemName = mContext.getString(R.string.Braille_Books);
		}
		if(item_format.equalsIgnoreCase("braille") && "magazine".equalsIgnoreCase(item_type)){
			getItemName = mContext.getString(R.string.Braille_Magazines);
		}
		
        if (getItemName != null ) {
			for (BookshelfItem fileItem : allBookCategories) {
				if (fileItem.getFileName() != null
						&& fileItem.getFileName().equalsIgnoreCase(getItemName))
					validCategories.add(fileItem);
			}
		}
        
        //make sure you return something.
        if( validCategories.size() != 0 )
        	allBookCategories =  validCategories;
        
        log.debug("** number of getBookRootCategory() items:" + allBookCategories.size());     
        return allBookCategories;
	}
	
	
	/**
	 * When recent downloads are indicated, the type is dropped. The call then resolves to no name
	 * and returns every root category.
	 */
	public List<BookshelfItem> getBookRootCategory(String item_format, String item_type, boolean indicateRecentDownloads) {
		if( indicateRecentDownloads )
			return getBookRootCategory(item_format, null);
		else
			return getBookRootCategory(item_format, item_type);
	}
	
	/**
	 * Returns -1 unless the type is exactly "book" or "magazine" and the format is exactly "audio"
	 * or "braille", compared case-sensitively. itemType must not be null.
	 */
	public int getLastDownloadedFolder(String itemType, String itemFormat){
		int rootCategoryId = -1;
		log.debug("getLastDownloadedFolder(): type-" + itemType);
		log.debug("getLastDownloadedFolder(): format-" + itemFormat);
		
		if(itemType.equals("book")){
			if(itemFormat.equals("audio")){
				rootCategoryId = userActivityService.getLastAudioBookDownloadedFolderId();
			}else if(itemFormat.equals("braille")){
				rootCategoryId = userActivityService.getLastBrailleBookDownloadedFolderId();
			}	
		}else if(itemType.equals("magazine")){
			if(itemFormat.equals("audio")){
				rootCategoryId = userActivityService.getLastAudioMagazineDownloadedFolderId();
			}else if(itemFormat.equals("braille")){
				rootCategoryId = userActivityService.getLastBrailleMagazineDownloadedFolderId();
			}
		}
	
		log.debug("** last downloaded folder id:" + rootCategoryId);
		return rootCategoryId;
	}
	
	
	/**
	 * Returns the last downloaded folder's id followed by each ancestor id, climbing parent links
	 * until getFile finds no row for a parent id. The list is empty when there is no last folder.
	 * It holds only the folder's own id when that folder row is missing.
	 */
	public List<Integer> getLastDownloadedFolderParents(String itemType, String itemFormat){
		List<Integer> lastDownloadedParentId = new ArrayList<Integer>();
			
		int lastDownloadedFolderId = getLastDownloadedFolder(itemType, itemFormat);
		if(lastDownloadedFolderId == -1) return lastDownloadedParentId;
		
		log.debug("lastDownloadedFolderId:" + lastDownloadedFolderId);
		lastDownloadedParentId.add(lastDownloadedFolderId);
		BookshelfItem lastDownloadedFolder = getFile(lastDownloadedFolderId);
		if(lastDownloadedFolder == null){
			log.debug("couldn't find last downloaded folder..");
			return lastDownloadedParentId;
		}
		boolean recordEntry = true;
		// Each pass moves one level up. The loop ends only through the null check below.
		while(recordEntry){
			BookshelfItem parentFolder = getFile(lastDownloadedFolder.getFileParentId());
			if(parentFolder == null){
				recordEntry = false;
				break;
			}
			lastDownloadedParentId.add(parentFolder.getFileId());
			lastDownloadedFolder = parentFolder;
		}
		
		log.debug("number of lastDownloadedParentId:" + lastDownloadedParentId.size());
		return lastDownloadedParentId;
	}
		
	/**
	 * Creates all default roots when parent 0 is empty. When the count differs from the default
	 * list, it adds each default whose exact name is missing. When the counts are equal, nothing
	 * changes, even if the names differ.
	 */
	public void initializeData() {
		List<BookshelfItem> existingBookShelfCategories = bookshelfDao.getAllFilesByParentId(0);
        if(existingBookShelfCategories == null || existingBookShelfCategories.size() == 0){
        	bookshelfDao.createInitialData();
	    } else if( existingBookShelfCategories.size() != bookshelfDao.getBookShelfRootCategories().size() ){
	    	// add any default root category that is missing
	    	for (BookshelfItem defList : bookshelfDao.getBookShelfRootCategories()){
	    		String name = defList.getFileName();
	    		boolean contains =false;
	    		for (BookshelfItem exList : existingBookShelfCategories) {
	    			if (exList.getFileName().equals(name)){
	    				contains = true;
	    				break;
	    			}
	    		}
	    		if (!contains)
	    			bookshelfDao.addFile(defList);
	    	}
	    }
	}
	
	/**
	 * Climbs parent links until it reaches the item whose parent id is 0, and returns that item's
	 * id. The result is -1 if the starting item or any ancestor is missing.
	 */
	public int getRootCategoryId(int currentFolderId) {
		
		int rootCategoryId = -1;
		BookshelfItem fileItem = bookshelfDao.getFile(currentFolderId);
		while(fileItem != null && fileItem.getFileParentId() != 0){
			fileItem = bookshelfDao.getFile(fileItem.getFileParentId());
		}
		
		if(fileItem != null)
			rootCategoryId = fileItem.getFileId();
		
		return rootCategoryId;
	}

	/**
	 * Climbs to the root the same way as getRootCategoryId and classifies it by a case-sensitive
	 * name prefix. For example, a folder under "Braille Books" gives "Braille". A missing root, or
	 * a name with neither prefix, falls back to "Audio".
	 */
	public String getRootCategoryType(int currentFolderId) {
		String rootCategoryType = null;
		BookshelfItem fileItem = bookshelfDao.getFile(currentFolderId);
		while(fileItem != null && fileItem.getFileParentId() != 0){
			fileItem = bookshelfDao.getFile(fileItem.getFileParentId());
		}
		
		if(fileItem != null){
			if(fileItem.getFileName().startsWith("Audio")){
				rootCategoryType = "Audio";
				log.debug("Root category type is found :Audio");
			}else if(fileItem.getFileName().startsWith("Braille")){
				rootCategoryType = "Braille";
				log.debug("Root category type is found :Braille");
			}	
		}
		
		//Default to audio..
		if(rootCategoryType == null){
			log.debug("defaulting to audio..");
			rootCategoryType = "Audio";
		}
		
		return rootCategoryType;
	}
	

	public void updateFile(BookshelfItem fileItem) {
		bookshelfDao.updateFile(fileItem);	
	}

	/**
	 * The target's maximum display order is read before the move, and the DAO uses it for the
	 * moved rows. Afterwards the target, the source and the totals are recounted.
	 */
	public void moveFiles(int[] fileIds, int folderId) {
		
		int maxDisplayOrder =  bookshelfDao.getMaxDisplayOrder(folderId);
		int previousFolderId = -1;
	
		// The source folder is taken from the first id only. With a null or empty array, only the
		// target folder is recounted.
		if(fileIds != null && fileIds.length > 0){
			previousFolderId = bookshelfDao.getFile(fileIds[0]).getFileParentId();
		}
		
		bookshelfDao.moveFiles(fileIds, folderId, maxDisplayOrder);
	
		//update book count on both the folders. 
		updateBookCount(folderId);
		if(previousFolderId != -1)
			updateBookCount(previousFolderId);
		updateTotalBookCounts(null);
	}

	/**
	 * Routes the item by its folder flag: books go to deleteBook, folders to the recursive
	 * deleteFolder.
	 */
	public void deleteFile(BookshelfItem selectedFileItem) {
		if( !selectedFileItem.isFolder() )
			deleteBook(selectedFileItem);
		else
			deleteFolder(selectedFileItem);
	}

	/**
	 * 
	 * @param selectedFolderItem We assume that the file item passed in is a folder all the time.
	 */
	private void deleteFolder(BookshelfItem selectedFolderItem){
		
		// Deletes children depth-first before the folder itself. Nested folders recurse through
		// this method.
		List<BookshelfItem> childItems = getFilesByParentId(selectedFolderItem.getFileId());
		if(childItems != null && childItems.size() != 0){
			log.debug("there are children for folder " + selectedFolderItem.getFileId() + ", number of children:" + childItems.size());
			BookdownloadDao bookdownloadDao = new BookdownloadDao(mContext);
			for(BookshelfItem childItem: childItems){
				if(childItem.isFolder()){
					deleteFolder(childItem);
				}
				else {
					// The download queue and the download row are removed even when deleteBook
					// keeps the book because its files could not be deleted.
					deleteBook(childItem);
					//delete any queue
					BookdownloadService.delQueue(childItem.getBookId());
					
					// delete bookdown row if exists for the book
					bookdownloadDao.deleteBookdownload(childItem.getBookId());
				}
			}
			
			//delete current folder, unless a child could not be removed.
			List<BookshelfItem> remainingItems = getFilesByParentId(selectedFolderItem.getFileId());
			if(remainingItems == null || remainingItems.size() == 0)
				bookshelfDao.deleteFile(selectedFolderItem);
			
		}else{
			log.debug("there are no children to delete. so delete current folder.");
			//delete current folder.
			bookshelfDao.deleteFile(selectedFolderItem);
			log.debug("deleted the folder successfully. " + selectedFolderItem.getFileId());
		}
	}
	

	/**
	 * Nothing happens unless the book's directory on storage was deleted. After that, both
	 * reading-position variants are removed, the row is removed and the counts are refreshed.
	 */
	private void deleteBook(BookshelfItem selectedFileItem){

		log.debug("deleting book from sdcard:" + selectedFileItem.getBookId());
		boolean isBookDeleted = deleteBookFromSdCard(selectedFileItem);
		if(isBookDeleted){
			log.debug("deleting book reading info.. bookid:" + selectedFileItem.getBookId());
			log.debug("deleting book reading info.. booktype:" + selectedFileItem.getBookType());
			log.debug("deleting book reading info.. bookformat:" + selectedFileItem.getBookFormat());
			//delete saved reading pos
			bookReadingService.deleteReadingPos(selectedFileItem.getBookId(),
					selectedFileItem.getBookType(), selectedFileItem.getBookFormat(),
					true);

			
			bookReadingService.deleteReadingPos(selectedFileItem.getBookId(),
					selectedFileItem.getBookType(), selectedFileItem.getBookFormat(),
					false);
			
			log.debug("deleting book entry from bookshelf table:" + selectedFileItem.getBookId());
			bookshelfDao.deleteFile(selectedFileItem);
			
			
			log.debug("updating the book count for :" + selectedFileItem.getFileParentId());
			updateBookCount(selectedFileItem.getFileParentId());
			updateTotalBookCounts(null);
			
			//check if current reading is the one to be deleted.
			//if so set the current reading pointer to none.
			log.debug("resetting the current reading book info in user_Activity table.");
			// The current-reading pointer is cleared only when book id, type and format all match
			// the deleted book.
			BardBook bb = userActivityService.getCurrentReadingBook();
			if(bb != null){
				log.debug("found a current reading book - bookId: " + bb.getBookId());
				log.debug("found a current reading book - itemType: " + bb.getItemType());
				log.debug("found a current reading book - itemFormat: " + bb.getItemFormat());
				if(bb.getBookId().equals(selectedFileItem.getBookId())
					&& bb.getItemType().equals(selectedFileItem.getBookType())
					&& bb.getItemFormat().equals(selectedFileItem.getBookFormat())){
					log.debug("*** current reading book is deleted so reset the current reading info.");
					userActivityService.resetCurrentReadingBook();
				}
			}
			
		}
	}

	/**
	 * Returns false without touching anything when the book location is null or empty. Otherwise
	 * it deletes the directory <location>/<bookId>.
	 */
	private boolean deleteBookFromSdCard(final BookshelfItem bookItem) {

		boolean result = false;
		try {
			if ((bookItem.getBookLocation() != null)&& (bookItem.getBookLocation().length() > 0)) {
				
				String bookDir = bookItem.getBookLocation() + File.separator	+ bookItem.getBookId();
				File bookDirectory = new File(bookDir);
				result = AppUtils.getInstance().deleteDirectory(bookDirectory);
				
				log.debug("book " + bookItem.getBookId() + " book deleted status:" + result);
				
				//check if *.dnl file exists..if so delete it also...
				log.debug("deleting if .dnl file.");
				// The .dnl and .zip files next to the book folder are removed whatever the
				// directory deletion returned.
				AppUtils.deleteFile(bookItem.getBookLocation(), bookItem.getBookId() + ".dnl"); 
				
				//check if *.zip file exists..if so delete it also...
				log.debug("deleting if .zip file.");
				AppUtils.deleteFile(bookItem.getBookLocation(), bookItem.getBookId() +  ".zip");
				
				// The database row is removed only after the directory was deleted. Callers treat
				// false as "keep the book".
				if(result){
					//delete book from db
					bookshelfDao.deleteFile(bookItem);
				}
			}	
		} catch (Exception e) {
			// A failure here is only logged, and the method returns the result reached so far.
			log.error("Unable to delete book folder for book:" + bookItem.getBookId()); 
		}	
		return result;
	}

	public List<BookshelfItem> getFolderForRename(int getParentId) {
		
		return bookshelfDao.getFolderForRename(getParentId);
	}
	
  public void moveUpByPosition(BookshelfItem fileFrom, BookshelfItem fileTo) {
		
		bookshelfDao.moveUpByPosition(fileFrom, fileTo);
	}

	/**
	 * Returns true when the DAO's book count is above zero.
	 */
	public boolean areThereAnyBooksInBookshelf() {
		
		boolean result = false;
		int bookCount = bookshelfDao.getBookCount();
		log.debug("** areThereAnyBooksInBookshelf():" + bookCount);
		if(bookCount > 0){
			result = true;
		}
		return result;
	}

	public BookshelfItem getBook(String bookId, String bookType, String bookFormat) {
		return bookshelfDao.getBook(bookId, bookType, bookFormat);
	}
	
	public BookshelfItem getBook(String bookId) {
		return bookshelfDao.getBook(bookId);
	}

	/**
	 * Returns true only when at least one new side-loaded book was added. Failures are logged and
	 * end the scan with the value reached so far.
	 */
	public boolean scanForSidelLoadedBooks() {
		boolean sideLoadedBooks = false;
		try {
			log.debug("scanForSidelLoadedBooks is called.");
			List<String> currentBooksList = bookshelfDao.getAllBookIds();
			
			// The three root ids are looked up by exact name under parent 0, so the helper can
			// place each scanned book under its root.
			int audioBooksRootId = getOrgFileId(0, "Audio Books");
			int brailleBooksRootId = getOrgFileId(0, "Braille Books");
			int audioMagazinesRootId = getOrgFileId(0, "Audio Magazines");

			List<BookshelfItem> scannedBookList = null;
			BooshelfSideLoadHelper booshelfSideLoadHelper = new BooshelfSideLoadHelper();

			// With content encryption on, the helper scans the sideload area. Each found book is
			// then moved into the contents area and encrypted there. Without encryption, the
			// storage root is scanned and files stay where they are.
			if (AppUtils.useContentsEncryption()) {
				scannedBookList = booshelfSideLoadHelper
						.getBooksNotPresentInBookshelf(AppUtils.getAppExternalStorageSideload(), currentBooksList,
								audioBooksRootId, brailleBooksRootId, audioMagazinesRootId);

				if (scannedBookList != null && scannedBookList.size() > 0) {
					for (BookshelfItem book : scannedBookList) {

						String sideLoadFolderPath = AppUtils
								.getAppExternalStorageSideload()
								+ "/"
								+ book.getBookId();
						String contentsFolderPath = AppUtils
								.getAppExternalStorageContents()
								+ "/"
								+ book.getBookId();
						// Copies first, then deletes the sideload folder, then encrypts the copy,
						// so the book's files are always in one of the two places.
						AppUtils.copyContents(sideLoadFolderPath,
								contentsFolderPath);
						AppUtils.deleteContents(sideLoadFolderPath);

						AppUtils.encryptContents(mContext, contentsFolderPath);
					}

				}
			} else {
				scannedBookList = booshelfSideLoadHelper
						.getBooksNotPresentInBookshelf(AppUtils
								.getAppExternalStorageRoot(), currentBooksList,
								audioBooksRootId, brailleBooksRootId,
								audioMagazinesRootId);
			}

			// If a reset was flagged during the scan, nothing is added, even though encrypted
			// copies may already have been made above.
			if (AppData.getReset()) {
				return false;
			}
			
			//check for duplicates.
			List<BookshelfItem> nonDupBooks = new ArrayList<BookshelfItem>();
			
			if (scannedBookList != null && scannedBookList.size() > 0) {		
				log.debug("number of sideloaded books (before dup check):" + scannedBookList.size());
				
				for (BookshelfItem book : scannedBookList) {
					// Drops scanned books whose id, type and format already have a row.
					if(!isBookExists(book)){
						nonDupBooks.add(book);
					}	
				}
				log.debug("number of non-duplicate side-loaded books:" + nonDupBooks.size());
				
				if(nonDupBooks.size() > 0){
					sideLoadedBooks = true;
					// Only the non-duplicate books are inserted. The parent recount and
					// downloadAOFiles receive the whole scanned list.
					bookshelfDao.addFiles(nonDupBooks);
					updateBookCount(scannedBookList);
					downloadAOFiles(scannedBookList);
				}
			
				log.debug("All side loaded books are added to bookshelf.");
			}else{
				log.debug("There are no sideloaded books.");
			}
		} catch (Exception ex) {
			log.error("scanForSidelLoadedBooks() is failed, error:" + ex.getMessage() , ex);
		}
		return sideLoadedBooks;
	}
	
	/**
	 * Calls DownloadUtils.downloadAOIfRequired once per book, in list order.
	 */
	private void downloadAOFiles(List<BookshelfItem> scannedBookList) {
		
		for (BookshelfItem book : scannedBookList) {
			log.debug("Downloading AO from side load process, for book id: "
					+ book.getBookId());
			DownloadUtils.downloadAOIfRequired(mContext,	book.getBookId());
		}
	}

	/**
	 * Checks every book row against storage. Ids with the "US-NLS-" prefix are moved to the
	 * unprefixed form, then each remaining row's availability flag is set and written back.
	 */
	public void refreshBookshelf() {
		try{
			log.debug("refreshBookshelf() - verifying if book is available or not.");
			List<BookshelfItem> bookshelfItems  = bookshelfDao.getAllBooks();
			String previousBooksPath, newBooksPath;
			List<BookshelfItem> filteredBooksItems = new ArrayList<BookshelfItem>();
			for(BookshelfItem bookItem: bookshelfItems){
				String bookLocation 	= bookItem.getBookLocation() + File.separator + bookItem.getBookId();
				if( bookItem.getBookId() != null && (bookItem.getBookId()).startsWith("US-NLS-")){
					previousBooksPath 		= bookItem.getBookId();
					// Strips the seven characters of "US-NLS-". For example, an id "US-NLS-DB123"
					// becomes "DB123".
					newBooksPath 			= previousBooksPath.substring(7);
					String newBookLocation	= bookItem.getBookLocation() + File.separator + newBooksPath;
					if(AppUtils.folderExistsAtPath(bookLocation)){
						//For SD card path, always delete and move the bookmarks.
						if(AppUtils.folderExistsAtPath(newBookLocation)){

							//----------- Moving Bookmarks and Braille bookmarks to remove old dummy book entry.
							if(bookItem.getBookFormat() != null){
								if(bookItem.getBookFormat().equalsIgnoreCase("audio")){
									BookmarkDao bookmarkDao = new BookmarkDao(mContext);
									bookmarkDao.moveBookmarks(previousBooksPath, newBooksPath, true);
								}else{
									BrailleBookmarkDao brailleBookmarkDao = new BrailleBookmarkDao(mContext);
									brailleBookmarkDao.moveBookmarks(previousBooksPath, newBooksPath, true);
								}
							}
							
							// Collected so the deleted entry is left out of the final write loop.
							filteredBooksItems.add(bookItem);
							
							deleteBook(bookItem);
							continue;
						
						}else{
							
							//----------- Moving Bookmarks and Braille bookmarks to remove old dummy book entry.
							if(bookItem.getBookType() != null && bookItem.getBookFormat() != null ){
								if(bookItem.getBookFormat().equalsIgnoreCase("audio")){
									BookmarkDao bookmarkDao = new BookmarkDao(mContext);
									bookmarkDao.moveBookmarks(previousBooksPath, newBooksPath, false);
								}else{
									BrailleBookmarkDao brailleBookmarkDao = new BrailleBookmarkDao(mContext);
									brailleBookmarkDao.moveBookmarks(previousBooksPath, newBooksPath, false);
								}
								
								BookReadingService.getInstance(mContext).moveReadingPos(previousBooksPath, newBooksPath, bookItem.getBookType(), bookItem.getBookFormat());
							}	
							
							//Rename the folder.
							File previousBookPath = new File (bookLocation);
							File newBookPath 	  = new File(newBookLocation);
							try{
								// The return value of renameTo is not checked. The id and location
								// below change even if the rename did not happen.
								previousBookPath.renameTo(newBookPath);
							}catch(Exception ex){
							
							}	
							bookItem.setBookId(newBooksPath);
							bookLocation = newBookLocation;
						}
					}
				}
				
				// A book whose folder exists is marked available only when it has no download row.
				// A download row marks it "N".
				if(AppUtils.folderExistsAtPath(bookLocation)) {
					BookdownloadDao bookdownloadDao = new BookdownloadDao(mContext);
					if(bookdownloadDao.getBookdownload(bookItem.getBookId()) == null){
						bookItem.setBookAvailableFlag("Y");
					}
					else bookItem.setBookAvailableFlag("N");
				}else{
					
					
					if(AppUtils.useContentsEncryption()){
						// For a location ending in "nls-dtb", the same path with that segment
						// replaced by the contents folder name is tried. If the book is found
						// there, the row's location is switched and the book is marked available.
						if(bookItem.getBookLocation().endsWith(File.separator + "nls-dtb")){
							String tempLocation = bookItem.getBookLocation().replace("nls-dtb", AppUtils.APP_CONTENTS_FOLDER_NAME);
							
							if(AppUtils.folderExistsAtPath(tempLocation + File.separator + bookItem.getBookId())){
								bookItem.setBookLocation(tempLocation);
								bookItem.setBookAvailableFlag("Y");
							}else{
								bookItem.setBookAvailableFlag("N");
							}
						}else{
							bookItem.setBookAvailableFlag("N"); 
						}
						
					}else{
						bookItem.setBookAvailableFlag("N"); 	
					}	
				}
			}
			
			//Remove invalid dummy books from the list so that the flag is not set wrong.
			for(BookshelfItem invalidItem : filteredBooksItems){
				// Removes the same instances collected above, so the entries deleted by deleteBook
				// are not written back.
				bookshelfItems.remove(invalidItem);
			}	
			//update the flag of all the books in the bookshelf.
			for(BookshelfItem bookItem : bookshelfItems){
				bookshelfDao.updateFile(bookItem);
			}	
			updateTotalBookCounts(null);
			log.debug("verified if the book is available or not for all books in bookshelf.");
			
		}catch(Exception ex){
			log.error("error occurred while refreshing bookshelf(), error:" + ex.getMessage(), ex);
		}
	}

	/**
	 * All calls in this class pass null.
	 */
	public int updateTotalBookCounts(BookshelfItem bookItem) {
		return bookshelfDao.updateTotalBookCounts(bookItem);		
	}
	
	/**
	 * Encrypts every book folder under the storage root whose name matches a book id in the
	 * database and that holds at least one entry. Progress is reported through broadcasts, and the
	 * returned flag is false in every path.
	 */
	public boolean scanExistingContents()throws InterruptedException {
		boolean result = false;
		try {
			log.debug("scanExistingContents is called.");
			
			List<BookshelfItem> currentBooksList = new ArrayList<BookshelfItem>();
			File appRootFolder = new File(AppUtils.getAppExternalStorageRoot());
			File[] allFiles = appRootFolder.listFiles();
			int encriptSize = 0;
			// The first pass only counts entries across the matching folders, so the progress
			// broadcasts have a total before any work starts.
			for (int i=0; i< allFiles.length;i++){
				String folderName = allFiles[i].getName();
				BookshelfItem book =  bookshelfDao.getBook(folderName);
				if (book!=null){
					String [] encriptFiles = allFiles[i].list();
					if( encriptFiles != null && encriptFiles.length > 0 ){
						encriptSize += encriptFiles.length;
						currentBooksList.add(book);
					}
				}
			}
			
			sendScanExistingContentsProgress(encriptSize, 0);
			if ((currentBooksList != null) && (currentBooksList.size() > 0)) {		
				int size = 0;
				for ( BookshelfItem bookItem : currentBooksList){	
					
					String sideLoadFolderPath = AppUtils.getAppExternalStorageRoot() + "/" + bookItem.getBookId();
					String contentsFolderPath = AppUtils.getAppExternalStorageContents()+ "/" + bookItem.getBookId();
				
					File file = new File (contentsFolderPath);
					// A book whose contents folder already exists is skipped entirely: no copy, no
					// encryption and no location change.
					if(!file.exists()){
						AppUtils.copyContents(sideLoadFolderPath, contentsFolderPath);
						
						File files = new File (contentsFolderPath);
						File[] contentFiles = files.listFiles();
					
						for (int i=0; i< contentFiles.length;i++){
		
							// Names ending in .3gp, .mp3, .ncx, .pncx or .smil go through
							// EncryptByC. All other files go through Encrypt. In both cases the
							// plain copy is deleted right after encryption.
							if(contentFiles[i].getName().endsWith(".3gp"))
							{                                                                                    
								AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
								AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
							}else if(contentFiles[i].getName().endsWith(".mp3"))
							{
								AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
								AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
							}else if(contentFiles[i].getName().endsWith(".ncx"))
							{
								AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
								AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
							}else if(contentFiles[i].getName().endsWith(".pncx"))
							{
								AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
								AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
							}
							else if(contentFiles[i].getName().endsWith(".smil"))
							{
								AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
								AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
							}
							else
							{
								AppUtils.Encrypt(contentsFolderPath + "/" + contentFiles[i].getName());
								AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
							}
							size++;
							// Sends overall progress to the global receiver and per-book progress
							// as a local broadcast after each file.
							sendScanExistingContentsProgress(encriptSize, size);
							sendEncrptingMessage(bookItem.getBookId(), contentFiles.length, i+1);
						}
						// The sideload folder is removed only after all its files are encrypted.
						// Then the row is pointed at the contents root.
						AppUtils.deleteContents(sideLoadFolderPath);
						
						bookItem.setBookLocation(AppUtils.getAppExternalStorageContents());
						bookshelfDao.updateFile(bookItem);
					}	
				}
			}
		} catch (Exception ex) {
			log.error("scanForSidelLoadedBooks() is failed, error:" + ex.getMessage() , ex);
		}
		return result;
	}

	/*
	 * broad cast the extracting contents for encryption.
	 */
	private void sendScanExistingContentsProgress(int totalSize, int encriptSize) {
		Intent intent = new Intent();
    	intent.setAction(SCAN_EXISTING_CONTENTS_RECEIVER);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(SCAN_EXISTING_CONTENTS_ENCRYPTED, encriptSize);
    	intent.putExtra(SCAN_EXISTING_CONTENTS_UNENCRYPTED, totalSize );
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Action and extra keys for the multi-book scan progress. sendEncrptingMessage uses the same
	 * key strings as literals.
	 */
	public static final String 
	SCAN_EXISTING_CONTENTS_RECEIVER = "gov.welbelio.nls.dtb.service.ScanExistingContentsReceiver",
	SCAN_EXISTING_CONTENTS_ENCRYPTED = "encvrypted", 
	SCAN_EXISTING_CONTENTS_UNENCRYPTED = "unencrypted";
	
	
	
		
		/**
		 * Single-book form of scanExistingContents. It always copies, with no check for an
		 * existing contents folder. It always sends a final broadcast with completed=1, even for
		 * an unknown id or after a failure.
		 */
		public boolean scanExistingContent(String bookId)throws InterruptedException {
			boolean result = false;
			try {
				log.debug("scanExistingContent is called.");
				
				BookshelfItem book = bookshelfDao.getBook(bookId);
				
				if(book!=null){
				
					// The total is the number of entries in <root>/<bookId>, or 0 when that folder
					// cannot be listed.
					String [] encriptFiles = (new File(AppUtils.getAppExternalStorageRoot()+ File.separator + bookId)).list();
					int totalFilesSize = 0;
					if (( encriptFiles != null) && ( encriptFiles.length > 0 ))
						totalFilesSize += encriptFiles.length;
				
					sendScanExistingContentProgress( totalFilesSize, 0, 0);
		
					String sideLoadFolderPath = AppUtils.getAppExternalStorageRoot() + "/" + bookId;
					String contentsFolderPath = AppUtils.getAppExternalStorageContents()+ "/" + bookId;
				
					
					AppUtils.copyContents(sideLoadFolderPath, contentsFolderPath);
						
					File files = new File (contentsFolderPath);
					File[] contentFiles = files.listFiles();
					int encriptSize = 0;
					
					for (int i=0; i< contentFiles.length;i++){
	
						if(contentFiles[i].getName().endsWith(".3gp"))
						{                                                                                    
							AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
							AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
						}else if(contentFiles[i].getName().endsWith(".mp3"))
						{
							AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
							AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
						}else if(contentFiles[i].getName().endsWith(".ncx"))
						{
							AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
							AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
						}else if(contentFiles[i].getName().endsWith(".pncx"))
						{
							AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
							AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
						}
						else if(contentFiles[i].getName().endsWith(".smil"))
						{
							AppUtils.EncryptByC(contentsFolderPath + "/" + contentFiles[i].getName());
							AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
						}
						else
						{
							AppUtils.Encrypt(contentsFolderPath + "/" + contentFiles[i].getName());
							AppUtils.deleteFile(contentsFolderPath, contentFiles[i].getName());
						}
						encriptSize++;
						// The completed flag stays 0 while files are processed. Only the final
						// broadcast after the try block sets it to 1.
						sendScanExistingContentProgress(totalFilesSize, encriptSize, 0);
					}
					AppUtils.deleteContents(sideLoadFolderPath);
					
					book.setBookLocation(AppUtils.getAppExternalStorageContents());
					bookshelfDao.updateFile(book);
					
				}
			} catch (Exception ex) {
				log.error("scanForSidelLoadedBooks() is failed, error:" + ex.getMessage() , ex);
			}
			sendScanExistingContentProgress( 0, 0, 1);
			return result;
		}

		/*
		 * broad cast the extracting contents for encryption.
		 */
		private void sendScanExistingContentProgress(int totalSize, int encriptSize, int done) {
			Intent intent = new Intent();
	    	intent.setAction(SCAN_EXISTING_CONTENT_RECEIVER);
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra(SCAN_EXISTING_CONTENT_ENCRYPTED, encriptSize);
	    	intent.putExtra(SCAN_EXISTING_CONTENT_UNENCRYPTED, totalSize );
	    	intent.putExtra(SCAN_EXISTING_CONTENT_COMPLETED, done);
			mContext.sendBroadcast(intent);
		}
		/**
		 * Local broadcast reporting one book's progress by id, as the number of files processed
		 * out of the total.
		 */
		private void sendEncrptingMessage(String bookId, int totalSize, int encriptSize) {
			Intent intent = new Intent("download-progress-update-broadcasted-message");
			intent.putExtra("bookid", bookId);
	    	intent.putExtra("encvrypted", encriptSize);
	    	intent.putExtra("unencrypted", totalSize );
	    	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		
		/**
		 * Action and extra keys for the single-book scan. COMPLETED carries 0 during work and 1
		 * when the scan has ended.
		 */
		public static final String 
		SCAN_EXISTING_CONTENT_RECEIVER = "gov.welbelio.nls.dtb.service.ScanExistingContentReceiver",
		SCAN_EXISTING_CONTENT_COMPLETED = "completed",
		SCAN_EXISTING_CONTENT_ENCRYPTED = "encvrypted", 
		SCAN_EXISTING_CONTENT_UNENCRYPTED = "unencrypted";
		 
}
