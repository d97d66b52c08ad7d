/*
 * Wraps the user-activity DAO in a process-wide singleton that records the book being read, the
 * login time and the last downloaded folder for each item kind. The first getInstance call creates
 * the DAO and a BookshelfService from its Context; later calls reuse them and ignore the Context
 * they pass. getCurrentReadingBook checks the stored book against the bookshelf and the disk, and
 * clears the record when the book is gone. isLastLoginExceeded compares the stored login time plus
 * 90 days with the current time.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;

import gov.welbelio.nls.dtb.dao.UserActivityDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.File;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class UserActivityService {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	static UserActivityService _service;
	UserActivityDao userActivityDao = null;
	BookshelfService bookshelfService = null;

	private UserActivityService(){
    }

	/**
	 * Only the Context of the first call is used, because later calls return the instance already
	 * built.
	 */
	public static UserActivityService getInstance(Context context){
		if (_service==null) {
			_service = new UserActivityService();
			_service.userActivityDao = new UserActivityDao(context);
			_service.bookshelfService = BookshelfService.getInstance(context);
		}
		return _service;
	}

	public void updateCurrentReadingBook(String bookId, String type, String format) {
		userActivityDao.updateCurrentReadingBook(bookId, type, format);
	}

	public void updateLoginTime() {
		userActivityDao.updateLoginDate();
	}

	/**
	 * Returns false when no login is stored. A last login exactly 90 days ago gives a threshold
	 * equal to or before now, so it counts as exceeded; a login 89 days ago does not.
	 */
	public boolean isLastLoginExceeded() {
		boolean isExceeded = false;
		Timestamp lastLoginDate = userActivityDao.getLastLoginDate();
		if (lastLoginDate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastLoginDate);
			// Calendar.add on DAY_OF_WEEK moves the date forward by whole days, rolling into later
			// weeks and months, so this adds 90 days.
			cal.add(Calendar.DAY_OF_WEEK, 90);
			Date addedLastDate = cal.getTime();
			Timestamp timestampDBDate = new Timestamp(addedLastDate.getTime());
			Date currentDate = new Date();
			Timestamp timestampCurrentDate = new Timestamp(currentDate.getTime());
			//if the last login date is exceeding 90 days
			if (timestampDBDate.compareTo(timestampCurrentDate) <= 0) {
				isExceeded = true;
				log.debug("user did not login for 90 days.");
			}
		} else {
			log.debug("last login is not available.");
		}
		log.debug("islastloginexceeded:"+isExceeded);
		return isExceeded;
	}

	public void resetCurrentReadingBook() {
		// Clears the record by writing empty strings for id, type and format.
		userActivityDao.updateCurrentReadingBook("", "", "");
	}

	public BardBook getCurrentReadingBook(){
		BardBook currentReadingBook = userActivityDao.getCurrentReadingBook();
		// Without a bookshelf service, the stored book is returned unchecked.
		if (bookshelfService != null && currentReadingBook != null) {
			log.debug("check if book exists in bookshelf.");
			BookshelfItem currentReadingBookItem = bookshelfService.getBook(currentReadingBook.getBookId(), currentReadingBook.getItemType(), currentReadingBook.getItemFormat());
			// A bookshelf entry whose folder, made of the location and the book id, is missing on
			// disk is treated as if the entry were absent.
			if (currentReadingBookItem != null && !AppUtils.isFolderExists(currentReadingBookItem.getBookLocation()+ File.separator+currentReadingBookItem.getBookId())) {
				currentReadingBookItem = null;
			}
			if (currentReadingBookItem == null) {
				log.debug("book doesn't exist in bookshelf, clean up user_activity table.");
				// Clears the stale record, so the missing book is not returned again.
				resetCurrentReadingBook();
				currentReadingBook = null;
			}
		}
		return currentReadingBook;
	}

	/**
	 * The four getters differ only in the fixed name they pass to the DAO.
	 */
	public int getLastAudioBookDownloadedFolderId() {
		return userActivityDao.getLastDownloadedFolderId("last_downloaded_audio_book_folder_id");
	}

	public int getLastAudioMagazineDownloadedFolderId() {
		return userActivityDao.getLastDownloadedFolderId("last_downloaded_audio_mag_folder_id");
	}

	public int getLastBrailleBookDownloadedFolderId() {
		return userActivityDao.getLastDownloadedFolderId("last_downloaded_braille_book_folder_id");
	}

	public int getLastBrailleMagazineDownloadedFolderId() {
		return userActivityDao.getLastDownloadedFolderId("last_downloaded_braille_mag_folder_id");
	}

	/**
	 * Passes the item's id, type, format and parent id; the parent id is the folder value
	 * recorded.
	 */
	public void updateLastDownloadedFolderId(BookshelfItem bookshelfItem) {
		userActivityDao.updateLastDownloadedFolderId(bookshelfItem.getBookId(), bookshelfItem.getBookType(),
				bookshelfItem.getBookFormat(), bookshelfItem.getFileParentId());
	}
}
