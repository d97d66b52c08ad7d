/*
 * Stores and reads per-user activity in the SQLite table user_activity: the book being read, last
 * login time, colour theme and the last downloaded folder id for each item type and format. Every
 * writer uses the same pattern. It updates with no where-clause, so every row changes, and it
 * inserts only when no row was updated, so the table acts as one record. Readers take the first
 * row of a plain query. Each method is synchronized, opens its own database handle and closes it
 * in finally. Failures are logged and swallowed, so writers silently do nothing and readers return
 * a default.
 */
package gov.welbelio.nls.dtb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserActivityDao extends BaseDao {
	
	private static final String TABLE_NAME = "user_activity";
	private static final String COL_CURRENT_READING_BOOK_ID = "current_reading_book_id";
	private static final String COL_CURRENT_READING_BOOK_TYPE = "current_reading_book_type";
	private static final String COL_CURRENT_READING_BOOK_FORMAT = "current_reading_book_format";
	private static final String COL_LAST_LOGIN_DATE = "last_login_date";
	private static final String COL_UPDATE_DATE = "update_date";
    private static final String COL_CURRENT_THEME = "current_theme";
    /**
     * These four names are public so callers can pass one of them to getLastDownloadedFolderId as
     * the column to read.
     */
    public static final String COL_AUDIO_BOOK_FOLDER_ID = "last_downloaded_audio_book_folder_id";
    public static final String COL_AUDIO_MAG_FOLDER_ID = "last_downloaded_audio_mag_folder_id";
    public static final String COL_BRAILLE_BOOK_FOLDER_ID = "last_downloaded_braille_book_folder_id";
    public static final String COL_BRAILLE_MAG_FOLDER_ID = "last_downloaded_braille_mag_folder_id";
    
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * The order is fixed because getBook reads id, type and format from cursor positions 0, 1 and
	 * 2; reordering this array shifts which value lands in which field.
	 */
	private static String[] columnNames = new String[] { COL_CURRENT_READING_BOOK_ID, COL_CURRENT_READING_BOOK_TYPE, COL_CURRENT_READING_BOOK_FORMAT };

	public UserActivityDao(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
	}
	
	/**
	 * Records the item now being read. A null or blank bookId effectively clears it, because
	 * getBook later treats a blank id as no current book and getCurrentReadingBook returns null.
	 */
	public synchronized void updateCurrentReadingBook(String bookId, String itemType, String itemFormat) {
		SQLiteDatabase db = null;
	    try {
	        db = getWritableDatabase();
	        // Locale.US keeps the digits ASCII, and this pattern is the form Timestamp.valueOf
	        // accepts, which getLastLoginDate relies on when it parses the login column back.
	        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	        String updateDate = sdf2.format(new Date());
	        ContentValues values = new ContentValues();
	        values.put(COL_CURRENT_READING_BOOK_ID, bookId);
	        values.put(COL_CURRENT_READING_BOOK_TYPE, itemType);
	        values.put(COL_CURRENT_READING_BOOK_FORMAT, itemFormat);
	        values.put(COL_UPDATE_DATE, updateDate);
	        // With a null where-clause the update hits every row. The insert runs only when the
	        // table is empty, so the first call creates the record and later calls overwrite it.
	        int rowsUpdated = db.update(TABLE_NAME , values , null , null);
        	if (rowsUpdated == 0) {
	        	db.insert(TABLE_NAME, null, values);
	        }
	    } catch (Exception e) {
	    	log.error("Unable to insert updateAudioBookReadingPos item, error:" + e.getMessage(), e);
	    } finally {
	        // Each call owns its connection and closes it here. An exception from close is ignored
	        // so it cannot replace the work already done.
	        if (db != null) {
				try {
					db.close();
				} catch (Exception e) {}
            }
	    }
	}

    /**
     * Writes the same timestamp string to both the login and update columns, so the two match
     * after each login.
     */
    public synchronized void updateLoginDate() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String updateDate = sdf2.format(new Date());
            ContentValues values = new ContentValues();
            values.put(COL_LAST_LOGIN_DATE, updateDate);
            values.put(COL_UPDATE_DATE, updateDate);
            int rowsUpdated = db.update(TABLE_NAME , values , null , null);
            log.debug("updated row count:" + rowsUpdated);
            // An insert through this path fills only the login and update columns; the
            // reading-book, theme and folder columns get whatever the table defines for missing
            // values.
            if (rowsUpdated == 0) {
                log.debug("Record did not exist, so inserting..");
                db.insert(TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            log.error("Unable to insert updateLoginTime item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {}
            }
        }
    }

    public synchronized void updateCurrentTheme(String theme) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String updateDate = sdf2.format(new Date());
            ContentValues values = new ContentValues();
            values.put(COL_CURRENT_THEME, theme);
            values.put(COL_UPDATE_DATE, updateDate);
            int rowsUpdated = db.update(TABLE_NAME , values , null , null);
            log.debug("updated row count:" + rowsUpdated);
            if (rowsUpdated == 0) {
                log.debug("Record did not exist, so inserting..");
                db.insert(TABLE_NAME, null, values);
            }
            log.debug("successfully captured the user color theme:" + theme);
        } catch (Exception e) {
            log.error("Unable to insert updateCurrentTheme item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {}
            }
        }
    }

    public synchronized String getCurrentTheme() {
        SQLiteDatabase db = null;
        // This default is returned when the table has no row or the query throws.
        String theme = AppUtils.THEME_BLUE;
        try
        {
            db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[] { COL_CURRENT_THEME },
                    null, null, null, null, null, null);
            if (cursor!=null && cursor.moveToFirst())
            {
                theme = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to getCurrentThemeName(), error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {}
            }
        }
        return theme;
    }
    
    /**
     * Returns null when there is no row or when the stored text cannot be parsed. A value written
     * by updateLoginDate parses to a Timestamp with zero nanoseconds.
     */
    public synchronized Timestamp getLastLoginDate() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Timestamp loginDate = null;
        try
        {
            db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, new String[] { COL_LAST_LOGIN_DATE },
                    null, null, null, null, null, null);
            if (cursor!=null && cursor.moveToFirst())
            {
                // Timestamp.valueOf throws IllegalArgumentException for null or malformed text.
                // The catch below logs it, and loginDate stays null.
                loginDate = Timestamp.valueOf(cursor.getString(0));
            }
        } catch (Exception e) {
            log.error("Unable to getCurrentReadingBook(), error:" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {}
            }
            if (db != null){
                try {
                    db.close();
                } catch (Exception e) {}
            }
        }
        return loginDate;
    }

    /**
     * Chooses one of four folder columns from itemType and itemFormat, then upserts folderId into
     * it.
     */
    public synchronized void updateLastDownloadedFolderId(String bookId, String itemType, String itemFormat, int folderId) {
	    SQLiteDatabase db = null;
	    try {
	        db = getWritableDatabase();
	        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	        String updateDate = sdf2.format(new Date());
            // This is the fallback column. Any pair not matched below, for example ("magazine",
            // "text") or the differently cased "Audio", writes to the audio-book column. A null
            // itemType throws inside the try, so nothing is written and only the error is logged.
            String columnName = COL_AUDIO_BOOK_FOLDER_ID;
            if (itemType.equals("book")) {
                if (itemFormat.equals("audio")) {
                    columnName = COL_AUDIO_BOOK_FOLDER_ID;
                } else if (itemFormat.equals("braille")) {
                    // Example: ("book", "braille") selects the braille-book column.
                    columnName = COL_BRAILLE_BOOK_FOLDER_ID;
                }
            } else if (itemType.equals("magazine")) {
                if (itemFormat.equals("audio")) {
                    columnName = COL_AUDIO_MAG_FOLDER_ID;
                } else if (itemFormat.equals("braille")) {
                    columnName = COL_BRAILLE_MAG_FOLDER_ID;
                }
            }
            
	        ContentValues values = new ContentValues();
	        // Only the chosen column and the update date change. The other three folder ids in the
	        // record keep their values.
	        values.put(columnName, folderId);
	        values.put(COL_UPDATE_DATE, updateDate);
	        int rowsUpdated = db.update(TABLE_NAME , values , null , null);
	        log.debug("updated row count:" + rowsUpdated);
        	if (rowsUpdated == 0) {
                log.debug("Record did not exist, so inserting..");
	        	db.insert(TABLE_NAME, null, values);
	        }
	    } catch (Exception e) {
	    	log.error("Unable to insert updateAudioBookReadingPos item, error:" + e.getMessage(), e);
	    } finally {
	        if (db != null) {
				try {
					db.close();
				} catch (Exception e) {}
            }
	    }
	}

	/**
	 * Returns null when the table is empty, the stored id is blank, or the query fails. Otherwise
	 * it returns the id, type and format last saved by updateCurrentReadingBook.
	 */
	public synchronized BardBook getCurrentReadingBook(){
		SQLiteDatabase db = null;
		BardBook book = null;
		try
		{
			db = getReadableDatabase();
			Cursor cursor = db.query(TABLE_NAME, columnNames,
					null, null, null, null, null, null);
			if (cursor!=null && cursor.moveToFirst())
			{
				book = getBook(cursor);
				if (book != null) {
	                log.debug("**** Current reading book -book.getBookId():"+book.getBookId());
	                log.debug("**** Current reading book -book.getItemType() :"+book.getItemType());
	                log.debug("**** Current reading book -book.getItemFormat():"+book.getItemFormat());
				}
			}
            cursor.close();
		} catch (Exception e) {
			log.error("Unable to getCurrentReadingBook(), error:" + e.getMessage(), e);
		} finally {
			if (db != null){
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return book;
	}
	
    /**
     * colName goes straight into the projection, so it should be one of the four public
     * folder-column constants; an unknown name makes the query throw, and -1 comes back.
     */
    public synchronized int getLastDownloadedFolderId(String colName){
        SQLiteDatabase db = null;
        // -1 is returned when there is no row or the query fails.
        int folderId = -1;
        try
        {
            db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[] { colName },
                    null, null, null, null, null, null);
            if (cursor!=null && cursor.moveToFirst())
            {
                folderId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to getCurrentReadingBook(), error:" + e.getMessage(), e);
        } finally {
            if (db != null){
                try {
                    db.close();
                } catch (Exception e) {}
            }
        }
        return folderId;
    }
	
	/**
	 * Reads the current cursor row in the order set by columnNames. An id that is null, empty or
	 * only whitespace yields null rather than a book with no id.
	 */
	private BardBook getBook(Cursor cursor) {
        String id = cursor.getString(0);
        log.debug("getBook() from cursor- bookId:" + id);
        if (id == null || id.trim().length() == 0) {
            log.debug("there is no current reading book.");
            return null;
        }
        BardBook book = new BardBook();
        book.setBookId(id);
        book.setItemType(cursor.getString(1));
        book.setItemFormat(cursor.getString(2));
        return book;
    }
	
}
