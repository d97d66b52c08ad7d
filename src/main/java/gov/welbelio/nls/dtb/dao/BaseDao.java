/*
 * Defines the single SQLite database that every DAO subclass opens through SQLiteOpenHelper, using
 * the name and version held here. When no database file exists the helper calls onCreate, which
 * runs the eight CREATE TABLE statements built by the private DDL methods. When the stored version
 * is lower than DATABASE_VERSION the helper calls onUpgrade. onUpgrade either adds the columns
 * introduced since version 74 by falling through a switch, or, for older databases, drops every
 * table and rebuilds it through onCreate. execAlter lets a column add pass when the column is
 * already present, while any other failure stops the upgrade.
 */
package gov.welbelio.nls.dtb.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import gov.welbelio.nls.dtb.log.Log4jHelper;

/**
 * Base class of the Dao classes.
 * Creates and upgrades the database tables.
 */
public abstract class BaseDao extends SQLiteOpenHelper {
    /**
     * Named after the runtime class, so code in this class logs under the subclass name, e.g.
     * BookReadingDao; a subclass that declares its own log field leaves this one to BaseDao's
     * methods.
     */
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    /**
     * Every subclass passes this same file name, so all DAOs read and write one shared database.
     */
    private static final String DATABASE_NAME = "nls-dtb.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
     * next open, so each increase needs a matching case at the end of the switch and the same
     * column in the DDL method that new installs run.
     */
    private static final int DATABASE_VERSION = 81;

    /**
     * Instance constants for subclasses; they must stay equal to the table names used in the DDL
     * strings and DROP statements here.
     */
    protected final String BOOKDOWNLOAD_TABLE_NAME = "bookdownload";
    protected final String BOOKPLAYSTATE_TABLE_NAME = "bookplaystate";

