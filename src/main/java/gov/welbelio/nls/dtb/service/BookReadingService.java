/*
 * Wraps BookReadingDao behind a lazily created singleton so callers can read, save and delete a
 * user's saved reading position per book, content source and audio/braille flag. Moving a position
 * between book IDs reads the old record, deletes it and saves a copy under the new ID, choosing
 * the audio or braille save by the record's format.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;

import gov.welbelio.nls.dtb.dao.BookReadingDao;
import gov.welbelio.nls.dtb.model.BookReadingInfo;

public class BookReadingService {

    //region Fields
    static BookReadingService _service = null;
    /**
     * Created once with the context passed to the first getInstance call; contexts passed later
     * are ignored.
     */
    BookReadingDao bookReadingDao = null;
    //endregion

    //region Constructor
    private BookReadingService() {
    }

    /**
     * The first call builds the instance and its DAO; every later call returns that same instance.
     */
    public static BookReadingService getInstance(Context context) {
        if (_service == null) {
            _service = new BookReadingService();
            _service.bookReadingDao = new BookReadingDao(context);
        }
        return _service;
    }
    //endregion

    //region Public Methods
    public void deleteReadingPos(String appUserID, String bookID, String contentSource, boolean isBraille) {
        bookReadingDao.deleteReadingPos(appUserID, bookID, contentSource, isBraille);
    }

    public void updateAudioBookReadingPos(BookReadingInfo bookRead) {
        bookReadingDao.updateAudioBookReadingPos(bookRead);
    }

    public void updateBrailleBookReadingPos(BookReadingInfo bookRead) {
        bookReadingDao.updateBrailleBookReadingPos(bookRead);
    }

    public BookReadingInfo getReadingPos(String appUserID, String bookID, String contentSource, boolean isBraille) {
        return bookReadingDao.getReadingPos(appUserID, bookID, contentSource, isBraille);
    }

    /**
     * Completion is recorded by deleting the saved position, so a later getReadingPos for that
     * book finds no position.
     */
    public void updateBookReadingCompleted(String appUserID, String bookID, String contentSource, boolean isBraille) {
        bookReadingDao.deleteReadingPos(appUserID, bookID, contentSource, isBraille);
    }

    /**
     * Moves the non-facade position (false) and then the facade position (true) from oldBookID
     * to newBookID.
     */
    public void moveReadingPos(String appUserID, String newBookID, String oldBookID, String contentSource) {
        this.moveReadingPos(appUserID, newBookID, oldBookID, contentSource, false);
        this.moveReadingPos(appUserID, newBookID, oldBookID, contentSource, true);
    }
    //endregion

    //region Private Methods
    private void moveReadingPos(String appUserID, String newBookID, String oldBookID, String contentSource, boolean isBraille) {
        // If no position is saved for the old ID and this flag, nothing is moved or deleted.
        BookReadingInfo bookReadingInfo = getReadingPos(appUserID, oldBookID, contentSource, isBraille);
        if (bookReadingInfo != null) {
            bookReadingInfo.setBookId(newBookID);
            // The old record is deleted before the copy is saved, so the position exists only in
            // memory between the two calls.
            deleteReadingPos(appUserID, oldBookID, contentSource, isBraille);
            // The save path follows the record's format, not the isBraille argument: a format of
            // "AUDIO" or "audio" takes the audio update, and any other value, including null,
            // takes the braille update.
            if (!"audio".equalsIgnoreCase(bookReadingInfo.getBookFormat())) {
                updateBrailleBookReadingPos(bookReadingInfo);
            } else {
                updateAudioBookReadingPos(bookReadingInfo);
            }
        }
    }
    //endregion

}
