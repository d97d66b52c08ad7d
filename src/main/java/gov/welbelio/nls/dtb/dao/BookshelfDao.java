/*
 * Keeps a tree of bookshelf entries in the SQLite table "bookshelf" and reads it back. Each row is
 * either a "Folder" or a "File", and file_parent_id points to its parent's file_id, with 0 meaning
 * the root. Rows are written from BookshelfItem objects through ContentValues and turned back into
 * items by getBookshelfItem, which reads the cursor by position and so depends on the order of
 * columnNames. Deleting rows records their book ids in "deleted_books", and adding a row with one
 * of those ids removes that record again. Most public methods are synchronized, open their own
 * database connection and close it in finally, and log and swallow errors, returning 0, -1, null,
 * an empty string or a partial or empty list instead.
 */
package gov.welbelio.nls.dtb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.exception.DBFullException;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookshelfItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the inherited getReadableDatabase and getWritableDatabase for every connection. A
 * method that calls another method of this class therefore opens and closes several connections in
 * turn.
 */
public class BookshelfDao extends BaseDao {
    /**
     * Only this table is named by a constant; the "deleted_books" and "book_reading_info" tables
     * are named inline where they are used.
     */
    private static final String TABLE_NAME = "bookshelf";

    /**
     * Primary key of a row. Updates, deletes and moves select rows by it, and FILE_PARENT_ID of
     * each child holds its parent's value. It is never put into ContentValues on insert, so the
     * database assigns it.
     */
    public static final String FILE_ID = "file_id";
    public static final String FILE_TYPE = "file_type";  //Folder or File
    public static final String FILE_NAME = "file_name";
    public static final String FILE_AUTHOR = "file_author";
    public static final String FILE_DISPLAY_ORDER = "file_display_order";
    public static final String FILE_PARENT_ID = "file_parent_id";
    /**
     * Read as a folder's own count in updateTotalBookCounts and checked above 0 by the root filter
     * in getFilesByParentId(int).
     */
    public static final String BOOK_COUNT = "book_count";
    public static final String BOOK_ID = "book_id";
    public static final String BOOK_TYPE = "book_type";
    public static final String BOOK_FORMAT = "book_format";
    public static final String BOOK_LOCATION = "book_location";
    /**
     * The two availability methods below write "Y" or "N" into this column.
     */
    public static final String IS_BOOK_AVAILABLE = "is_book_available";
    /**
     * Rewritten by updateTotalBookCounts as the folder's BOOK_COUNT plus the totals of all its
     * subfolders.
     */
    public static final String TOTAL_BOOK_COUNT = "total_book_count";
    public static final String BOOK_FORMAT_READING_TIME = "book_format_reading_time";
    public static final String BRAILLE_VOLUMES = "braille_volumes";
    public static final String FILE_DEFINITE_NAME = "file_definite_name";
    /**
     * None of the insert or update methods below write this column. It is only read back, and the
     * recent-activity query uses it when a book has no reading record.
     */
    public static final String FILE_DOWNLOAD_TIME = "file_download_time";
    public static final String BOOK_ANNOTATIONS = "book_annotations";
    public static final String BOOK_NARRATORS = "book_narrators";
    public static final String BOOK_SERIES = "book_series";
    public static final String BOOK_SUBJECTS = "book_subjects";
    public static final String MAGAZINE_ISSUE = "magazine_issue";

    /**
     * Logger named after the runtime class's simple name.
     */
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    /**
     * Needed by getFilesByParentId(int) to read the "show_me_value" preference and, with
     * getAllFilesByParentId, to resolve the localized root folder names.
     */
    public Context mContext;

    /**
     * Column order is a contract: getBookshelfItem reads index 0 as file_id, 1 as file_type and so
     * on through 21 as magazine_issue. The two raw recent-activity queries list their columns in
     * the same positions so that the same mapper can be used. Inserting or reordering a column
     * here requires the same change in getBookshelfItem and in both raw queries.
     */
    private static String[] columnNames = {
            FILE_ID,
            FILE_TYPE,
            FILE_NAME,
            FILE_AUTHOR,
            FILE_DISPLAY_ORDER,
            FILE_PARENT_ID,
            BOOK_COUNT,
            BOOK_ID,
            BOOK_TYPE,
            BOOK_FORMAT,
            BOOK_LOCATION,
            IS_BOOK_AVAILABLE,
            TOTAL_BOOK_COUNT,
            BOOK_FORMAT_READING_TIME,
            BRAILLE_VOLUMES,
            FILE_DEFINITE_NAME,
            FILE_DOWNLOAD_TIME,
            BOOK_ANNOTATIONS,
            BOOK_NARRATORS,
            BOOK_SERIES,
            BOOK_SUBJECTS,
            MAGAZINE_ISSUE
    };

