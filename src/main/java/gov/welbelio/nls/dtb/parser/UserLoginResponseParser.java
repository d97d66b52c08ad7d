/*
 * Reads a login response XML string with an XmlPullParser and fills a UserLoginResponse, while
 * writing the credential, its expiry and the server time into the static UserSession. Two flags
 * track whether the parser is inside a result or a systemmessage element, and code, subcode and
 * message children are routed by them. UTCdatetime is read wherever it appears. Each child's text
 * is pulled by moving the parser one event past its start tag.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.UserLoginResponse;
import gov.welbelio.nls.dtb.security.UserSession;

import java.io.StringReader;

import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserLoginResponseParser extends DefaultHandler2 {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * An instance holds one response, so calling parse(String) again writes into the same object.
	 */
	private UserLoginResponse loginResponse = new UserLoginResponse();
	

	private boolean result = false;
	/**
	 * True between the start and end of systemmessage; code and subcode below keep that element's
	 * latest values until its message arrives.
	 */
	private boolean systemmessage = false;
	private String code = null;
	private String subcode = null;
		

	
	 /**
	  * Starts with next(), so the first event is never passed to the handlers.
	  */
	 private void parse(XmlPullParser parser) throws Exception {
		  int eventType = -1;

		  // skip to event
		  eventType = parser.next();
		  while (eventType != XmlPullParser.END_DOCUMENT) {
		   String namespace = parser.getPrefix();
		   switch (eventType) {
		    case XmlPullParser.START_TAG:
		     startTag(namespace, parser.getName(), parser);
		     break;
		    case XmlPullParser.END_TAG:
		     endTag(namespace, parser.getName(), parser);
		     break;
		    default:
		     break;
		   }
		   eventType = parser.next();
		  }

		 }
	 
	 /**
	  * Moves the parser one event, so the loop in parse carries on after the text and returns null
	  * when that event is not text. For an empty element the event used up is its END_TAG, which
	  * endTag then never sees; no container end tag is lost, because this is never called on
	  * result or systemmessage.
	  */
	 private String getTextValue(XmlPullParser parser) throws Exception {
		  String value = null;



		  int tok = parser.next();
		  

		  if (tok == XmlPullParser.TEXT) {
		   // Ampersands come back escaped, e.g. "A&B" becomes "A&amp;B".
		   value = parser.getText().replaceAll("&", "&amp;");
		  }
		  return value;
		 }
	 
	 private String getAttribValue(XmlPullParser parser,String att) throws Exception {
		  String value = null;
		  
		  value = parser.getAttributeValue(null, att);
		  
		  return value;
		 }
	 
	 private void startTag(String namespace, String qName, XmlPullParser parser) throws Exception {
		  
		  if("result".equals(qName))
			  result = true;
		  
		  if("systemmessage".equals(qName))
			  systemmessage = true;
		  
		  // Inside result, code, subcode and message go straight into the response.
		  if(result==true && "code".equals(qName)) {
			  
			  loginResponse.setCode(getTextValue(parser));
			  
		  }
		  else if(result==true && "subcode".equals(qName)) {
			  
			  loginResponse.setSubCode(getTextValue(parser));
		  }
		  else if(result==true && "message".equals(qName)) {
			  
			  loginResponse.setMessage(getTextValue(parser));
		  }
		  else if(result==true && TAG_NAME_CREDENTIAL.equals(qName)) {
			  
			  // attributes are only available while positioned on the start tag
			  String value = getAttribValue(parser,"expiration");
			  // The expiration attribute, when present, replaces any earlier expiration, and a
			  // later UTCcredentialexpires element overwrites it again.
			  UserSession.setCredential(getTextValue(parser));
			  if(value!=null)
				  UserSession.setCredentialExpirationTs(value);
		  }
		  else if(result==true && TAG_NAME_CREDENTIAL_EXPIRES.equals(qName)) {
			  
			  UserSession.setCredentialExpirationTs(getTextValue(parser));
		  }
		  
		  // A system message is added only when its message child arrives, using the code and
		  // subcode seen before it; if they came later or were missing, the values left by an
		  // earlier system message, or null, are used.
		  if(systemmessage==true && "code".equals(qName)) {
			  
			  code = getTextValue(parser);
			  
		  }
		  else if(systemmessage==true && "subcode".equals(qName)) {
			  
			  subcode = getTextValue(parser);
		  }
		  else if(systemmessage==true && "message".equals(qName)) {
			  
			  loginResponse.addSystemMessage(code, subcode, getTextValue(parser));
		  }
		  
		  // Matched regardless of the result and systemmessage flags.
		  if(TAG_NAME_DATE_TIME.equals(qName)) {
			  
			  UserSession.setServerTimeAtLogin(getTextValue(parser));
			  
		  }
	 }

	 /**
	  * Only the two container tags reset state; all other end tags are ignored.
	  */
	 private void endTag(String namespace, String qName, XmlPullParser parser) throws Exception {
		  
		  if("result".equals(qName))
			  result = false;
		  
		  if("systemmessage".equals(qName))
			  systemmessage = false;
		  
		 }
	
	 
	 
	private static final String TAG_NAME_RESULT_RESULT = "result";
	private static final String TAG_NAME_RESULT_CODE = "code";
	private static final String TAG_NAME_RESULT_SUBCODE = "subcode";
	private static final String TAG_NAME_RESULT_MESSAGE = "message";
	/**
	 * Names are compared case-sensitively against getName().
	 */
	private static final String TAG_NAME_CREDENTIAL = "credential";
	private static final String TAG_NAME_CREDENTIAL_EXPIRES = "UTCcredentialexpires";
	private static final String ATTRIB_NAME_EXPIRATION = "expiration";
	private static final String TAG_NAME_SYSTEM_MESSAGE = "systemmessage";
	private static final String TAG_NAME_SYSTEM_MESSAGE_CODE = "code";
	private static final String TAG_NAME_SYSTEM_MESSAGE_SUBCODE = "subcode";
	private static final String TAG_NAME_SYSTEM_MESSAGE_MESSAGE = "message";
	private static final String TAG_NAME_DATE_TIME = "UTCdatetime";
	
	public UserLoginResponse parse(String xmlInString) {
		
		try{
			// Sets a system property for the whole JVM; it affects later SAX XMLReaderFactory
			// lookups, not the pull parser built below.
			System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
			
			     XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			     XmlPullParser parser = factory.newPullParser();
			   parser.setInput(new StringReader(xmlInString));
			     
	           parse(parser);
	           
	           log.debug("Parsing completed, login response:"+loginResponse.getMessage());
			
		}catch (Exception e) {
			
			// Any failure, a malformed document included, is logged and then rethrown as a
			// RuntimeException with a fixed message.
			log.error("unable to parse user login response, error:"+e.getMessage(),e);			
			throw new RuntimeException("Unable to parse user login response.");
		}
     return loginResponse;      
   }
}
