package gov.welbelio.nls.playbackengine.parser;

import android.util.Base64;

import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.model.SmilFile;
import gov.welbelio.nls.playbackengine.util.AppUtils;

import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SmilFileParser extends BaseParser {
	
	private String mSmilFileName = null;
	private SmilFile mSmilFile = null;
	private Key aesKey = null;
	private ArrayList<String> parents = new ArrayList<String>(4);
	private ArrayList<Boolean> skippables = new ArrayList<Boolean>(4);
	private String currentAudioRefId = null;
	private boolean isElementSkippable = false;//true when the enclosing par/seq has a customTest attribute
	private int level = 0;
	private StringBuilder buffer = new StringBuilder(128);
	/**
	 * At the end of this stage, this list will contain indexed SMIL AudioFile objects. 
	 */
	private List<AudioFile> audioFiles = new ArrayList<AudioFile>();
	
	private final String TAG_BODY = "body";
	private final String TAG_SEQ = "seq";
	private final String TAG_PAR = "par";
	private final String TAG_AUDIO = "audio";
	private final String TAG_CIPHER_VALUE = "CipherValue";
	
	private final String ATTRIB_SRC = "src";
	private final String ATTRIB_CLIP_BEGIN = "clipBegin";
	private final String ATTRIB_CLIP_END = "clipEnd";
	private final String ATTRIB_SKIP_CONTENT = "customTest";
	private final String ATTRIB_ID = "id";
	private final String AUDIO_TAG_NAME = "<audio";
	
	public SmilFileParser(String smilFileName) {
		this.mSmilFileName  = smilFileName;		
	}

	/**
	 * Invoked by the SAX parser.
	 * This method is invoked by the SAX parser when an XML start tag is 
	 * encountered.
	 * 
	 * @param uri - Namespace URI
	 * @param localName - Local name
	 * @param qName - Qualified name
	 * @param attributes - "Defines a list of attributes for this element"
	 */
	@Override
	public void startElement(String uri, String localName, 
			String qName, Attributes attributes)  {
		
		if (TAG_BODY.equals(qName)) {
			++level;
		} 
		else if (level >= 1 && (TAG_PAR.equals(qName) || TAG_SEQ.equals(qName))) {
			parents.add(getString(attributes, ATTRIB_ID));
			skippables.add(isElementSkippable);
			String skip = getString(attributes, ATTRIB_SKIP_CONTENT);
			if (skip != null && skip.length() > 0 ) {
				isElementSkippable = true;
			}
			++level;
		} 
		else if (parents.size() > 0 && TAG_AUDIO.equals(qName)) {
			
			int clipBegin = AppUtils.convertToMS(getString(attributes, ATTRIB_CLIP_BEGIN));
			int clipEnd = AppUtils.convertToMS(getString(attributes, ATTRIB_CLIP_END));
			String audioFile = getString(attributes, ATTRIB_SRC);
			
			currentAudioRefId = parents.get(parents.size() - 1);
			
			//Adding smilFileName as a prefix to audioRefId
			String currentAudioRefIdWithSmilFileName = this.mSmilFileName + "#"
					+ currentAudioRefId;
			
			// Adding the parents list to mSmilFile
			ArrayList<String> tmp = new ArrayList<String>(4);
			for (String o : parents) {
				tmp.add(this.mSmilFileName + "#" + o);
			}
			for (String o : parents) {
				mSmilFile.addEntryToNestedSmilLookupMap(
						this.mSmilFileName + "#" + o,
						currentAudioRefIdWithSmilFileName);
				mSmilFile.addEntryToNestedSmilParentMap(
						this.mSmilFileName + "#" + o, tmp);
			}
			
			AudioFile aFile = new AudioFile(audioFile, clipBegin, clipEnd, isElementSkippable, false);
			aFile.setSmilRefId(currentAudioRefIdWithSmilFileName);
			audioFiles.add(aFile);
			// updating audio file mapper
			mSmilFile.addAudioFileClipBeginBasedEntry(audioFile, clipBegin,
					currentAudioRefIdWithSmilFileName);
			mSmilFile.addSmilFileNameWithIdBasedAudioFile(
					currentAudioRefIdWithSmilFileName, aFile);
			

			mSmilFile.updateAbsolutePosition(clipEnd - clipBegin);
			++level;			
		} 
	}
	
	/**
	 * Invoked by the SAX parser.
	 * This method is invoked by the SAX parser when the end XML tag is 
	 * encountered.
	 * 
	 * @param uri - Namespace URI
	 * @param localName - Local name
	 * @param qName - Qualified name
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (TAG_BODY.equals(qName)) {
			--level;
		} 
		else if (TAG_SEQ.equals(qName)) {
		    
			parents.clear();
			skippables.clear();
			currentAudioRefId = null;
			isElementSkippable = false;
			--level;
					    
		} 
		else if (TAG_PAR.equals(qName)) {
			
			if (!parents.isEmpty()) {
				parents.remove(parents.size() - 1);
				isElementSkippable = skippables.remove(skippables.size() - 1);
			}
			currentAudioRefId = null;
			--level;					
		} 
		else if (TAG_AUDIO.equals(qName)) {
			--level;
		} else if (TAG_CIPHER_VALUE.equals(qName) && parents.size() > 0) {
			processCipherText();
		}
		buffer.setLength(0);//reset the length of the buffer
	}
	
	/**
	 * Invoked by the SAX parser.
	 * This method is invoked by the SAX parser to pass characters found in the
	 * input XML file.
	 * 
	 * @param ch - Array of characters that were passed in
	 * @param start - Start index
	 * @param length - Number of characters
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		buffer.append(ch, start, length);
	}

	private void processCipherText() {
		try {
			byte[] data = decrypt(Base64.decode(buffer.toString().trim(), Base64.DEFAULT), aesKey);
			String str = new String(data);
			int idx = str.indexOf(AUDIO_TAG_NAME);
			processAudioNodeInStringFormat(idx > 0 ? str.substring(idx) : str);
		} catch (Exception e) {
			throw  new RuntimeException(e);
		}
	}
	
	private String extractString(String content, String key, int offset) {
		String value = "";
		String keyWithEquals = key + "=\"";
		int idx = content.indexOf(keyWithEquals, offset);
		if (idx > 0) {
			// assumption: will have a proper xml value. 
			//Values without a proper end double quote will fail in following line.
			int lastIdx = content.indexOf("\"", (idx + keyWithEquals.length()));
			value = content.substring(idx + keyWithEquals.length(), lastIdx);
		}
		return value;
	}
	
	private void addAudioNode(String content, int offset) {
		
		String audioFile = extractString(content, ATTRIB_SRC, offset);
		String audioClipBegin = extractString(content, ATTRIB_CLIP_BEGIN, offset);
		String audioClipEnd = extractString(content, ATTRIB_CLIP_END, offset);
		
		int clipBegin = AppUtils.convertToMS(audioClipBegin);
		int clipEnd = AppUtils.convertToMS(audioClipEnd);
		
		currentAudioRefId = parents.get(parents.size() - 1);
		
		//Adding smilFileName as a prefix to audioRefId
		String currentAudioRefIdWithSmilFileName = this.mSmilFileName + "#"
				+ currentAudioRefId;
		
		// Adding the parents list to mSmilFile
		ArrayList<String> tmp = new ArrayList<String>(4);
		for (String o : parents) {
			tmp.add(this.mSmilFileName + "#" + o);
		}
		for (String o : parents) {
			mSmilFile.addEntryToNestedSmilLookupMap(
					this.mSmilFileName + "#" + o,
					currentAudioRefIdWithSmilFileName);
			mSmilFile.addEntryToNestedSmilParentMap(
					this.mSmilFileName + "#" + o, tmp);
		}
		
		AudioFile aFile = new AudioFile(audioFile, clipBegin, clipEnd, isElementSkippable, false);
		aFile.setSmilRefId(currentAudioRefIdWithSmilFileName);
		audioFiles.add(aFile);
		// updating audio file mapper
		mSmilFile.addAudioFileClipBeginBasedEntry(audioFile, clipBegin,
				currentAudioRefIdWithSmilFileName);
		mSmilFile.addSmilFileNameWithIdBasedAudioFile(
				currentAudioRefIdWithSmilFileName, aFile);
		

		mSmilFile.updateAbsolutePosition(clipEnd - clipBegin);
		
	}

	private void processAudioNodeInStringFormat(String str) {
		try {
			//remove whitespaces including tabs and newlines
			str = str.replaceAll("\\s",""); 
			
			List<Integer> indexes = findNumberOfAudioTags(str, AUDIO_TAG_NAME);
			for (Integer index : indexes) {
				addAudioNode(str, index);
			}				
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private List<Integer> findNumberOfAudioTags(String str, String token) {
		List<Integer> index = new ArrayList<Integer>();
		int i=0;
		while (i != -1) {
			i = str.indexOf(token, i);
			if (i != -1) {
				index.add(i);
				i = i + token.length();
			}
		}
		return index;
	}
	
	public List<AudioFile> parse(InputStream fileStream, SmilFile smilFile, Key key) {		
		try {				
			if( fileStream == null ) 
				throw new RuntimeException("file not found!!");					
						
			aesKey = key;
			mSmilFile = smilFile;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();		
			xr.setContentHandler(this);
			xr.parse(new InputSource(fileStream));
					
		} catch (Exception e) {    		
			throw new RuntimeException("Error occurred while parsing smilFiles.");
		}
		return audioFiles;
	}
	
}
