/*
 * Stores, reads and removes braille bookmarks in the "braille_bookmark" SQLite table through the
 * database handles that BaseDao supplies. Each public method opens a readable or writable
 * database, runs its query, insert or delete, and closes the database in a finally block, so no
 * handle outlives a call. All public methods are synchronized on the instance, so calls on one
 * object never overlap. Failures are logged and swallowed: writers return silently, and readers
 * return null or whatever list was built before the error. Rows become objects through the private
 * cursor mapper, which depends on the column order of the shared projection array.
 */
package gov.welbelio.nls.dtb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BrailleBookmark;

import java.util.ArrayList;
import java.util.List;

public class BrailleBookmarkDao extends BaseDao {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
	
	/**
	 * Every query projects these columns, and the private getBrailleBookmark(Cursor) reads them by
	 * position 0 to 6, so reordering this array shifts every mapped field.
	 */
	private String[] BRAILLE_BOOKMARK_COLUMNS = {"_id", "book_id", "volume_number", "page_number", "line_number", "title", "type_of_bookmark"}; 
	/**
	 * These two strings are the values the create and move methods write into type_of_bookmark.
	 */
	public static final String SYSTEM_TYPE_OF_BOOKMARK = "system";
	public static final String USER_TYPE_OF_BOOKMARK = "user";
	
	public BrailleBookmarkDao(Context context) {
		super(context);
	}
	
	/**
	 * Always stores the type "user", whatever type the bookmark object carries; its row ID is
	 * ignored because SQLite assigns _id on insert.
	 */
	public synchronized void createBrailleBookmark(BrailleBookmark bookmark) {
		 SQLiteDatabase db = this.getWritableDatabase();
    	 ContentValues values = null;
    	 try {
    		 values = new ContentValues();
    		 values.put("book_id", bookmark.getBookID());
    		 values.put("volume_number", bookmark.getVolumeNumber());
    		 values.put("page_number", bookmark.getPageNumber());
    		 values.put("line_number", bookmark.getLineNumber());
    		 values.put("title", bookmark.getTitle());
    		 values.put("type_of_bookmark", USER_TYPE_OF_BOOKMARK);			
    		 // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and
    		 // that result is not checked here.
    		 db.insert("braille_bookmark", null, values);
    	 } catch (Exception e) {
			 log.error("Unable to insert braille bookmark, error:" + e.getMessage(), e);
		 } finally {
			 try {
	    		 // Closing in finally releases the handle on both the success path and the error
	    		 // path.
	    		 db.close();
			 } catch (Exception e) {}
		 }
	}
	
	/**
	 * Identical to createBrailleBookmark except that it writes the "system" type.
	 */
	public synchronized void createSystemBrailleBookmark(BrailleBookmark bookmark) {
		 SQLiteDatabase db = this.getWritableDatabase();
    	 ContentValues values = null;
    	 try {
    		 values = new ContentValues();
    		 values.put("book_id", bookmark.getBookID());
    		 values.put("volume_number", bookmark.getVolumeNumber());
    		 values.put("page_number", bookmark.getPageNumber());
    		 values.put("line_number", bookmark.getLineNumber());
    		 values.put("title", bookmark.getTitle());
    		 values.put("type_of_bookmark", SYSTEM_TYPE_OF_BOOKMARK);			
    		 db.insert("braille_bookmark", null, values);
    	 } catch (Exception e) {
			 log.error("Unable to insert braille bookmark, error:" + e.getMessage(), e);
		 } finally {
			 try {
	    		 db.close();
			 } catch (Exception e) {}
		 }
	}

	/**
	 * Finds the bookmark at the given position of a book.
	 * @return the bookmark, or null if none is found
	 */
	public synchronized BrailleBookmark getBrailleBookmark(String bookID, int volume, int page, int line) {
		 SQLiteDatabase db = this.getReadableDatabase();
		 BrailleBookmark bookmark = null;
		 try {
			 Cursor cursor = db.query("braille_bookmark", BRAILLE_BOOKMARK_COLUMNS, "book_id = ? AND volume_number = ? AND page_number = ? AND line_number = ?", 
					 new String[] {bookID, String.valueOf(volume), String.valueOf(page), String.valueOf(line)}, null, null, null, "1");
			 if (cursor.moveToFirst()) {
				 bookmark = getBrailleBookmark(cursor);
				 log.debug("Found current braille bookmark: " + bookmark.getTitle());	
			 }
			 cursor.close();
		 } catch (Exception e) {
			 log.error("Unable to fetch bookmark, error:" + e.getMessage(), e);
		 } finally {
			 try {
		    	 db.close();
			 } catch (Exception e) {}
		 }
		 return bookmark;
	}
	