    public BaseDao(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each DDL uses CREATE TABLE IF NOT EXISTS, so a table that is already there is left
        // untouched with its data; the same sequence rebuilds the schema after the drops in
        // onUpgrade.
        db.execSQL(getBookmarkDDL());
        log.debug("bookmark table is created.");
        db.execSQL(getBrailleBookmarkDDL());
        log.debug("braille_bookmark table is created.");
        db.execSQL(getBookshelfDDL());
        log.debug("bookshelf table is created.");
        db.execSQL(getBookReadingInfoDDL());
        log.debug("book_reading_info table is created.");
        db.execSQL(getUserActivityDDL());
        log.debug("user_activity table is created.");
        db.execSQL(getBookdownloadDDL());
        log.debug("bookdownload table is created.");
        db.execSQL(getBookplaystateDDL());
        log.debug("bookplaystate table is created.");
        db.execSQL(getDeletedBooksDDL());
        log.debug("deleted_books table is created.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        log.debug("**** onUpgrade() is called **** ");
        // Only databases at version 74 or later are migrated in place; anything older takes the
        // else branch and loses its data.
        if (oldVersion >= 74 && oldVersion < newVersion) {
            try {
                //the break was intentionally left off.
                switch (oldVersion) {
                    // Entry is at the stored version and each case falls into the next, so every
                    // step from there to the end runs: e.g. upgrading 78 to 81 adds book_series
                    // and book_subjects, then the three bookdownload columns, then magazine_issue.
                    case 74:
                        log.debug("**** onUpgrade() updating bookshelf table **** ");
                        // Routed through execAlter so a column that already exists is skipped
                        // instead of ending the upgrade; any other SQLite error still propagates
                        // to the outer catch.
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN book_format_reading_time VARCHAR");
                    case 75:
                        log.debug("**** onUpgrade() updating bookshelf table **** ");
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN braille_volumes VARCHAR");
                    case 76:
                        log.debug("**** onUpgrade() updating book_reading_info table **** ");
                        // Unlike the other steps, these run plain execSQL inside a catch that
                        // discards every exception, so nothing from this step reaches the outer
                        // catch.
                        try {
                            db.execSQL("ALTER TABLE book_reading_info ADD COLUMN absolute_line VARCHAR");
                            db.execSQL("ALTER TABLE book_reading_info ADD COLUMN time_per_char VARCHAR");
                        }
                        catch (Exception e) {
                            //ignore failures adding these columns, e.g. when they already exist
                        }
                    case 77:
                        log.debug("**** onUpgrade() updating bookshelf table **** ");
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN file_definite_name VARCHAR");
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN book_annotations VARCHAR");
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN book_narrators VARCHAR");
                    case 78:
                        log.debug("**** onUpgrade() updating bookshelf table **** ");
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN book_series VARCHAR");
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN book_subjects VARCHAR");
                    case 79:
                        log.debug("**** onUpgrade() updating bookdownload table **** ");
                        execAlter(db, "ALTER TABLE bookdownload ADD COLUMN wish_list VARCHAR");
                        execAlter(db, "ALTER TABLE bookdownload ADD COLUMN item_url VARCHAR");
                        execAlter(db, "ALTER TABLE bookdownload ADD COLUMN url_expires_utc VARCHAR");
                    // Last step; a database stored at version 80 gets only this column on its way
                    // to 81.
                    case 80:
                        log.debug("**** onUpgrade() updating bookshelf table **** ");
                        execAlter(db, "ALTER TABLE bookshelf ADD COLUMN magazine_issue VARCHAR");
                }
            } catch (RuntimeException e1) {
                //a failed step is rethrown so the upgrade is rolled back and the version is not recorded.
                log.debug("**** onUpgrade() failed: " + e1.getMessage());
                throw e1;
            }
        } else {
            // Removes all eight tables, bookdownload and bookplaystate included, before recreating
            // them empty; IF EXISTS tolerates a table the old schema never had.
            db.execSQL("DROP TABLE IF EXISTS bookmark ");
            db.execSQL("DROP TABLE IF EXISTS braille_bookmark ");
            db.execSQL("DROP TABLE IF EXISTS bookshelf ");
            db.execSQL("DROP TABLE IF EXISTS book_reading_info ");
            db.execSQL("DROP TABLE IF EXISTS user_activity ");
            db.execSQL("DROP TABLE IF EXISTS bookdownload ");
            db.execSQL("DROP TABLE IF EXISTS deleted_books ");
            db.execSQL("DROP TABLE IF EXISTS bookplaystate ");

            // Calls the overridable onCreate, so a subclass override runs here as well
            // (BookReadingDao's only delegates back to this one).
            this.onCreate(db);
        }
    }

    /**
     * Runs one ALTER statement and swallows only SQLite's duplicate-column error, matched by
     * message text; a null message or any other error is rethrown, so onUpgrade's catch logs and
     * rethrows it.
     */
    private void execAlter(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            String msg = e.getMessage();
            if (msg == null || !msg.contains("duplicate column name")) {
                throw e;
            }
            log.debug("column already exists: " + sql);
        }
    }

