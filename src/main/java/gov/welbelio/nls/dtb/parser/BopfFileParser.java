/*
 * Reads an OPF package file with SAX and collects its metadata, manifest and spine into a
 * BopfFile. parse() runs the XML reader with this object as its content handler. startElement
 * records manifest hrefs by id, meta values and spine references, characters collects text, and
 * endElement stores the collected text for title, creator, description and identifier. Each
 * itemref is resolved through the manifest map when it is seen, so the manifest must come before
 * the spine. The state lives on the instance and is never reset.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BopfFile;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * @class BopfFileParser
 * Parses bopfFile for spine items
 *
 */
public class BopfFileParser extends BaseParser {

    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    /**
     * Maps manifest ids to hrefs; spine idrefs and the "ncx" id are looked up here.
     */
    private Map<String, String> manifestItems = new HashMap<>();
    /**
     * Hrefs of resolved spine items in document order; parse() attaches this list as the spine
     * items.
     */
    private List<String> smilFiles = new ArrayList<>();
    private boolean isManifest = false;
    private boolean isSpine = false;
    private BopfFile bopfFile = new BopfFile();
    /**
     * Text collected since the previous end tag. It is cleared after every end element, so an
     * element's text is whatever followed the last end tag inside it.
     */
    private StringBuilder buffer = new StringBuilder(128);

    private final String TAG_MANIFEST = "manifest";
    private final String TAG_MANIFEST_ITEM = "item";
    private final String TAG_SPINE = "spine";
    private final String TAG_SPINE_ITEM_REF = "itemref";
    private final String TAG_CREATOR = "Creator";
    private final String TAG_DESCRIPTION = "Description";
    private final String TAG_TITLE = "Title";
    private final String TAG_META = "meta";
    private final String TAG_IDENTIFIER = "Identifier";


    private final String ATTRIB_MANIFEST_ITEM_HREF = "href";
    private final String ATTRIB_MANIFEST_ITEM_ID = "id";
    private final String ATTRIB_SPINE_ID_REF = "idref";
    private final String ATTRIB_NAME = "name";
    private final String ATTRIB_CONTENT = "content";
    private final String CONST_NARRATOR = "dtb:narrator";
    private final String CONST_TOTAL_TIME = "dtb:totalTime";
    private final String CONST_AUTHORIZATION = "pdtb2:authorization";
    private final String CONST_PACKAGE = "pdtb2:package";
    private final String CONST_NCX_FILE_NAME = "ncx";


    /**
     * qName is compared as given, so manifest, item, meta, spine and itemref match only without a
     * namespace prefix, unlike endElement, which strips the prefix.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        if (TAG_MANIFEST.equals(qName)) {
            isManifest = true;
        } else if (isManifest && TAG_MANIFEST_ITEM.equals(qName)) {
            String id = getString(attributes, ATTRIB_MANIFEST_ITEM_ID);
            String value = getString(attributes, ATTRIB_MANIFEST_ITEM_HREF);
            if (id != null && value != null) {
                manifestItems.put(id, value);
            }
        } else if(TAG_META.equals(qName)){
                String name = getString(attributes, ATTRIB_NAME);
                if(name != null && name.equals(CONST_NARRATOR)){
                    bopfFile.setNarrator(getString(attributes, ATTRIB_CONTENT));
                } else if (name != null && name.equals(CONST_TOTAL_TIME)){
                    String totalTime =  getString(attributes, ATTRIB_CONTENT);
                    bopfFile.setTotalTime(totalTime);
                    // When present, totalTime is also stored in formatted form and as milliseconds
                    // from AppUtils.convertToMS.
                    if(totalTime != null) {
                        bopfFile.setFormatReadingTime(totalTime);
                        bopfFile.setTotalTimeInMS(AppUtils.convertToMS(totalTime));
                    }
                } else if (name != null && name.equals(CONST_AUTHORIZATION)){
                    bopfFile.setAoFileName(getString(attributes, ATTRIB_CONTENT));
                } else if (name != null && name.equals(CONST_PACKAGE)){
                    bopfFile.setPpfFileName(getString(attributes, ATTRIB_CONTENT));
                }
        } else if(TAG_SPINE.equals(qName)){
            isSpine = true;
        } else if(isSpine && TAG_SPINE_ITEM_REF .equals(qName)){
            String id = getString(attributes, ATTRIB_SPINE_ID_REF);
            // An idref with no manifest entry adds nothing, and neither does an itemref read
            // before the manifest.
            if(id != null){
                String value = manifestItems.get(id);
                if(value!= null)
                    smilFiles.add(value);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        localName = qName.substring(qName.indexOf(':') + 1); // the parser is not namespace-aware: only qName holds the tag name, prefix dropped
        if(TAG_MANIFEST.equals(localName)) {
            isManifest = false;
            // Leaving the manifest looks up the item with id "ncx" for the navigation file name,
            // which may be null.
            String ncxFileName = manifestItems.get(CONST_NCX_FILE_NAME);
            log.debug("ncxFileName: " + ncxFileName);
            bopfFile.setNcxFileName(ncxFileName);
        } else if(TAG_SPINE.equals(localName)) {
            isSpine = false;
        } else if(TAG_CREATOR.equals(localName)) {
            // Creators add up, while title, description and identifier keep the last value read.
            bopfFile.addCreator(buffer.toString().trim());
        } else if(TAG_DESCRIPTION.equals(localName)) {
            bopfFile.setDescription(buffer.toString().trim());
        } else if(TAG_TITLE.equals(localName)) {
            bopfFile.setTitle(buffer.toString().trim());
        } else if(TAG_IDENTIFIER.equals(localName)) {
            // Upper-cased with Locale.US, e.g. "us-abc" becomes "US-ABC".
            String identifier = buffer.toString().trim().toUpperCase(Locale.US);
            bopfFile.setIdentifier(identifier);
        }

        buffer.setLength(0);
    }


    @Override
    public void characters(char ch[], int start, int length) {
        buffer.append(ch, start, length);
    }


    /**
     * Starts the parsing of the .opf file. Parses the metadata, manifest and spine items in the file.
     *
     * @param file input stream of the .opf file
     * @return BopfFile holding the parsed data, with the spine items as the list of SMIL file names
     */
    public BopfFile parse(InputStream file) {

        try{
            log.debug("OPF file parser started.");
            // A null stream throws here, and the catch below wraps it the same way as every other
            // failure.
            if(file != null){
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                // External general and parameter entities are turned off, and any lookup that
                // reaches the resolver gets empty input instead of the referenced resource.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                xmlReader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                xmlReader.setContentHandler(this);
                InputSource inputSource = new InputSource(file);
                xmlReader.parse(inputSource);
                // The spine list is attached only after the whole document has been read.
                bopfFile.setSpineItems(smilFiles);
                log.debug("OPF file parser completed AO filename:" + bopfFile.getAoFileName());
            } else {
                throw new RuntimeException("file not found!!");
            }

        }catch (Exception e){
            log.error("Error occurred while parsing OPF file, error:" + e.getMessage(), e);
            // The cause is logged above and is not attached to this exception.
            throw new RuntimeException("Failed to parse OPF file.");

        }
        return bopfFile;
    }

}
