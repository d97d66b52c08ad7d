package gov.welbelio.nls.dtb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookdownloadService;

import java.util.ArrayList;
import java.util.List;

/** This class implements the data access object interface, and  stores the data
in an SQL lite database.*/
public class BookdownloadDao extends BaseDao{

	private final Log4jHelper log=Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * Order must match the column indexes read in getBookdownload(Cursor); reordering or inserting
	 * a column shifts every getter there.
	 */
	private String[] BOOKDOWNLOAD_COLUMNS={"_id", "book_id", "file_name", "request_time", "percent_complete",
            "bytes_complete", "book_size", "wish_list", "item_url", "url_expires_utc"  }; 
       
	/** Public BookdownloadDao constructor*/
	public BookdownloadDao(Context context) {
		super(context);
	}

	/** @see gov.welbelio.nls.dtb.dao.BaseDao#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		
	}

	/** Stores bookdownload information to the database table and queues the book for download.
	 @param item an object used to represent bookshelf item.
	 @param requestTimeInMiliSeconds used to track when the book download is requested.
	 @param bookSize  used to represent book size.
	*/
	public synchronized void createBookDownload(BookshelfItem item,long requestTimeInMiliSeconds,String bookSize){
		boolean inserted=false;

		SQLiteDatabase db=null;
		
		try{
		db=getWritableDatabase();		
		ContentValues values=new ContentValues();		
		values.put("book_id", item.getBookId());
		values.put("file_name", item.getFileName());
		values.put("request_time", requestTimeInMiliSeconds);
		// New requests always start with no recorded progress.
		values.put("percent_complete", 0);
		values.put("bytes_complete", 0);
		values.put("book_size", bookSize);
		values.put("wish_list",item.getWishList());
		values.put("item_url", item.getItemURL());
		values.put("url_expires_utc",item.getUrlExpiresUTC() );
		inserted=db.insert("bookdownload", null, values)!=-1;
		
		}catch (Exception e) {
			log.error("Unable to insert bookdownload, error:"+e.getMessage(),e);	
		}finally{
			if(db!=null){
				try {
					db.close();
				}catch (Exception e) {
					
				}
			}
		}
		// Runs after the finally block; the book is queued only when the insert succeeded.
		if(inserted){
			BookdownloadService.addQueue(item.getBookId());
		}
	}
	
	/** Returns a bookdownload object based on row ID
	  @param rowID row ID of the bookdownload
	  @return bookdownload
	 */
	public synchronized Bookdownload getBookdownload(int rowID){

		// Selection arguments are strings, so the numeric row ID is passed as text.
		return getBookdownload("_id = ?", String.valueOf(rowID));
	}

	/** Returns a bookdownload object based on book id
 	 @param bookID book id of  book
 	 @return bookdownload
	 */
	public synchronized Bookdownload getBookdownload(String bookID){

		return getBookdownload("book_id = ?", bookID);
	}
	
	/** Returns a bookdownload object based on selection string and its arguments
	 @param selection selection criteria
	 @param selectionArgs arguments used for selection 
 	 @return bookdownload
	 */
	private Bookdownload getBookdownload(String selection, String selectionArgs){		
		// Stays null when nothing matches or the query throws.
		Bookdownload result=null;
		SQLiteDatabase db=null;
		
		try{
			db= getReadableDatabase();
			Cursor c=db.query("bookdownload", BOOKDOWNLOAD_COLUMNS, selection, new String[]{selectionArgs}, null,null ,null,null);
			
			// If several rows match, each one overwrites result, so the last row the cursor yields
			// is returned.
			if(c.moveToFirst()){
	        	do{
	        		result = getBookdownload(c);  
	        	}while(c.moveToNext());
	        }
		           
			c.close();
		}catch (Exception e) {
			log.error("Unable to fetch bookdownload based on row ID, error:"+e.getMessage(),e);
				
		}finally{
			// The database is closed after every call. Close errors are ignored so they cannot
			// replace the result.
			if(db!=null){
				try {
					db.close();
				}catch (Exception e) {
					
				}
			}
		}
		
		return result;
	}
	
	/** Returns the next bookdownload object 
	 * @param mostRecentRequestTimeInProgress request time of the most recent bookdownload in progress
	 * @return bookdownload
	 */
	public synchronized Bookdownload getNextBookdownload(long mostRecentRequestTimeInProgress){
		log.debug("mostRecentRequestTimeInProgress:"+mostRecentRequestTimeInProgress);
		Bookdownload result=null,temp;
		SQLiteDatabase db=null;
		
		try{
			db=getWritableDatabase();
			// Strict "greater than": a row whose request_time equals the argument is skipped.
			// Ascending order with limit 5 makes the first row the earliest later request. For
			// example, with an argument of 1000 and rows at 1000, 1200 and 1500, the 1200 row is
			// returned.
			Cursor c=db.query("bookdownload", BOOKDOWNLOAD_COLUMNS,	"request_time > ?",
	                new String[]{String.valueOf(mostRecentRequestTimeInProgress)}, null,null,"request_time ASC",
	                "5");
						
			if(c.moveToFirst()){
	        	do{
	        		// Only the first row is returned; any later rows are just logged.
	        		if(result==null){
	        		result = getBookdownload(c);
	        		}else{
	        		temp=getBookdownload(c);
	        		log.debug(temp.getBookID());
	        		}
	        		
	        	}while(c.moveToNext());
	        }
		           
			c.close();
		}catch (Exception e) {
			log.error("Unable to fetch bookdownload, error:"+e.getMessage(),e);
			
		}finally{
			if(db!=null){
				try {
					db.close();
				}catch (Exception e) {
					
				}
			}
		}
		return result;
	}
	
