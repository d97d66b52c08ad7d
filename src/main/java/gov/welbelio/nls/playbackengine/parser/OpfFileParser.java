/*
 * Parses an OPF package document with SAX and fills one OpfFile, which parse returns. startElement
 * tracks whether the reader is inside the manifest or the spine, maps manifest item ids to hrefs,
 * and copies selected meta name/content pairs. It also turns each spine itemref into an href
 * through that map, so the manifest must precede the spine. characters gathers text into a shared
 * buffer that endElement reads for elements such as Title or Identifier and then clears. No field
 * is ever reset, so each instance serves one parse; a second call would append to the same spine
 * list and OpfFile.
 */
package gov.welbelio.nls.playbackengine.parser;

import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.util.AppUtils;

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
 * This is a helper class that parses an OPF file and returns an instance of
 * OpfFile. OPF file must be passed in as a parameter to this class's parse
 * method.</br>
 * this parser calculates the total time for the book in ms.
 */
public class OpfFileParser extends BaseParser {
	private static final String TAG = OpfFileParser.class.getSimpleName();
	private static final boolean DBG = false;

	public OpfFileParser() {
	}

	/**
	 * * Retrieves all uri's in the manifest section with their associated id's.<br>
	 * This map is used to find the smil file uri, when the id is found in the
	 * spine section below. </br>
	 * This map should contain all smil file uris, ncx file uri also.
	 */
	private Map<String, String> manifestItems = new HashMap<String, String>();

	/**
	 * Retrieves all smil file uris defined in the spine section.
	 */
	private List<String> smilFiles = new ArrayList<String>();
	/**
	 * Item elements count only while this is true; it is set by the manifest start tag and cleared
	 * by its end tag. isSpine works the same way for itemref.
	 */
	private boolean isManifest = false;
	private boolean isSpine = false;

	private OpfFile opfFile = new OpfFile();
	/**
	 * Holds the text received since the last end tag of any element, so for <Title> Foo </Title>
	 * endElement trims " Foo " to "Foo".
	 */
	private StringBuilder buffer = new StringBuilder(128);

	private final String TAG_MANIFEST = "manifest";
	private final String TAG_MANIFEST_ITEM = "item";
	private final String TAG_SPINE = "spine";
	private final String TAG_SPINE_ITEM_REF = "itemref";
	/**
	 * These names are matched against the raw qName with exact case, so a prefixed name such as
	 * "dc:Creator" does not match them.
	 */
	private final String TAG_CREATOR = "Creator";
	private final String TAG_DESCRIPTION = "Description";
	private final String TAG_TITLE = "Title";
	private final String TAG_META = "meta";
	private final String TAG_IDENTIFIER = "Identifier";
	private final String TAG_ANNOTATION = "Annotation";
	private final String TAG_SUBJECT = "Subject";
	private final String TAG_SERIES = "Series";

	private final String ATTRIB_MANIFEST_ITEM_HREF = "href";
	private final String ATTRIB_MANIFEST_ITEM_ID = "id";
	private final String ATTRIB_SPINE_ID_REF = "idref";

	private final String ATTRIB_NAME = "name";
	private final String ATTRIB_CONTENT = "content";

