/*
 * Fetches the magazine title list from a REST endpoint page by page, parses each XML page into
 * title items, and hands out audio or braille subsets as BardBook entries. The getters check
 * needRetrieve and fetch on the calling thread when the list is missing or marked invalid.
 * checkListMagazineTitles instead starts a background fetch when the list is absent or more than a
 * day old. A busy flag lets only one retrieval run at a time, and the parser raises the shared
 * audio and braille counters that become each book's page size.
 */
package gov.welbelio.nls.dtb.helper;

import android.content.Context;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.service.RESTServiceTask;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RESTMagTitlesHelper {
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	
	/**
	 * Built with the no-arg constructor, so setContext must be called before any retrieval, which
	 * uses mContext for connectivity and URL building.
	 */
	private static RESTMagTitlesHelper mInstance = new RESTMagTitlesHelper();
	
	/**
	 * Placeholders inside the REST URL template from the string resource; each is replaced before
	 * every page request.
	 */
	private static final String TOKEN_FORMAT_TYPE = "[FORMAT_TYPE]";
	private static final String TOKEN_OFFSET = "[OFFSET]";
	private static final String TOKEN_PAGE_SIZE = "[PAGESIZE]";
	
	private Context mContext;
	
	/**
	 * One-based offset of the next page; it is reset to 1 on each retrieval and grows by
	 * mListPageSize per full page.
	 */
	private int mListOffset = 1;
	private int mListPageSize = 500;
	
	/**
	 * Volatile so other threads see the list once it is published; null means no fetch has
	 * completed yet or the last one failed.
	 */
	public volatile List<MagTitleListItem> mMagazineTitles;
	/**
	 * Nothing in this class sets this to true; while it is true, every getter refetches, and only
	 * a completed retrieval clears it.
	 */
	public boolean mListInvalid = false;
	private volatile boolean busy = false;
	public long mListRetrieveTime = System.currentTimeMillis();
	/**
	 * Filled by the parser across all pages of one retrieval and used as the page size of every
	 * book of that format.
	 */
	private int mAudioCount;
	private int mBrailleCount;
	
	public RESTMagTitlesHelper() {
	}

	public static RESTMagTitlesHelper getInstance() {
		return mInstance;
	}
	
	/**
	 * Constructs a RESTMagTitlesHelper for the given context. 
	 * @param context the context which the object resides in, typically either an activity or an instance of application
	 */
	public RESTMagTitlesHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Sets the context for the RESTMagTitlesHelper object
	 * 
	 * @param context
	 */
	public void setContext(Context context) { mContext = context; }
	
	/**
	 * Each audio item becomes a book at offset 1 whose page size is the total audio count, so 30
	 * audio titles give every book a page size of 30.
	 */
	public List<BardBook> getAudioMagazineTitles(boolean p_fromPeriodicals) {
		if (needRetrieve()) {
			retrieveListMagazineTitles();
		}
		
		ArrayList<BardBook> books = new ArrayList<BardBook>();
	    for (MagTitleListItem magTitle : currentTitles()) {
	    	
	    	// The format string is set only by the parser, to either "audio" or "braille".
	    	if (magTitle.getItemFormat().equals("audio")) {
	    		BardBook book = new BardBook();
	    		book.setTitle(magTitle.getMagTitle());
	    		book.setPageSize(mAudioCount);
	    		book.setOffset(1);
	    		book.setFromBrowseMagazine(p_fromPeriodicals);
	    		book.setBaseFileName(magTitle.getBaseFilename());
	    		books.add(book);
	    	}
	    }
	    
	    return books;
	}
	
	public List<BardBook> getBrailleMagazineTitles(boolean p_fromPeriodicals) {
		if (needRetrieve()) {
			retrieveListMagazineTitles();
		}
		
		ArrayList<BardBook> books = new ArrayList<BardBook>();
	    for (MagTitleListItem magTitle : currentTitles()) {
	    	
	    	if (magTitle.getItemFormat().equals("braille")) {
	    		BardBook book = new BardBook();
	    		book.setTitle(magTitle.getMagTitle());
	    		book.setPageSize(mBrailleCount);
	    		book.setOffset(1);
	    		book.setFromBrowseMagazine(p_fromPeriodicals);
	    		book.setBaseFileName(magTitle.getBaseFilename());
	    		books.add(book);
	    	}
	    }
	    
	    return books;
	}
	
	/**
	 * Gets the base file name of the magazine with the given title.
	 * 
	 * @param p_title The magazine title, matched case-sensitively.
	 * @return The base file name of the magazine, or null if not found.
	 */
	public String getBaseFileName(String p_title) {
		if (needRetrieve()) {
			retrieveListMagazineTitles();
		}
		
	    // With duplicate titles, the first match in list order wins.
	    for (MagTitleListItem magTitle : currentTitles()) {
	    	if (magTitle.getMagTitle().equals(p_title)) {
	    		return magTitle.getBaseFilename();
	    	}
	    }
		return null;
	}
	
	public void checkListMagazineTitles() {
		// Polling operation
		long timeDiff = System.currentTimeMillis() - mListRetrieveTime;
		// 86400000 ms is 24 × 60 × 60 × 1000, one day, measured from the last successful retrieval
		// or from construction.
		if (mMagazineTitles == null || timeDiff > 86400000) { // 24 Hours
			retrieveListMagazineTitlesTask();
		}
	}

	public void retrieveListMagazineTitlesTask() {
		// Returns at once; the list appears later in mMagazineTitles when the thread finishes.
		Thread th = new Thread() {
			@Override
			public void run() {
				retrieveListMagazineTitles();
			}
		};
		th.start();
	}
	
	private void retrieveListMagazineTitles() {
		synchronized (this) {
			// The check and set happen under the lock, so a second caller returns at once and its
			// getter then reads whatever list is currently published.
			if (busy) return;
			busy = true;
		}
		
		// When offline, the earlier list and counters are left as they were.
		if (!AppUtils.isConnected(mContext)) {
	        busy = false;
	        return;
		}
		
		// The list is built apart and published only after the last page arrives.
		List<MagTitleListItem> titles = new ArrayList<MagTitleListItem>();
		// Reset here because the parser only ever increments these counters, page after page.
		mAudioCount = 0;
		mBrailleCount = 0;

		mListOffset = 1; // Start from the beginning
		while (true) {
			
			// Build URL
			String restUrl = (AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_bard_listmagtitles_rest_url))
				.replace(TOKEN_FORMAT_TYPE, "all")
	            .replace(TOKEN_OFFSET, String.valueOf(mListOffset))
				.replace(TOKEN_PAGE_SIZE, String.valueOf(mListPageSize));
			
			HashMap<String, String> headerMap = new HashMap<String, String>();
			
			RESTServiceTask restServiceTask = new RESTServiceTask(mContext, AppUtils.getBARDUrl(mContext, restUrl), RESTServiceTask.POST, headerMap, null);
			
			List<MagTitleListItem> listSubset;
			try {
				String response = restServiceTask.executeGet();
				// Parse the response
		        MagazineTitleListParser parser = new MagazineTitleListParser();
		        listSubset = parser.getList(response); 
	        } 
			catch (Exception e) {
				e.printStackTrace();
				mMagazineTitles = null;
				break;
	        }		        

			// Remember this listSubset
			if (listSubset != null && listSubset.size() > 0) {
		        // Copy the listSubset items
		        for (MagTitleListItem magTitle : listSubset) {
		        	titles.add(magTitle);
		        }
			}

			if (listSubset == null) {
				continue;
			}
	        
	        // Check if a listSubset has been incomplete
	        // The last page of a listSubset is rarely completely filled with mListPageSize items
	        // If we detect an uncompleted listSubset then assume it's the last one
			if (listSubset.size() != mListPageSize) {
				mMagazineTitles = titles;
				mListRetrieveTime = System.currentTimeMillis();
				mListInvalid = false;
				break;
			} else {
				// Full listSubset, get the next listSubset
				mListOffset += mListPageSize;  // Next page
			}
		}
		// Reached after both breaks, so a failed or finished retrieval never leaves the helper
		// stuck busy.
		busy = false;
	}

	public boolean needRetrieve() {
		return (mListInvalid || mMagazineTitles == null);
	}

	/**
	 * Reads the volatile field once, so a loop walks a single list even if a retrieval publishes a
	 * new one meanwhile.
	 */
	private List<MagTitleListItem> currentTitles() {
		List<MagTitleListItem> titles = mMagazineTitles;
		return titles != null ? titles : new ArrayList<MagTitleListItem>();
	}

	/**
	 * An inner class so it can raise the outer audio and braille counters; a fresh instance is
	 * needed per page because its list only grows.
	 */
	public class MagazineTitleListParser extends DefaultHandler2 {
	    private final static String TAG_NAME_MAG_TITLE = "magtitle";
	    private final static String ATTR_BASE_FILE_NAME = "basefilename";
	    
	    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	    private ArrayList<MagTitleListItem> magazineTitleList = new ArrayList<MagTitleListItem>();
	    private MagTitleListItem magazineTitleListItem;

	    public List<MagTitleListItem> getList(String xmlStr){
	        try {
	        	System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	            XmlPullParser xmlPullParser = factory.newPullParser();
	            xmlPullParser.setInput(new StringReader(xmlStr));
	            parse(xmlPullParser);
	            log.debug("Parsing completed, number of magazines:" + magazineTitleList.size());
	        } catch (Exception e) {
	            log.error("getBooks() failed to parse the xml request, error:" + e.getMessage(),e);
	            // Any parse failure surfaces as this RuntimeException, which the retrieval loop
	            // catches to discard the list.
	            throw new RuntimeException("Unable to get the books.");
	        }       
	        return magazineTitleList;
	    }
	    
	    private void parse(XmlPullParser parser) throws Exception {
	        // Only start and end tags are dispatched; text is read inside startTag through
	        // getTextValue.
	        int eventType = parser.next();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            if (eventType == XmlPullParser.START_TAG) {
	                startTag(parser.getPrefix(),parser.getName(),parser);
	            }
	            if (eventType == XmlPullParser.END_TAG) {
	                endTag(parser.getPrefix(),parser.getName(),parser);
	            }
	            eventType = parser.next();
	        }
	    }
	    
	    private void startTag(String prefix, String name, XmlPullParser parser) throws Exception {
	        if(TAG_NAME_MAG_TITLE.equals(name)) {
	        	magazineTitleListItem = new MagTitleListItem();
	            int attrCount = parser.getAttributeCount();

	            String baseFilename = "";
	            if(attrCount != -1) {
	                for(int i = 0; i < attrCount; i++) {
	                	// The attribute name is matched without regard to case, and the last
	                	// matching attribute wins; without one, the base file name stays empty.
	                	if(parser.getAttributeName(i).equalsIgnoreCase(ATTR_BASE_FILE_NAME)) {
	                		baseFilename = parser.getAttributeValue(i);
	                    }
	                }
	            }
            	magazineTitleListItem.setBaseFilename(baseFilename);

            	// The magazine title is the text of the element
	            String magTitle = getTextValue(parser); 
            	magazineTitleListItem.setMagTitle(magTitle);
            	
            	// The format is derived from a "(braille)" marker in the title
	            if (magTitle.toLowerCase().contains("(braille)")) {
	            	magazineTitleListItem.setItemFormat("braille");
	            	mBrailleCount++;
	            } else {
	            	magazineTitleListItem.setItemFormat("audio");
	            	mAudioCount++;
	            }
	        }
	    }

	    private void endTag(String prefix, String name, XmlPullParser parser) throws Exception {
	        if (TAG_NAME_MAG_TITLE.equals(name)) {
	            if (magazineTitleListItem != null) {
	                // Items are added at the closing tag, so a magtitle element adds its item only
	                // once its end tag is read.
	                magazineTitleList.add(magazineTitleListItem);
	            }
	        }
	    }

	    private String getTextValue(XmlPullParser parser) throws Exception {    
	        String tmpValue = null;
	        if(parser.next() == XmlPullParser.TEXT)
	            tmpValue = parser.getText();
	        return tmpValue;
	    }

	}
	
	/**
	 * Plain holder whose fields start as empty strings until the parser sets them.
	 */
	public class MagTitleListItem {
		private String itemFormat = ""; // audio or braille
		private String magTitle = "";
		private String baseFilename = "";

		public String getItemFormat() { return itemFormat; }
		public void setItemFormat(String p_itemFormat) { itemFormat = p_itemFormat; }
		
		public String getMagTitle() { return magTitle; }
		public void setMagTitle(String p_magTitle) { magTitle = p_magTitle; }

		public String getBaseFilename() { return baseFilename; }
		public void setBaseFilename(String p_baseFilename) { baseFilename = p_baseFilename; }
	}
}
