package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.KeyValueFile;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Collects the key and value attributes of the data elements of an xml file.
 */
public class KeyValueParser extends BaseParser
{
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * Each parse() call adds to this same file, so a reused instance keeps entries from earlier
	 * documents.
	 */
	private KeyValueFile mFile = new KeyValueFile();
	
	private final String TAG_DATA = "data";	
	private final String ATTRIB_KEY = "key";
	private final String ATTRIB_VALUE = "value";
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	{
		// Matches the qualified name, so a prefixed tag such as x:data is not collected.
		if (TAG_DATA.equals(qName))
		{
			String key = getString(attributes, ATTRIB_KEY);
			String value = getString(attributes, ATTRIB_VALUE);
			
			mFile.addEntry(key, value);
		}
	}
	
	public KeyValueFile parse(InputStream pInputStream) 
	{
		XMLReader parser = null;
		try
		{
			// A null stream ends up as the generic exception thrown by the catch below.
			if(pInputStream == null)
				throw new RuntimeException("file not found!!");
			
			// Get the sax parser from the factory and the parser's underlying XMLReader
			parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();

			// Set the content handler (this class) for the events from the parser
			parser.setContentHandler(this);
			
			// Start parsing the document
			parser.parse(new InputSource(pInputStream));
			
			log.debug("Parser done!! smilFile.getSmilFileNameWithIdBasedAudioFiles().size(): - " + mFile.getKetValueMap().size());
		}
		catch (Exception e)
		{
			log.error("Error occurred while parsing Utterance file, error:"+ e.getMessage(), e);
			// The cause is only logged; it is not attached to this exception.
			throw new RuntimeException("Error occurred while parsing Nav Class Utterance files.");
		}
		return mFile;
	}
}