	private final String CONST_NARRATOR = "dtb:narrator";
	private final String CONST_TOTAL_TIME = "dtb:totalTime";
	private final String CONST_AUTHORIZATION = "pdtb2:authorization";
	private final String CONST_PACKAGE = "pdtb2:package";
	/**
	 * Looked up as a manifest item id when the manifest closes, not as an href.
	 */
	private final String CONST_NCX_FILE_NAME = "ncx";
	private final String CONST_TONE_LEVEL = "nls:toneLevel";

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (TAG_MANIFEST.equals(qName)) {
			isManifest = true;
		}
		else if (isManifest && TAG_MANIFEST_ITEM.equals(qName)) {
			String uriId = getString(attributes, ATTRIB_MANIFEST_ITEM_ID);
			String _uri = getString(attributes, ATTRIB_MANIFEST_ITEM_HREF);
			// Items lacking either attribute are dropped; a repeated id overwrites the earlier
			// href.
			if (uriId != null && _uri != null) {
				manifestItems.put(uriId, _uri);
			}
		}
		else if (TAG_META.equals(qName)) {
			String name = getString(attributes, ATTRIB_NAME);

			if (name != null && name.equals(CONST_NARRATOR)) {
				opfFile.setNarrator(getString(attributes, ATTRIB_CONTENT));
			}
			else if (name != null && name.equals(CONST_TOTAL_TIME)) {
				String content = getString(attributes, ATTRIB_CONTENT);
				opfFile.setTotalTime(content);
				if (content != null) {
					opfFile.setFormatReadingTime(content);
					opfFile.setTotalTimeInMS(AppUtils.convertToMS(content));
				}
			}
			else if (name != null && name.equals(CONST_AUTHORIZATION)) {
				opfFile.setAoFileName(getString(attributes, ATTRIB_CONTENT));
			}
			else if (name != null && name.equals(CONST_PACKAGE)) {
				opfFile.setPpfFileName(getString(attributes, ATTRIB_CONTENT));
			} else if (name != null && name.equals(CONST_TONE_LEVEL)) {
				String content = getString(attributes, ATTRIB_CONTENT);
				opfFile.setToneLevel(content);
			}
		}
		else if (TAG_SPINE.equals(qName)) {
			isSpine = true;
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

	@Override
	public void endElement(String uri, String localName, String qName) {
		localName = qName; // the parser is not namespace-aware: only qName holds the tag name
		if (TAG_MANIFEST.equals(localName)) {
			isManifest = false;
			// Resolved here because every manifest item is known once the manifest closes; with no
			// "ncx" item this sets null.
			String ncxFileName = manifestItems.get(CONST_NCX_FILE_NAME);
			opfFile.setNcxFileName(ncxFileName);
		}
		else if (TAG_SPINE.equals(localName)) {
			isSpine = false;
		}
		else if (TAG_CREATOR.equals(localName)) {
			opfFile.addCreator(buffer.toString().trim());
		}
		else if (TAG_DESCRIPTION.equals(localName)) {
			opfFile.setDescription(buffer.toString().trim());
		}
		else if (TAG_TITLE.equals(localName)) {
			opfFile.setTitle(buffer.toString().trim());
		}
		else if (TAG_IDENTIFIER.equals(localName)) {
			// Locale.US keeps the upper-casing independent of the device locale, where some
			// letters convert differently, for example in Turkish.
			String identifier = buffer.toString().trim().toUpperCase(Locale.US);
			opfFile.setIdentifier(identifier);
		}
		else if (TAG_ANNOTATION.equals(localName)) {
			opfFile.setAnnotation(buffer.toString().trim());
		}
		else if (TAG_SUBJECT.equals(localName)) {
			opfFile.setSubject(buffer.toString().trim());
		} else if (TAG_SERIES.equals(localName)) {
			opfFile.setSeries(buffer.toString().trim());
		}
		// Runs after every end tag, so text from one element never leaks into the next one read.
		buffer.setLength(0);
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may deliver one text node in several calls, so the chunks are appended rather than
		// replacing the buffer.
		buffer.append(ch, start, length);
	}

	public OpfFile parse(InputStream fileStream) {
		try {
			// A null stream is thrown here, caught below, and ends up as the same generic parse
			// failure.
			if (fileStream == null) {
				throw new RuntimeException("file not found!!");
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Every external entity, such as a DOCTYPE's DTD, resolves to empty input, so nothing
			// is fetched while parsing.
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			xr.setContentHandler(this);

			xr.parse(new InputSource(fileStream));

			// The spine list is attached only after the whole document has been read.
			opfFile.setSpineItems(smilFiles);
		} catch (Exception e) {
			// The original exception is kept only in the log; the exception thrown to callers
			// carries just a fixed message.
			PlaybackEngine.Log4jError(TAG, "Error occurred while parsing OPF file, error:" + e.getMessage(), e);
			throw new RuntimeException("Failed to parse OPF file.");
		}
		return opfFile;
	}
}
