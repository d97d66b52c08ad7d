package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.NavUtteranceFile;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Collects the name and utterance attributes of the class elements of an xml file.
 */
public class NavClassUtteranceParser extends BaseParser
{
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * Each parse() call adds to this same file, so a reused instance keeps entries from earlier
	 * documents.
	 */
	private NavUtteranceFile mFile = new NavUtteranceFile();
	
	private final String TAG_CLASS = "class";	
	private final String ATTRIB_NAME = "name";
	private final String ATTRIB_UTTERANCE = "utterance";
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) 
	{
		// Matches the qualified name, so a prefixed tag such as x:class is not collected.
		if (TAG_CLASS.equals(qName))
		{
			String name = getString(attributes, ATTRIB_NAME);
			String utterance = getString(attributes, ATTRIB_UTTERANCE);
			
			mFile.addEntry(name, utterance);
		}
	}
	
	public NavUtteranceFile parse(InputStream pInputStream) 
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
			
			log.debug("Parser done!! smilFile.getSmilFileNameWithIdBasedAudioFiles().size(): - " + mFile.getClassUtteranceMap().size());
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
