/*
 * Collects the text of every subject element in an XML string into a list by walking a pull parser
 * event by event. getSubjects sets up the parser over the string, and parse loops until the end of
 * the document. For each subject start tag, startTag reads the event that follows it. The list is
 * an instance field that is never cleared, so a second call to getSubjects on the same instance
 * appends to the earlier results.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BardSubjectsParser extends DefaultHandler2 {
	private final Log4jHelper log;
	private List<String> mSubjectList;
	
	private static final String TAG_NAME_SUBJECT = "subject";
	
	public BardSubjectsParser() {
		log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
		mSubjectList = new ArrayList<String>();
	}
	
	private void parse(XmlPullParser xpp) throws Exception {
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				startTag(xpp.getPrefix(),
						xpp.getName(),
						xpp);
			}
			eventType = xpp.next();
		}
	} // end of parse()
	
	private String getTextValue(XmlPullParser xpp) throws Exception {
		int eventType = xpp.next();
		// Only the event directly after the start tag counts; an empty subject element, or one
		// that opens with a nested tag, yields null, and that null is still added to the list.
		String textValue = (eventType == XmlPullParser.TEXT)
		? xpp.getText()
		: null;
		return textValue;
	}
	
	private void startTag(String prefix, String localName,
			XmlPullParser xpp) throws Exception
	{
		if (localName.equals(TAG_NAME_SUBJECT)) {
			String subject = getTextValue(xpp);
			mSubjectList.add(subject);
		}
	}
	
	public List<String> getSubjects(String resultStr) {
		try {
			// The property is set for the whole JVM, not just for this parser.
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput(new StringReader(resultStr));
			parse(xpp);

			log.debug("Parsing completed, number of subjects:" + mSubjectList.size());
		} catch (Exception ex) {
			log.error("getBooks() failed to parse the xml request, error:" + ex.getMessage(), ex);
			// Any failure ends the call with an unchecked exception, and the cause is recorded
			// only in the log.
			throw new RuntimeException("Unable to get the books.");
		}
		return mSubjectList;
	}
}
