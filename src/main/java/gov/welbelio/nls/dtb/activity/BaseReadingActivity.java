/*
 * Base for reading screens that tracks which book is open. setBookInfo reads the book's id, type
 * and format from the launching intent's extras. It also registers a local receiver for
 * "book-deleted" broadcasts, which passes the broadcast's book id to the subclass's handleDelete.
 * onResume records the book as the current reading book when the bookshelf still returns it, and a
 * back press resets that record while a live parent activity exists. onDestroy unregisters the
 * receiver.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseReadingActivity extends BaseActivity {
    /**
     * The logger is named after the concrete subclass, because getClass runs on the instance.
     */
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());

    protected String mBookId;
    protected String mBookType;
    protected String mBookFormat;

    /**
     * Created with each activity instance but registered only when setBookInfo runs.
     */
    BookDeletedReceiver bookDeletedReceiver = new BookDeletedReceiver();

    protected UserActivityService mUserActivityService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init the service object.
        mUserActivityService = UserActivityService.getInstance(mContext);

    }


    @Override
    protected void onResume() {
        super.onResume();

        BookshelfService bookshelfService = BookshelfService.getInstance(this);
        // Only a book the bookshelf still returns is recorded, so a deleted book does not become
        // the current reading book again on resume.
        if(bookshelfService.getBook(mBookId) != null) {
              mUserActivityService.updateCurrentReadingBook(mBookId, mBookType, mBookFormat);
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();

        // A failure to unregister is logged and not rethrown, so destruction completes.
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(bookDeletedReceiver);
        }catch(Exception e) {
            log.error("Error occurred while unregistering the bookDeletedReceiver, error:"+e.getMessage(), e);
        }
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Activity parent = getParent();
        if(parent != null && !parent.isDestroyed()) {
            mUserActivityService.resetCurrentReadingBook();
        }
    }

    protected void setBookInfo() {
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mBookId = bundle.getString("BOOK_TO_PLAY_ID");
                mBookType = bundle.getString("BOOK_TO_PLAY_TYPE");
                mBookFormat = bundle.getString("BOOK_TO_PLAY_FORMAT");
            }
        } catch(Exception e) {
            log.error("unable to initialize the book."+e.getMessage(), e);
        }
        // Registration happens even when the extras are missing or reading them threw, leaving the
        // book fields null in that case.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(bookDeletedReceiver, new IntentFilter("book-deleted"));
    }

    public class BookDeletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The id comes from the "bookid" extra and is null when the broadcast lacks it.
			String bookId = intent.getStringExtra("bookid");

            handleDelete(bookId);
		}
	}

    /**
     * Subclasses decide how to react to a deleted book. LocalBroadcastManager calls the receiver
     * on the main thread.
     */
    protected abstract void handleDelete(String bookId);

	protected void printTime(String msg) {
		Date d = new Date();	      
        long timeMillis = d.getTime();
        Calendar c1 = Calendar.getInstance(); // today
        c1.setTimeInMillis(timeMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS"); 
        sdf.format(c1.getTime());
	}

}
