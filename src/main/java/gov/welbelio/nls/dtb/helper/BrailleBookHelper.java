/*
 * Wraps a BrailleBook to move by line, page, volume, search hit or bookmark, and returns the text
 * of the line the book lands on after each move. When a BrailleBook move method returns true, the
 * helper speaks a boundary message through a TextToSpeech engine, whose language is set in onInit
 * once the engine calls back. Bookmarks are kept through BrailleBookmarkService, keyed by book id,
 * volume, page and line, all zero-based. The book's page and line numbers are lowered by one to
 * match that key. Construction loads the book and then makes sure system bookmarks exist for its
 * beginning and its end, moving the book to its end and back to do so.
 */
package gov.welbelio.nls.dtb.helper;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.exception.DTBFileNotFoundException;
import gov.welbelio.nls.dtb.exception.DTBFileReadException;
import gov.welbelio.nls.dtb.exception.DTBInvalidBookVolumeException;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.model.BrailleBook;
import gov.welbelio.nls.dtb.model.BrailleBookmark;
import gov.welbelio.nls.dtb.model.BrailleLine;
import gov.welbelio.nls.dtb.service.BrailleBookmarkService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrailleBookHelper implements TextToSpeech.OnInitListener  {
    //Log4j
    private final Log4jHelper log = Log4jHelper
    .getLog4JLogger(this.getClass().getSimpleName());
    /**
     * Holds the reading position shared by every navigation, display and bookmark method here.
     */
    private BrailleBook book;
    /**
     * Created in the constructor with this helper as listener; onInit sets its language once the
     * engine is ready.
     */
    private TextToSpeech textToSpeech;
    private Context context;
    
    //create a braille bookmark? or delete a braille bookmark if it exists
    public static int BRAILLEBOOKMARK_CREATED = 0;
    /**
     * An existing non-system bookmark at the same position was removed instead, so the same call
     * toggles a bookmark on and off.
     */
    public static int BRAILLEBOOKMARK_DELETED = 1;
    /**
     * The position holds a bookmark whose type is "system", such as the beginning or end of book
     * bookmark, and it is left in place.
     */
    public static int BRAILLEBOOKMARK_CANT_DELETE = 2;
   
    public BrailleBookHelper(Context context, String bookPath) throws DTBFileNotFoundException, DTBFileReadException, DTBInvalidBookVolumeException {
    	this.book = new BrailleBook(bookPath);
    	this.textToSpeech = new TextToSpeech(context, this); //uses this to callback OnInit method
        // The context must be set before createStartAndEndingBrailleBookmarks runs, because that
        // call gets the bookmark service from it.
        this.context = context;
        
    	log.debug("pages: " + book.getPages().size());
        createStartAndEndingBrailleBookmarks();
    }
    
    public int createBrailleBookmark() throws DTBPositionException
    {
    	BrailleBookmarkService service = BrailleBookmarkService.getInstance(context);
    	BrailleBookmark bookmark = new BrailleBookmark();
    	bookmark.setBookID(this.book.getBookId());
    	bookmark.setVolumeNumber(this.getCurrentVolumeNumber());
    	bookmark.setPageNumber(this.getCurrentPageNumber());
    	bookmark.setLineNumber(this.getCurrentLineNumber());
    	bookmark.setTitle(AppData.getCurrentActivity().getString(R.string.Volume_) + (bookmark.getVolumeNumber() +1) + AppData.getCurrentActivity().getString(R.string.__Page_) + (bookmark.getPageNumber() +1) + AppData.getCurrentActivity().getString(R.string.__Line_) + (bookmark.getLineNumber() +1));
    	// The lookup matches on all four values, so only a bookmark at exactly this line counts as
    	// existing.
    	BrailleBookmark existingBrailleBookmark = service.getBrailleBookmark(bookmark.getBookID(), bookmark.getVolumeNumber(), bookmark.getPageNumber(), bookmark.getLineNumber());

    	if (existingBrailleBookmark  != null){
    		if (!existingBrailleBookmark.getTypeOfBookmark().equals("system")){
    		 service.deleteBrailleBookmark(existingBrailleBookmark.getRowID());
    		 return BRAILLEBOOKMARK_DELETED;
    		}
    		else{
    			return BRAILLEBOOKMARK_CANT_DELETE;
    		}
    	}
    	else{
	    	service.create(bookmark);
	    	return BRAILLEBOOKMARK_CREATED;
    	}
    }
    
    public String getBeginningOfBookVolumeLine() throws DTBPositionException
    {   
	    book.beginningOfBookVolume();
	    return book.getCurrentLine();	    
    }
    
    public String getCurrentLine() throws DTBPositionException
    {
	    return book.getCurrentLine();	 
    }
    
    public String getNextLine() throws DTBPositionException
    {
    	// A true result from nextLine queues the end-of-book announcement after any speech already
    	// playing. The returned line is whatever the book reports after the call.
    	if(book.nextLine())
    	{
    		speak(AppData.getCurrentActivity().getString(R.string.End_of_Book), TextToSpeech.QUEUE_ADD);
    	}
    	log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
	    log.debug("<" + book.getCurrentLine() + ">");
    	return book.getCurrentLine();
    }
    
    /**
     * Uses the four-argument Android speak call with no parameter bundle and no utterance id.
     */
    private void speak(String stringToSpeak, int queueMode) {
		this.textToSpeech.speak(stringToSpeak, queueMode, null, null);
	}

	public String getPreviousLine() throws DTBPositionException
    {
    	// A true result from previousLine announces the start of the book.
    	if(book.previousLine())
    	{
    		speak(AppData.getCurrentActivity().getString(R.string.start_of_book), TextToSpeech.QUEUE_ADD);
    	}
    	log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
    	log.debug("<" + book.getCurrentLine() + ">");
    	return book.getCurrentLine();
    }
    
    public String getNextPageLine() throws DTBPositionException
    {
    	// A true result from nextPage announces the end of the book.
    	if(book.nextPage())
    	{
    		speak(AppData.getCurrentActivity().getString(R.string.End_of_Book), TextToSpeech.QUEUE_ADD);
    	}
    	log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
    	log.debug("<" + book.getCurrentLine() + ">");
    	return book.getCurrentLine();
    }
    
    public ArrayList<BrailleLine> getCurrentPageLines() throws DTBPositionException
    {
    	return book.getCurrentPageLines();
    }
    
    public String getPreviousPageLine() throws DTBPositionException
    {
    	// A true result from previousPage announces the start of the book.
    	if(book.previousPage())
    	{
    		speak(AppData.getCurrentActivity().getString(R.string.start_of_book), TextToSpeech.QUEUE_ADD);
    	}
    	log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
    	log.debug("<" + book.getCurrentLine() + ">");
    	return book.getCurrentLine();
    }
    
    /**
     * pageNumber goes to setPage unchanged, with none of the one-off shift that
     * getCurrentPageNumber applies.
     */
    public String getPageLine(int pageNumber) throws DTBPositionException
    {
    	book.setPage(pageNumber);
    	log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
	    log.debug("<" + book.getCurrentLine() + ">");
    	return book.getCurrentLine();
    }
    
    public String getNextVolumeLine() throws DTBFileNotFoundException, DTBFileReadException, DTBInvalidBookVolumeException, DTBPositionException
    {
    	// Changing volume can load another volume file, hence the file exceptions. A true result
    	// announces that there is no next volume.
    	if(book.nextVolume())
    	{
    		speak(AppData.getCurrentActivity().getString(R.string.no_next_volume), TextToSpeech.QUEUE_ADD);
    	}
    	log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
    	log.debug("<" + book.getCurrentLine() + ">");
    	return book.getCurrentLine();
    }
    
    public String getPreviousVolumeLine() throws DTBFileNotFoundException, DTBFileReadException, DTBInvalidBookVolumeException, DTBPositionException
    {
    	// A true result from previousVolume announces that there is no previous volume.
    	if(book.previousVolume())
    	{
    		speak(AppData.getCurrentActivity().getString(R.string.no_previous_volume), TextToSpeech.QUEUE_ADD);
    	}
    	log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
    	log.debug("<" + book.getCurrentLine() + ">");
    	return book.getCurrentLine();
    }
    
    public String getSearchLine(String text)  throws DTBPositionException {
		// A failed search becomes a DTBPositionException, so callers get either a matching line or
		// an exception, never a null line.
		if (!book.search(text))
		{
			throw new DTBPositionException("text not found");
		}
		
		log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
		log.debug("<" + book.getCurrentLine() + ">");
		return book.getCurrentLine();
	}

	public String getBrailleBookmarkLine(BrailleBookmark bookmark) throws DTBPositionException {
		// Any exception from setting the position is spoken as an invalid bookmark and rethrown as
		// DTBPositionException, without the original cause.
		try {
			book.setBrailleBookmarkPosition(bookmark);
		} catch (Exception e) {
			speak(AppData.getCurrentActivity().getString(R.string.invalid_bookmark_position), TextToSpeech.QUEUE_ADD);
			throw new DTBPositionException("bookmark position invalid");
		}
		
		log.debug("page: " + book.getCurrentPageNumber() + ", line: " + book.getCurrentLineNumber());
		log.debug("<" + book.getCurrentLine() + ">");
		return book.getCurrentLine(); 
	}

	/**
	 * Returned as the book gives it; titles and display text add 1 to it, so it is zero-based.
	 */
	public int getCurrentVolumeNumber()
    {
	    return book.getCurrentVolumeNumber();
    }

	/**
	 * Turns the book's one-based page number into the zero-based form used by bookmarks, so book
	 * page 5 gives 4.
	 */
	public int getCurrentPageNumber() throws DTBPositionException{
	    return  book.getCurrentPageNumber() - 1 ;
    }
	
	public int getCurrentLineNumber() throws DTBPositionException{
	    return book.getCurrentLineNumber() - 1;
    }

	/**
	 * The status value is not checked. A NullPointerException while setting Locale.US is logged,
	 * and the app shows the tts_engine_failed alert and exits.
	 */
	public void onInit(int status) {
		try {
			textToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException e) {
			log.error("Failed to initialize tts engine. Exception: " + e.getMessage(), e);
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
		}
	}
	
	/**
	 * Builds text such as Volume_ 1, Page_ 5, Line_ 10, each part followed by a space. If reading
	 * the page or line fails, the parts already appended are still returned, for example only the
	 * volume part.
	 */
	public String getCurrentLocationForDisplay() {
		String locationStr;
		StringBuffer strBuffer = new StringBuffer();
		try {
			// For Volume
			strBuffer.append(AppData.getCurrentActivity().getString(R.string.Volume_) + (this.getCurrentVolumeNumber() + 1) + " ");// display String uses volume number from 1 instead of 0
			
			// For Page
			strBuffer.append(AppData.getCurrentActivity().getString(R.string.Page_) + (this.getCurrentPageNumber() + 1) + " ");// display String uses page number from 1 instead of 0
	
			// For Line
			strBuffer.append(AppData.getCurrentActivity().getString(R.string.Line_) + (this.getCurrentLineNumber() + 1) + " "); // display String uses line number from 1 instead of 0
		} catch (DTBPositionException e) {
			log.error("Error occurred while getting current page number.", e);
		}
		
		locationStr = strBuffer.toString();
		log.debug("current location:" + locationStr);
		return locationStr;
	}

	/**
	 * A null reading info is ignored. Any failure while setting the position is logged, not
	 * thrown, so callers carry on.
	 */
	public void setBookPosition(BookReadingInfo bookReadingInfo) {
		try {
			if(bookReadingInfo != null)
			{
				book.setBrailleReadingPosition(bookReadingInfo);
			}
		} catch (Exception e) {
			log.error("unable to set the reading position, error:" + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Failures in the end bookmark are logged so the constructor still finishes; the first
	 * bookmark is not wrapped in a try.
	 */
	private void createStartAndEndingBrailleBookmarks(){
		this.createBrailleFirstBookmark();
    	try {
			this.createBrailleLastBookmark();
		} catch (Exception e) {
			log.error("createStartAndEndingBrailleBookmarks() can't create end of book bookmark", e);
		}
	}
	
	private void createBrailleFirstBookmark()
	{
		BrailleBookmarkService service = BrailleBookmarkService.getInstance(context);
    	BrailleBookmark bookmark = new BrailleBookmark();
    	bookmark.setBookID(this.book.getBookId());
    	bookmark.setVolumeNumber(0);
    	bookmark.setPageNumber(0);
    	bookmark.setLineNumber(0);
    	
    	bookmark.setTitle(AppData.getCurrentActivity().getString(R.string.Beginning_of_Book));
    	BrailleBookmark existingBrailleBookmark = service.getBrailleBookmark(bookmark.getBookID(), 0, 0, 0);
    	if (existingBrailleBookmark == null){
    		service.createSystemBrailleBookmark(bookmark);
    	}
    	else if (!existingBrailleBookmark.getTitle().equals(AppData.getCurrentActivity().getString(R.string.Beginning_of_Book))){
    		//stored title differs from the current beginning of book string
    		log.debug("createBrailleFirstBookmark() recreating first bookmark (old title)");
	    	//delete existing and recreate new bookmark with updated title.
	    	service.deleteBrailleBookmark(existingBrailleBookmark.getRowID());
	    	service.createSystemBrailleBookmark(bookmark);
    	}
	}
	
	/**
	 * Saves the position in zero-based form, jumps to the end of the book, and stores or refreshes
	 * an End_of_Book system bookmark there. It then restores the saved position. An exception
	 * after the jump skips the restore and reaches the caller's log.
	 */
	private void createBrailleLastBookmark() throws DTBPositionException, DTBFileNotFoundException, DTBFileReadException, DTBInvalidBookVolumeException
	{
		//save current position of book so we can restore it after creating the end braille bookmark
		BookReadingInfo lastBookPosition = new BookReadingInfo();
		lastBookPosition.setVolumeNumber(this.getCurrentVolumeNumber());
		lastBookPosition.setPageNumber(this.getCurrentPageNumber());
		lastBookPosition.setLineNumber(this.getCurrentLineNumber());
		
		// The bookmark position below is read after this jump, so it is the last line of the book.
		book.setBrailleReadingPositionEndOfBook();

		BrailleBookmarkService service = BrailleBookmarkService.getInstance(context);
    	BrailleBookmark bookmark = new BrailleBookmark();
    	bookmark.setBookID(this.book.getBookId());
    	bookmark.setVolumeNumber(this.getCurrentVolumeNumber());
    	bookmark.setPageNumber(this.getCurrentPageNumber());
    	bookmark.setLineNumber(this.getCurrentLineNumber());
    	
    	bookmark.setTitle(AppData.getCurrentActivity().getString(R.string.End_of_Book));
    	BrailleBookmark existingBrailleBookmark = service.getBrailleBookmark(bookmark.getBookID(), bookmark.getVolumeNumber(), bookmark.getPageNumber(), bookmark.getLineNumber());
    	
    	if (existingBrailleBookmark == null){
    		service.createSystemBrailleBookmark(bookmark);
    	}
    	else if (!existingBrailleBookmark.getTitle().equals(AppData.getCurrentActivity().getString(R.string.End_of_Book))){
    		//stored title differs from the current end of book string
    		log.debug("createBrailleLastBookmark() recreating last bookmark (old title)");
	    	//delete existing and recreate new bookmark with updated title.
	    	service.deleteBrailleBookmark(existingBrailleBookmark.getRowID());
	    	service.createSystemBrailleBookmark(bookmark);
    	}
    	
    	//restore position of book to what it was before this end book bookmark was created.
    	book.setBrailleReadingPosition(lastBookPosition);
	}
	
	/**
	 * The same instance this helper moves, so moves made through it change what every method here
	 * reports.
	 */
	public BrailleBook getBrailleBook()
	{
		return this.book;
	}

	/**
	 * All bookmarks for this book, in the order the service returns them.
	 */
	public List<BrailleBookmark> getBrailleBookmarks() {
		return BrailleBookmarkService.getInstance(context).getBrailleBookmarks(this.book.getBookId());
	}

	public BrailleBookmark  getBrailleBookmark(int volumeNumber, int pageNumber, int lineNumber) {
		return BrailleBookmarkService.getInstance(context).getBrailleBookmark(this.book.getBookId(), volumeNumber, pageNumber, lineNumber);
	}
	
	/**
	 * Works like the no-argument version but at a given zero-based position. When
	 * deleteInFrontLaterBookmarks is true and the position is empty, it may delete instead of
	 * create. Example: with a user bookmark at 0,3,7, a call for 0,3,2 deletes it and returns
	 * DELETED without creating anything. A call for 0,3,9 finds no later line on that page and
	 * creates the bookmark.
	 */
	public int createBrailleBookmark(int volumeNumber, int pageNumber, int lineNumber, Boolean deleteInFrontLaterBookmarks) throws DTBPositionException
    {
    	BrailleBookmarkService service = BrailleBookmarkService.getInstance(context);
    	BrailleBookmark bookmark = new BrailleBookmark();
    	bookmark.setBookID(this.book.getBookId());
    	bookmark.setVolumeNumber(volumeNumber);
    	bookmark.setPageNumber(pageNumber);
    	bookmark.setLineNumber(lineNumber);
    	bookmark.setTitle(AppData.getCurrentActivity().getString(R.string.Volume_) + (bookmark.getVolumeNumber() +1) + AppData.getCurrentActivity().getString(R.string.__Page_) + (bookmark.getPageNumber() +1) + AppData.getCurrentActivity().getString(R.string.__Line_) + (bookmark.getLineNumber() +1));
    	BrailleBookmark existingBrailleBookmark = service.getBrailleBookmark(bookmark.getBookID(), bookmark.getVolumeNumber(), bookmark.getPageNumber(), bookmark.getLineNumber());

    	if (existingBrailleBookmark  != null){
    		if (!existingBrailleBookmark.getTypeOfBookmark().equals("system")){
    		 service.deleteBrailleBookmark(existingBrailleBookmark.getRowID());
    		 return BRAILLEBOOKMARK_DELETED;
    		}
    		else{
    			return BRAILLEBOOKMARK_CANT_DELETE;
    		}
    	}
    	else{
    		// A null Boolean here would throw NullPointerException on unboxing.
    		if (deleteInFrontLaterBookmarks == true){

    			//find and delete the first user bookmark on this page that lies after the given line.
    			List<BrailleBookmark> bookmarks = service.getBrailleBookmarks(bookmark.getBookID());
	        	for (BrailleBookmark brailleBookmark : bookmarks) {
	        		if (!brailleBookmark.getTypeOfBookmark().equals("system")){
	        			// Only the first later user bookmark on the same volume and page is
	        			// removed, and the method returns right away.
	        			if (brailleBookmark.getVolumeNumber() == volumeNumber && brailleBookmark.getPageNumber() == pageNumber && brailleBookmark.getLineNumber() > lineNumber){
        		 			service.deleteBrailleBookmark(brailleBookmark.getRowID());
        		 			return BRAILLEBOOKMARK_DELETED;
        				}
        				else if (brailleBookmark.getVolumeNumber() > volumeNumber || (brailleBookmark.getVolumeNumber() == volumeNumber && brailleBookmark.getPageNumber() > pageNumber)){
        					break;
        				}
        			}
        		}
    		}
	    	service.create(bookmark);
	    	return BRAILLEBOOKMARK_CREATED;
    	}
    }

}
