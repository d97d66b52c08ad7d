/*
 * Stores and looks up audio-book bookmarks in the SQLite "bookmark" table, keyed by book id plus a
 * 0/1 facade flag. Each overridden method is synchronized on the DAO, opens its own database
 * handle and closes it in a finally block, so no connection is held between calls. Writes turn a
 * Bookmark into ContentValues, and reads turn each cursor row back into a Bookmark through the
 * private cursor mapper, which also shifts the stored create_date from GMT to the device time
 * zone. Failures are logged and swallowed: writes return normally, single lookups return null and
 * list lookups never return null. moveBookmarks reuses the query, delete and insert methods to
 * re-key a book's bookmarks.
 */
package gov.welbelio.nls.dtb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.playbackengine.dao.BookmarkDaoInterface;
import gov.welbelio.nls.playbackengine.model.Bookmark;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BookmarkDao extends BaseDao implements BookmarkDaoInterface {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(
			this.getClass().getSimpleName()
			);
	/**
	 * Half-width of the window used by getBookmarksWithin5Seconds, in the same millisecond units
	 * as absolute_position_ms.
	 */
	private int FIVE_MILLI_SECONDS = 5000;
	
	/**
	 * Values stored in type_of_bookmark; deleteBookmark, getBookmarksWithin5Seconds and
	 * moveBookmarks branch on them.
	 */
	public final static String USER_TYPE_OF_BOOKMARK = "user";
	public final static String SYSTEM_TYPE_OF_BOOKMARK = "system";
	
	/**
	 * Projection for every query; getBookmark(Cursor) reads columns by index in exactly this
	 * order, so reordering or inserting entries here shifts every field it fills.
	 */
	private String[] BOOKMARK_COLUMNS = {	"_id", "book_id", "audio_file_name",
											"position_ms", "smil_ref_id",
											"absolute_position_ms", "nav_title",
											"type_of_bookmark",	"facade_book",
											"create_date"
	 									 };
	
	public BookmarkDao(Context context_) {
		super(context_);
	}

	/**
	 * Inserts a row with type_of_bookmark forced to "user", whatever type the Bookmark carries.
	 * _id and create_date are not put, so the row gets whatever the table assigns. An insert
	 * failure is only logged, so callers cannot tell it from success.
	 */
	@Override
	public synchronized void createBookmark(Bookmark bookmark_)  {
		SQLiteDatabase database = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("book_id", bookmark_.getBookID());
			values.put("audio_file_name", bookmark_.getAudioFileName());
			values.put("position_ms", bookmark_.getPositionMS());
			values.put("smil_ref_id", bookmark_.getSmilFileNameWithId());
			values.put("absolute_position_ms", bookmark_.getAbsolutePositionMS());
			values.put("nav_title", bookmark_.getNavTitle());
			values.put("type_of_bookmark", USER_TYPE_OF_BOOKMARK);
			values.put("facade_book", bookmark_.isFacadeBook() ? 1 : 0);

			database.insert("bookmark", null, values);
		} catch (Exception error) {
			log.error("Unable to insert bookmark, error:"+error.getMessage(), error);
		} finally {
			try { database.close(); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Same insert as createBookmark except that the type is "system"; such rows are left alone by
	 * deleteBookmark and never returned by getBookmarksWithin5Seconds.
	 */
	@Override
	public synchronized void createSystemBookmark(Bookmark bookmark_)  {
		SQLiteDatabase database = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("book_id", bookmark_.getBookID());
			values.put("audio_file_name", bookmark_.getAudioFileName());
			values.put("position_ms", bookmark_.getPositionMS());
			values.put("smil_ref_id", bookmark_.getSmilFileNameWithId());
			values.put("absolute_position_ms", bookmark_.getAbsolutePositionMS());
			values.put("nav_title", bookmark_.getNavTitle());
			values.put("type_of_bookmark", SYSTEM_TYPE_OF_BOOKMARK);
			values.put("facade_book", bookmark_.isFacadeBook() ? 1 : 0);

			database.insert("bookmark", null, values);
		} catch (Exception error) {
			log.error("Unable to insert bookmark, error:"+error.getMessage(), error);
		} finally {
			try { database.close(); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Looks up by row id. If several rows matched, the loop would keep the last one; with no match
	 * or on error the result stays null.
	 */
	@Override
	public synchronized Bookmark getBookmark(int id_) {
		log.debug("getBookmark() with rowID:"+id_);
		SQLiteDatabase db = getReadableDatabase();

		Bookmark bookmark = null;
		Cursor cursor = null;
		try {
			cursor = db.query("bookmark", BOOKMARK_COLUMNS, 
									 "_id = ?", 
									 new String[] { String.valueOf(id_) }, null, null, null, null);
	
			if(cursor.moveToFirst()) {
		    	do {
		    		bookmark = getBookmark(cursor);
		    	} while(cursor.moveToNext());
			}
			
			if(bookmark != null)
				log.debug("found bookmark for bookmark id:"+id_);

			cursor.close();
		} catch (Exception error) {
			log.error("Unable to fetch bookmark based on row ID, error:"+error.getMessage(), error);
		} finally {
			try { if(cursor != null) cursor.close(); } catch (Exception ignore) {}
			try { db.close(); } catch (Exception ignore) {}
		}

		return bookmark;
	}

	/**
	 * Returns all bookmarks of one book and facade flag, user and system alike, sorted by
	 * absolute_position_ms ascending. The flag is bound as the string "1" or "0" to match the
	 * stored 1/0. An empty list, not null, comes back when nothing matches or the query fails.
	 */
	@Override
	public synchronized List<Bookmark> getBookmarks(String bookId_, boolean facadeBook_) {
		log.debug("getBookmars(). getId():"+bookId_);
		List<Bookmark> lstBookmarks = new ArrayList<Bookmark>();

		SQLiteDatabase db = getReadableDatabase();

		try {
			Cursor cursor = db.query("bookmark", BOOKMARK_COLUMNS, 
									 "book_id = ? AND facade_book = ?", 
									 new String[] { bookId_,
													  facadeBook_ ? String.valueOf(1) : String.valueOf(0)
									 			  }, null, null, "absolute_position_ms ASC", null);
	
			if(cursor.moveToFirst()) {
		    	do {
		    		lstBookmarks.add(getBookmark(cursor));
		    	} while(cursor.moveToNext());
			}
			log.debug("number of bookmarks:"+lstBookmarks.size());
			cursor.close();
		} catch (Exception error) {
			log.error("Unable to fetch bookmarks, error:"+error.getMessage(), error);
		} finally {
			try { db.close(); } catch (Exception ignore) {}
		}

		log.debug("Number of bookmarks:"+lstBookmarks.size()+", found for bookId:"+bookId_);

		return lstBookmarks;
	}
	
	
	/**
	 * Finds the nearest bookmark strictly after the given position: the filter keeps larger
	 * positions, and ascending order plus limit "1" leaves only the smallest. With bookmarks at
	 * 1000, 5000 and 9000 and a current position of 5000, the result is the 9000 one; with 9000 as
	 * current it is null.
	 */
	@Override
	public synchronized Bookmark getNextBookmark(String bookId_, boolean facadeBook_, long currentBookmarkAsbolutePositionMS_) {
		log.debug("bookId:"+bookId_);
		log.debug("currentBookmarkAsbolutePositionMS:"+currentBookmarkAsbolutePositionMS_);
		SQLiteDatabase db = getReadableDatabase();

		Bookmark bookmark = null;
		try {
			Cursor cursor = db.query("bookmark", BOOKMARK_COLUMNS, 
									 "book_id = ? AND facade_book = ? AND absolute_position_ms > ?", 
									 new String[] { bookId_, 
													  facadeBook_ ? String.valueOf(1) : String.valueOf(0),
													  String.valueOf(currentBookmarkAsbolutePositionMS_)}, 
									 null, null, "absolute_position_ms ASC", "1");
	
			if(cursor.moveToFirst()) {
		    	do {
		    		bookmark = getBookmark(cursor);
		    		log.debug("Found next bookmark:"+bookmark.getSmilFileNameWithId());
		    	} while(cursor.moveToNext());
			}
			
			cursor.close();
		} catch (Exception error) {
			log.error("Unable to fetch bookmarks, error:"+error.getMessage(), error);
		} finally {
			try { db.close(); } catch (Exception ignore) {}
		}
				
		return bookmark;
	}
	
	/**
	 * Exact-position lookup for a book and facade flag. Limit "1" returns at most one row even if
	 * several bookmarks share the position, and the result is null when none does.
	 */
	@Override
	public synchronized Bookmark getBookmark(String bookId_, boolean facadeBook_, long absolutePositionMS_) {
		log.debug("bookId:"+bookId_);
		log.debug("currentBookmarkAsbolutePositionMS:"+absolutePositionMS_);
		SQLiteDatabase db = getReadableDatabase();

		Bookmark bookmark = null;
		try {
			Cursor cursor = db.query("bookmark", BOOKMARK_COLUMNS, 
									 "book_id = ? AND facade_book = ? AND absolute_position_ms = ?", 
									 new String[] { bookId_, 
													  facadeBook_ ? String.valueOf(1) : String.valueOf(0),
													  String.valueOf(absolutePositionMS_)}, 
									 null, null, "absolute_position_ms ASC", "1");
	
			if(cursor.moveToFirst()) {
		    	do {
		    		bookmark = getBookmark(cursor);
		    		log.debug("Found current bookmark:"+bookmark.getSmilFileNameWithId());
		    	} while(cursor.moveToNext());
			}
			
			cursor.close();
		} catch (Exception error) {
			log.error("Unable to fetch bookmarks, error:"+error.getMessage(), error);
		} finally {			
			try { db.close(); } catch (Exception ignore) {}
		}
		
		return bookmark;
	}
	

	/**
	 * Mirror of getNextBookmark: strictly smaller positions sorted descending with limit "1" give
	 * the nearest earlier bookmark. With bookmarks at 1000, 5000 and 9000 and current 5000, the
	 * result is the 1000 one; with 1000 as current it is null.
	 */
	@Override
	public synchronized Bookmark getPreviousBookmark(String bookId_, boolean facadeBook_, long currentBookmarkAsbolutePositionMS_) {
		log.debug("bookId:" + bookId_);
		log.debug("currentBookmarkAsbolutePositionMS:"
				+ currentBookmarkAsbolutePositionMS_);
		SQLiteDatabase db = getReadableDatabase();

		Bookmark bookmark = null;
		try {
			Cursor cursor = db
					.query("bookmark",
							BOOKMARK_COLUMNS,
							"book_id = ? AND facade_book = ? AND absolute_position_ms < ?",
							new String[] {
									bookId_,
									facadeBook_ ? String.valueOf(1)
											: String.valueOf(0),
									String.valueOf(currentBookmarkAsbolutePositionMS_) },
							null, null, "absolute_position_ms DESC", "1");

			if (cursor.moveToFirst()) {
				do {
					bookmark = getBookmark(cursor);
					log.debug("Found prev bookmark:"
							+ bookmark.getSmilFileNameWithId());
				} while (cursor.moveToNext());
			}

			cursor.close();
		} catch (Exception error) {
			log.error("Unable to fetch bookmarks, error:" + error.getMessage(),
					error);
		} finally {
			try {
				db.close();
			} catch (Exception ignore) {
			}
		}

		return bookmark;
	}

	/**
	 * Deletes by row id, but only when the row is a user bookmark, so passing a system bookmark's
	 * id leaves the table unchanged. The debug message is written whether or not a row was
	 * removed.
	 */
	@Override
	public synchronized void deleteBookmark(int rowId_) {
		SQLiteDatabase database = getWritableDatabase();
		try {
			database.delete("bookmark", "_id = ? AND type_of_bookmark = ? ", new String[] { String.valueOf(rowId_), "user" });
			log.debug("bookmark with row id " + rowId_ + " is deleted successfully!!");
		} catch (Exception error) {
			log.error("Unable to delete bookmark, error:" + error.getMessage(), error);
		} finally {
			try { database.close(); } catch (Exception ignore) {}
		}
	}

	/**
	 * Removes every bookmark of the book for the given facade flag, user and system alike; rows
	 * under the other flag stay.
	 */
	@Override
	public synchronized void deleteBookmarks(String bookId_, boolean facadeBook_) {
		SQLiteDatabase database = getWritableDatabase();
		try {
			database.delete("bookmark", "book_id = ? AND facade_book = ?", new String[] { bookId_, 
															  facadeBook_ ? String.valueOf(1) : String.valueOf(0) });
			log.debug("bookmarks with book id " + bookId_ + " is deleted successfully!!");
		} catch (Exception error) {
			log.error("Unable to delete bookmarks, error:" + error.getMessage(), error);
		} finally {
			try { database.close(); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Collects user bookmarks within an inclusive window of 5000 on either side of the given
	 * position, sorted ascending. For a position of 12000 the SQL bounds are 7000 and 17000, so
	 * bookmarks at 7000 and 17000 are included and one at 17001 is not. System bookmarks never
	 * appear here.
	 */
	@Override
	public synchronized List<Bookmark> getBookmarksWithin5Seconds(String bookId_, boolean facadeBook_, long currentBookmarkAsbolutePositionMS_) {
		log.debug("getBookmars(). getId():"+bookId_);
		List<Bookmark> lstBookmarks = new ArrayList<Bookmark>();

		SQLiteDatabase db = getReadableDatabase();

		try {
			// this is to calculate 5 seconds before and after we arrive at bookmark. 
			// we don't want to display bookmark if it is not within +/- 5 seconds from currentBookmark position.
			long currentAbsoPositionPlus5Seconds = currentBookmarkAsbolutePositionMS_ + FIVE_MILLI_SECONDS;
			long currentAbsoPositionMinus5Seconds = currentBookmarkAsbolutePositionMS_ - FIVE_MILLI_SECONDS;
			Cursor cursor = db.query("bookmark", BOOKMARK_COLUMNS, 
									 "book_id = ? AND facade_book = ? AND absolute_position_ms >= ? AND absolute_position_ms <= ? AND type_of_bookmark = ? ", 
									 new String[] { bookId_,
		  			  							    facadeBook_ ? String.valueOf(1) : String.valueOf(0),
		  			  							   String.valueOf(currentAbsoPositionMinus5Seconds),
		  			  							   String.valueOf(currentAbsoPositionPlus5Seconds),
		  			  							   USER_TYPE_OF_BOOKMARK,
		  			  			}, null, null, "absolute_position_ms", null);
	
			if(cursor.moveToFirst()) {
		    	do {
		    		lstBookmarks.add(getBookmark(cursor));
		    	} while(cursor.moveToNext());
			}
			
			cursor.close();
		} catch (Exception error) {
			log.error("Unable to fetch bookmarks, error:"+error.getMessage(), error);
		} finally {
			try { db.close(); } catch (Exception ignore) {}
		}

		log.debug("Number of getBookmarksBefore5Seconds():"+lstBookmarks.size()+", found for bookId:"+bookId_);

		return lstBookmarks;
	}

//	row ID, book ID, audio file name, position MS, SMIL ref ID, absolute position MS
	private Bookmark getBookmark(Cursor cursor_) {
	  	// Maps the current row by column index, following BOOKMARK_COLUMNS. position_ms and
	  	// absolute_position_ms are read with getInt, so they come back as int even though the
	  	// lookups take long positions.
	  	Bookmark bookmark = new Bookmark();

	  	bookmark.setRowID(cursor_.getInt(0));
	  	bookmark.setBookID(cursor_.getString(1));
	  	bookmark.setAudioFileName(cursor_.getString(2));
	  	bookmark.setPositionMS(cursor_.getInt(3));
	  	bookmark.setSmilFileNameWithId(cursor_.getString(4));
	  	bookmark.setAbsolutePositionMS(cursor_.getInt(5));
	  	bookmark.setNavTitle(cursor_.getString(6));
	  	bookmark.setTypeOfBookmark(cursor_.getString(7));
	  	// facade_book is stored as 0/1, and any non-zero value reads as true.
	  	bookmark.setFacadeBook(cursor_.getInt(8) != 0);
	  	bookmark.setBookMarkTime(convertToLocalTime(cursor_.getString(9)));

		return bookmark;
  	}
	/**
	 * Treats the stored text as a GMT "yyyy-MM-dd HH:mm:ss" timestamp and reformats it in the
	 * device's default time zone, reusing the same formatter after switching its zone. On a device
	 * at GMT+2, a stored 10:00:00 comes back as 12:00:00, and the date part moves too when the
	 * shift crosses midnight. Empty text, or text that does not parse, is returned as given.
	 */
	private String convertToLocalTime(String bookDateTime){
		if(bookDateTime.isEmpty()) return bookDateTime;
		String bookmarkDateTime = bookDateTime;
		try {
			SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date parsed = sourceFormat.parse(bookDateTime);
			TimeZone timezone = Calendar.getInstance().getTimeZone();
			sourceFormat.setTimeZone(timezone);
			bookmarkDateTime = sourceFormat.format(parsed);

		}catch(Exception ex){}

		return  bookmarkDateTime;
	}
	
	/**
	 * Re-keys all bookmarks of oldBookId to newBookId, once for non-facade rows and once for
	 * facade rows, so each flag keeps its own set. When skipSystemBookmarks_ is true, the old
	 * book's system bookmarks are deleted and not recreated.
	 */
	public void moveBookmarks(String oldBookId, String newBookId, boolean skipSystemBookmarks_) {
		moveBookmarks(oldBookId, newBookId, skipSystemBookmarks_, false);
		moveBookmarks(oldBookId, newBookId, skipSystemBookmarks_, true);
	}
	
	/**
	 * Reads the rows first, then deletes them under the old id, then inserts each copy under the
	 * new id; the list has to be read before the delete or nothing would be left to copy. Copies
	 * get new row ids because the inserts do not set _id, create_date is not carried over, and
	 * every non-system type is reinserted as "user".
	 */
	private void moveBookmarks(String oldBookId, String newBookId, boolean skipSystemBookmarks_, boolean facadeBook_) {
		List<Bookmark> bookmarks = getBookmarks(oldBookId, facadeBook_);
		if(bookmarks.isEmpty()) return;
		deleteBookmarks(oldBookId, facadeBook_);
		for(Bookmark bookmark : bookmarks) {
			bookmark.setBookID(newBookId);
			if(bookmark.getTypeOfBookmark().equals(SYSTEM_TYPE_OF_BOOKMARK)) {
				if(!skipSystemBookmarks_) {
					createSystemBookmark(bookmark);
				}
			} else {
				createBookmark(bookmark);
			}
		}
	}

}