    /**
     * Keeps the context for preference and resource lookups as well as passing it to BaseDao.
     */
    public BookshelfDao(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Builds the five fixed root folders in memory only; nothing is written here. They all have
     * parent 0 and display orders 1 to 5. Their names are the stored internal names that the
     * listing methods later swap for localized resource strings.
     */
    public List<BookshelfItem> getBookShelfRootCategories() {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();

        BookshelfItem audioBook = new BookshelfItem();
        audioBook.setFileName("Audio Books");
        audioBook.setBookCount(0);
        audioBook.setTotalBookCount(0);
        audioBook.setFormatReadingTime("0 minutes");
        audioBook.setFileDisplayOrder(1);
        audioBook.setFileParentId(0);
        audioBook.setFileType("Folder");
        audioBook.setBookFormat("audio");
        audioBook.setBookType("book");
        fileList.add(audioBook);

        BookshelfItem audioMag = new BookshelfItem();
        audioMag.setFileName("Audio Magazines");
        audioMag.setBookCount(0);
        audioMag.setTotalBookCount(0);
        audioMag.setFormatReadingTime("0 minutes");
        audioMag.setFileDisplayOrder(2);
        audioMag.setFileParentId(0);
        audioMag.setFileType("Folder");
        audioMag.setBookFormat("audio");
        audioMag.setBookType("magazine");
        fileList.add(audioMag);

        BookshelfItem brailleBook = new BookshelfItem();
        brailleBook.setFileName("Braille Books");
        brailleBook.setBookCount(0);
        brailleBook.setTotalBookCount(0);
        brailleBook.setFormatReadingTime("0 minutes");
        brailleBook.setFileDisplayOrder(3);
        brailleBook.setFileParentId(0);
        brailleBook.setFileType("Folder");
        brailleBook.setBookFormat("braille");
        brailleBook.setBookType("book");
        fileList.add(brailleBook);

        BookshelfItem brailleMag = new BookshelfItem();
        brailleMag.setFileName("Braille Magazines");
        brailleMag.setBookCount(0);
        brailleMag.setTotalBookCount(0);
        brailleMag.setFormatReadingTime("0 minutes");
        brailleMag.setFileDisplayOrder(4);
        brailleMag.setFileParentId(0);
        brailleMag.setFileType("Folder");
        brailleMag.setBookFormat("braille");
        brailleMag.setBookType("magazine");
        fileList.add(brailleMag);

        BookshelfItem userGuide = new BookshelfItem();
        userGuide.setFileName("User Guide");
        // A count of 1 makes this folder pass the root filter in getFilesByParentId(int) whatever
        // the show-me preference is, while the other four start at 0 and depend on the preference.
        userGuide.setBookCount(1);
        userGuide.setTotalBookCount(1);
        userGuide.setFormatReadingTime("0 minutes");
        userGuide.setFileDisplayOrder(5);
        userGuide.setFileParentId(0);
        userGuide.setFileType("Folder");
        userGuide.setBookFormat("audio");
        userGuide.setBookType("book");
        fileList.add(userGuide);

        return fileList;
    }

    /**
     * Seeds the table with the root folders through addFiles. Each row gets its file_id from the
     * database, and each child later added under a category refers to that id.
     */
    public synchronized void createInitialData() {
        log.debug("creating initial data.");
        List<BookshelfItem> files = getBookShelfRootCategories();
        if (!files.isEmpty()) {
            addFiles(files);
            log.debug("initial data in bookshelf table is created.");
        }
    }

    /**
     * Returns the file_id of the first direct child of parentId whose name equals pathPart
     * exactly, or -1 if there is none. Because it searches the list from getFilesByParentId(int),
     * at the root pathPart must match the localized display name, and folders removed by the
     * preference are not found.
     */
    public synchronized int getFileId(final int parentId, final String pathPart) {
        List<BookshelfItem> files = getFilesByParentId(parentId);
        for (BookshelfItem b : files) {
            if (b.getFileName().equals(pathPart)) {
                return b.getFileId();
            }
        }
        return -1;
    }

    /**
     * Same lookup as getFileId, but over getAllFilesByParentId, which skips the show-me filter.
     * Root names are still localized there, so root matches still compare against the resource
     * strings.
     */
    public synchronized int getOrgFileId(final int parentId, final String pathPart) {
        final List<BookshelfItem> files = getAllFilesByParentId(parentId);
        for (BookshelfItem b : files) {
            if (b.getFileName().equals(pathPart)) {
                return b.getFileId();
            }
        }
        return -1;
    }

    /**
     * Inserts one row from the item. A full database is logged and rethrown as DBFullException,
     * and any other exception is logged and swallowed. The flag decides whether the deleted_books
     * cleanup runs afterwards.
     */
    public synchronized void addFile(BookshelfItem file) {
        SQLiteDatabase db = null;
        boolean exceptionOccured = false;
        // FILE_ID and FILE_DOWNLOAD_TIME are not put, so the inserted row gets whatever the table
        // gives those columns.
        try {
            db = this.getWritableDatabase();
            log.debug("file display order:" + file.getFileDisplayOrder());
            ContentValues values = new ContentValues();
            values.put(FILE_TYPE, file.getFileType());
            values.put(FILE_NAME, file.getFileName());
            values.put(FILE_AUTHOR, file.getFileAuthor());
            values.put(FILE_DISPLAY_ORDER, file.getFileDisplayOrder());
            values.put(FILE_PARENT_ID, file.getFileParentId());
            values.put(BOOK_COUNT, file.getBookCount());
            values.put(BOOK_ID, file.getBookId());
            values.put(BOOK_TYPE, file.getBookType());
            values.put(BOOK_FORMAT, file.getBookFormat());
            values.put(BOOK_LOCATION, file.getBookLocation());
            values.put(IS_BOOK_AVAILABLE, file.getBookAvailableFlag());
            values.put(TOTAL_BOOK_COUNT, file.getTotalBookCount());
            values.put(BOOK_FORMAT_READING_TIME, file.getFormatReadingTime());
            values.put(BRAILLE_VOLUMES, file.getBrailleVolumes());
            values.put(FILE_DEFINITE_NAME, file.getFileDefiniteName());
            values.put(BOOK_ANNOTATIONS, file.getAnnotations());
            values.put(BOOK_NARRATORS, file.getNarrators());
            values.put(BOOK_SERIES, file.getSeries());
            values.put(BOOK_SUBJECTS, file.getSubjects());
            values.put(MAGAZINE_ISSUE, file.getIssue());

            db.insert(TABLE_NAME, null, values);
            log.debug("new file added successfully:" + file.getFileName());

        } catch (SQLiteFullException sqle) {
            // Setting the flag before the throw does not matter to the cleanup, because the throw
            // leaves the method. The finally block still closes the connection first.
            exceptionOccured = true;
            log.error("database is full:" + sqle.getMessage(), sqle);
            throw new DBFullException("Database is full.");

        } catch (Exception e) {
            exceptionOccured = true;
            log.error("Unable to insert bookshelf item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //do not throw this exception
                }
            }
        }
        // Runs after the connection is closed because removeDeleteBookEntry opens its own. For
        // example, re-adding book id X after deleteFile recorded it clears X from deleted_books,
        // so it is no longer reported as deleted.
        if (!exceptionOccured) {
            removeDeleteBookEntry(file.getBookId());
        }
    }

