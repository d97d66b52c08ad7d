/*
 * Keeps per-book playback settings (navigation level, skippable flag, speed and tone) in the
 * SQLite "bookplaystate" table, keyed by book id plus a 0/1 facade flag. Callers insert a row once
 * with createBookPlaystate and later change it with updateBookplaystate, which only touches an
 * existing row. Both lookups go through one private query helper and the cursor mapper. The
 * insert, lookup, update and delete methods are synchronized, open a database handle and close it
 * in finally, and they log errors rather than throw them.
 */
package gov.welbelio.nls.dtb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.Bookplaystate;

public class BookplaystateDao extends BaseDao {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass()
			.getSimpleName());
	
	/**
	 * Projection for every lookup; getBookplaystate(Cursor) reads by index in this order, so the
	 * two must change together.
	 */
	private String[] BOOKPlaystate_COLUMNS = {	"_id", "book_id", "navigation_level",
											"skippable", "speed",
											"tone", "facade_book"
											};

	public BookplaystateDao(Context context_) {
		super(context_);
	}

	/**
	 * Adds nothing to the base setup; the bookplaystate table is also created on demand when a
	 * lookup finds it missing.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		super.onCreate(database);
	}

	/**
	 * Inserts a new row without checking for an existing one for the same book and flag; booleans
	 * are stored as 1/0.
	 */
	public synchronized void createBookPlaystate(Bookplaystate bookplaystate_) {
		SQLiteDatabase database = getWritableDatabase();
	
		try {
			ContentValues values = new ContentValues();
			values.put("book_id", bookplaystate_.getBookID());
			values.put("navigation_level", bookplaystate_.getNavigationLevel());
			values.put("skippable", bookplaystate_.isSkippable() ? 1 : 0);
			values.put("speed", bookplaystate_.getSpeed());
			values.put("tone", bookplaystate_.getTone());
			values.put("facade_book", bookplaystate_.isFacadeBook() ? 1 : 0);
			
			database.insert("bookplaystate", null, values);

		} catch (Exception error) {
			log.error(
					"Unable to insert bookplaystate, error:"
							+ error.getMessage(), error);
		} finally {
			try {
				database.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Lookup by row id through the shared query helper.
	 */
	public synchronized Bookplaystate getBookplaystate(int id_) {
		return getBookplaystate("_id = ?", new String[] { String.valueOf(id_)});
	}
	
	public synchronized Bookplaystate getBookplaystate(String bookid_, boolean facadeBook_) {
		log.debug("@@@@ getting playstate for book: "+ bookid_);
		return  getBookplaystate("book_id = ? AND facade_book = ?", new String[] { bookid_, facadeBook_ ? String.valueOf(1) : String.valueOf(0)});
	}
	
	/**
	 * Runs the given filter and returns the last matching row as a Bookplaystate, or null when
	 * none matches or the query fails. If the failure is a missing table, the table is created
	 * from getBookplaystateDDL and null is still returned, so the next call can find a table to
	 * query.
	 */
	private Bookplaystate getBookplaystate(String where_, String[] homoPhonesValues) {
		log.debug("getBookplaystate() with "+where_+" = "+homoPhonesValues);
		SQLiteDatabase db = getReadableDatabase();

		Bookplaystate bookplaystate = null;
		try {
			Cursor cursor = db.query("bookplaystate", BOOKPlaystate_COLUMNS, 
									 where_, 
									 homoPhonesValues, null, null, null, null);
			if( cursor != null) {
				log.debug("getBookplaystate(): " + cursor.toString());
			} else {
				log.debug("getBookplaystate(): " + cursor );
			}
			if(cursor.moveToFirst()) {
		    	do {
		    		bookplaystate = getBookplaystate(cursor);
		    	} while(cursor.moveToNext());
			}
			
			if(bookplaystate != null)
				log.debug("found bookplaystate for "+where_+" = "+homoPhonesValues);

			cursor.close();
		} catch (SQLiteException sqe){
			if(sqe.getMessage().contains("no such table")) {
				db.execSQL(getBookplaystateDDL());
				log.debug("bookplaystate table is created.");
			} else {
				log.error("bookplaystate lookup issue ",sqe);// some other sqllite error.
			}
		}catch (Exception error) {
			log.error("Unable to fetch bookplaystate based on row ID or bookid, error:"+error.getMessage(), error);
		} finally {
			try { db.close(); } catch (Exception ignore) {}
		}
		return bookplaystate;
	}

	
	public synchronized void updateBookplaystate(Bookplaystate bookplaystate_) {
		SQLiteDatabase db = null;
		log.debug("@@@@ updating playstate for: "+ bookplaystate_.getBookID());
		try {
			db = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("navigation_level",bookplaystate_.getNavigationLevel());
			values.put("skippable",bookplaystate_.isSkippable() ? 1 : 0);
			values.put("speed",bookplaystate_.getSpeed());
			values.put("tone",bookplaystate_.getTone());
			values.put("facade_book",bookplaystate_.isFacadeBook() ? 1 : 0);

			// The filter is book_id plus facade flag, so only the matching row of that book gets
			// these values. If no row exists, nothing is inserted.
			db.update("bookplaystate", values,"book_id = ? AND facade_book = ?",new String[] { String.valueOf(bookplaystate_.getBookID()), bookplaystate_.isFacadeBook() ? String.valueOf(1) : String.valueOf(0) });
		} catch (Exception error) {
			log.error("Unable to update booksplaystate, error:" + error.getMessage(),error);
		} finally {
			try {
				if(db != null)
					db.close();
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Removes the book's rows for one facade flag only; rows under the other flag stay.
	 */
	public synchronized void deleteBookplaystate(String book_id_, boolean facadeBook_) {
		SQLiteDatabase database = getWritableDatabase();
		try {
			database.delete("bookplaystate", "book_id = ? AND facade_book = ?", new String[] { book_id_, facadeBook_ ? String.valueOf(1) : String.valueOf(0) });
			log.debug("bookplaystate with book_id " + book_id_ + " is deleted successfully!!");
		} catch (Exception error) {
			log.error("Unable to delete bookplaystate, error:" + error.getMessage(), error);
		} finally {
			try { database.close(); } catch (Exception ignore) {}
		}
	}


	/**
	 * Maps by column index following BOOKPlaystate_COLUMNS. skippable is true for any positive
	 * stored value, and facade_book for any non-zero one.
	 */
	private Bookplaystate getBookplaystate(Cursor cursor_) {
		Bookplaystate bookplaystate = new Bookplaystate();

		bookplaystate.setRowID(cursor_.getInt(0));
		bookplaystate.setBookID(cursor_.getString(1));
		bookplaystate.setNavigationLevel(cursor_.getInt(2));
		bookplaystate.setSkippable(cursor_.getInt(3) > 0 ? true : false);
		bookplaystate.setSpeed(cursor_.getInt(4));
		bookplaystate.setTone(cursor_.getInt(5));
		bookplaystate.setFacadeBook(cursor_.getInt(6) != 0);
		
		return bookplaystate;
	}

}
