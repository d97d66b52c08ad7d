package gov.welbelio.nls.playbackengine.dao;

import gov.welbelio.nls.playbackengine.model.Bookmark;

import java.util.List;

/**
 * Interface to Bookmark DAO class
 */

public interface BookmarkDaoInterface {
    //dao functions

    // create/save a new bookmark
    public void createBookmark(Bookmark bookmark);

    // create/save a system bookmark like last reading position
    public void createSystemBookmark(Bookmark bookmark);

    // delete a bookmark by its row ID
    public void deleteBookmark(int rowID);

    // delete all bookmarks for a book
    public void deleteBookmarks(String bookId, boolean isFacadeBook);

    // get bookmark by rowiD in the database
    public Bookmark getBookmark(int rowID);

    // get bookmark for a book by its absolute position
    public Bookmark getBookmark(String bookId, boolean isFacadeBook, long absolutePositionMS);

    // get all the user bookmarks as a list
    public List<Bookmark> getBookmarks(String bookId, boolean isFacadeBook);

    // get the bookmarks within 5 seconds of the given position as a list
    public List<Bookmark> getBookmarksWithin5Seconds(String bookId, boolean isFacadeBook, long absolutePositionMS);

    // finds the next bookmark after the given position
    public Bookmark getNextBookmark(String bookId, boolean isFacadeBook, long absolutePositionMS);

    // finds the previous bookmark before the given position
    public Bookmark getPreviousBookmark(String bookId, boolean isFacadeBook, long absolutePositionMS);

}