    /**
     * Inserts all items over one connection, one insert per item and with no enclosing
     * transaction. If an item fails with a general exception, the rows inserted before it stay and
     * the rest of the list is skipped. A full database still becomes DBFullException.
     */
    public synchronized void addFiles(List<BookshelfItem> files) {
        log.debug("******** *** addFiles() is called ****** ");

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            for (BookshelfItem file : files) {
                ContentValues values = new ContentValues();
                values.put(FILE_TYPE, file.getFileType());
                values.put(FILE_NAME, file.getFileName());
                values.put(FILE_AUTHOR, file.getFileAuthor());
                values.put(FILE_DISPLAY_ORDER, file.getFileDisplayOrder());
                values.put(FILE_PARENT_ID, file.getFileParentId());
                values.put(BOOK_COUNT, file.getBookCount());
                values.put(BOOK_ID, file.getBookId());
                values.put(BOOK_TYPE, file.getBookType());
                values.put(BOOK_FORMAT, file.getBookFormat());
                values.put(BOOK_LOCATION, file.getBookLocation());
                values.put(IS_BOOK_AVAILABLE, file.getBookAvailableFlag());
                values.put(TOTAL_BOOK_COUNT, file.getTotalBookCount());
                values.put(BOOK_FORMAT_READING_TIME, file.getFormatReadingTime());
                values.put(BRAILLE_VOLUMES, file.getBrailleVolumes());
                values.put(FILE_DEFINITE_NAME, file.getFileDefiniteName());
                values.put(BOOK_ANNOTATIONS, file.getAnnotations());
                values.put(BOOK_NARRATORS, file.getNarrators());
                values.put(BOOK_SERIES, file.getSeries());
                values.put(BOOK_SUBJECTS, file.getSubjects());
                values.put(MAGAZINE_ISSUE, file.getIssue());

                db.insert(TABLE_NAME, null, values);
                log.debug("new file added successfully:" + file.getFileName());
            }
        } catch (SQLiteFullException sqle) {
            log.error("database is full:" + sqle.getMessage(), sqle);
            throw new DBFullException("Database is full.");
        } catch (Exception e) {
            log.error("Unable to insert bookshelf item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //do not throw this exception
                }
            }
        }
        // Unlike addFile, this cleanup runs for every item even after a general exception was
        // caught. Only a DBFullException skips it.
        for (BookshelfItem file : files) {
            removeDeleteBookEntry(file.getBookId());
        }
    }

    /**
     * Maps the current cursor row to a new item purely by position. The cursor must therefore list
     * columns in columnNames order. In the raw recent-activity queries, positions 13 and 16 hold
     * the reading date and recent_activity, so those values land in formatReadingTime and
     * fileDownloadTime.
     */
    private BookshelfItem getBookshelfItem(Cursor cursor) {
        BookshelfItem file = new BookshelfItem();
        file.setFileId(cursor.getInt(0));
        file.setFileType(cursor.getString(1));
        file.setFileName(cursor.getString(2));
        file.setFileAuthor(cursor.getString(3));
        file.setFileDisplayOrder(cursor.getInt(4));
        file.setFileParentId(cursor.getInt(5));
        file.setBookCount(cursor.getInt(6));
        file.setBookId(cursor.getString(7));
        file.setBookType(cursor.getString(8));
        file.setBookFormat(cursor.getString(9));
        file.setBookLocation(cursor.getString(10));
        file.setBookAvailableFlag(cursor.getString(11));
        file.setTotalBookCount(cursor.getInt(12));
        file.setFormatReadingTime(cursor.getString(13));
        file.setBrailleVolumes(cursor.getString(14));
        file.setFileDefiniteName(cursor.getString(15));
        file.setFileDownloadTime(cursor.getString(16));
        file.setAnnotations(cursor.getString(17));
        file.setNarrators(cursor.getString(18));
        file.setSeries(cursor.getString(19));
        file.setSubjects(cursor.getString(20));
        file.setIssue(cursor.getString(21));
        return file;
    }

    /**
     * Returns the highest display order among the direct children of parentId. It returns 0 when
     * the query fails. Example: children with orders 1, 2 and 5 give 5.
     */
    public synchronized int getMaxDisplayOrder(int parentId) {
        int cnt = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT MAX(" + FILE_DISPLAY_ORDER + ") cnt FROM " + TABLE_NAME + " WHERE " + FILE_PARENT_ID + "= ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(parentId)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cnt = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            log.error("Unable to get bookshelf item, error:" + e.getMessage(), e);
        } finally {

            // Cursor and connection are closed in one try block, so if closing the cursor throws,
            // the connection is not closed.
            try {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            } catch (Exception e) {

            }

        }
        return cnt;
    }

    //only books under this folder.
    public synchronized int getBookCountWithinAFolder(int parentId) {
        int cnt = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT COUNT(*) cnt FROM " + TABLE_NAME + " WHERE " + FILE_PARENT_ID + " = ? AND " + FILE_TYPE + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(parentId), "File"});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cnt = cursor.getInt(0);
                }
            }
            // Sits inside the try, so the cursor is not closed when the query throws.
            cursor.close();

        } catch (Exception e) {
            log.error("Unable to get bookshelf item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return cnt;
    }

    /**
     * Counts every "File" row at any depth. The long from longForQuery is narrowed to int, and the
     * result is 0 on error.
     */
    public synchronized int getBookCount() {
        int cnt = 0;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            String query = "SELECT COUNT(*)  FROM " + TABLE_NAME + " WHERE " + FILE_TYPE + " = 'File' ";
            cnt = (int) DatabaseUtils.longForQuery(db, query, null);
            log.debug("*** getBookCount():" + cnt);
        } catch (Exception e) {
            log.error("Unable to get bookshelf item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return cnt;
    }

    /**
     * Looks a row up by its primary key. Returns null when no row matches or the query fails.
     */
    public synchronized BookshelfItem getFile(int fileId) {
        String whereClause = FILE_ID + "= ?";
        return getFile(String.valueOf(fileId), whereClause);
    }

    /**
     * Shared single-row lookup: key is bound as the only argument of whereClause, so the clause
     * must contain exactly one placeholder. Only the first matching row is returned. The result is
     * null when nothing matches or on error.
     */
    private BookshelfItem getFile(String key, String whereClause) {
        BookshelfItem file = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                    columnNames, whereClause, new String[]{String.valueOf(key)}, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    file = getBookshelfItem(cursor);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to get bookshelf item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return file;
    }

    /**
     * Matches the book id without regard to case by upper-casing both the column and the argument.
     * Type and format must match exactly. A null bookId throws inside the try, so the call logs
     * the error and returns null.
     */
    public synchronized BookshelfItem getBook(String bookId, String bookType, String bookFormat) {
        BookshelfItem file = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                    columnNames,
                    "UPPER(" + BOOK_ID + ") = ? AND " + BOOK_TYPE + " = ? AND " + BOOK_FORMAT + " = ?",
                    new String[]{bookId.toUpperCase(), bookType, bookFormat},
                    null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    file = getBookshelfItem(cursor);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to get bookshelf item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return file;
    }

    /**
     * Matches on book id alone, ignoring case. When several rows share the id, for example the
     * same title in two formats, the query has no ORDER BY, so which row is returned is not
     * defined.
     */
    public synchronized BookshelfItem getBook(String bookId) {
        BookshelfItem file = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                    columnNames,
                    "UPPER(" + BOOK_ID + ") = ? ",
                    new String[]{bookId.toUpperCase()},
                    null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    file = getBookshelfItem(cursor);
                }
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to get bookshelf item, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return file;
    }

    /**
     * Lists direct children sorted first by type and then by the given column. Because "File"
     * sorts before "Folder" ('i' comes before 'o'), books come before folders. sortColumnName is
     * pasted into ORDER BY rather than bound, so it must be a plain column name. This overload
     * neither filters nor localizes root names.
     */
    public synchronized List<BookshelfItem> getFilesByParentId(int parentId, String sortColumnName) {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();
        log.debug("getFilesByParentId:" + parentId);
        log.debug("sortColumnName:" + sortColumnName);
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            String orderBy = FILE_TYPE + " ASC , " + sortColumnName + " ASC";
            Cursor cursor = db.query(TABLE_NAME,
                                     columnNames,
                                     FILE_PARENT_ID + "= ?",
                                     new String[]{String.valueOf(parentId)},
                                     null,
                                     null,
                                     orderBy,
                                     null);
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    fileList.add(file);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id (sort) , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return fileList;
    }

    /**
     * Lists direct children of parentId with type "File" first, then "Folder", each group ordered
     * by most recent activity. Activity is the book's reading-info update_date, or its download
     * time when it has no reading record.
     */
    public synchronized List<BookshelfItem> getFilesByParentIdAndSortByRecentActivity(int parentId) {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();
        List<String> idList = new ArrayList<String>();
        log.debug("<getFilesByParentIdAndSortByRecentActivity>.getFilesByParentId:" + parentId);
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            // The LEFT JOIN keeps rows that have no reading record, with NULL reading columns. If
            // book_reading_info holds several rows for one book, the same bookshelf row comes back
            // more than once, which the loop below removes.
            String qry =
                    " SELECT A." + FILE_ID + " , " +
                            "A." + FILE_TYPE + " , " +
                            " A." + FILE_NAME + " , " +
                            " A." + FILE_AUTHOR + ", " +
                            " A." + FILE_DISPLAY_ORDER + ", " +
                            " A." + FILE_PARENT_ID + ", " +
                            " A." + BOOK_COUNT + ", " +
                            " A." + BOOK_ID + ", " +
                            " A." + BOOK_TYPE + ", " +
                            " A." + BOOK_FORMAT + ", " +
                            " A." + BOOK_LOCATION + ", " +
                            " A." + IS_BOOK_AVAILABLE + ", " +
                            " A." + TOTAL_BOOK_COUNT + ", " +
                            " B.update_date book_reading_time, " +
                            " A." + BRAILLE_VOLUMES + ", " +
                            " A." + FILE_DEFINITE_NAME + ", " +
                            " IFNULL(B.update_date, A." + FILE_DOWNLOAD_TIME + ") recent_activity, " +
                            " A." + BOOK_ANNOTATIONS + ", " +
                            " A." + BOOK_NARRATORS + ", " +
                            " A." + BOOK_SERIES + ", " +
                            " A." + BOOK_SUBJECTS + ", " +
                            " A." + MAGAZINE_ISSUE +
                            "  FROM " + TABLE_NAME +
                            " A LEFT JOIN book_reading_info B ON " +
                            " A." + BOOK_ID + " = B.book_id AND " +
                            " A." + BOOK_TYPE + " = B.book_type AND " +
                            " A." + BOOK_FORMAT + " = B.book_format  " +
                            " WHERE A." + FILE_PARENT_ID + " = ? " +
                            " ORDER BY A." + FILE_TYPE + " ASC, " +
                            "recent_activity DESC ";

            Cursor cursor = db.rawQuery(qry, new String[]{String.valueOf(parentId)});
            // Keeps only the first row for each book id; since rows arrive newest first, that is
            // the most recent activity. Folders are not de-duplicated. Two formats of the same
            // book id in one folder also collapse to one entry.
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    if (!file.getFileType().equals("Folder")) {
                        if (!idList.contains(file.getBookId())) {
                            idList.add(file.getBookId());//make sure each book is unique.
                            fileList.add(file);
                        }
                    } else {
                        fileList.add(file);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id (sort) , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return fileList;
    }

    /**
     * Lists every "File" row in the whole tree, once per book id, ordered by the book's last
     * reading update, newest first. It has no download-time fallback, so SQLite sorts unread books
     * (NULL reading date) after all read ones, in no defined order among themselves.
     */
    public synchronized List<BookshelfItem> getFilesSortByRecentActivity() {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();
        List<String> idList = new ArrayList<String>();
        log.debug("<getFilesSortByRecentActivity>.");
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            String qry =
                    " SELECT A." + FILE_ID + " , " +
                            "A." + FILE_TYPE + " , " +
                            " A." + FILE_NAME + " , " +
                            " A." + FILE_AUTHOR + ", " +
                            " A." + FILE_DISPLAY_ORDER + ", " +
                            " A." + FILE_PARENT_ID + ", " +
                            " A." + BOOK_COUNT + ", " +
                            " A." + BOOK_ID + ", " +
                            " A." + BOOK_TYPE + ", " +
                            " A." + BOOK_FORMAT + ", " +
                            " A." + BOOK_LOCATION + ", " +
                            " A." + IS_BOOK_AVAILABLE + ", " +
                            " A." + TOTAL_BOOK_COUNT + ", " +
                            " B.update_date book_reading_time, " +
                            " A." + BRAILLE_VOLUMES + ", " +
                            " A." + FILE_DEFINITE_NAME + ", " +
                            " IFNULL(B.update_date, A." + FILE_DOWNLOAD_TIME + ") recent_activity, " +
                            " A." + BOOK_ANNOTATIONS + ", " +
                            " A." + BOOK_NARRATORS + ", " +
                            " A." + BOOK_SERIES + ", " +
                            " A." + BOOK_SUBJECTS + ", " +
                            " A." + MAGAZINE_ISSUE +
                            "  FROM " + TABLE_NAME +
                            " A LEFT JOIN book_reading_info B ON " +
                            " A." + BOOK_ID + " = B.book_id AND " +
                            " A." + BOOK_TYPE + " = B.book_type AND " +
                            " A." + BOOK_FORMAT + " = B.book_format  " +
                            " WHERE A." + FILE_TYPE + " = ? " +
                            " ORDER BY book_reading_time DESC ";

            // The type is bound as an argument rather than written into the SQL.
            Cursor cursor = db.rawQuery(qry, new String[]{"File"});
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    if (!idList.contains(file.getBookId())) {
                        idList.add(file.getBookId());//make sure each book is unique.
                        fileList.add(file);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id (sort) , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return fileList;
    }

    /**
     * Lists direct children ordered by type only, so files come before folders. At the root it
     * applies the show-me preference and replaces the stored category names with localized
     * strings. Below the root, items are returned unchanged.
     */
    public synchronized List<BookshelfItem> getFilesByParentId(int parentId) {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();
        log.debug("getFilesByParentId()-parentID:" + parentId);
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                    columnNames,
                    FILE_PARENT_ID + "= ?",
                    new String[]{String.valueOf(parentId)},
                    null,
                    null,
                    FILE_TYPE + " ASC ",
                    null);
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    fileList.add(file);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }

        // Filter pass over the rows read above. Rows that are kept are renamed in place, so the
        // items in fileList change too.
        List<BookshelfItem> newFileList = new ArrayList<BookshelfItem>();
        for (BookshelfItem b : fileList) {
            boolean addFlag = false;
            // Example: with "Audio only" set, an empty "Braille Books" root folder is dropped, but
            // the same folder with a book count of 3 stays. A preference value that matches none
            // of the three strings leaves addFlag false, which drops every empty root folder.
            if (parentId != 0 || b.getBookCount() > 0) { //only empty root folders are filtered
                addFlag = true;
            } else {
                //check show me preference
                String showme = PreferenceConnector.readString(mContext, "show_me_value", "Both audio and braille");
                if (showme.equalsIgnoreCase("Both audio and braille")) {
                    addFlag = true;
                } else if (showme.equalsIgnoreCase("Audio only")) {
                    if (b.getBookFormat() != null && b.getBookFormat().equalsIgnoreCase("audio")) {
                        addFlag = true;
                    }
                } else if (showme.equalsIgnoreCase("Braille only")) {
                    if (b.getBookFormat() != null && b.getBookFormat().equalsIgnoreCase("braille")) {
                        addFlag = true;
                    }
                }
                //end of showme
            }

            if (addFlag) {
                //change the REAL Display names to USER style at this level, only for top level
                if (parentId == 0) {
                    switch (b.getFileName()) {
                        case "Audio Books": {
                            b.setFileName(mContext.getString(R.string.Audio_Books));
                            break;
                        }
                        case "Audio Magazines": {
                            b.setFileName(mContext.getString(R.string.Audio_Magazines));
                            break;
                        }
                        case "Braille Books": {
                            b.setFileName(mContext.getString(R.string.Braille_Books));
                            break;
                        }
                        case "Braille Magazines": {
                            b.setFileName(mContext.getString(R.string.Braille_Magazines));
                            break;
                        }
                        case "User Guide": {
                            b.setFileName(mContext.getString(R.string.User_Guide));
                            break;
                        }
                    }
                }
                newFileList.add(b);
            }
        }

        // In that fallback, no item was renamed, because renaming runs only on kept items. The
        // caller then sees the stored English names.
        if (newFileList.size() == 0) {
            //the preference filtered out everything, fall back to the unfiltered list
            return fileList;
        } else {
            return newFileList;
        }
    }

    /**
     * Same query as getFilesByParentId(int), without the show-me filter. Root items are still
     * renamed to the localized strings as they are read.
     */
    public synchronized List<BookshelfItem> getAllFilesByParentId(int parentId) {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();
        log.debug("getFilesByParentId()-parentID:" + parentId);
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME,
                                     columnNames,
                                     FILE_PARENT_ID + "= ?",
                                     new String[]{String.valueOf(parentId)},
                                     null,
                                     null,
                                     FILE_TYPE + " ASC ",
                                     null);
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    if (parentId == 0) {
                        switch (file.getFileName()) {
                            case "Audio Books": {
                                file.setFileName(mContext.getString(R.string.Audio_Books));
                                break;
                            }
                            case "Audio Magazines": {
                                file.setFileName(mContext.getString(R.string.Audio_Magazines));
                                break;
                            }
                            case "Braille Books": {
                                file.setFileName(mContext.getString(R.string.Braille_Books));
                                break;
                            }
                            case "Braille Magazines": {
                                file.setFileName(mContext.getString(R.string.Braille_Magazines));
                                break;
                            }
                            case "User Guide": {
                                file.setFileName(mContext.getString(R.string.User_Guide));
                                break;
                            }
                        }
                    }
                    fileList.add(file);
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return fileList;
    }

    /**
     * Returns every "File" row at any depth, in no defined order, or an empty list on error.
     */
    public synchronized List<BookshelfItem> getAllBooks() {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();
        log.debug("getAllBooks()  is called.");
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                                     columnNames,
                                     FILE_TYPE + "= ?",
                                     new String[]{"File"},
                                     null,
                                     null,
                                     null,
                                     null);
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    fileList.add(file);
                } while (cursor.moveToNext());
            }
            cursor.close();

            log.debug("number of books in bookshelf:" + fileList.size());

        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return fileList;
    }

    /**
     * Writes a subset of columns for every row to the debug log. It returns nothing and changes
     * nothing.
     */
    public synchronized void printBookshelf() {
        log.debug("**** bookshelf print ****");
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                    new String[]{BOOK_ID, BOOK_TYPE, BOOK_FORMAT, BOOK_LOCATION, IS_BOOK_AVAILABLE, FILE_ID, FILE_TYPE, FILE_NAME, FILE_PARENT_ID},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                do {

                    log.debug("BOOK_ID:" + cursor.getString(0));
                    log.debug("BOOK_TYPE:" + cursor.getString(1));
                    log.debug("BOOK_FORMAT:" + cursor.getString(2));
                    log.debug("BOOK_LOCATION:" + cursor.getString(3));
                    log.debug("IS_BOOK_AVAILABLE:" + cursor.getString(4));
                    log.debug("FILE_ID:" + cursor.getInt(5));
                    log.debug("FILE_TYPE:" + cursor.getString(6));
                    log.debug("FILE_NAME:" + cursor.getString(7));
                    log.debug("FILE_PARENT_ID:" + cursor.getInt(8));


                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        log.debug("**** bookshelf print end ****");
    }

    /**
     * Returns the book_id of every "File" row. Duplicates are kept, and a null id is added as
     * null. The debug message at the start is shared with getAllBooks.
     */
    public synchronized List<String> getAllBookIds() {
        List<String> bookList = new ArrayList<String>();
        log.debug("getAllBooks()  is called.");
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                                     new String[]{BOOK_ID},
                                     FILE_TYPE + "= ?",
                                     new String[]{"File"},
                                     null,
                                     null,
                                     null,
                                     null);
            if (cursor.moveToFirst()) {
                do {
                    String bookId = cursor.getString(0);
                    bookList.add(bookId);
                } while (cursor.moveToNext());
            }
            cursor.close();

            log.debug("number of book-ids in bookshelf:" + bookList.size());

        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return bookList;
    }

    /**
     * Returns the direct child folders of parentId in no defined order. Names are not localized
     * and nothing is filtered, so the items carry stored values and can be written back with
     * updateFile.
     */
    public synchronized List<BookshelfItem> getFoldersByParentId(int parentId) {
        List<BookshelfItem> fileList = new ArrayList<BookshelfItem>();
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            // The folder type is written into the SQL as a literal, and only the parent id is
            // bound.
            Cursor cursor = db.query(TABLE_NAME,
                                     columnNames,
                                     FILE_PARENT_ID + "= ? AND " + FILE_TYPE + "=" + "'Folder'",
                                     new String[]{String.valueOf(parentId)},
                                     null,
                                     null,
                                     null,
                                     null);
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    fileList.add(file);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return fileList;
    }


    /**
     * Overwrites every mapped column of the row whose FILE_ID equals the item's id, using the
     * item's current field values. Items from the root listings carry localized names, and items
     * from the recent-activity queries carry a reading date in formatReadingTime; those values
     * would be stored as they are. FILE_DOWNLOAD_TIME is left untouched.
     */
    public synchronized int updateFile(BookshelfItem file) {
        SQLiteDatabase db = null;
        int affected = 0;
        try {
            log.debug("updating the book status " + file.getBookId());
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FILE_TYPE, file.getFileType());
            values.put(FILE_NAME, file.getFileName());
            values.put(FILE_AUTHOR, file.getFileAuthor());
            values.put(FILE_DISPLAY_ORDER, file.getFileDisplayOrder());
            values.put(FILE_PARENT_ID, file.getFileParentId());
            values.put(BOOK_COUNT, file.getBookCount());
            values.put(BOOK_ID, file.getBookId());
            values.put(BOOK_TYPE, file.getBookType());
            values.put(BOOK_FORMAT, file.getBookFormat());
            values.put(BOOK_LOCATION, file.getBookLocation());
            values.put(IS_BOOK_AVAILABLE, file.getBookAvailableFlag());
            values.put(TOTAL_BOOK_COUNT, file.getTotalBookCount());
            values.put(BOOK_FORMAT_READING_TIME, file.getFormatReadingTime());
            values.put(BRAILLE_VOLUMES, file.getBrailleVolumes());
            values.put(FILE_DEFINITE_NAME, file.getFileDefiniteName());
            values.put(BOOK_ANNOTATIONS, file.getAnnotations());
            values.put(BOOK_NARRATORS, file.getNarrators());
            values.put(BOOK_SERIES, file.getSeries());
            values.put(BOOK_SUBJECTS, file.getSubjects());
            values.put(MAGAZINE_ISSUE, file.getIssue());

            // The id is an int concatenated into the clause, and the return value is the number of
            // rows changed: 1 for an existing id, 0 for none.
            affected = db.update(TABLE_NAME, values, FILE_ID + " = " + file.getFileId(), null);

        } catch (Exception e) {
            log.error("Unable to  updateFile  , error:" + e.getMessage(), e);
            // Returning from the catch still runs the finally block, so the connection is closed.
            return 0;
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return affected;
    }

    /**
     * Looks the book up by exact, case-sensitive BOOK_ID, unlike getBook, and sets only the first
     * matching row to "Y". Returns the count from updateFile, 0 when the id is not found, and -1
     * only if an exception reaches this method.
     */
    public synchronized int updateToAvailable(String bookId) {
        try {
            // Goes through the private getFile, so the lookup opens and closes its own connection
            // before updateFile opens another.
            BookshelfItem b = getFile(bookId, BOOK_ID + "= ?");
            if (b != null) {
                log.debug("Found the book, updating status to Y");
                b.setBookAvailableFlag("Y");
                return updateFile(b);
            } else {
                log.debug("did not find the book. for bookID:" + bookId);
                return 0;
            }
        } catch (Exception e) {
            log.error("failed to update the book status. bookId: " + bookId, e);
            return -1;
        }

    }


    /**
     * Same lookup as updateToAvailable but sets "N". It returns 0 both when the id is not found
     * and when a NumberFormatException is caught.
     */
    public synchronized int updateToNOTAvailable(String bookId) {

        try {

            BookshelfItem b = getFile(bookId, BOOK_ID + "= ?");
            if (b != null) {
                b.setBookAvailableFlag("N");
                return updateFile(b);
            }

        } catch (NumberFormatException nfe) {
            log.error("Received a BookID which is non-numeric: " + bookId, nfe);
        }

        return 0;
    }

    /**
     * Moves each id under parentId and numbers the moved rows consecutively after
     * displayOrderStart, in array order. Example: start 4 with ids {7, 9, 12} gives display orders
     * 5, 6 and 7. There is no transaction, so a failure leaves earlier rows moved. Book counts are
     * not recalculated here.
     */
    public synchronized void moveFiles(int[] ids, int parentId, int displayOrderStart) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            for (int i = 0; i < ids.length; i++) {
                ContentValues values = new ContentValues();
                values.put(FILE_PARENT_ID, parentId);
                values.put(FILE_DISPLAY_ORDER, (displayOrderStart + i + 1));

                db.update(TABLE_NAME, values, FILE_ID + " = " + ids[i], null);
            }
            log.debug("successfully moved files to " + parentId);

        } catch (Exception e) {
            log.error("Unable to  updateFile  , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }


    /**
     * Deletes exactly the listed rows, one statement each, without touching their children or
     * deleted_books; deleteFile supplies the full list. A null or empty list still opens and
     * closes a connection.
     */
    public synchronized void deleteFileWithIds(List<Integer> fileIdList) {

        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            if (fileIdList != null && fileIdList.size() > 0) {

                for (Integer id : fileIdList) {
                    db.delete(TABLE_NAME, FILE_ID + " = ?", new String[]{String.valueOf(id)});
                    log.debug("file " + id + " is deleted.");
                }


            }

        } catch (Exception e) {
            log.error("Unable to  deleteFileWithIds  , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }

    }


    /**
     * Records each id through a separate call, so each id gets its own connection. A null list is
     * ignored.
     */
    public synchronized void createDeleteBookEntrys(List<String> deletedBookIdList) {
        if (deletedBookIdList != null) {
            for (String b : deletedBookIdList) {
                createDeleteBookEntry(b);
            }
        }
    }


    /**
     * Inserts only the book_id column into deleted_books. Failures are logged and swallowed.
     */
    public synchronized void createDeleteBookEntry(String bookId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            log.debug("deleted book id:" + bookId);
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            db.insert("deleted_books", null, values);
            log.debug("deleted book entry added successfully.");

        } catch (Exception e) {
            log.error("Unable to insert into deleted_book table, error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //do not throw this exception
                }
            }
        }

    }

    /**
     * Reads the single deleted_books row with the earliest deleted_date. The method's initial
     * empty string is returned when the table is empty or the query fails.
     */
    public synchronized String getOldestDeletedBook() {
        String bookId = "";
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            Cursor cursor = db.query("deleted_books",
                                     new String[]{
                                             "book_id"
                                     },
                                     null,
                                     null,
                                     null,
                                     null,
                                     " deleted_date asc ",
                                     "1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    bookId = cursor.getString(0);
                }
            }
            cursor.close();

        } catch (Exception e) {
            log.error("Unable to get bookshelf items by parent id (sort) , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        log.debug("oldest deleted book id:" + bookId);
        return bookId;
    }

    /**
     * Deletes every deleted_books row carrying this id. addFile and addFiles call it after
     * inserting.
     */
    public synchronized void removeDeleteBookEntry(String bookId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete("deleted_books", "book_id = ?", new String[]{bookId});
            log.debug("bookId " + bookId + " is removed from deleted_books table.");

        } catch (Exception e) {
            log.error("Unable to  removeDeleteBookEntry  , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }

    }


    /**
     * Deletes a row and, when it is a folder, all its descendants, then records the book ids of
     * everything deleted in deleted_books. Rows are deleted before the ids are recorded.
     */
    public synchronized void deleteFile(BookshelfItem file) {
        try {
            List<Integer> fileIdList = new ArrayList<Integer>();
            List<String> deletedBookIdList = new ArrayList<String>();
            log.debug("file or folder id:" + file.getFileId());
            if (file.getFileType().equalsIgnoreCase("Folder")) {
                List<BookshelfItem> childList = getFilesByParentId(file.getFileId());

                // The bound is re-read on each pass, so children appended by earlier passes are
                // visited too, giving a breadth-first walk of the whole subtree. Example: folder A
                // holds folder B, which holds book X; pass 0 visits B and appends X, pass 1 visits
                // X and finds nothing, and the loop ends with [B, X].
                for (int i = 0; i < childList.size(); i++) {
                    BookshelfItem tmp = childList.get(i);
                    // Uses getFilesByParentId(int), which filters and renames only at parent 0. A
                    // descendant never has parent 0, so every descendant is collected.
                    childList.addAll(getFilesByParentId(tmp.getFileId()));


                }
                for (int j = 0; j < childList.size(); j++) {
                    fileIdList.add(childList.get(j).getFileId());
                    // Rows without a book id, such as folders, add their file id but no
                    // deleted_books entry.
                    if (childList.get(j).getBookId() != null && childList.get(j).getBookId().length() > 0) {
                        deletedBookIdList.add(childList.get(j).getBookId());
                    }
                }
            }

            fileIdList.add(file.getFileId());
            // The item itself is deleted last in the list and recorded like any descendant.
            if (file.getBookId() != null && file.getBookId().length() > 0) {
                deletedBookIdList.add(file.getBookId());
            }

            deleteFileWithIds(fileIdList);
            createDeleteBookEntrys(deletedBookIdList);
        } catch (Exception e) {
            log.error("Unable to  deleteFile  , error:" + e.getMessage(), e);
        }
    }

    /**
     * Returns the direct child folders of parentId. "IN (?)" with one bound value acts as an
     * equality test, and the type check in the loop ignores case.
     */
    public synchronized List<BookshelfItem> getFolderForRename(int parentId) {
        List<BookshelfItem> folderList = new ArrayList<BookshelfItem>();
        List<BookshelfItem> childList = new ArrayList<BookshelfItem>();
        SQLiteDatabase db = null;
        try {
            // A writable connection is opened although this method only reads.
            db = this.getWritableDatabase();
            Cursor cursor = db.query(TABLE_NAME,
                                     columnNames,
                                     FILE_PARENT_ID + " IN (?)",
                                     new String[]{String.valueOf(parentId)},
                                     null,
                                     null,
                                     null,
                                     null);
            if (cursor.moveToFirst()) {
                do {
                    BookshelfItem file = getBookshelfItem(cursor);
                    childList.add(file);
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (int i = 0; i < childList.size(); i++) {
                BookshelfItem file = childList.get(i);
                if (file.getFileType().equalsIgnoreCase("Folder")) {
                    folderList.add(file);
                }
            }

        } catch (Exception e) {
            log.error("Unable to  getFolderForRename  , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return folderList;

    }


    /**
     * Writes each item's own field values back to its own row: moveUp's values go to moveUp's id
     * and current's go to current's id. The positions are exchanged only if the caller has already
     * swapped the display orders in the two objects. BOOK_TYPE, BOOK_FORMAT, BOOK_LOCATION and
     * IS_BOOK_AVAILABLE are not written and keep their stored values.
     */
    public synchronized void moveUpByPosition(BookshelfItem current, BookshelfItem moveUp) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            ContentValues value1 = new ContentValues();
            value1.put(FILE_TYPE, moveUp.getFileType());
            value1.put(FILE_NAME, moveUp.getFileName());
            value1.put(FILE_AUTHOR, moveUp.getFileAuthor());
            value1.put(FILE_DISPLAY_ORDER, moveUp.getFileDisplayOrder());
            value1.put(FILE_PARENT_ID, moveUp.getFileParentId());
            value1.put(BOOK_COUNT, moveUp.getBookCount());
            value1.put(TOTAL_BOOK_COUNT, moveUp.getTotalBookCount());
            value1.put(BOOK_FORMAT_READING_TIME, moveUp.getFormatReadingTime());
            value1.put(BOOK_ID, moveUp.getBookId());
            value1.put(BRAILLE_VOLUMES, moveUp.getBrailleVolumes());
            value1.put(FILE_DEFINITE_NAME, moveUp.getFileDefiniteName());
            value1.put(BOOK_ANNOTATIONS, moveUp.getAnnotations());
            value1.put(BOOK_NARRATORS, moveUp.getNarrators());
            value1.put(BOOK_SERIES, moveUp.getSeries());
            value1.put(BOOK_SUBJECTS, moveUp.getSubjects());
            value1.put(MAGAZINE_ISSUE, moveUp.getIssue());

            ContentValues value2 = new ContentValues();
            value2.put(FILE_TYPE, current.getFileType());
            value2.put(FILE_NAME, current.getFileName());
            value2.put(FILE_AUTHOR, current.getFileAuthor());
            value2.put(FILE_DISPLAY_ORDER, current.getFileDisplayOrder());
            value2.put(FILE_PARENT_ID, current.getFileParentId());
            value2.put(BOOK_COUNT, current.getBookCount());
            value2.put(TOTAL_BOOK_COUNT, current.getTotalBookCount());
            value2.put(BOOK_FORMAT_READING_TIME, current.getFormatReadingTime());
            value2.put(BOOK_ID, current.getBookId());
            value2.put(BRAILLE_VOLUMES, current.getBrailleVolumes());
            value2.put(FILE_DEFINITE_NAME, current.getFileDefiniteName());
            value2.put(BOOK_ANNOTATIONS, current.getAnnotations());
            value2.put(BOOK_NARRATORS, current.getNarrators());
            value2.put(BOOK_SERIES, current.getSeries());
            value2.put(BOOK_SUBJECTS, current.getSubjects());
            value2.put(MAGAZINE_ISSUE, current.getIssue());

            // The two updates run without a transaction, so a failure after the first leaves only
            // moveUp's row changed.
            db.update(TABLE_NAME, value1, FILE_ID + " = " + moveUp.getFileId(), null);
            db.update(TABLE_NAME, value2, FILE_ID + " = " + current.getFileId(), null);
            log.debug("successfully swapped the positions.");

        } catch (Exception e) {
            log.error("Unable to  moveUpByPosition  , error:" + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }

    }

    /**
     * Recursively sets each folder's TOTAL_BOOK_COUNT to its own BOOK_COUNT plus the totals of its
     * subfolders, and returns that total. With a null parent it starts from the root folders and
     * returns their sum without writing any root row. Example: folder A with count 2 and
     * subfolders B (1) and C (3), neither with subfolders, gets a total of 2 + 1 + 3 = 6.
     */
    public synchronized int updateTotalBookCounts(BookshelfItem parent) {
        int totalCount = 0;

        List<BookshelfItem> folders;
        // At the top level no row holds the whole shelf, so the sum starts from 0 instead of from
        // a BOOK_COUNT.
        if (parent == null) {
            folders = getFoldersByParentId(0);
        } else {
            totalCount = parent.getBookCount();
            folders = getFoldersByParentId(parent.getFileId());
        }
        if (parent != null)
            log.debug("updateTotalBookCounts: folder: " + parent.getFileName() + " has " + folders.size() + " direct child folder(s)");

        // Children are finished first, so each subfolder's total is written before the parent sums
        // it. Each level issues its own folder query.
        for (BookshelfItem f : folders) {
            totalCount += updateTotalBookCounts(f);
        }

        if (parent != null) {
            log.debug("updateTotalBookCounts: folder: " + parent.getFileName() + ", totalCount: " + totalCount);
            //update this parent FOLDER total count.
            if (totalCount != parent.getTotalBookCount()) {
                log.debug("updateTotalBookCounts: need update, updating...");
                parent.setTotalBookCount(totalCount);
                updateFile(parent);
            }
        }

        return totalCount;
    }


}
