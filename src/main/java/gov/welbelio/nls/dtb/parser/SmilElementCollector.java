/*
 * Turns audio entries from SMIL elements into AudioFile objects and registers each one with a
 * shared SmilFile under an id of the form fileName#refId. Plain elements arrive through collect as
 * attribute strings. Encrypted ones arrive through collectEnc as Base64 text, which is
 * AES-decrypted, trimmed to its first audio tag and read by string search. setSmilFile and
 * setSmilFileName must be called before either entry point, and setAesKey before collectEnc. Each
 * entry also moves the SmilFile's absolute position forward by the clip length.
 */
package gov.welbelio.nls.dtb.parser;

import android.util.Base64;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.model.SmilFile;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class SmilElementCollector {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	private String smilFileName = null;
	/**
	 * Every map and position update goes to this object, so a null here makes collect and
	 * collectEnc fail.
	 */
	private SmilFile smilFile = null;
	
	private Key aesKey = null;
	/**
	 * collectEnc sets audioRefId and encData just before processCipherText reads them, so they
	 * only ever hold the current encrypted element.
	 */
	private String audioRefId = null;
	private String encData = null; 
	/**
	 * Only collect appends to this list; encrypted entries reach the SmilFile but are not added
	 * here.
	 */
	private List<AudioFile> audioFiles = new ArrayList<>();
	
	private final String ATTRIB_SRC = "src";
	private final String ATTRIB_CLIP_BEGIN = "clipBegin";
	private final String ATTRIB_CLIP_END = "clipEnd";
	private final String ATTRIB_SKIP_CONTENT = "skip-content";
	private final String AUDIO_TAG_NAME = "<audio";
	
	
	
	public List<AudioFile> getAudioFiles() {
		return audioFiles;
	}
	public void setAudioFiles(List<AudioFile> audioFiles) {
		this.audioFiles = audioFiles;
	}
	/**
	 * smilPath holds the ids of the enclosing elements and must not be null. A missing skipContent
	 * or parallelPlay counts as false. Example: file contents/a.smil, refId p9 and smilPath [s1,
	 * s2] give smilRefId contents/a.smil#p9 and parentIds [contents/a.smil#s1,
	 * contents/a.smil#s2].
	 */
	public void collect(String refId,
						String clipBegin,
						String clipEnd,
						String src,
						String skipContent,
						String parallelPlay,
						ArrayList<String> smilPath
				){
		boolean shouldSkip = skipContent!=null?skipContent.equals("true"):false;
		boolean isParallel = parallelPlay!=null?parallelPlay.equals("true"):false;
		int clipBeginMS = AppUtils.convertToMS(clipBegin);
		int clipEndMS = AppUtils.convertToMS(clipEnd);
		//get new smilRefId by adding refId to smilFileName
		
		/**
		 * Example of an ID which should be unique
		 * contents/full-02.smil#idm46000092663408-parallel-9
		 */
		String smilRefId = smilFileName + "#"+refId;
		ArrayList<String> parentIds = new ArrayList<>(4);
		
		//Update parentIds with smilfile name
		for(String parentId:smilPath)
			parentIds.add(smilFileName + "#"+parentId);
		
		// The file-level lookup entry is made only while the SmilFile has no audio for this file
		// name yet, so it records the file's first collected ref id.
		if(smilFile.getAudioFiles(smilFileName) == null){
			smilFile.addEntryToNestedSmilLookupMap(smilFileName, smilRefId);
		}

		/*
		*
		* Register every parent path entry in the nested lookup map and
		* the nested parent map.
		*
		*/
		for(String parentId:smilPath)
		{
			// Each ancestor id is linked both to this clip's ref id and to the complete ancestor
			// chain built above.
			smilFile.addEntryToNestedSmilLookupMap(smilFileName + "#"+parentId, smilRefId);
			smilFile.addEntryToNestedSmilParentMap(smilFileName + "#" + parentId, parentIds);
		}
		
		AudioFile audioFile = new AudioFile(src, clipBeginMS, clipEndMS,shouldSkip,isParallel);
		audioFile.setSmilRefId(smilRefId);
		audioFiles.add(audioFile);
		smilFile.addAudioFileClipBeginBasedEntry(src, clipBeginMS, smilRefId);
		smilFile.addSmilFileNameWithIdBasedAudioFile(smilRefId,audioFile);
		// The clip length is added in milliseconds; for example, clipBegin 1000 and clipEnd 4500
		// add 3500.
		smilFile.updateAbsolutePosition(clipEndMS - clipBeginMS);
	}
	
	
	
	/**
	 * Stores the element id and cipher text, then decodes and registers them at once; any failure
	 * reaches the caller as a RuntimeException.
	 */
	public void collectEnc(String refId, String encData)
	{
		this.audioRefId = refId;
		this.encData = encData;
		processCipherText();
	}
	
	public String getSmilFileName() {
		return smilFileName;
	}
	public void setSmilFileName(String smilFileName) {
		this.smilFileName = smilFileName;
	}
	public SmilFile getSmilFile() {
		return smilFile;
	}
	public void setSmilFile(SmilFile smilFile) {
		this.smilFile = smilFile;
	}
	
	public Key getAesKey() {
		return aesKey;
	}



	public void setAesKey(Key aesKey) {
		this.aesKey = aesKey;
	}


	
	private void processCipherText()
	{
		try {
			byte[] encBytes = Base64.decode(encData.trim(), Base64.DEFAULT);
			byte[] decBytes = decrypt(encBytes, aesKey);
			
			// The bytes are turned into text with the platform default charset. Text before the
			// first audio tag is cut off. An index of 0 needs no cut, and -1 leaves the text as it
			// is, which then fails the tag count.
			String decStr = new String(decBytes);
			int audioIdx = decStr.indexOf(AUDIO_TAG_NAME);
			if(audioIdx > 0)
				decStr = decStr.substring(audioIdx);
			
			processAudioNodeInStringFormat(decStr);
		} catch (Exception e) {
			log.error("Error occurred while parsing cipher, error:"+e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
	
	
	
	/**
	 * Whitespace is stripped so that attribute searches see src=" directly; this also removes
	 * spaces inside attribute values. With one tag, the first attribute matches are read. With
	 * two, lastIndexOf picks the second tag's attributes. Any other count throws.
	 */
	private void processAudioNodeInStringFormat(String nodeStr) 
	{
		try{
			//remove all the white spaces of the string using regex
			nodeStr = nodeStr.replaceAll("\\s","");

			int audioNodesCount = findNumberOfAudioTags(nodeStr,AUDIO_TAG_NAME);
			if(audioNodesCount == 1)
				addAudioNode(nodeStr, true);
			else if(audioNodesCount == 2)
			{
				addAudioNode(nodeStr, false);
			}
			else{
				throw new RuntimeException("only 2 audio tags allowed in a smil element.");
			}
		}
		catch(Exception excp)
		{
			log.error("error in processAudioNodeInStringFormat:"+excp.getMessage(),excp);
			throw new RuntimeException(excp);
		}
	}
	
	
	
	/**
	 * Counts matches that do not overlap by restarting the search after each hit; for example,
	 * "<audio/><audio/>" yields 2.
	 */
	private int findNumberOfAudioTags(String text, String tag)
	{
		int numOfOccurrence = 0;
		int lastIndex = 0;
		while(lastIndex != -1){
			lastIndex = text.indexOf(tag,lastIndex);
			if(lastIndex != -1){
				numOfOccurrence ++;
				lastIndex += tag.length();
			}
		}
		
		return numOfOccurrence;
	}
	
	
	
	/**
	 * Unlike collect, this records no parent paths, always passes isParallel as false, and does
	 * not add to audioFiles.
	 */
	private void addAudioNode(String nodeStr, boolean uniqueNode)
	{
		String src = extractString(nodeStr, ATTRIB_SRC, uniqueNode);
		String clipBeginMinute=extractString(nodeStr, ATTRIB_CLIP_BEGIN, uniqueNode);
		String clipEndMinute=extractString(nodeStr, ATTRIB_CLIP_END, uniqueNode);
		
		Integer clipBeginMS = AppUtils.convertToMS(clipBeginMinute);
		Integer clipEndMS = AppUtils.convertToMS(clipEndMinute);
		// An absent skip-content attribute gives "" from extractString, so skipContent becomes
		// false.
		String shouldSkipContent = extractString(nodeStr, ATTRIB_SKIP_CONTENT, uniqueNode);
		boolean skipContent = shouldSkipContent!=null?shouldSkipContent.equals("true"):false;
		
		String smilRefId = smilFileName + "#"+audioRefId;

		AudioFile audioFile = new AudioFile(src, clipBeginMS, clipEndMS, skipContent, false);
		audioFile.setSmilRefId(smilRefId);
		smilFile.addAudioFileClipBeginBasedEntry(src, clipBeginMS, smilRefId);
		smilFile.addSmilFileNameWithIdBasedAudioFile(smilRefId,audioFile);
		smilFile.updateAbsolutePosition(clipEndMS - clipBeginMS);
	}
	
	
	
	/**
	 * Returns the text between attrName=" and the next quote (src="a.mp3" gives a.mp3), or "" when
	 * the attribute is not found. A match at index 0 also counts as not found, but every input
	 * here starts with "<audio", so no attribute can sit there.
	 */
	private String extractString(String xmlStr, String attrName, boolean getFirstOccurrence) 
	{
		String original = attrName + "=\"";
	    String searchStr = attrName + "=\"";
	    int attributeIndex = -1;
	    if(getFirstOccurrence)
	    	attributeIndex = xmlStr.indexOf(searchStr);
	    else
	    	attributeIndex = xmlStr.lastIndexOf(searchStr);
		String attributeValue = "";
	    if(attributeIndex>0){
            // If the closing quote is missing, indexOf returns -1 and substring throws.
            int index = xmlStr.indexOf("\"", attributeIndex + original.length());
            attributeValue = xmlStr.substring(attributeIndex+original.length(),index);
	    }
        return attributeValue;
	}
	
	/**
	 * The IV is the first cipher block of encStream (16 bytes for AES). Shorter input is copied
	 * whole and the rest of the IV stays zero. The whole array, those bytes included, is then
	 * decrypted. Whatever precedes the first audio tag in the result is cut off in
	 * processCipherText, and bad padding or a wrong key throws.
	 */
	protected byte[] decrypt(byte[] encStream,Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		int blockSize = cipher.getBlockSize();
		byte[] iv = new byte[blockSize];
		int encStreamLen = encStream.length;
		if(encStreamLen > blockSize){
			encStreamLen = blockSize;
		}
		System.arraycopy(encStream, 0, iv, 0, encStreamLen);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		byte[] certEnc = cipher.doFinal(encStream);
		return certEnc;	 
	}

	
}
