/*
 * Builds an NcxFile from an NCX navigation document by streaming it through this SAX handler.
 * Nested navPoints become a parent/child tree, tracked with a stack and a level counter.
 * Page-number navTargets inside a pagenum navList become a chain linked by id, and docTitle and
 * docAuthor text fill the book's metadata. Encrypted CipherValue text is Base64-decoded and
 * AES-decrypted with the key given to parse. While a navPoint or navTarget is open, that text is
 * read with DOM to fill the item; otherwise it is wrapped as a small ncx document and fed back
 * through this same handler, sharing all of its fields.
 */
package gov.welbelio.nls.playbackengine.parser;

import android.util.Base64;

import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.model.NavPage;
import gov.welbelio.nls.playbackengine.model.NavPoint;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.Key;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NcxFileParser extends BaseParser
{
	/**
	 * AES key for every encrypted section; parse sets it before reading starts.
	 */
	private Key aesKey = null;
	/**
	 * Open navPoints, pushed at their start tag and popped at their end tag, so the top is the
	 * parent of the next navPoint.
	 */
	private Stack<NavPoint> tempReferences = new Stack<NavPoint>();
	/**
	 * Character data collected since the last end tag. endElement empties it after every element,
	 * so an element's text also includes whitespace before its start tag, which the trims remove.
	 */
	private StringBuilder buffer = new StringBuilder(128);

	private NavPoint currentNavPoint = null;
	private NavPage currentNavPage = null;
	/**
	 * Last accepted page target, used to link each new page to the one before it.
	 */
	private NavPage prevNavPage = null;

	private boolean isNavList = false;
	private boolean isDocTitle = false;
	private boolean isDocAuthor = false;
	/**
	 * Starts at -1 so navMap moves it to 0 and its top-level navPoints get level 1; a navPoint
	 * nested one deeper gets 2.
	 */
	private int level = -1;

	private NcxFile ncxFile = new NcxFile();

	/**
	 * Shared by every decrypted label parse and reset after each one.
	 */
	private DocumentBuilder builder = null;
	public NcxFileParser()
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			// do not expand entity references in the decrypted sections
			documentBuilderFactory.setExpandEntityReferences(false);
			builder = documentBuilderFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new RuntimeException("Unable to initialize the doc builder");
		}
	}


	/**
	 * Elements are matched on qName in branch order, so while a navPoint is open the navPoint
	 * checks for content and audio come first and win over the navPage ones.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes )
	{
		if ( TAG_NAVMAP.equals( qName ) )
		{
			level++;
		}
		else if ( TAG_NAVPOINT.equals( qName ) )
		{
			level++;

			currentNavPoint = new NavPoint();
			currentNavPoint.setNavID(getString( attributes, ATTR_ID ));
			currentNavPoint.setNavClass(getString( attributes, ATTR_CLASS ));
			currentNavPoint.setPageRefId( getString( attributes, ATTR_PAGE_REF ));
			currentNavPoint.setLevel(level);
			//only the first navPoint should not have any parents
			NavPoint lastNavPt = getLastNavPoint();
			if( lastNavPt != null )
			{
				lastNavPt.addChild( currentNavPoint );
				currentNavPoint.setParent(lastNavPt);
			}
			ncxFile.addNavPointToLevel(level,currentNavPoint);
			tempReferences.add( currentNavPoint );
		}
		else if ( currentNavPoint != null && TAG_CONTENT.equals( qName ) )
		{
			String smilRef = getString( attributes, ATTR_SRC);
			currentNavPoint.setSmilFileNameAndId( smilRef );	
			//add the navPoint to the hashMap at this point
			ncxFile.addSmilRefBasedNavPoint( currentNavPoint );	
		}
		else if ( currentNavPoint != null && TAG_AUDIO_SRC.equals( qName ) )
		{
			String audioRef = getString( attributes, ATTR_SRC); 
			int clipBegin = AppUtils.convertToMS( getString( attributes, ATTR_CLIP_BEGIN ));
			int clipEnd = AppUtils.convertToMS( getString( attributes, ATTR_CLIP_END ));
			AudioFile audioFile = new AudioFile(audioRef, clipBegin, clipEnd);
			currentNavPoint.setHeadingsFile( audioFile );
		}
		else if ( TAG_NAVLIST.equals( qName ) )
		{
			String navClass = getString( attributes, ATTR_CLASS);
			// Only a navList with class pagenum turns on target handling; targets in any other
			// list are ignored.
			if ( PAGENUM_CLASS.equals(navClass) )
			{
				isNavList = true;
			}
		}
		else if ( isNavList && TAG_NAVTARGET.equals( qName ) )
		{
			String value = getString( attributes, ATTR_VALUE);
			String navId = getString( attributes, ATTR_ID);
			String navClass = getString( attributes, ATTR_CLASS);
			// Targets with no value or another class create no page. Accepted pages form a chain
			// by id: for targets p1, p2 and p3 the code sets p1.next=p2, p2.prev=p1, p2.next=p3
			// and p3.prev=p2.
			if ( value != null && PAGENUM_CLASS.equals(navClass) )
			{
				currentNavPage = new NavPage();
				currentNavPage.setValue(value);
				currentNavPage.setNavID(navId);
				currentNavPage.setNavClass(navClass);
				if ( prevNavPage == null )
				{
					prevNavPage = currentNavPage;
				}
				else
				{
					prevNavPage.setNextPageId(navId);
					currentNavPage.setPrevPageId(prevNavPage.getNavID());
					prevNavPage = currentNavPage;
				}
				ncxFile.addPageRefBasedNavPage( navId, currentNavPage );
			}
		}
		else if ( TAG_DOC_AUTHOR.equals( qName ))
		{
			isDocAuthor = true;
		}
		else if ( TAG_DOC_TITLE.equals( qName ))
		{
			isDocTitle = true;
		}
		else if ( currentNavPage != null && TAG_CONTENT.equals( qName ) )
		{
			String smilRef = getString( attributes, ATTR_SRC);
			currentNavPage.setSmilFileNameAndId(smilRef);
			ncxFile.addSmilRefBasedNavPage(currentNavPage);
		}
		else if ( currentNavPage != null && TAG_AUDIO_SRC.equals( qName ) )
		{
			String audioRef = getString( attributes, ATTR_SRC); 
			Integer clipBegin = AppUtils.convertToMS( getString( attributes, ATTR_CLIP_BEGIN ));
			Integer clipEnd = AppUtils.convertToMS( getString( attributes, ATTR_CLIP_END ));
			AudioFile audioFile = new AudioFile(audioRef, clipBegin, clipEnd);
			currentNavPage.setHeadingsFile(audioFile);
		}
		else if ( TAG_SMIL_CUSTOM_TEST.equals( qName ) )
		{
			// The presence of any smilCustomTest element marks the whole file skippable.
			ncxFile.setSkippable(true);
		}	
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName )
	{
		if ( TAG_NAVMAP.equals( qName ) )
		{
			level--;
		}
		else if ( TAG_NAVPOINT.equals( qName ) )
		{
			level--;
			currentNavPoint = null;
			tempReferences.pop();
		}
		else if ( TAG_NAVTEXT.equals( qName ) )
		{
			// The docAuthor and docTitle flags stay on until their end tags, so the text element
			// inside them supplies the author or the title.
			if ( isDocAuthor )
			{
				ncxFile.setDocAuthor( buffer.toString().trim() );
			}
			else if ( isDocTitle )
			{
				ncxFile.setDocTitle( buffer.toString().trim() );
			}
			if ( currentNavPoint != null )
			{
				String navText = buffer.toString().trim();
				// replace the replacement character and a broken escaped ampersand
				navText = navText.replace("\ufffd", "'");
				navText = navText.replace("&&amp;#CVT#amp;", "&");
				currentNavPoint.setNavText(navText);
				// An empty label falls back to the level; a navPoint at level 2, for example,
				// becomes Level 2.
				if( currentNavPoint.getNavText() == null || currentNavPoint.getNavText().length() == 0 )
				{
					currentNavPoint.setNavText("Level "+currentNavPoint.getLevel());
				}
			}
		}
		else if ( TAG_NAVLIST.equals( qName ) )
		{
			isNavList = false;
		}
		else if ( TAG_DOC_TITLE.equals( qName ) )
		{
			isDocTitle = false;
		}
		else if ( TAG_DOC_AUTHOR.equals( qName ) )
		{
			isDocAuthor = false;
		}
		else if ( TAG_CIPHER_VALUE.equals( qName ) )
		{
			if ( currentNavPoint != null )
			{
				processNavCipherText( true );
			}
			else if ( currentNavPage != null )
			{
				processNavCipherText( false );
			}
			else
			{
				processCipherText();
			}
		}
		else if ( TAG_NAVTARGET.equals( qName ) )
		{
			currentNavPage = null;
		}
		// Clearing after every end tag keeps each element's text separate from the next one's.
		buffer.setLength(0); // clear the text buffer
	}

	/**
	 * Returns null instead of throwing when no navPoint is open, which is how a top-level navPoint
	 * is recognised.
	 */
	private NavPoint getLastNavPoint()
	{
		NavPoint lastNavPt = null;
		try
		{
			lastNavPt = tempReferences.peek();
		}catch ( EmptyStackException ex ) {
			// ignore empty stack exception
		}
		return lastNavPt;
	}


	private void processCipherText()
	{
		byte[] decryptedText;
		try
		{
			// The trimmed buffer is Base64-decoded, then AES-CBC decrypted by BaseParser.decrypt,
			// which drops the first decrypted block.
			byte[] bytes = buffer.toString().trim().getBytes();
			decryptedText = Base64.decode(bytes, 0);
			decryptedText = super.decrypt(decryptedText, aesKey);
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
		String str = new String( decryptedText );
		// The decrypted fragment is wrapped in an XML declaration, DOCTYPE and ncx root so it
		// parses as one document. Its events reach this same handler and so extend the same
		// navPoint tree, page chain and level count.
		ByteArrayInputStream bais = new ByteArrayInputStream( ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
														"<!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx v1.1.0//EN\" \"ncx110.dtd\">\n" +
														"<ncx>\n" + str+"</ncx>" ).getBytes());
		parseEncryptedSection( bais );
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		buffer.append( ch, start, length );
	}

	private void processNavCipherText(boolean isNavPoint)
	{
		byte[] decryptedText;
		try
		{
			byte[] bytes = buffer.toString().trim().getBytes();
			decryptedText = Base64.decode(bytes, 0);
			decryptedText = super.decrypt(decryptedText, aesKey);
			String str = new String(decryptedText);
			// remove garbage bytes from the String, start with '<navLabel'
			int x = str.indexOf("<navLabel");
			if (x > 0 )
			{
				str = str.substring(x);
			}

		    //Parse the decrypted text to xml doc object
			processNavPointOrNavTargetNode(str, isNavPoint);
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	private void processNavPointOrNavTargetNode(String str, boolean isNavPoint ){
	    try {
	      //Convert string to xml doc
	      //Replace all & characters with &amp; to eliminate errors in xml parsing
	      str = str.replaceAll("&", "&amp;");

	      InputSource source = new InputSource(new StringReader(str));

	      // We are reusing the DocumentBuilder here to improve performance
	      Document navPointOrNavTargetDoc = builder.parse(source);

	      String navText = null;
	      AudioFile audioFile = null;
	      // Only the first navLabel is read. Among its direct children, the last text element and
	      // the last audio element win, matched by node name ignoring case.
	      NodeList navLabelNodes = navPointOrNavTargetDoc.getElementsByTagName("navLabel");
          if (navLabelNodes != null && navLabelNodes.getLength() > 0) {
              Element navLabelElement = (Element) navLabelNodes.item(0);
              NodeList navLabelChilds = navLabelElement.getChildNodes();

              if (navLabelChilds != null & navLabelChilds.getLength() > 0) {
                for (int k = 0; k < navLabelChilds.getLength(); k++) {
                  Node labelChildNode = navLabelChilds.item(k);
                  if ( labelChildNode.getNodeName().equalsIgnoreCase("text")) {
                    navText = labelChildNode.getTextContent().trim();
                    // replace the replacement character and a broken escaped ampersand
                    navText = navText.replace("\ufffd", "\'");
                    navText = navText.replace("&&amp;#CVT#amp;", "&");
                  } else if (labelChildNode.getNodeName().equalsIgnoreCase("audio")) {
                    Element audioElement = (Element) labelChildNode;
                    String audioRef = audioElement.getAttribute(ATTR_SRC);
                    // DOM getAttribute returns an empty string for a missing attribute, so
                    // convertToMS receives an empty string rather than null here.
                    int clipBegin = AppUtils.convertToMS(audioElement.getAttribute(ATTR_CLIP_BEGIN));
                    int clipEnd = AppUtils.convertToMS(audioElement.getAttribute(ATTR_CLIP_END));

                    audioFile = new AudioFile(audioRef, clipBegin, clipEnd);
                  }
                }
              }
          }

	      String smilFileNameAndId = null;
	      NodeList contentNodes = navPointOrNavTargetDoc.getElementsByTagName("content");
	      if( contentNodes != null && contentNodes.getLength() > 0 )
	      {
	        Element contentElement = (Element) contentNodes.item(0);
	        smilFileNameAndId = contentElement.getAttribute(ATTR_SRC);
	      }

	      // A navPoint takes the audio, text and content reference as found, even when null, then
	      // falls back to Level N for empty text. A navPage keeps its earlier text and reference
	      // unless non-empty ones were found, but its audio is always replaced.
	      if (isNavPoint) {
            if (currentNavPoint != null) {
              currentNavPoint.setHeadingsFile(audioFile);
              currentNavPoint.setNavText(navText);
              currentNavPoint.setSmilFileNameAndId(smilFileNameAndId);
              if (currentNavPoint.getNavText() == null || currentNavPoint.getNavText().length() == 0) {
                currentNavPoint.setNavText("Level " + currentNavPoint.getLevel());
              }
              //add the navPoint to the hashMap at this point
              ncxFile.addSmilRefBasedNavPoint(currentNavPoint);
            }
          } else {
            if (currentNavPage != null) {
              currentNavPage.setHeadingsFile(audioFile);
              if( navText != null && navText.length() > 0 ) {
                currentNavPage.setNavText(navText);
              }
              if( smilFileNameAndId != null && smilFileNameAndId.length() > 0) {
                currentNavPage.setSmilFileNameAndId(smilFileNameAndId);
                //add the navPage to the hashMap at this point
                ncxFile.addSmilRefBasedNavPage(currentNavPage);
              }
            }
          }
	    }
	    catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
		finally {
			// Resetting in finally leaves the shared builder ready for the next label even when
			// this parse failed.
			builder.reset();
		}
	}


	/**
	 * Nothing here resets the handler fields or ncxFile, so a second call adds to the results of
	 * the first. Any exception, the null-stream check included, surfaces as the same
	 * RuntimeException without its cause.
	 */
	public NcxFile parse( InputStream inputStream, Key key )
	{
		try
		{
			if ( inputStream == null )
			{
				throw new RuntimeException("file not found!!");
			}
			this.aesKey = key;
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser saxParser = spf.newSAXParser();
	        XMLReader xmlReader = saxParser.getXMLReader();
	        // apply this handler to the XML-Reader
			xmlReader.setContentHandler( this );
			xmlReader.parse(new InputSource(inputStream ));
			
			// Runs only after the outer parse returns, so nodes from nested encrypted sections are
			// counted too.
			this.ncxFile.determineMostFrequentlyUsedClassNames();
		}
		catch ( Exception e )
		{
			throw new RuntimeException( "failed to parse NCX file" );
		}
		return ncxFile;
	}
	
	/**
	 * Runs synchronously inside the outer endElement, using a fresh SAX parser but this same
	 * handler. Its failures become the same generic exception, which then ends the outer parse.
	 */
	private void parseEncryptedSection( InputStream inputStream )
	{
		try
		{
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			final SAXParser saxParser = factory.newSAXParser();
			final XMLReader xmlReader = saxParser.getXMLReader();
			// apply this handler to the XML-Reader
			xmlReader.setContentHandler( this );
			xmlReader.parse( new InputSource( inputStream ) );
		}
		catch ( Exception e )
		{
			throw new RuntimeException( "failed to parse NCX file" );
		}
	}


	/**
	 * Compared against qName with case-sensitive equals, so these names must match the file's
	 * spelling, including any prefix.
	 */
	private final String TAG_NAVMAP = "navMap";
	private final String TAG_NAVPOINT = "navPoint";
	private final String TAG_NAVLABEL = "navLabel";
	private final String TAG_NAVTEXT = "text";
	private final String TAG_CONTENT = "content";
	private final String TAG_NAVLIST = "navList";
	private final String TAG_NAVTARGET = "navTarget";
	private final String TAG_DOC_TITLE = "docTitle";
	private final String TAG_DOC_AUTHOR = "docAuthor";

	private final String TAG_AUDIO_SRC = "audio";
	private final String TAG_CIPHER_VALUE = "CipherValue";

	private final String ATTR_CLASS = "class";
	private final String ATTR_ID = "id";
	private final String ATTR_SRC = "src";
	private final String ATTR_VALUE = "value";
	private final String ATTR_PAGE_REF = "pageRef";
	private final String ATTR_CLIP_BEGIN = "clipBegin";
	private final String ATTR_CLIP_END = "clipEnd";

	private final String PAGENUM_CLASS = "pagenum";

	
	private final String TAG_SMIL_CUSTOM_TEST = "smilCustomTest";
}
