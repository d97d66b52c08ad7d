/*
 * Passes braille bookmark reads, creates and deletes straight through to one shared
 * BrailleBookmarkDao, with no logic of its own.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;

import gov.welbelio.nls.dtb.dao.BrailleBookmarkDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BrailleBookmark;

import java.util.List;

public class BrailleBookmarkService {
	
	private static BrailleBookmarkService _service = null;
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    private BrailleBookmarkDao brailleBookmarkDao = null;

    /**
     * Builds the single instance lazily on the first call; the DAO keeps the context from that
     * first call, and later context arguments are not used.
     */
    public static BrailleBookmarkService getInstance(Context context) {
    	if(_service == null) {
    		_service = new BrailleBookmarkService();
    		_service.brailleBookmarkDao = new BrailleBookmarkDao(context);		
    	}
        return _service;
    }

	public void deleteBrailleBookmarks(String bookID) {
		brailleBookmarkDao.deleteBrailleBookmarks(bookID);
	}

	public void create(BrailleBookmark brailleBookmark) {
		brailleBookmarkDao.createBrailleBookmark(brailleBookmark);
	}
	
	public void createSystemBrailleBookmark(BrailleBookmark brailleBookmark) {
		brailleBookmarkDao.createSystemBrailleBookmark(brailleBookmark);
	}
	
	/**
	 * Looks up one bookmark by book and position (section, chunk and offset); the DAO decides what
	 * comes back when none matches.
	 */
	public BrailleBookmark getBrailleBookmark(String book_id, int section, int chunk, int bsi1Offset) {
		return brailleBookmarkDao.getBrailleBookmark(book_id, section, chunk, bsi1Offset);
	}



	public BrailleBookmark getBrailleBookmark(int _id) {
		return brailleBookmarkDao.getBrailleBookmark(_id);
	}



	public List<BrailleBookmark> getBrailleBookmarks(String book_id) {
		return brailleBookmarkDao.getBrailleBookmarks(book_id);
	}


	public void deleteBrailleBookmark(int brailleBookmarkId) {
		brailleBookmarkDao.deleteBrailleBookmark(brailleBookmarkId);		
	}


}
