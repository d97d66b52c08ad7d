/*
 * Stores and loads one saved reading position per book id, type, format and facade flag in the
 * book_reading_info table that BaseDao creates. The two save methods each build a row from a
 * BookReadingInfo, stamp it with the current UTC time and insert it. The table's UNIQUE ... ON
 * CONFLICT REPLACE clause turns a second save for the same key into a replacement of the whole
 * row. getReadingPos reads the row back through columnNames, whose order fixes the cursor indexes
 * that getBookReadingInfo uses, and deleteReadingPos removes it. Each public method is
 * synchronized on the instance and opens and closes the database within the call.
 */
package gov.welbelio.nls.dtb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookReadingInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles saving and retrieving reading positions.
 * <p/>
 * Update the values in the book_reading_info table.
 */
public class BookReadingDao extends BaseDao {
    /**
     * Hides BaseDao's private field of the same name; both log under this class's simple name.
     */
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    //application tables
    private static final String TABLE_NAME = "book_reading_info";

    //application column names
    private static final String COL_BOOK_ID = "book_id";
    private static final String COL_BOOK_TYPE = "book_type";
    private static final String COL_BOOK_FORMAT = "book_format";
    private static final String COL_UPDATE_DATE = "update_date";
    private static final String COL_AUDIO_FILE_NAME = "audio_file_name";
    private static final String COL_POSITION_MS = "position_ms";
    private static final String COL_SMIL_FILE_NAME = "smil_file_name";
    private static final String COL_VOLUME_NUMBER = "volume_number";
    private static final String COL_PAGE_NUMBER = "page_number";
    private static final String COL_LINE_NUMBER = "line_number";
    private static final String COL_NAVIGATION_LEVEL = "navigation_level";
    private static final String COL_SKIPPABLE = "skippable";
    private static final String COL_SPEED = "speed";
    private static final String COL_TONE = "tone";
    private static final String COL_FACADE_BOOK = "facade_book";
    private static final String COL_ABSOLUTE_LINE = "absolute_line";
    private static final String COL_TIME_PER_CHAR = "time_per_char";
    /**
     * The order here is the cursor column order that getBookReadingInfo reads by index, so
     * inserting or reordering entries shifts every index there; skippable, speed and tone are not
     * listed, so they are never read back.
     */
    private static String[] columnNames = {COL_BOOK_ID, COL_BOOK_TYPE, COL_BOOK_FORMAT, COL_AUDIO_FILE_NAME, COL_POSITION_MS,
            COL_SMIL_FILE_NAME, COL_VOLUME_NUMBER, COL_PAGE_NUMBER, COL_LINE_NUMBER, COL_UPDATE_DATE,
            COL_NAVIGATION_LEVEL, COL_FACADE_BOOK, COL_ABSOLUTE_LINE, COL_TIME_PER_CHAR
    };

    public BookReadingDao(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /*
     * Saves the user's listening position for a particular audio book
     * */
    public synchronized void updateAudioBookReadingPos(BookReadingInfo bookReadingInfo) {
        // Synchronized on this DAO, which serializes saves made through the same instance but not
        // saves made through a separate instance.
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // Same text layout as SQLite's CURRENT_TIMESTAMP, which is also UTC, so explicit and
            // default update_date values compare consistently; a new formatter per call means no
            // formatter state is shared between calls.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String insertDate = sdf.format(new Date());

            //insert/update into book_reading_info table
            ContentValues values = new ContentValues();
            // Columns left out here (volume_number, page_number, line_number, absolute_line,
            // time_per_char) are not kept from an earlier row: a replacing insert deletes the old
            // row, so they become NULL.
            values.put(COL_BOOK_ID, bookReadingInfo.getBookId());
            values.put(COL_BOOK_TYPE, bookReadingInfo.getBookType());
            values.put(COL_BOOK_FORMAT, bookReadingInfo.getBookFormat());
            values.put(COL_AUDIO_FILE_NAME, bookReadingInfo.getAudioFileName());
            values.put(COL_POSITION_MS, bookReadingInfo.getPositionMS());
            values.put(COL_SMIL_FILE_NAME, bookReadingInfo.getSmilFileName());
            values.put(COL_NAVIGATION_LEVEL, bookReadingInfo.getNavigationLevel());
            values.put(COL_SKIPPABLE, (bookReadingInfo.isSkippable() ? 1 : 0));
            values.put(COL_SPEED, bookReadingInfo.getSpeed());
            values.put(COL_TONE, bookReadingInfo.getTone());
            values.put(COL_FACADE_BOOK, (bookReadingInfo.isFacadeBook() ? 1 : 0));

            values.put(COL_UPDATE_DATE, insertDate);

            // insertOrThrow reports a failed write by throwing, so the success
            // message below is logged only when the write succeeds.
            db.insertOrThrow(TABLE_NAME, null, values);

            log.debug("successfully updated the reading info for audio book:" + bookReadingInfo.getBookId());

        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller gets no sign that the position
            // was not saved.
            log.error("Unable to insert updateAudioBookReadingPos item, error:" + e.getMessage(), e);
        } finally {
            try {
                // Closing here ends the helper's shared connection, and the next call opens it
                // again; a failure while closing is ignored.
                if (db != null) db.close();
            } catch (Exception e1) {
            }
        }
    }