	/**
	 * @param rowID the bookmark id
	 * @return the bookmark, or null if none is found
	 */
	public synchronized BrailleBookmark getBrailleBookmark(int rowID) {
		log.debug("getBrailleBookmark() with rowID:" + rowID);
		 SQLiteDatabase db = this.getReadableDatabase();
		 BrailleBookmark bookmark = null;
		 try {
			 Cursor cursor = db.query("braille_bookmark", BRAILLE_BOOKMARK_COLUMNS, "_id = ?", 
					 new String[] {String.valueOf(rowID)}, null, null, null, null);
			 // The loop keeps overwriting the result, so if several rows matched, the last one
			 // read would be returned.
			 if (cursor.moveToFirst()) {
			     do {
			    	 bookmark = getBrailleBookmark(cursor);
			    } while (cursor.moveToNext());
			 }
			
			 if (bookmark != null) {
				 log.debug("found braille bookmark for bookmark id:" + rowID);
			 }
			 cursor.close();
		 } catch (Exception e) {
			 log.error("Unable to fetch braille bookmark based on row ID, error:" + e.getMessage(), e);
		 } finally {
			 try {
		    	 db.close();
			 } catch (Exception e) {}
		 }
		 return bookmark;
	}
	
	/**
	 * @param bookId the book id
	 * @return the book's bookmarks, ordered by volume, page and line
	 */
	public synchronized List<BrailleBookmark> getBrailleBookmarks(String bookId) {
		log.debug("getBrailleBookmarks(). getId():" + bookId);
		List<BrailleBookmark> bookmarks = new ArrayList<BrailleBookmark>();
		 SQLiteDatabase db = this.getReadableDatabase();
		 try {
			 // The ordering sorts by volume, then page, then line; for example, (1,40,2) comes
			 // before (2,1,1), and (2,1,1) comes before (2,1,5).
			 Cursor cursor = db.query("braille_bookmark", BRAILLE_BOOKMARK_COLUMNS, "book_id = ?", 
					 new String[] { bookId }, null, null, "volume_number ASC, page_number ASC, line_number ASC", null);
			 if (cursor.moveToFirst()) {
			     do {
			    	 BrailleBookmark bookmark = getBrailleBookmark(cursor);
				     bookmarks.add(bookmark);
			    } while (cursor.moveToNext());
			 }
				
			 log.debug("number of braille bookmarks:" + bookmarks.size());
			 cursor.close();
		 } catch (Exception e) {
			 log.error("Unable to fetch braille bookmarks, error:" + e.getMessage(), e);
		 } finally {
			 try {
		    	 db.close();
			 } catch (Exception e) {}
		 }
		 log.debug("Number of braille bookmarks:" + bookmarks.size() + ", found for bookId:" + bookId);
		 // The list is never null: it is empty when the book has no rows or when the query failed
		 // before any row was read.
		 return bookmarks;
	}
	
	/**
	 * @param rowID the bookmark id
	 */
	public synchronized void deleteBrailleBookmark(int rowID) {
		 SQLiteDatabase db = this.getWritableDatabase();
		 try {
			 // Deleting an ID that does not exist affects zero rows and still logs success.
			 db.delete("braille_bookmark", "_id = ?", new String[] { String.valueOf(rowID) });
	    	 log.debug("braille bookmark with row id " + rowID + " is deleted successfully!!");
		 } catch (Exception e) {
			 log.error("Unable to delete braille bookmark, error:" + e.getMessage(), e);
		 } finally {
			 try {
				 db.close();
			 } catch (Exception e) {}
		 }
	}
	
