/*
 * Reads a service response XML string with an XmlPullParser and fills one Response. The loop in
 * parse(XmlPullParser) sends start and end tags to startTag and endTag. Two flags record whether
 * the parser is inside a result or a systemmessage element, and startTag reads code, subcode,
 * message and itemURL according to them. All state lives in fields, so a second parse call on the
 * same instance writes into the same Response.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.Response;

import java.io.StringReader;

import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResponseParser extends DefaultHandler2 {

	private static final String TAG_NAME_RESULT_CODE = "code";
	private static final String TAG_NAME_RESULT_SUBCODE = "subcode";
	private static final String TAG_NAME_RESULT_MESSAGE = "message";
	private static final String TAG_NAME_SYSTEM_MESSAGE = "systemmessage";
	private static final String TAG_NAME_SYSTEM_MESSAGE_CODE = "code";
	private static final String TAG_NAME_SYSTEM_MESSAGE_SUBCODE = "subcode";
	private static final String TAG_NAME_SYSTEM_MESSAGE_MESSAGE = "message";
	private static final String TAG_NAME_RESULT_RESULT= "result";
	private static final String TAG_NAME_ITEM_URL = "itemURL";
	
	private static final String ATTRIB_NAME_URL_EXPIRES_UTC = "URLexpiresUTC"; 

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	  
	private Response response = new Response();
	/**
	 * Set on a result start tag and cleared on its end tag; code, subcode, message and itemURL go
	 * into the Response only while it is true.
	 */
	private boolean result = false;
	private boolean systemmessage = false;
	/**
	 * Holds the latest system message code and subcode until a message tag uses them. A message
	 * with no code of its own reuses the previous one.
	 */
	private String code = null;
	private String subcode = null;
    
	private void parse(XmlPullParser parser) throws Exception 
	{
		int eventType = -1;
		// Walk all events until the end of the document
		while (true) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				startTag(parser.getPrefix(), parser.getName(), parser);
			}
			if (eventType == XmlPullParser.END_TAG) {
				endTag(parser.getPrefix(), parser.getName(), parser);
			}
		}
	}
    
	private String getTextValue(XmlPullParser parser) throws Exception {
		String value = null;
		// Advances the parser by one event, which is consumed here and never reaches the loop in
		// parse; a tag with no text gives null.
		if (parser.next() == XmlPullParser.TEXT)
		{
			// The pull parser has already decoded entities, so the text is used as is.
			value = parser.getText();
		}
		return value;
	}
	
	private String getAttribValue(XmlPullParser parser, String attribName) throws Exception
	{
		return parser.getAttributeValue(null, attribName);
	}
	
	private void startTag(String nsp, String name, XmlPullParser parser) throws Exception 
	{
		if (TAG_NAME_RESULT_RESULT.equals(name)) 
		{
			result = true;
		}
		if (TAG_NAME_SYSTEM_MESSAGE.equals(name)) 
		{
			systemmessage = true;
		}

		// The code, subcode and message tag names are the same inside result and systemmessage, so
		// each flag decides which target receives the value.
		if (result) 
		{
			if (TAG_NAME_RESULT_CODE.equals(name)) 
			{
				response.setCode(getTextValue(parser));
			}
			else if (TAG_NAME_RESULT_SUBCODE.equals(name)) 
			{
				response.setSubCode(getTextValue(parser));
			} 
			else if (TAG_NAME_RESULT_MESSAGE.equals(name)) 
			{
				response.setMessage(getTextValue(parser));
			} 
			else if (name.equals(TAG_NAME_ITEM_URL)) 
			{
				// The attribute is read before getTextValue moves the parser off the start tag,
				// where attributes can no longer be read.
				String itemURLExpiresDate = getAttributeValue(parser, ATTRIB_NAME_URL_EXPIRES_UTC);
				String itemUrl = getTextValue(parser);
				response.setItemURL(itemUrl);
				response.setUrlExpiresUTC(itemURLExpiresDate);
			}
		}

		if (systemmessage) 
		{
			if (TAG_NAME_SYSTEM_MESSAGE_CODE.equals(name)) 
			{
				code = getTextValue(parser);
			}
			else if (TAG_NAME_SYSTEM_MESSAGE_SUBCODE.equals(name)) 
			{
				subcode = getTextValue(parser);
			} 
			else if (TAG_NAME_SYSTEM_MESSAGE_MESSAGE.equals(name)) 
			{
				String message = getTextValue(parser);
				
				response.addSystemMessage(code, subcode, message);
			}
		}
	}

	private void endTag(String nsp, String name, XmlPullParser parser) throws Exception 
	{
		if (TAG_NAME_RESULT_RESULT.equals(name)) 
		{
			result = false;
		}
		if (TAG_NAME_SYSTEM_MESSAGE.equals(name)) 
		{
			systemmessage = false;
		}
	}
	
	public Response parse(String resultXml) 
	{
		try 
		{
			// Sets a JVM-wide system property naming the SAX driver, visible to anything in the
			// process that reads it.
			System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();

			parser.setInput(new StringReader(resultXml));
			parse(parser);
			log.debug("Parsing completed, response:" + response.getMessage());
		}
		catch (Exception e) 
		{
			log.error("unable to parse response, error:" + e.getMessage(), e);
			throw new RuntimeException("Unable to parse response.");
		}
		return response;
	}
	
	private String getAttributeValue(XmlPullParser parser, String attribName) throws Exception 
	{
		int count = parser.getAttributeCount();
		String attribValue = null;
		// getAttributeCount returns -1 when the parser is not on a start tag. Matching ignores
		// case and the last matching attribute wins, so urlexpiresutc matches URLexpiresUTC.
		if (count != -1) 
		{
			for (int i = 0; i < count; i++) 
			{
				if (parser.getAttributeName(i).equalsIgnoreCase(attribName)) 
				{
					attribValue = parser.getAttributeValue(i);
				}
			}
		}
		return attribValue;
	}
}
