/*
 * SAX handler that turns a magazine-title listing into MagazineBookName objects and also records
 * the listing's total and starting number. parse registers this instance as the content handler.
 * startElement resets the text buffer and creates the list on magtitles, or a new entry carrying
 * its number attribute on magtitle. characters appends text, and endElement stores the buffered
 * text as a title or as a numeric field. All state lives in instance fields shared across the
 * callbacks, and results are read through the getters after parse.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.model.MagazineBookName;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MagazineNameParser extends BaseParser {

	private MagazineBookName magazineBookName;
	/**
	 * True between a start tag and the next end tag, so text after an end tag, such as whitespace
	 * between elements, is ignored.
	 */
	Boolean currentElement = false;
	String currentValue = "";
	private final String TAG_MAG_TITLES = "magtitles";
	private final String TAG_MAG_TITLE = "magtitle";
	private final String ATTRIBUTE_MAG_TITLE_NUMBER = "number";

	private List<MagazineBookName> magazineBookNames;
	private String message;
	private int numberStart;
	private int total;

	private static final String TAG_TOTAL = "total";
	private static final String TAG_RESULT_START_AT = "numresultstart";

	public int getTotalTitles() {
		return total;
	}

	public int getNumberStart() {
		return numberStart;
	}

	public String getMessage() {
		return message;
	}

	public List<MagazineBookName> getMagTitles() {
		return magazineBookNames;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		currentElement = true;
		// Because the buffer resets on every start tag, a parent's text is dropped once a child
		// begins, and only leaf elements keep their text.
		currentValue = "";
		if (localName.equalsIgnoreCase(TAG_MAG_TITLES)) {
			// Each magtitles element starts a fresh list, replacing any earlier one.
			magazineBookNames = new ArrayList<MagazineBookName>();
		} else if (localName.equalsIgnoreCase(TAG_MAG_TITLE)) {
			magazineBookName = new MagazineBookName();
			String numberString = attributes
					.getValue(ATTRIBUTE_MAG_TITLE_NUMBER);

			magazineBookName.setNumber(numberString);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		currentElement = false;
		if (localName.equalsIgnoreCase(TAG_MAG_TITLE)) {
			magazineBookName.setTitle(currentValue);
			magazineBookNames.add(magazineBookName);
		} else if (localName.equalsIgnoreCase(TAG_TOTAL)) {
			// For example, "25" gives 25, while empty or non-numeric text such as "2 5" gives 0.
			total = getNumber(currentValue);
		} else if (localName.equalsIgnoreCase(TAG_RESULT_START_AT)) {
			numberStart = getNumber(currentValue);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if (currentElement) {
			// SAX may split one text node across several calls, so the pieces are concatenated.
			currentValue = currentValue + new String(ch, start, length);
		}
	}

	private int getNumber(String number) {
		int num = 0;
		try {
			num = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			// Just catching number format exceptions
		}

		return num;
	}

	/**
	 * 
	 * @param xml
	 *            XML text to parse
	 * @return List<MagazineBookNames> filled in with the data from the
	 *         XML text.
	 */
	public List<MagazineBookName> parse(String xml) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill in localName, and every tag check here
		// compares localName only.
		spf.setNamespaceAware(true);
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xmlReader = sp.getXMLReader();
			xmlReader.setContentHandler(this);
			InputSource xmlInputSource = new InputSource(
					new StringReader(xml));
			xmlReader.parse(xmlInputSource);
		} catch (Exception ex) {
			// Any setup or parse error becomes an unchecked exception that carries only this fixed
			// message.
			throw new RuntimeException("failed to parse MagazineBookNames ");
		}
		// Returns null when the XML contains no magtitles element.
		return magazineBookNames;
	}
}