    /**
     * The statement is built by concatenation, so each piece relies on its own leading or trailing
     * spaces; "NOT " followed by " NULL" still reads as NOT NULL.
     */
    private String getBookReadingInfoDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS book_reading_info ( ");
        sb.append("  _id INTEGER PRIMARY KEY AUTOINCREMENT NOT ");
        sb.append(" NULL, ");
        sb.append("book_id VARCHAR NOT NULL, ");
        sb.append(" book_type VARCHAR NOT NULL, ");
        sb.append(" book_format VARCHAR NOT NULL, ");
        sb.append(" audio_file_name VARCHAR, ");
        sb.append(" position_ms INTEGER, "); //audio position
        sb.append(" smil_file_name VARCHAR, ");
        sb.append(" navigation_level INTEGER NOT NULL DEFAULT 0, ");
        sb.append(" skippable INTEGER NOT NULL DEFAULT 1, "); //1=true, 0=false
        sb.append("   speed INTEGER NOT NULL DEFAULT 1, "); //audio player speed
        sb.append("   tone INTEGER NOT NULL DEFAULT 1, "); //audio player tone
        sb.append("   facade_book INTEGER NOT NULL DEFAULT 0, "); //0=not facade book, 1=facade book/dummy book
        sb.append("   volume_number INTEGER, "); //braille book position
        sb.append(" page_number INTEGER, "); //braille book position
        sb.append(" line_number INTEGER, "); //braille book position
        sb.append(" absolute_line INTEGER, "); //braille book position
        sb.append(" time_per_char INTEGER, ");
        sb.append(" update_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        //on conflict the existing row of the book is replaced
        sb.append("  UNIQUE (book_id, book_type, book_format, facade_book) ON CONFLICT REPLACE ");
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * bookdownload keeps one row per book_id and file_name pair; inserting the same pair again
     * replaces the earlier row instead of failing.
     */
    private String getBookdownloadDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS bookdownload ( ");
        sb.append("  _id INTEGER PRIMARY KEY AUTOINCREMENT NOT ");
        sb.append(" NULL, ");
        sb.append(" book_id VARCHAR NOT NULL , ");
        sb.append("  file_name VARCHAR NOT NULL , ");
        sb.append("  request_time INTEGER NOT NULL, ");
        sb.append("    percent_complete INTEGER NOT NULL, ");
        sb.append("    bytes_complete INTEGER NOT NULL DEFAULT 0, ");
        sb.append("    book_size VARCHAR NOT NULL, ");
        sb.append("    wish_list VARCHAR NOT NULL, ");
        sb.append("    item_url VARCHAR NOT NULL, ");
        sb.append("    url_expires_utc VARCHAR NOT NULL, ");
        sb.append("    create_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append("   UNIQUE (book_id, file_name) ON CONFLICT REPLACE ");
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * A bookmark is keyed by book, facade flag, audio file and position, so saving one at an
     * identical position overwrites the previous bookmark, including its nav_title.
     */
    private String getBookmarkDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS bookmark ( ");
        sb.append("  _id INTEGER PRIMARY KEY AUTOINCREMENT NOT ");
        sb.append(" NULL, ");
        sb.append(" book_id VARCHAR NOT NULL , ");
        sb.append("  audio_file_name VARCHAR NOT NULL , ");
        sb.append("  position_ms INTEGER NOT NULL, ");
        sb.append("    smil_ref_id VARCHAR NOT NULL, "); //the reference id of the bookmark
        sb.append("    absolute_position_ms INTEGER NOT NULL, ");
        sb.append("    nav_title VARCHAR NOT NULL, "); //a copy of the nav title
        sb.append("    type_of_bookmark VARCHAR NOT NULL, ");
        sb.append("    facade_book INTEGER NOT NULL, "); //0=not facade book, 1=facade book/dummy book
        sb.append("    create_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append("   UNIQUE (book_id, facade_book, audio_file_name, position_ms) ON CONFLICT REPLACE ");
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * bookshelf has no UNIQUE clause, so rows are told apart only by the generated file_id;
     * file_parent_id can hold another row's file_id, but no foreign key is declared to enforce it.
     */
    private String getBookshelfDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS bookshelf ( ");
        sb.append(" file_id ");
        sb.append("INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
        sb.append(" file_type VARCHAR NOT NULL, ");
        sb.append(" file_name VARCHAR NOT NULL, ");
        sb.append(" file_author VARCHAR, ");
        sb.append(" file_display_order INTEGER, ");
        sb.append(" file_parent_id INTEGER, ");
        sb.append(" book_count INTEGER, ");
        sb.append(" book_id VARCHAR, ");
        sb.append(" book_type VARCHAR, ");
        sb.append(" book_format VARCHAR, ");
        sb.append(" book_location VARCHAR, ");
        sb.append(" is_book_available VARCHAR, ");
        sb.append(" file_download_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append(" total_book_count INTEGER, ");
        sb.append(" book_format_reading_time VARCHAR, ");
        sb.append(" braille_volumes VARCHAR, ");
        sb.append(" file_definite_name VARCHAR, ");
        sb.append(" book_annotations VARCHAR, "); //book annotations
        sb.append(" book_narrators VARCHAR, "); //book narrators
        sb.append(" book_series VARCHAR, "); //book series
        sb.append(" book_subjects VARCHAR, "); //book subjects
        // The final column has no trailing comma, so adding a column after it means adding a comma
        // here.
        sb.append(" magazine_issue VARCHAR "); //magazine issue
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * One bookmark per book, volume, page and line; a repeat at the same line replaces the stored
     * title and type.
     */
    private String getBrailleBookmarkDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS braille_bookmark ( ");
        sb.append("  _id INTEGER PRIMARY KEY AUTOINCREMENT NOT ");
        sb.append(" NULL, ");
        sb.append(" book_id VARCHAR NOT NULL , ");
        sb.append("  volume_number INTEGER NOT NULL , ");
        sb.append("  page_number INTEGER NOT NULL, ");
        sb.append("    line_number INTEGER NOT NULL, ");
        sb.append("    title VARCHAR NOT NULL, ");
        sb.append("    type_of_bookmark VARCHAR NOT NULL, ");
        sb.append("    create_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append("   UNIQUE (book_id, volume_number, page_number, line_number) ON CONFLICT REPLACE ");
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * Recording a book_id again replaces its row, and the new row takes a fresh deleted_date from
     * the default.
     */
    private String getDeletedBooksDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS deleted_books ( ");
        sb.append("  _id INTEGER PRIMARY KEY AUTOINCREMENT NOT ");
        sb.append(" NULL, ");
        sb.append(" book_id VARCHAR NOT NULL , ");
        sb.append("  deleted_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append("   UNIQUE (book_id) ON CONFLICT REPLACE ");
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * No primary key or UNIQUE clause, so the schema itself does not limit how many rows this
     * table holds.
     */
    private String getUserActivityDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS user_activity ( ");
        sb.append(" last_downloaded_audio_book_folder_id INTEGER , ");
        sb.append(" last_downloaded_audio_mag_folder_id INTEGER , ");
        sb.append(" last_downloaded_braille_book_folder_id INTEGER , ");
        sb.append(" last_downloaded_braille_mag_folder_id INTEGER , ");
        sb.append(" current_reading_book_id VARCHAR, ");
        sb.append(" current_reading_book_type VARCHAR, ");
        sb.append(" current_reading_book_format VARCHAR, ");
        sb.append(" current_theme VARCHAR, ");
        sb.append(" last_login_date TIMESTAMP, ");
        sb.append(" update_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP ");
        sb.append(" ) ");

        return sb.toString();
    }

    /**
     * Protected, unlike the other DDL builders, so a subclass override would be what onCreate
     * executes.
     */
    protected String getBookplaystateDDL() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS bookplaystate ( ");
        sb.append("  _id INTEGER PRIMARY KEY AUTOINCREMENT NOT ");
        sb.append(" NULL, ");
        sb.append(" book_id VARCHAR NOT NULL , ");
        sb.append("  navigation_level INTEGER NOT NULL DEFAULT 0, ");
        sb.append("    skippable INTEGER NOT NULL DEFAULT 1, "); //1=true, 0=false
        sb.append("    speed INTEGER NOT NULL DEFAULT 1, "); //audio player speed
        sb.append("    tone INTEGER NOT NULL DEFAULT 1, "); //audio player tone
        sb.append("    facade_book INTEGER NOT NULL DEFAULT 0, "); //0=not facade book, 1=facade book/dummy book
        sb.append("    create_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ");
        sb.append("   UNIQUE (book_id, facade_book) ON CONFLICT REPLACE ");
        sb.append(" ) ");

        return sb.toString();
    }

}