	/** Stores the new percentage of downloaded book information in the database
	 @param bookdownload the downloaded book
	 */
	public synchronized void updateBookdownloadPercent(Bookdownload bookdownload){	
		SQLiteDatabase db=null;
			try{
				db=getWritableDatabase();
				
				ContentValues values=new ContentValues();		
				values.put("percent_complete", bookdownload.getPercentComplete());				
				// The int cast keeps only the low 32 bits, so byte counts above 2,147,483,647
				// wrap. The column is read back with getInt as well.
				values.put("bytes_complete", (int) bookdownload.getBytesComplete());	
				// Updates every row with this book_id, not only one.
				db.update("bookdownload", values, "book_id = ?",
				                new String[]{ bookdownload.getBookID() });			
								
			  
			}catch (Exception e) {
				log.error("Unable to  updateFile  , error:"+e.getMessage(),e);
	
			}finally{
				if(db!=null){
					try {
						db.close();
					}catch (Exception e) {
						
					}
				}
			}	
			
	 }
	
	/** Stores the most recent download requested time information in the database
	 @param bookdownload information where book downloaded is requested
	 */
	public synchronized void updateBookdownRequestTime(Bookdownload bookdownload){	
		SQLiteDatabase db=null;
			try{
				db=getWritableDatabase();
				
				ContentValues values=new ContentValues();		
				// Uses the current clock rather than the object's own request time, which moves
				// this book after all earlier requests in getNextBookdownload's ordering.
				values.put("request_time", System.currentTimeMillis());				
				
				db.update("bookdownload", values, "book_id = ?",
				                new String[]{ bookdownload.getBookID() });	
				log.debug("Book download requested time is updated for book "+bookdownload.getBookID());
								
			  
			}catch (Exception e) {
				log.error("Unable to  updateBookdownRequestTime  , error:"+e.getMessage(),e);
	
			}finally{
				if(db!=null){
					try {
						db.close();
					}catch (Exception e) {
						
					}
				}
			}	
			
	 }
	
	/**  Delete a bookdownload
	 * @param id the book id of the book download to delete from the database table
	 */
	public synchronized void deleteBookdownload(String id){
		SQLiteDatabase db=null;
		
		try{
			db=getWritableDatabase();
			// Removes every row sharing this book_id. Nothing happens if none match.
			db.delete("bookdownload", "book_id = ?", new String[]{id});
			log.debug("bookdownload with book_id "+ id + " is deleted successfully!!");
					       		
		}catch (Exception e) {
			log.error("Unable to delete bookdownload, error:"+e.getMessage(),e);
				
		}finally{
			if(db!=null){
				try {
					db.close();
				}catch (Exception e) {
					
				}
			}
		}
	}
	
	/** Returns the bookdownload information from the cursor
	 @param c cursor positioned on a bookdownload table row
	 @return bookdownload
	 */
	private Bookdownload getBookdownload(Cursor c){
		// Reads columns by position, so the cursor must come from a query using
		// BOOKDOWNLOAD_COLUMNS.
		Bookdownload bookdownload=new Bookdownload();
		bookdownload.setRowID(c.getInt(0));
		bookdownload.setBookID(c.getString(1));
		bookdownload.setFileName(c.getString(2));
		bookdownload.setRequestTime(c.getLong(3));
		bookdownload.setPercentComplete(c.getInt(4));
		bookdownload.setBytesComplete(c.getInt(5));
		bookdownload.setBookSize(c.getString(6));
		bookdownload.setWishList(c.getString(7));
		bookdownload.setItemURL(c.getString(8));
		bookdownload.setUrlExpiresUTC(c.getString(9));
		return bookdownload;
	}

    /**
     * Returns the all downloading books' information.
     * @return List object, or null if the database cannot be opened.
     */ 
    public synchronized List<Bookdownload> getBookdownloads() {  
        List<Bookdownload> result = new ArrayList<Bookdownload>();

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            log.error("Unable to fetch bookdownload, error:" + e.getMessage(),
                    e);
            // Returns null only when the database cannot be opened. A failed query instead yields
            // the list built so far, which may be empty.
            return null;
        }
        try {
            Cursor c = db.query("bookdownload",
                    BOOKDOWNLOAD_COLUMNS, "request_time"
                            + " > ?",
                    new String[] { String.valueOf(0L) }, null, null,
                    "request_time ASC", null);

            if (c.moveToFirst()) {
                do {
                    result.add(this.getBookdownload(c));
                } while (c.moveToNext());
            }

            c.close();
        } catch (Exception e) {
            log.error("Unable to fetch bookdownload, error:" + e.getMessage(),
                    e);

        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {

                }
            }
        }
        return result;
    }
}
