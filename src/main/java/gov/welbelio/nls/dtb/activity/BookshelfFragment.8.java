package gov.welbelio.nls.dtb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.helper.RESTMagTitlesHelper;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that lists bookshelf items, keeps each row's title and colours in step with download
 * and encryption broadcasts, and drives the details and "more" actions for the chosen book.
 */
public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener
{	
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    Context mContext;
    String[] mSubscriptions;
    int mSubscriptionsnum;
    
    boolean bookDetailShown = false;

    /**
     * Group id passed with the more-action list to setMoreActions().
     */
    public static int detailsGroupId = 10;

    ActivityCallback mCallback;

    /**
     * Chooses what EncryptProgressReceiver does once encryption finishes: 0 plays, 1 shows
     * details.
     */
    private int encryptedComplete = 0;
    private int encryptedCompleteCnt = 0;

    private static BookshelfItem currentBookShelfFolder;
    private String bookTypeName;
    private List<BookshelfItem> items;
    BookshelfAdapter mAdapter;
    String mBookFormat;
    ImageButton mImageButtonListenNow;
    TextView mTextViewListenNow;
    private List<BookshelfItem> rootCategories;
    private List<Integer> rootCategoryIds;
    BookshelfService bookshelfService = null;
    View rootview = null;

    private String[] mMoreList;
    
    private BookshelfItem encryptBookshelfItem;

    public class BookInfoData
    {
		String bookId;
		int numOfVolumes;
		String bookType;
		String bookFormat;
		String author;
		String narrator;
		String bookTitle;
		String seriesItem;
		String issue;
		String subject;	
		String bookDesc;
		String bookTotalTime;
		long bookTotalTimeInMS;
		Boolean skippable;
		String[] subscriptions;
    }
    
    private BookInfoData detailsBookData;
    
    /**
     * Every broadcast invalidates the adapter. Only a sideload-completed extra set to true
     * rebuilds items and the root category ids from the service.
     */
    private class InvalidateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mAdapter.notifyDataSetInvalidated();
            
            if(intent.hasExtra(mContext.getString(R.string.sideload_completed)))
            {
            	log.debug("InvalidateReceiver: processing side load");
            	
            	Bundle bundle = intent.getExtras();
            	
            	if (bundle.getBoolean(mContext.getString(R.string.sideload_completed)) == true)
            	{
            		// re-initialize the cache
                    bookshelfService = BookshelfService.getInstance(mContext);
                    items = bookshelfService.getBookCategories();
                    // rootCategories is the same list object as items, so the clear() and addAll()
                    // in filter() change it too.
                    rootCategories = items;
                    rootCategoryIds = new ArrayList<Integer>();
                    for(BookshelfItem category:rootCategories)
                    {
                        rootCategoryIds.add(category.getFileId());
                    }                	
            	}
            }
        }
    }
    
    
    /**
     * Each row holder is its own broadcast receiver. It reacts only to broadcasts whose "bookid"
     * equals the bookId it was given.
     */
    public class ViewHolder extends BroadcastReceiver
	{
    	    private BookshelfItem item;
    	    public TextView tvBookName;
    	    public TextView tvAuthName;
    	    public TextView bookDuration;
            private CheckBox checkBox_IV;
            private Button deleteButton;
            private Button moveButton;
            private TextView sectionTitle;
            private ImageButton infoButton;
            private ImageButton goButton;
            private RelativeLayout goLayout;
            
            private String title;
            private String bookId;
            
            protected ViewHolder(TextView tvBookName, TextView tvAuthName, TextView bookDuration, 
                    CheckBox CheckBox_IV, Button deleteButton, Button moveButton, ImageButton infoButton,
                    TextView sectionTitle, ImageButton goButton, RelativeLayout goLayout)
            {
        	    this.tvBookName = tvBookName;
        	    this.tvAuthName = tvAuthName;
        	    this.bookDuration = bookDuration;
                this.checkBox_IV = CheckBox_IV;
                this.deleteButton = deleteButton;
                this.moveButton = moveButton;
                this.sectionTitle = sectionTitle;
                this.infoButton = infoButton;
                this.goButton = goButton;
                this.goLayout = goLayout;
            }
            
            protected void setItem(BookshelfItem item)
		{
                this.item = item;
        	    
        		// The black-and-white colour is the default, so an unrecognised contrast setting
        		// keeps it.
        		int titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
        		String contrast = (AppUtils.getContrast(mContext));
        		
        		if ( contrast.equals("Black & White") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text); 
        		else if ( contrast.equals("White & Black") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text); 
        		else if ( contrast.equals("Black & Yellow") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text); 
        		else if ( contrast.equals("Yellow & Black") )
        			titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text); 

                tvBookName.setTextColor(titleTextColor);
                tvAuthName.setTextColor(titleTextColor);
                bookDuration.setTextColor(titleTextColor);
                
                // Grey marks a book that is on the device but has isEncrypted() == 0 while content
                // encryption is in use.
                if( AppUtils.useContentsEncryption() )
                {
                	// check if this book encrypted or not or being encrypted
                	if( item != null )
	                    {
	                		if( (item.isBookAvailable() == true) && (item.isEncrypted() == 0) ) // Not encrpyted but should have been
	                		{
	                			tvBookName.setTextColor(Color.GRAY);
	                			tvAuthName.setTextColor(Color.GRAY);
	                			bookDuration.setTextColor(Color.GRAY);
	                		}
	                    }
                }
            }
        	
            protected BookshelfItem getItem()
            {
        		return item;
            }
            
            protected void setBookId(String bookId)
            {
        	    this.bookId = bookId;
        	    
        	    // A holder is registered only once it has a non-null book id. Registration goes
        	    // through the application context, and finalize() unregisters through mContext,
        	    // which reaches the same per-application LocalBroadcastManager.
        	    if (bookId != null)
        	    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
        	    		.registerReceiver(this, new IntentFilter("download-progress-update-broadcasted-message"));
            }
            
            public void setTitle(String title)
            {
                this.title = title;
            }
            
            /**
             * Puts back the bare title and drops any status or progress prefix shown above it.
             */
            public void resetViews()
            {
                tvBookName.setText(title);
            }
            

            @Override
            public void onReceive(Context context, Intent intent)
    	    {
            	// Any exception is logged at debug level and swallowed. This covers calls such as
            	// getString() or getContext() when the broadcast arrives while the fragment is
            	// detached.
            	try
            	{
                    if (AppUtils.useContentsEncryption())
                    {
                	    String bookIdReceived = intent.getStringExtra("bookid");
                  		// -1 means the extra is absent. Both counts and a book id are needed for
                  		// the encryption branch. Without them, handling falls through to the
                  		// download-progress code below.
                  		int encrpyted = intent.getIntExtra("encvrypted", -1);
                  		int unencrypted = intent.getIntExtra("unencrypted", -1);
                  		
                	    if (bookIdReceived != null && (encrpyted != -1) && (unencrypted != -1) )
                	    {
                			if (this.bookId.equals(bookIdReceived))
                			{
                    			// Equal counts mean every part is encrypted, so the row returns to
                    			// the contrast colour and the plain title.
                    			if(encrpyted == unencrypted)
                    			{
                    				int titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
                    				String contrast = (AppUtils.getContrast(mContext));
                    				
                    				if ( contrast.equals("Black & White") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text); 
                    				else if ( contrast.equals("White & Black") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text); 
                    				else if ( contrast.equals("Black & Yellow") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text); 
                    				else if ( contrast.equals("Yellow & Black") )
                    					titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text); 
                    				
                                    tvBookName.setTextColor(titleTextColor);
                                    tvAuthName.setTextColor(titleTextColor);
                                    bookDuration.setTextColor(titleTextColor);                			

                    				tvBookName.setText(title);
                    			}
                    			else
                    			{
                                    tvBookName.setTextColor(Color.GRAY);
                                    tvAuthName.setTextColor(Color.GRAY);
                                    bookDuration.setTextColor(Color.GRAY);                			
                    	    	    final String titleEncryption = title;

                    	    	    // For example, 2 of 5 done shows "2/5" followed by the
                    	    	    // encrypted label and the title.
                    	    	    tvBookName.setText(encrpyted+ "/" + unencrypted + getString( R.string._EncryptedCrlf) + titleEncryption);
                    			}
                			}
                    	    // Once the encryption extras are present, the broadcast never reaches
                    	    // the download handling, even when it is for another book.
                    	    return;  
                	    }
                    }
                    
            	    final String percent = intent.getStringExtra("percent");
            	    final String bookIdReceived = intent.getStringExtra("bookid");
            		final String statusBookReceived = intent.getStringExtra("status");
            		boolean done = false;
            		String text;
            	    
            	    if (this.bookId == null || (bookIdReceived == null))
            	    	return;
            	    
            	    if (this.bookId.equals(bookIdReceived))
                	{
                	    String titleText = title;
                	    
                	    // A percent starting with "-", or a missing one, takes the queue/status
                	    // path. An empty percent string changes nothing.
                	    if((percent!= null) && !percent.startsWith("-"))
                	    {
                            log.info("book download percentage " + percent + ", for book:" + this.bookId);
                            
                            if(percent.length()>0)
                            {
                                // The percent extra carries either a number or a status phrase.
                                // "100" means the unzip comes next. Any string not matched below
                                // is shown as "<value>% Downloaded", for example "42% Downloaded".
                                if(percent.equals("100"))
                                {
                        	        text = getString(R.string.Download_complete_Unzip_will_start_now);
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                                }
                        		else if(percent.equalsIgnoreCase("Downloading"))
                        		{
                        	        text = getString(R.string.downloading);
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_pause_160, null)); // set the hard pause image
                        		    goButton.setVisibility(View.VISIBLE);
                        		}                                
                        		else if(percent.equalsIgnoreCase("Queued for download"))
                        		{
                        	        text = getText(R.string.Queued_for_download).toString();
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setVisibility(View.GONE);
                        		}                                
                        		else if(percent.equalsIgnoreCase("Download paused"))
                        		{
                        	        text = getText(R.string.Download_paused).toString();
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null)); // set the download image       
                        		    goButton.setVisibility(View.VISIBLE);
                        		}
                                else
                                {
                        	        text = percent + "% " + getString(R.string.Downloaded);
                        	        text += "\n" + titleText;
                        		    tvBookName.setText(text);
                        		    goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_pause_160, null)); // set the hard pause image
                        		    goButton.setVisibility(View.VISIBLE);
                        		}
                            }
                	    }
                	    else
                	    {
                            // Queue status 1 shows queued and 3 shows paused. An error while the
                            // status is 2 leaves the row as it is. Setting done stops the status
                            // text below from overwriting these.
                            BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(this.bookId);
                            if(done == false && queue != null)
                            {
                                if(queue.getError() != 0)
                                {
	                                if(queue.getStatus() == 2)
	                                {
	                                	// Do nothing
	                                }
	                                else
	                                {
	                            		done = true;
	                                	text = BookdownloadService.getQueueErrorMessage(context, queue.getError()); 
	                                	text += "\n" + titleText;
	                            		tvBookName.setText(text);
	                            		goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null)); // set the download image
	                                }
                                }
                                else if(queue.getStatus() == 1)
                                {
                            		done = true;
                            		text = getString(R.string.Queued_for_download);
                            		text += "\n" + titleText;
                            		tvBookName.setText(text);    	                            		
                            		goButton.setVisibility(View.GONE);
                                }
                                else if(queue.getStatus() == 3)
                                {
                            		done = true;
                            		text = getString(R.string.Download_paused);
                            		text += "\n" + titleText;
                            		tvBookName.setText(text);    	                            		
                            		goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null)); // set the download image
                            		goButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // The status extra is used only when the queue did not already set the
                            // row.
                            if (done == false && statusBookReceived != null && statusBookReceived.length() > 0)
                            {
                        	    text = statusBookReceived + "\n" + titleText;
                        		tvBookName.setText(text);
                            	if(statusBookReceived.equalsIgnoreCase("Downloaded"))
                            	{
                                	// Marking the item available lets setItem() and the details
                                	// screen treat the book as downloaded.
                                	item.setBookAvailableFlag("Y");
                                	text = title;
                            		tvBookName.setText(text);
            		    			goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_play_160, null));      
            		    			goButton.setVisibility(View.VISIBLE);

            		    			// Update the displayed duration
            		    			String durationMS = item.getDurationMS();
            		    			if (durationMS != null)
            							bookDuration.setText("" + AppUtils.MSToTimeString(Long.parseLong(durationMS)));
            		    			
            		    			// Update the details screen for the downloaded book
            		    			if( bookDetailShown )
            		    			{
                            	        mTextViewListenNow.setText(R.string.read);

                    		        	int titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
                    		        	String contrast = (AppUtils.getContrast(getContext()));
                    		        	if ( contrast.equals("Black & White") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text); 
                    		        	else if ( contrast.equals("White & Black") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text); 
                    		        	else if ( contrast.equals("Black & Yellow") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text); 
                    		        	else if ( contrast.equals("Yellow & Black") )
                    		        		titleTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text);         						
            		                    mTextViewListenNow.setTextColor(titleTextColor);
                                		mTextViewListenNow.setEnabled(true);
                                		mImageButtonListenNow.setImageDrawable(getActivity().getDrawable(R.drawable.btn_detail_play));
                                		mImageButtonListenNow.setVisibility(View.VISIBLE);
                                		mImageButtonListenNow.setEnabled(true);

                                    	BookInfoData detailsBookData = getBookData(item);
                                		bindMoreAction(detailsBookData);
            		    			}
                            	}
                            	else
                            	{
                            		goButton.setVisibility(View.GONE);
                            	}
                            }
                	    }
                	}
            	}
            	catch(Exception e)
            	{
            		log.debug("Did not update UI with percent downloadcomplete." + e.getMessage());
            	}	
            }
            
            /**
             * Unregistering happens only when the garbage collector finalizes this holder. Until
             * then a discarded holder keeps receiving progress broadcasts.
             */
            @Override
            protected void finalize()
            {
                try
                {
                    LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
                }
                catch(Exception e)
                {
                	log.error("unable to unregister broadcast receiver", e);
                }
            }
	}    
    
    public class BookshelfAdapter extends ArrayAdapter<BookshelfItem> implements View.OnClickListener
    {
        boolean bookInfoScreenShown = false;
        BookshelfService bookshelfService;
        
        public BookshelfAdapter(BookshelfService bookshelfService)
        {
            super(BookshelfFragment.this.getContext(), 0, BookshelfFragment.this.items);
            this.bookshelfService = bookshelfService;
        }

        /**
         * Rebuilds items from the current folder's children, sorted by column. A non-empty text
         * keeps only books whose file name or author contains it, compared in lower case for the
         * default locale. Folders are never kept in that case. Empty text keeps everything,
         * folders included.
         */
        public void filter(String text, String column) {
        	BookshelfItem bsi = null;
            String filterString = text.toLowerCase(Locale.getDefault());
            int folderId = getCurrentFolderId();
            List<BookshelfItem> filteredList = new ArrayList<BookshelfItem>();

            Comparator<BookshelfItem> compareBookNames = new Comparator<BookshelfItem>() 
  	         {
    	           public int compare(BookshelfItem bsi1, BookshelfItem bsi2) 
    	           {
                   // Order is name ascending, then author, then newest download time first.
                   String s1 = bsi1.getFileDefiniteName();
                   String s2 = bsi2.getFileDefiniteName();
                   int iResult = s1.compareTo(s2);                    
                   if( iResult == 0 )
                   {
                	   s1 = bsi1.getFileAuthor();
                	   // A null or empty author compares as "zzz", so it sorts after authors such
                	   // as "Smith".
                	   if( s1 == null || s1.isEmpty() == true )
                		   s1 = "zzz";
                       s2 = bsi2.getFileAuthor();
                	   if( s2 == null || s2.isEmpty() == true )
                		   s2 = "zzz";                      
                	   iResult = s1.compareTo(s2);
                         if( iResult == 0 )	
                         {
                             s1 = bsi1.getFileDownloadTime();
                             s2 = bsi2.getFileDownloadTime();                    
                             // Negating the result reverses the order, so larger download-time
                             // strings come first.
                             iResult = -(s1.compareTo(s2));	// descending is -ve
                         }
                   }
                   return (iResult);
    	           }
   	           };

            Comparator<BookshelfItem> compareAuthorNames = new Comparator<BookshelfItem>() 
   	        {
   	           public int compare(BookshelfItem bsi1, BookshelfItem bsi2) 
   	           {
                  String s1 = bsi1.getFileAuthor();
            	   if( s1 == null || s1.isEmpty() == true )
            		   s1 = "zzz";
                  String s2 = bsi2.getFileAuthor();
            	   if( s2 == null || s2.isEmpty() == true )
            		   s2 = "zzz";                      
                  int iResult = s1.compareTo(s2);
                  if( iResult == 0 )
                  {
                	  s1 = bsi1.getFileDefiniteName();
                      s2 = bsi2.getFileDefiniteName();
                      iResult = s1.compareTo(s2);
                      if( iResult == 0 )	
                      {
                          s1 = bsi1.getFileDownloadTime();
                          s2 = bsi2.getFileDownloadTime();                    
                          iResult = -(s1.compareTo(s2));	// descending is -ve
                      }
                  }
                  return iResult;
   	           }
   	        };

    	        // currentBookShelfFolder must be non-null here, or this call throws. The return
    	        // value is not used.
    	        currentBookShelfFolder.getFileId();
    	        BookshelfItem folderBookshelfItem = bookshelfService.getFile(folderId);
    	        // When the folder id is not found, the stored "bookTypePosition" from the
    	        // "openApp" preferences is used as a file id instead, defaulting to 0. The stored
    	        // book type name is also kept in savedBookType.
    	        if (folderBookshelfItem == null)
    	        {
    	            SharedPreferences prefs = getContext().getSharedPreferences(
    	        	      "openApp", 0);
    	            savedBookType = prefs.getString("bookTypeName", bookTypeName); // getting book type position
    	            int bookType = prefs.getInt("bookTypePosition", 0);
    	            folderBookshelfItem = bookshelfService.getFile(bookType);
    	        }
    	        // With no folder found either way, items are left untouched and the adapter is not
    	        // notified.
    	        if (folderBookshelfItem == null)
    	        {
    	            // No data to display
    	            return;
    	        }
    	        currentBookShelfFolder = bookshelfService.getFile(folderBookshelfItem.getFileId());
    	        List<BookshelfItem> sortedItems = bookshelfService.getFilesByParentId(getCurrentFolderId(), column);
            
    	        // For "file_download_time", and for any other column, the order from the service
    	        // query is kept.
    	        if( column.equals("file_definite_name") )
    	            Collections.sort(sortedItems, compareBookNames);
    	        else if( column.equals("file_author") )
    	            Collections.sort(sortedItems, compareAuthorNames);
    	        else if( column.equals("file_download_time") )
    	            ; // no extra sorting
    	          
                // items is cleared and refilled in place rather than replaced, since the adapter
                // was built over this list.
                items.clear();
                
                if (filterString.length() == 0) 
                {
                    // With no filter, the sorted list itself is copied into items.
                    filteredList = sortedItems;
                }
                else {

                    for (int i = 0, l = sortedItems.size(); i < l; i++) 
                    {
                        bsi = sortedItems.get(i);
                        if( bsi.isFolder() )
                        	continue;	// Only filter on books
                        if (bsi.getFileName().toLowerCase(Locale.getDefault()).contains(filterString))
                        {
                        	filteredList.add(bsi);
                        }
                        else 
                        {
                            if( (bsi.getFileAuthor() != null ) && bsi.getFileAuthor().toLowerCase(Locale.getDefault()).contains(filterString))
                            {
                            	filteredList.add(bsi);
                            }
                        }
                    }
                }
                
                items.addAll(0, filteredList);
	            notifyDataSetChanged();
        }

        void showBookInfo(BookshelfItem item)
        {
            detailsBookData = getBookData(item);
            bindMoreAction(detailsBookData);
        }

        @Override
        public void onClick(View view)
        {
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0.
            return 0;
        }
    }    
    
    private String savedBookType;

    /**
     * Handles the end of encryption for encryptBookshelfItem. Only the broadcast that brings
     * encryptedCompleteCnt to 1 acts. Later ones return early until the counter is reset.
     */
    public class EncryptProgressReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	int ret = intent.getIntExtra("completed", 0);
        	if( ret == 1)
        	{
        		// Encryption complete
        		encryptedCompleteCnt++;
        		if(encryptedCompleteCnt != 1)
        			return;
        		BookInfoData detailsBookData = getBookData(encryptBookshelfItem);
        		if( detailsBookData != null )
        		{
            		// encryptedComplete 0 plays the book and 1 shows its details. Any other value
            		// does nothing.
            		if (encryptedComplete == 0)
            		{
                			// Play the book now
                			showPlayScreen(detailsBookData);
            		}
                	else if (encryptedComplete == 1)
        	    		{
        	    			// display the info screen
                            bookDetailShown = true;
                            mAdapter.bookInfoScreenShown = true;
        	    			mAdapter.showBookInfo(encryptBookshelfItem);
        	    		}
        		}
        	}
        }
    };
    
    // Handles the subscribe/unsubscribe action chosen from the more menu
    public class SubscribeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
	    {
        	// which indexes mMoreList and defaults to 0. item is passed to the subscription calls
        	// as both the name and the title.
        	final int which = intent.getIntExtra("which", 0);
        	final String item = intent.getStringExtra("item");
        	
     	    // The subscription requests run on a worker thread. The menu update is posted back to
     	    // the UI thread through rootview.
     	    Thread thread = new Thread() {
      	        @Override
      	        public void run() 
      	        {
          		    // An entry containing either "subscribe to" text subscribes. Any other entry
          		    // unsubscribes. On success, the label at mSubscriptionsnum flips to the
          		    // opposite action.
          		    if( (mMoreList[which].contains(getString(R.string.subscribe_to_magazine_text)) || (mMoreList[which].contains(getString(R.string.subscribe_to_series_text)))) ) // (Un)Subcribe
    				{
    					// Magazines are recognised only by "Magazine" appearing in bookTypeName.
    					// Everything else is handled as a book series.
    					if (bookTypeName.contains("Magazine"))
    					{
    						String magazinename = RESTMagTitlesHelper.getInstance().getBaseFileName(item);
    						// Without a base file name, no request is made and the label stays as
    						// it was.
    						if( magazinename != null )
    						{
    							if (RESTSubscription.getInstance().subscribeToMagazineTask(magazinename, item, getContext()) == true)
    								mSubscriptions[mSubscriptionsnum] = getString(R.string.unsubscribe_from_magazine_text);
    						}
    					} 
    					else
    					{
	        				if (RESTSubscription.getInstance().subscribeToBookSeriesTask(item,  mBookFormat, item, getContext()) == true)
		        	            mSubscriptions[mSubscriptionsnum]= getString( R.string.unsubscribe_from_series_text );
    					}
    				}
    				else
    				{
    					if (bookTypeName.contains("Magazine"))
    					{
    						String magazinename = RESTMagTitlesHelper.getInstance().getBaseFileName(item);
    						if( magazinename != null )
    						{
    							if (RESTSubscription.getInstance().unsubscribeFromMagazineTask(magazinename, item, getContext()) == true)
    								mSubscriptions[mSubscriptionsnum]= getString( R.string.subscribe_to_magazine_text );
    						}
    					}
    					else
    					{
		        		if (RESTSubscription.getInstance().unsubscribeFromBookSeriesTask(item,  mBookFormat, item, getContext()) == true)
	        	                mSubscriptions[mSubscriptionsnum]= getString( R.string.subscribe_to_series_text );        						
    					}
	        		}
		        	// The list is rebuilt whether or not the request succeeded, so a failed
		        	// request leaves the same choice showing.
		        	createMoreActionList(detailsBookData);

      	            rootview.post(new Runnable()
      	            {
              	    public void run()
              	    {
                          mCallback.setMoreActions(detailsGroupId, mMoreList );
                        }
      	            });
      	        }
      	     };
    	     thread.start();        	
        }
    };

}
