/*
 * Applies bookmark rules on top of a DAO and is used through a single shared instance. create
 * either adds a bookmark or, when one already sits at or near the position, removes that one
 * instead, so the same call toggles a bookmark. System bookmarks are never removed by create.
 * Every other method passes straight through to the DAO.
 */
package gov.welbelio.nls.playbackengine.service;

import android.content.Context;

import gov.welbelio.nls.playbackengine.dao.BookmarkDaoInterface;
import gov.welbelio.nls.playbackengine.model.Bookmark;

import java.util.List;

public class BookmarkService {
	public static String BOOKMARK_CANNOT_BE_DELETED = "BOOKMARK_CANNOT_BE_DELETED";
	public static String SYSTEM_BOOKMARK_CANNOT_BE_DELETED = "SYSTEM_BOOKMARK_CANNOT_BE_DELETED";
	public static String BOOKMARK_DELETED = "BOOKMARK_DELETED";
	public static String BOOKMARK_CREATED = "BOOKMARK_CREATED";

	/**
	 * Process-wide instance. The DAO is stored only when the two-argument getInstance creates the
	 * instance, so that overload must run first; a DAO passed on later calls is ignored.
	 */
	static BookmarkService _service;
	BookmarkDaoInterface bookmarkDaoInterface;

	public static BookmarkService getInstance(Context aContext,
			BookmarkDaoInterface dao) {
		if (_service == null) {
			_service = new BookmarkService();
			_service.bookmarkDaoInterface = dao;
		}
		return _service;
	}

	public static BookmarkService getInstance(Context aContext) {
		if (_service == null) {
			_service = new BookmarkService();
		}
		return _service;
	}

	/*
	 * Entity: Bookmark Associated Operations: create, delete
	 */

	/** This methods creates a bookmark */
	public String create(Bookmark bookmark, boolean oneTouch,
			boolean calledFromOneTouchBookmark) {
		// Exact match on book ID, facade flag and absolute position.
		Bookmark dupBM = bookmarkDaoInterface.getBookmark(
				bookmark.getBookID(), bookmark.isFacadeBook(),
				bookmark.getAbsolutePositionMS());
		
		// There is already a system bookmark present, cannot store at this location
		
		if ((dupBM != null) && (dupBM.getTypeOfBookmark().equals("system"))) {
			return SYSTEM_BOOKMARK_CANNOT_BE_DELETED;
		}
		
		boolean bookmarkNotCreated = false;
		
		// A user bookmark at exactly the same spot is removed and nothing is added, so pressing a
		// second time deletes the bookmark.
		if (dupBM != null) {
			// Delete the old bookmark
			this.deleteBookmark(dupBM.getRowID());
			bookmarkNotCreated = true;
		} else {
			// Each non-system bookmark that the DAO returns for this position is deleted, and if
			// any was deleted, no new bookmark is made. Example: creating at 60000 ms next to a
			// user bookmark in that set removes it and returns BOOKMARK_DELETED. If only system
			// bookmarks are returned, the new bookmark is created.
			List<Bookmark> withinTolerance = bookmarkDaoInterface
					.getBookmarksWithin5Seconds(bookmark.getBookID(), bookmark
							.isFacadeBook(), bookmark.getAbsolutePositionMS());
			if (withinTolerance.size() > 0) {
				for (int i = 0; i < withinTolerance.size(); i++) {
					Bookmark each = withinTolerance.get(i);
					// System neighbours are skipped, so they survive and do not block creation.
					if ((each != null) && (each.getTypeOfBookmark().equals("system"))) continue;
					this.deleteBookmark(each.getRowID());
					bookmarkNotCreated = true;
				}
			}
		}
		
		if (!bookmarkNotCreated) {
			bookmarkDaoInterface.createBookmark(bookmark);
		}
		
		if (bookmarkNotCreated) {
			return BOOKMARK_DELETED;
			
		} else {
			return BOOKMARK_CREATED;
		}
		
	}
	
	
	/** This methods create a system bookmark at a given position */
	public void createSystemBookmark(Bookmark bookmark) {
		bookmarkDaoInterface.createSystemBookmark(bookmark);
	}
	
	/** Get a Bookmark */
	public Bookmark getBookmark(int id) {
		return bookmarkDaoInterface.getBookmark(id);
	}

	/** List Bookmarks for a Book ID */
	public List<Bookmark> getBookmarks(String bookID, boolean facadeBook) {
		return bookmarkDaoInterface.getBookmarks(bookID, facadeBook);
	}

	/** Delete a Bookmark */
	public void deleteBookmark(int rowID) {
		bookmarkDaoInterface.deleteBookmark(rowID);
	}

	/** Delete all the bookmarks of a book. */
	public void deleteBookmarks(String bookID, boolean facadeBook) {
		bookmarkDaoInterface.deleteBookmarks(bookID, facadeBook);
	}

	public Bookmark getNextBookmark(String bookID, boolean facadeBook,
			long absPositionMS) {
		return bookmarkDaoInterface.getNextBookmark(bookID, facadeBook,
				absPositionMS);
	}

	public Bookmark getPreviousBookmark(String bookID, boolean facadeBook,
			long absPositionMS) {
		return bookmarkDaoInterface.getPreviousBookmark(bookID, facadeBook,
				absPositionMS);
	}

	public Bookmark getBookmark(String bookID, boolean facadeBook,
			long displayPosition) {

		return bookmarkDaoInterface.getBookmark(bookID, facadeBook,
				displayPosition);
	}
}
