/*
 * Keeps one shared, cached list of the logged-in user's magazine and book-series subscriptions and
 * offers calls to subscribe to and unsubscribe from them. retrieveSubscriptionList fetches the
 * list from a REST service page by page, parsing each XML page with SubscriptionListParser, and
 * replaces mSubscriptionList only when the last page succeeds. The two search methods refetch
 * first when needRetrieve() says so, then scan the cached items. The four subscribe/unsubscribe
 * methods send one request each, set mListInvalid on success so the next search refetches, and
 * post an alert to the main thread. The network calls run on the caller's thread; only
 * retrieveSubscriptionListTask and checkRetrieveSubscriptionList start a thread of their own.
 */
package gov.welbelio.nls.dtb.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.model.UserLoginResponse;
import gov.welbelio.nls.dtb.parser.UserLoginResponseParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.security.UserSession;
import gov.welbelio.nls.dtb.service.RESTServiceTask;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RESTSubscription {
	/**
	 * Created eagerly with the no-argument constructor, so mContext is null until setContext is
	 * called, and every network method reads mContext.
	 */
	private static RESTSubscription mInstance = new RESTSubscription();
	
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());	
	/**
	 * Placeholders inside URL templates taken from string resources; String.replace treats them
	 * literally, so the square brackets need no escaping.
	 */
	private static final String TOKEN_USER_NAME = "[USER_NAME]";
	private static final String TOKEN_OFFSET = "[OFFSET]";
	private static final String TOKEN_PAGE_SIZE = "[PAGESIZE]";
	private static final String TOKEN_SUBSCRIBE = "[SUBSCRIBE]";
	private static final String TOKEN_UNSUBSCRIBE = "[UNSUBSCRIBE]";
	private static final String TOKEN_FORMAT_TYPE = "[FORMAT_TYPE]";
	
	/**
	 * Inner (non-static) class, so each item is tied to an enclosing RESTSubscription. Fields
	 * start as "", but a tag with no text stores null through getTextValue, so getters may return
	 * null.
	 */
	public class SubscriptionListItem{
		private String itemType = "";
		private String itemFormat = "";
		private String series = "";
		private String magTitle = "";
		private String baseFilename = "";
		public String getItemType() {
			return itemType;
		}
		public void setItemType(String itemType) {
			this.itemType = itemType;
		}
		public String getItemFormat() {
			return itemFormat;
		}
		public void setItemFormat(String itemFormat) {
			this.itemFormat = itemFormat;
		}
		public String getSeries() {
			return series;
		}
		public void setItemSeries(String series) {
			this.series = series;
		}
		public String getMagTitle() {
			return magTitle;
		}
		public void setMagTitle(String magTitle) {
			this.magTitle = magTitle;
		}
		public String getBaseFilename() {
			return baseFilename;
		}
		public void setBaseFilename(String baseFilename) {
			this.baseFilename = baseFilename;
		}
		
	}
	
	/**
	 * Walks XmlPullParser events itself rather than receiving SAX callbacks; the result code,
	 * subcode and message are kept in fields next to the item list.
	 */
	public class SubscriptionListParser extends DefaultHandler2 {
		private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());	
		
		/**
		 * Accumulates across calls to getList, so a parser instance is meant for one response;
		 * retrieveSubscriptionList creates a new one per page.
		 */
		private ArrayList<SubscriptionListItem> subscriptionList = new ArrayList<SubscriptionListItem>();

		/**
		 * Returns the parser's own list object. Any parse or I/O failure is logged and rethrown as
		 * a RuntimeException, which callers catch as a plain Exception.
		 */
		public List<SubscriptionListItem> getList(String xmlResponse) {
			try {
				// Sets a process-wide system property on every call, not just for this parser.
				System.setProperty("org.xml.sax.driver",
						"org.xmlpull.v1.sax2.Driver");
				XmlPullParserFactory factory;
				factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(xmlResponse));
				parse(parser);
				log.debug("Parsing completed, number of books:"
						+ subscriptionList.size());
			} catch (Exception e) {
				log.error("getBooks() failed to parse the xml request, error:"
						+ e.getMessage(), e);
				throw new RuntimeException("Unable to get the books.");
			}
			return subscriptionList;
		}

		/**
		 * Only START_TAG and END_TAG events are dispatched. Because startTag reads text with
		 * parser.next(), an element's text is consumed there; for an empty element that next()
		 * call consumes its END_TAG, so endTag never sees it. The subscription tag reads no text,
		 * so its END_TAG always reaches endTag.
		 */
		private void parse(XmlPullParser parser) throws Exception {
			int event;
			event = parser.next();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					startTag(parser.getPrefix(), parser.getName(), parser);
				}
				if (event == XmlPullParser.END_TAG) {
					endTag(parser.getPrefix(), parser.getName(), parser);
				}
				event = parser.next();
			}
		}

		//
		// --------------------- element handlers ---------------------------
		//
		private void startTag(String prefix, String localName,
				XmlPullParser parser) throws Exception {

			// Starts a fresh item for each subscription element. Child tags before the first one
			// are ignored because subscriptionListItem is still null.
			if (TAG_NAME_SUBSCRIPTION.equals(localName)) {
				subscriptionListItem = new SubscriptionListItem();
			} else if (TAG_NAME_RESULT_CODE.equals(localName)) {
				setCode(getTextValue(parser));
			} else if (TAG_NAME_RESULT_SUBCODE.equals(localName)) {
				setSubcode(getTextValue(parser));
			} else if (TAG_NAME_RESULT_MESSAGE.equals(localName)) {
				setMessage(getTextValue(parser));
			} else if (subscriptionListItem != null) {
				if (TAG_NAME_ITEM_TYPE.equals(localName)) {
					subscriptionListItem.setItemType(getTextValue(parser));
				} else if (TAG_NAME_ITEM_FORMAT.equals(localName)) {
					subscriptionListItem.setItemFormat(getTextValue(parser));
				} else if (TAG_NAME_SERIES.equals(localName)) {
					subscriptionListItem.setItemSeries(getTextValue(parser));
				} else if (TAG_NAME_MAG_TITLE.equals(localName)) {

					// Attributes must be read here, while the parser is still on the start tag;
					// getTextValue below moves it off the tag. getAttributeCount returns -1 off a
					// start tag, hence the check. The attribute name is matched
					// case-insensitively, unlike tag names, and baseFilename stays "" when it is
					// missing.
					int noAttrs = parser.getAttributeCount();
					String baseFilename = "";
					if (noAttrs != -1) {
						for (int j = 0; j < noAttrs; j++) {
							if (parser.getAttributeName(j).equalsIgnoreCase(
									ATTR_BASE_FILE_NAME))
								baseFilename = parser.getAttributeValue(j);
						}
					}
					
					subscriptionListItem.setBaseFilename(baseFilename);
					subscriptionListItem.setMagTitle(getTextValue(parser));						
				}
			}			
		}

		/**
		 * Adds the current item once per closing subscription tag; the field is not cleared
		 * afterwards.
		 */
		private void endTag(String prefix, String localName, XmlPullParser parser) throws Exception {
			if (TAG_NAME_SUBSCRIPTION.equals(localName)) {
				if (subscriptionListItem != null) {
					subscriptionList.add(subscriptionListItem);
				}
			}
		}

		/**
		 * Retrieve the text value of an element.
		 * 
		 * @param parser
		 *            the XML parser
		 * @return the text value or null
		 * @throws Exception
		 */
		private String getTextValue(XmlPullParser parser) throws Exception {
			// Consumes exactly one event: if it is TEXT, the text is returned; for an empty
			// element or one whose first child is a tag, null is returned and that event is lost
			// to the loop in parse.
			return parser.next() == XmlPullParser.TEXT ? parser.getText() : null;
		}
		
		/**
		 * Tag names are compared case-sensitively with equals.
		 */
		private static final String TAG_NAME_SUBSCRIPTION = "subscription";
		private static final String TAG_NAME_RESULT_CODE = "code";
		private static final String TAG_NAME_RESULT_SUBCODE = "subcode";
		private static final String TAG_NAME_RESULT_MESSAGE = "message";
		private static final String TAG_NAME_ITEM_TYPE = "itemtype";
		private static final String TAG_NAME_ITEM_FORMAT = "itemformat";
		private static final String TAG_NAME_SERIES = "series";
		private static final String TAG_NAME_MAG_TITLE = "magtitle";
		private static final String ATTR_BASE_FILE_NAME = "basefilename";	
		
		/**
		 * Item currently being filled; it stays set after its closing tag.
		 */
		private SubscriptionListItem subscriptionListItem;
		/**
		 * retrieveSubscriptionList treats "0" as success and "3" as a reason to clear the
		 * credential and retry once.
		 */
		private String code;
		private String subcode;
		private String message;
		
		public String getCode() {
			return code;
		}
		
		public void setCode(String code) {
			this.code = code;
		}
		
		public String getSubcode() {
			return subcode;
		}
		
		public void setSubcode(String subcode) {
			this.subcode = subcode;
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}

	}	
	
	private Context mContext;
	/**
	 * Replaced as a whole, never edited in place. null means never fetched or the last retrieval
	 * failed, and needRetrieve() then reports true.
	 */
	public List<SubscriptionListItem> mSubscriptionList;
	
	private UserInfo mUserInfo;
	
	/**
	 * Starts at 1 and advances by the page size, giving offsets 1, 101, 201 for a page size of
	 * 100.
	 */
	private int mListOffset = 1;
	
	private int mListPageSize = 100;
	
	/**
	 * Set by the four subscribe/unsubscribe methods on success and cleared when a retrieval passes
	 * the connectivity check.
	 */
	public boolean mListInvalid = false;
	
	/**
	 * Starts at construction time, so before any fetch checkRetrieveSubscriptionList refetches
	 * only because the list is null.
	 */
	public long mListRetrieveTime = System.currentTimeMillis();
	
	/**
	 * Set inside a synchronized block and cleared without one on every exit of
	 * retrieveSubscriptionList, so only one retrieval runs at a time.
	 */
	private volatile boolean busy = false;	

	public static RESTSubscription getInstance() {

		return mInstance;
	}	
	public RESTSubscription() {
	}

	public RESTSubscription(Context context) {
		mContext = context;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Does not look at mListRetrieveTime; age is only checked in checkRetrieveSubscriptionList.
	 */
	public boolean needRetrieve() {
		return (mListInvalid || mSubscriptionList == null);
	}
	
	/**
	 * May run a full retrieval on the calling thread and block until it ends. A match needs both
	 * the title and the base file name to be equal.
	 */
	public boolean searchMagazineFromSubscriptionList(String baseFilename, String magTitle) {
		if (needRetrieve()) {
			retrieveSubscriptionList();
		}
		if (mSubscriptionList == null) {
			return false;
		}
		for (SubscriptionListItem subscriptionListItem : mSubscriptionList) {
			// The null check is needed because getTextValue stores null for an empty magtitle
			// element.
			if (subscriptionListItem.getMagTitle() != null && subscriptionListItem.getMagTitle().equals(magTitle) && subscriptionListItem.getBaseFilename().equals(baseFilename)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same blocking refresh as the magazine search; a series is matched by exact, case-sensitive
	 * equality.
	 */
	public boolean searchBookSeriesFromSubscriptionList(String series) {
		if (needRetrieve()) {
			retrieveSubscriptionList();
		}
		if (mSubscriptionList == null) {
			return false;
		}
		for (SubscriptionListItem subscriptionListItem : mSubscriptionList) {
			if (subscriptionListItem.getSeries() != null && subscriptionListItem.getSeries().equals(series)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Starts a new thread per call; a call overlapping a running retrieval returns at once through
	 * the busy flag.
	 */
	public void retrieveSubscriptionListTask() {
		Thread t = new Thread() {
        public void run() {
        	retrieveSubscriptionList();
        }};
        t.start();		
	}
	
	/**
	 * A call made while another retrieval is running returns at once without waiting. The caller
	 * then sees whatever mSubscriptionList holds at that moment, which may be the previous list
	 * or null.
	 */
	private void retrieveSubscriptionList() {
		// The check and the set happen under one lock so two threads cannot both start a
		// retrieval.
		synchronized (this) {
			if (busy)
				return;
		
			busy = true;
		}

		// Offline, the cached list and mListInvalid are left as they were.
		if (!AppUtils.isConnected(mContext)) {
			busy = false;
			return;
		}
		
		// Pages are appended to a new list, which replaces mSubscriptionList after the last page.
		// Every failure path sets it to null, so needRetrieve() reports true on the next call.
		List<SubscriptionListItem> subscriptionList = new ArrayList<SubscriptionListItem>();
		mListInvalid = false;

		// The user is looked up afresh on each retrieval; without one the cache is cleared.
		mUserInfo = SecurityUtil.getLoggedInUser(mContext);		
		if (mUserInfo == null) {
			busy = false;
			mSubscriptionList = null;
			return;
		}
		
		// Each retrieval starts again from the first page; retried allows only one re-login per
		// retrieval.
		mListOffset = 1;
		boolean retried = false;		
        while (true) {

        	// The template is rebuilt on each pass with the current offset; the user name is
        	// URL-encoded before substitution.
        	String restUrlTemplate = AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_bard_getsubscriptionlist_rest_url);
        	
        	String restUrl = restUrlTemplate.replace(TOKEN_USER_NAME, AppUtils.getEncodedUrlParameter(mUserInfo.getUsername()))
        			.replace(TOKEN_OFFSET, String.valueOf(mListOffset))
        			.replace(TOKEN_PAGE_SIZE, String.valueOf(mListPageSize));

        	// Looked up on each pass, so after the code-3 branch clears the stored credential the
        	// retry obtains one again.
        	String authToken = SecurityUtil.getUserCredentialWithAutoLogin(mContext);
        	
    		if (authToken == null) {
    			busy = false;
    			mSubscriptionList = null;
    			return;
    		}				
    		
    		Map<String, String> requestHeader = new HashMap<String, String>();
    		requestHeader.put("Credential", authToken);
    		RESTServiceTask serviceTask = new RESTServiceTask(mContext, 
    				AppUtils.getBARDUrl(mContext, restUrl), 
    				RESTServiceTask.POST, requestHeader, null);		
    		
    		String responseText = "";
    		SubscriptionListParser parser;
    		List<SubscriptionListItem> listItems = null;
    		try {
    			// A failed request or a parse failure (the RuntimeException from getList) clears
    			// the cache and ends the loop.
    			responseText = serviceTask.executeGet();		
    			parser = new SubscriptionListParser(); 
    			listItems = parser.getList(responseText);
    		} catch (Exception exception) {
    			exception.printStackTrace();
    			mSubscriptionList = null;
    			break;
    		}
    			
    		// Only code "0" appends items; any other code falls to the retry-or-clear branch.
    		if ("0".equals(parser.getCode())) {
    			if (listItems != null && listItems.size() > 0) {
    				for (SubscriptionListItem listItem : listItems) {
    					subscriptionList.add(listItem);
    				}
    			}
    			if (listItems == null) {
    				continue;
    			}
    			// a full page means more items may follow
    			if (listItems.size() == mListPageSize) {
    				mListOffset += mListPageSize;
    				continue;
    			}
    			// The list and the retrieve time change only after the last page comes back with
    			// code 0. mListInvalid is cleared when the retrieval starts, so an invalidation made
    			// during the fetch is kept.
    			mSubscriptionList = subscriptionList;
    			mListRetrieveTime = System.currentTimeMillis();
    		} else {
    			// A second code "3" in the same retrieval clears the cache instead of retrying
    			// again.
    			if ("3".equals(parser.getCode()) && !retried) {
    				// clear the credential so the retry logs in again
    				UserSession.setCredential(null);
    				UserSession.setCredentialExpirationTs(null);	
    				retried = true;
    				continue;
    			}
    			mSubscriptionList = null;
    		}
    		break;
        }
        
		// Reached from both break paths; every earlier return clears busy itself.
		busy = false;	
		
		return;
	}	
	
	/**
	 * Runs the request on the calling thread and returns true only when the server reports
	 * success. The context argument is used for the connectivity check and the dialogs, while
	 * mContext supplies the URL and strings, so both must be valid.
	 */
	public boolean subscribeToMagazineTask(final String subscribeId, final String magTitle, final Context context) {
		boolean result = false;
		if (!AppUtils.isConnected(context)) {
        	new Handler(Looper.getMainLooper()).post(new Runnable(){
	    		public void run() {						
			    	new AlertDialog.Builder(context)
					.setMessage(R.string.no_internet)
					.setCancelable(false)
					.setPositiveButton(mContext.getString(R.string.ok),
					null).create().show();	    	
	    		}
        	});		
        	
        	return false;
		}	
		
		String restUrlTemplate = AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_bard_subscribe_magazine_rest_url);
		final String restUrl = restUrlTemplate.replace(TOKEN_SUBSCRIBE, subscribeId);

    	// Unlike retrieveSubscriptionList, this uses the credential without auto-login and does
    	// not retry on failure.
    	String authToken = SecurityUtil.getUserCredential(mContext);
		
		Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("Credential", authToken);
		RESTServiceTask serviceTask = new RESTServiceTask(mContext, 
				AppUtils.getBARDUrl(mContext, restUrl), 
				RESTServiceTask.POST, requestHeader, null);		

		String response = "";
		try {
			response = serviceTask.executeGet();
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
		
		// Drops anything before the XML declaration; when no declaration is found indexOf gives
		// -1, Math.max makes it 0, and the whole response is parsed. For "ab<?xml version...",
		// parsing starts at index 2.
		String xmlString = response.substring(Math.max(0, response.indexOf("<?xml version")));
		UserLoginResponseParser responseParser = new UserLoginResponseParser();        	
		final UserLoginResponse userLoginResponse = responseParser.parse(xmlString);
		
		String msg = userLoginResponse.getMessage();

		// On success the server's message is replaced by a local text with the title filled in,
		// and the cache is marked stale; otherwise the server's message is shown as it is.
		if (userLoginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE)) {
			msg = mContext.getString(R.string.subscribed_magazine_text).replace("[magazine]", magTitle);
			mListInvalid = true;
			result = true;
		}
			
		// Copied into a final local so the anonymous Runnable can capture it.
		final String finalMsg = msg;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
    		public void run() {						
		    	new AlertDialog.Builder(context)
				.setTitle("Subscribe")
				.setMessage(finalMsg)
				.setCancelable(false)
				.setPositiveButton("OK",
				null).create().show();	    	
    		}
    	});		
		return result;
	}	
	
	/**
	 * Mirrors subscribeToMagazineTask with the unsubscribe URL template and token, and the same
	 * success handling.
	 */
	public boolean unsubscribeFromMagazineTask(final String unsubscribeId, final String magTitle, final Context context) {
		boolean result = false;
		if (!AppUtils.isConnected(context)) {
        	new Handler(Looper.getMainLooper()).post(new Runnable(){
	    		public void run() {						
			    	new AlertDialog.Builder(context)
					.setMessage(R.string.no_internet)
					.setCancelable(false)
					.setPositiveButton(mContext.getString(R.string.ok),
					null).create().show();	    	
	    		}
        	});		
        	
        	return false;
		}	
		
		String restUrlTemplate = AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_bard_unsubscribe_magazine_rest_url);
		final String restUrl = restUrlTemplate.replace(TOKEN_UNSUBSCRIBE, unsubscribeId);

    	String authToken = SecurityUtil.getUserCredential(mContext);
		
		Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("Credential", authToken);
		RESTServiceTask serviceTask = new RESTServiceTask(mContext, 
				AppUtils.getBARDUrl(mContext, restUrl), 
				RESTServiceTask.POST, requestHeader, null);		

		String response = "";
		try {
			response = serviceTask.executeGet();
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
		
		String xmlString = response.substring(Math.max(0, response.indexOf("<?xml version")));
		UserLoginResponseParser responseParser = new UserLoginResponseParser();        	
		final UserLoginResponse userLoginResponse = responseParser.parse(xmlString);
		
		String msg = userLoginResponse.getMessage();

		if (userLoginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE)) {
			msg = mContext.getString(R.string.unsubscribed_magazine_text).replace("[magazine]", magTitle);
			mListInvalid = true;
			result = true;
		}
			
		final String finalMsg = msg;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
    		public void run() {						
		    	new AlertDialog.Builder(context)
				.setTitle("Unsubscribe")
				.setMessage(finalMsg)
				.setCancelable(false)
				.setPositiveButton("OK",
				null).create().show();	    	
    		}
    	});		
		return result;
	}	
	
	/**
	 * Same flow as the magazine methods, with the format type also substituted into the URL.
	 */
	public boolean subscribeToBookSeriesTask(final String seriesId, final String formatType, final String seriesName, final Context context) {
		boolean result = false;
		if (!AppUtils.isConnected(context)) {
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				public void run() {						
					new AlertDialog.Builder(context)
					.setMessage(R.string.no_internet)
					.setCancelable(false)
					.setPositiveButton(mContext.getString(R.string.ok),
							null).create().show();	    	
				}
			});		
			
			return false;
		}	
		
		String restUrlTemplate = AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_bard_subscribe_book_series_rest_url);
		final String restUrl = restUrlTemplate.replace(TOKEN_SUBSCRIBE, seriesId).replace(TOKEN_FORMAT_TYPE, formatType);
		
    	String authToken = SecurityUtil.getUserCredential(mContext);
		
		Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("Credential", authToken);
		RESTServiceTask serviceTask = new RESTServiceTask(mContext, 
				AppUtils.getBARDUrl(mContext, restUrl), 
				RESTServiceTask.POST, requestHeader, null);		

		String response = "";
		try {
			response = serviceTask.executeGet();
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
		
		String xmlString = response.substring(Math.max(0, response.indexOf("<?xml version")));
		UserLoginResponseParser responseParser = new UserLoginResponseParser();        	
		final UserLoginResponse userLoginResponse = responseParser.parse(xmlString);
		
		String msg = userLoginResponse.getMessage();

		if (userLoginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE)) {
			// After filling in the series name, a second replace swaps one resource string for
			// another inside the message.
			msg = mContext.getString(R.string.subscribed_series_text).replace("[series]", seriesName)
					.replace(mContext.getString(R.string.series_series_text), mContext.getString(R.string.replace_series_text));
			mListInvalid = true;
			result = true;
		}
			
		final String finalMsg = msg;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
    		public void run() {						
		    	new AlertDialog.Builder(context)
				.setTitle("Subscribe")
				.setMessage(finalMsg)
				.setCancelable(false)
				.setPositiveButton("OK",
				null).create().show();	    	
    		}
    	});		
		return result;
	}	
	
	/**
	 * Mirrors subscribeToBookSeriesTask with the unsubscribe template and token.
	 */
	public boolean unsubscribeFromBookSeriesTask(final String seriesId, final String formatType, final String seriesName, final Context context) {
		boolean result = false;
		if (!AppUtils.isConnected(context)) {
        	new Handler(Looper.getMainLooper()).post(new Runnable(){
	    		public void run() {						
			    	new AlertDialog.Builder(context)
					.setMessage(R.string.no_internet)
					.setCancelable(false)
					.setPositiveButton(mContext.getString(R.string.ok),
					null).create().show();	    	
	    		}
        	});		
        	
        	return false;
		}	
		
		String restUrlTemplate = AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_bard_unsubscribe_book_series_rest_url);
		final String restUrl = restUrlTemplate.replace(TOKEN_UNSUBSCRIBE, seriesId).replace(TOKEN_FORMAT_TYPE, formatType);

    	String authToken = SecurityUtil.getUserCredential(mContext);
		
		Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("Credential", authToken);
		RESTServiceTask serviceTask = new RESTServiceTask(mContext, 
				AppUtils.getBARDUrl(mContext, restUrl), 
				RESTServiceTask.POST, requestHeader, null);		

		String response = "";
		try {
			response = serviceTask.executeGet();
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
		
		String xmlString = response.substring(Math.max(0, response.indexOf("<?xml version")));
		UserLoginResponseParser responseParser = new UserLoginResponseParser();        	
		final UserLoginResponse userLoginResponse = responseParser.parse(xmlString);
		
		String msg = userLoginResponse.getMessage();

		if (userLoginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE)) {
			msg = mContext.getString(R.string.unsubscribed_series_text).replace("[series]", seriesName)
					.replace(mContext.getString(R.string.series_series_text), mContext.getString(R.string.replace_series_text));
			mListInvalid = true;
			result = true;
		}
			
		final String finalMsg = msg;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
    		public void run() {						
		    	new AlertDialog.Builder(context)
				.setTitle("Unsubscribe")
				.setMessage(finalMsg)
				.setCancelable(false)
				.setPositiveButton("OK",
				null).create().show();	    	
    		}
    	});		
		return result;
	}		
	
	/**
	 * Starts a background retrieval when the list is missing or older than 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms; mListInvalid is not checked here.
	 */
	public void checkRetrieveSubscriptionList() {
		long currentTime = System.currentTimeMillis();
		/** Interval at which to retrieve the subscription list. */
		long listUpdateInterval = 24 * 60 * 60 * 1000;		
		if (mSubscriptionList == null || (currentTime - mListRetrieveTime > listUpdateInterval)) {
			retrieveSubscriptionListTask();
		}
	}
}
