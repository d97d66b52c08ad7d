/*
 * Records a book download and hands it to the background download service. downloadBook writes a
 * download row stamped with the current time and size, adds the item to the local bookshelf, and
 * updates the last downloaded folder id in user activities. It then starts the service. The fields
 * are set only by the three-argument constructor, so the empty constructor leaves downloadBook
 * working with null values.
 */
package gov.welbelio.nls.dtb.helper;

import android.content.Context;

import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;

public class RESTBookDownloadHelper {
	//Log4j
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	private Context mContext;
	private BookshelfItem bookshelfItem;
	private String bookSize;
	
	public RESTBookDownloadHelper()
	{
		
	}
	
	public RESTBookDownloadHelper(Context context, BookshelfItem bookshelfItem, String bookSize)
	{
		this.mContext = context;
		this.bookshelfItem = bookshelfItem;
		this.bookSize = bookSize;
	}
	
	public void downloadBook()
	{
		BookdownloadDao bookdownloadDao = new BookdownloadDao(mContext);
		// The timestamp is milliseconds since the epoch, taken at the moment the record is
		// written.
		bookdownloadDao.createBookDownload(bookshelfItem, System.currentTimeMillis(), bookSize);
		// add newly downloaded book to local bookshelf
		BookshelfService.getInstance(mContext).addFile(bookshelfItem);
       	// Update last downloaded folder id at user activities
		UserActivityService.getInstance(mContext).updateLastDownloadedFolderId(bookshelfItem);
		log.debug("successfully added the bookshelfitem to the database." + bookshelfItem.getFileId());
		// The service is started only after the download row and bookshelf entry have been
		// written.
		AppUtils.startBookDownloadBackgroundService(mContext);
	}
}
