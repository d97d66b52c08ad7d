package gov.welbelio.nls.playbackengine.parser;

import gov.welbelio.nls.playbackengine.exception.DTBErrorCode;
import gov.welbelio.nls.playbackengine.exception.DTBRuntimeException;
import gov.welbelio.nls.playbackengine.model.PpfFile;
import gov.welbelio.nls.playbackengine.util.AppUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This is a helper class that parses a PPF file and returns an instance of
 * PpfFile. PPF file must be passed in as a parameter to this class's parse
 * method.</br> this parser calculates the total time for the book in ms.
 */
public class PpfFileParser extends BaseParser {
	private final static String TAG = "BaseParser";

    private Map<String, String> manifestItems = new HashMap<String, String>();
    /**
     * Retrieves all smil file uris defined in the spine section.
     */
    private List<String> smilFiles = new ArrayList<String>();
    private PpfFile ppfFile = new PpfFile();
    
    private boolean isManifest = false;
    private boolean isSpine = false;

    private StringBuilder buffer = new StringBuilder(128);
    
    private final String TAG_MANIFEST = "manifest";
    private final String TAG_MANIFEST_ITEM = "item";
    private final String TAG_SPINE = "spine";
    private final String TAG_SPINE_ITEM_REF = "itemref";
    private final String TAG_CREATOR = "Creator";
    private final String TAG_DESCRIPTION = "Description";
    private final String TAG_TITLE = "Title";
    private final String TAG_META = "meta";

    private final String ATTRIB_MANIFEST_ITEM_HREF = "href";
    private final String ATTRIB_MANIFEST_ITEM_ID = "id";
    private final String ATTRIB_SPINE_ID_REF = "idref";

    private final String ATTRIB_NAME = "name";
    private final String ATTRIB_CONTENT = "content";

    private final String CONST_NARRATOR = "dtb:narrator";
    private final String CONST_TOTAL_TIME = "dtb:totalTime";
    private final String CONST_NCX_FILE_NAME = "ncx";
	
	/**
	 * Invoked by the SAX parser.
	 */
	@Override
	public void startElement(String uri, String localName, 
			String qName, Attributes attributes)  {
		
		if (TAG_MANIFEST.equals(qName)) {
			isManifest =  true;
		}
		else if (isManifest && TAG_MANIFEST_ITEM.equals(qName)) {
			
			String uriId = getString(attributes, ATTRIB_MANIFEST_ITEM_ID);
			String _uri = getString(attributes, ATTRIB_MANIFEST_ITEM_HREF);
			if (uriId != null && _uri != null) {
				manifestItems.put(uriId, _uri);
			}
		}
		else if(TAG_META.equals(qName)) {
			
			String name = getString(attributes, ATTRIB_NAME);
			if (name != null && name.equals(CONST_NARRATOR)) {
				ppfFile.setNarrator(getString(attributes, ATTRIB_CONTENT));
			}
			else if (name != null && name.equals(CONST_TOTAL_TIME)) {
				String content = getString(attributes, ATTRIB_CONTENT);    
				ppfFile.setTotalTime(content);
				if (content != null) {
					ppfFile.setTotalTimeInMS(AppUtils.convertToMS(content));	
				}
			}
		}
		else if (TAG_SPINE.equals(qName)) {
			isSpine =  true;			
		}
		else if (isSpine &&  TAG_SPINE_ITEM_REF.equals(qName)) {
			
			String idRef = getString(attributes, ATTRIB_SPINE_ID_REF);
			if (idRef != null) {
				String smilUri = manifestItems.get(idRef);
				if (smilUri != null) {				
					smilFiles.add(smilUri);
				}	
			}
		}
	}
	
	/**
	   * Invoked by the SAX parser.
	   * This method is invoked by the SAX parser when the end of an element 
	   * is encountered.
	   * 
	   * @param uri - Namespace URI
	   * @param localName - Local name
	   * @param qName - Qualified name
	   */
	@Override
	public void endElement(String uri, String localName, String qName) {
		localName = qName.substring(qName.indexOf(':') + 1); // the parser is not namespace-aware: only qName holds the tag name, prefix dropped
		
		if (TAG_MANIFEST.equals(localName)) {
			isManifest = false; 
			String ncxFileName = manifestItems.get(CONST_NCX_FILE_NAME);			
			ppfFile.setNcxFileName(ncxFileName);
		}
		else if (TAG_SPINE.equals(localName)) {
			isSpine =  false;
		}
		else if (TAG_CREATOR.equals(localName)) {
			ppfFile.addCreator(buffer.toString().trim());
		}
		else if (TAG_DESCRIPTION.equals(localName)) {
			ppfFile.setDescription(buffer.toString().trim());
		}
		else if (TAG_TITLE.equals(localName)) {
			ppfFile.setTitle(buffer.toString().trim());
		}
		
		buffer.setLength(0);	
	}
	
	/**
	 * Invoked by the SAX parser.
	 * This method is invoked by the SAX parser to pass characters found in the
	 * input XML file. 
	 * @param ch - Array of characters
	 * @param start - Start index
	 * @param length - Number of characters
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		buffer.append(ch, start, length);	      	
	}

	public PpfFile parse(InputStream fileStream) {		
		try {
			
			if (fileStream == null) {
				throw new RuntimeException("file not found!!");
			}
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();	
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			xr.setContentHandler(this);

			xr.parse(new InputSource(fileStream));

			ppfFile.setSpineItems(smilFiles);	    		
			
		} catch (Exception e) {   		
			throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_PROCESSING_ERROR);
		}
		return ppfFile;
	}
}
