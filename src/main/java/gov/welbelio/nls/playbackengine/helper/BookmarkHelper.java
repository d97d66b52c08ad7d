/*
 * Stores a book id, its facade flag and a Context once, then finds the next or previous bookmark
 * around a ReadingPos by passing that position's absolute milliseconds to BookmarkService.
 */
package gov.welbelio.nls.playbackengine.helper;

import android.content.Context;

import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.service.BookmarkService;

/**
 * Helper class that provides methods to retrieve the bookmarks around a reading position
 */

public class BookmarkHelper {

    String mBookId ;
    Context mContext;
    boolean mIsFacadeBook;

    public BookmarkHelper(String bookId, boolean isFacadeBook, Context context) {
        mBookId = bookId;
        mIsFacadeBook = isFacadeBook;
        mContext = context;
    }


    public Bookmark getNextBookmark(ReadingPos readingPos)
    {
        // The service is fetched on each call through getInstance rather than kept in a field.
        BookmarkService service = BookmarkService.getInstance(mContext);
        return service.getNextBookmark(mBookId, mIsFacadeBook, readingPos.getAbsolutePositionMS());
    }

    /**
     * Mirrors getNextBookmark but asks for the bookmark before the position.
     */
    public Bookmark getPreviousBookmark(ReadingPos readingPos)
    {
        BookmarkService service = BookmarkService.getInstance(mContext);

        return service.getPreviousBookmark(mBookId, mIsFacadeBook, readingPos.getAbsolutePositionMS());
    }
}