	/**
	 * @param bookId the book whose bookmarks are deleted
	 */
	public synchronized void deleteBrailleBookmarks(String bookId) {
		 SQLiteDatabase db = this.getWritableDatabase();
		 try {
			 // Removes every bookmark of the book, both user and system types.
			 db.delete("braille_bookmark", "book_id = ?", new String[] { bookId });
	    	 log.debug("braille_bookmarks with book id " + bookId + " is deleted successfully!!");
		 } catch (Exception e) {
			 log.error("Unable to delete bookmarks, error:" + e.getMessage(), e);
		 } finally {
			 try {
				 db.close();
			 } catch (Exception e) {}
		 }
	}
	
	/**
	 * @param cursor positioned on a braille_bookmark row
	 * @return Bookmark
	 */
	private BrailleBookmark getBrailleBookmark(Cursor cursor) {
		// The indexes must match the order of BRAILLE_BOOKMARK_COLUMNS.
		BrailleBookmark bookmark = new BrailleBookmark();
		bookmark.setRowID(cursor.getInt(0));
		bookmark.setBookID(cursor.getString(1));
		bookmark.setVolumeNumber(cursor.getInt(2));
		bookmark.setPageNumber(cursor.getInt(3));
		bookmark.setLineNumber(cursor.getInt(4));
		bookmark.setTitle(cursor.getString(5));
		bookmark.setTypeOfBookmark(cursor.getString(6));
		return bookmark;
	}
	
	/**
	 * Moves the bookmarks of one book to another; system bookmarks are dropped when userOnly is set.
	 */
	public synchronized void moveBookmarks(String fromBookID, String toBookID, boolean userOnly) {
		// Reads the source rows, deletes them, then reinserts them under toBookID, all inside one
		// transaction so the book never ends up half moved.
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				List<BrailleBookmark> bookmarks = new ArrayList<BrailleBookmark>();
				Cursor cursor = db.query("braille_bookmark", BRAILLE_BOOKMARK_COLUMNS, "book_id = ?", 
						new String[] { fromBookID }, null, null, "volume_number ASC, page_number ASC, line_number ASC", null);
				try {
					// A fresh cursor starts before the first row, so moveToNext alone visits every
					// row, including the first.
					while (cursor.moveToNext()) {
						bookmarks.add(getBrailleBookmark(cursor));
					}
				} finally {
					cursor.close();
				}
				// The delete happens before any insert; if an insert later throws, the transaction
				// is rolled back and the source rows return.
				db.delete("braille_bookmark", "book_id = ?", new String[] { fromBookID });
				for (BrailleBookmark bookmark : bookmarks) {
					bookmark.setBookID(toBookID);
					// Any type other than "system" is recreated as a user bookmark, as
					// createBrailleBookmark always stores "user".
					String type = USER_TYPE_OF_BOOKMARK;
					// With userOnly set, system bookmarks are skipped after the delete, so they
					// are lost. For example, 3 user and 2 system bookmarks leave 3 on the target
					// and none on the source.
					if (bookmark.getTypeOfBookmark().equals(SYSTEM_TYPE_OF_BOOKMARK)) {
						if (userOnly) {
							continue;
						}
						type = SYSTEM_TYPE_OF_BOOKMARK;
					}
					// Reinserted rows get new _id values, so row IDs held from before the move no
					// longer refer to these bookmarks.
					ContentValues values = new ContentValues();
					values.put("book_id", bookmark.getBookID());
					values.put("volume_number", bookmark.getVolumeNumber());
					values.put("page_number", bookmark.getPageNumber());
					values.put("line_number", bookmark.getLineNumber());
					values.put("title", bookmark.getTitle());
					values.put("type_of_bookmark", type);
					// insertOrThrow turns a failed insert into an exception, so
					// setTransactionSuccessful is skipped and the whole move rolls back.
					db.insertOrThrow("braille_bookmark", null, values);
				}
				// Without this mark, endTransaction rolls back the delete and every insert.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			log.error("Unable to move braille bookmarks, error:" + e.getMessage(), e);
		} finally {
			try {
				// The database is closed only after endTransaction has committed or rolled back.
				db.close();
			} catch (Exception e) {}
		}		
	}
	
}