    /*
	 * Saves the user's reading position for a particular braille book
	 * */
    public synchronized void updateBrailleBookReadingPos(BookReadingInfo bookReadingInfo) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String insertDate = sdf.format(new Date());

            //insert/update into book_reading_info table
            ContentValues values = new ContentValues();
            // Here the audio columns audio_file_name, position_ms and smil_file_name become NULL
            // on replacement, and skippable, speed and tone fall back to their DDL default of 1.
            values.put(COL_BOOK_ID, bookReadingInfo.getBookId());
            values.put(COL_BOOK_TYPE, bookReadingInfo.getBookType());
            values.put(COL_BOOK_FORMAT, bookReadingInfo.getBookFormat());
            values.put(COL_VOLUME_NUMBER, bookReadingInfo.getVolumeNumber());
            values.put(COL_PAGE_NUMBER, bookReadingInfo.getPageNumber());
            values.put(COL_LINE_NUMBER, bookReadingInfo.getLineNumber());
            values.put(COL_FACADE_BOOK, false);  //braille books are always saved as non-facade books

            values.put(COL_UPDATE_DATE, insertDate);

            log.debug("***** navigation level:" + bookReadingInfo.getNavigationLevel());
            values.put(COL_NAVIGATION_LEVEL, bookReadingInfo.getNavigationLevel());

            values.put(COL_ABSOLUTE_LINE, bookReadingInfo.getAbsoluteLine());
            values.put(COL_TIME_PER_CHAR, bookReadingInfo.getTimePerChar());

            // Because facade_book is part of the UNIQUE key, a braille save replaces only the
            // non-facade row for the book's id, type and format.
            db.insertOrThrow(TABLE_NAME, null, values);

            log.debug("successfully updated the reading info for braille book:" + bookReadingInfo.getBookId());

        } catch (Exception e) {
            log.error("Unable to insert updateBrailleBookReadingPos item, error:" + e.getMessage(), e);
        } finally {
            try {
                if (db != null) db.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Returns null when no row matches or the query fails; String.valueOf turns a null argument
     * into the text "null" rather than binding SQL NULL.
     */
    public synchronized BookReadingInfo getReadingPos(String bookId, String bookType, String bookFormat, boolean isFacadeBook) {
        BookReadingInfo bookReadingInfo = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor c = db.query(TABLE_NAME, columnNames, COL_BOOK_ID + " = ? AND " + COL_BOOK_TYPE + " = ? AND "
                    + COL_BOOK_FORMAT + " = ? AND " + COL_FACADE_BOOK + " = ?", new String[]{String.valueOf(bookId), String.valueOf(bookType),
                    String.valueOf(bookFormat), (isFacadeBook ? String.valueOf(1) : String.valueOf(0))}, null, null, null, null);

            if (c != null) {
                // The UNIQUE key covers exactly the four WHERE columns, so at most one row can
                // match and the first row is the only one.
                if (c.moveToFirst()) {
                    bookReadingInfo = getBookReadingInfo(c);
                }
            }
            c.close();
        } catch (Exception e) {
            log.error("Unable to read current reading position, error:" + e.getMessage(), e);
        } finally {
            try {
                if (db != null) db.close();
            } catch (Exception e1) {
            }
        }

        return bookReadingInfo;
    }

    /*
	 * Deletes the saved reading position of a book
	 * */
    public synchronized void deleteReadingPos(String bookId, String bookType, String bookFormat, boolean isFacadeBook) {
        // The database is opened outside the try, so a failure to open reaches the caller, while a
        // failed delete is only logged.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_NAME, COL_BOOK_ID + " = ? AND " + COL_BOOK_TYPE + " = ? AND " + COL_BOOK_FORMAT + " = ? AND " + COL_FACADE_BOOK + " = ?", new String[]{bookId, bookType, bookFormat, (isFacadeBook ? String.valueOf(1) : String.valueOf(0))});
            log.debug("book reading info was deleted for book id: " + bookId);
        } catch (Exception e) {
            log.error("Unable to delete bookmark, error:" + e.getMessage(), e);
        } finally {
            try {
                db.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Reads by position in columnNames: index 9, update_date, is skipped, and fields for columns
     * not in that array are not set here.
     */
    private BookReadingInfo getBookReadingInfo(Cursor c) {
        BookReadingInfo bookReadingInfo = new BookReadingInfo();
        bookReadingInfo.setBookId(c.getString(0));
        bookReadingInfo.setBookType(c.getString(1));
        bookReadingInfo.setBookFormat(c.getString(2));
        bookReadingInfo.setAudioFileName(c.getString(3));
        bookReadingInfo.setPositionMS(c.getInt(4));
        bookReadingInfo.setSmilFileName(c.getString(5));
        bookReadingInfo.setVolumeNumber(c.getInt(6));
        bookReadingInfo.setPageNumber(c.getInt(7));
        bookReadingInfo.setLineNumber(c.getInt(8));
        bookReadingInfo.setNavigationLevel(c.getInt(10));
        // Any nonzero value counts as a facade book.
        bookReadingInfo.setFacadeBook(c.getInt(11) == 0 ? false : true);
        bookReadingInfo.setAbsoluteLine(c.getInt(12));
        bookReadingInfo.setTimePerChar(c.getInt(13));

        return bookReadingInfo;
    }
}
