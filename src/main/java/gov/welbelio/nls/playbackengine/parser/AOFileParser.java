/*
 * Reads an XML key document with DOM and turns the entries of the Keys block whose ds:KeyName
 * matches a given name into AES keys stored on one AOFile. parse builds the tree and calls
 * processKeys, which compares each block's trimmed KeyName ignoring case. For each matching block,
 * extractContentKeys takes each ContentKey's first xe:CipherData, getCipherKey Base64-decodes its
 * CipherValue, and getAESKey unwraps the result with the RSA private key. Each key is stored as
 * the text or audio key according to the ContentKey's media attribute, and the matched key name is
 * recorded with it.
 */
package gov.welbelio.nls.playbackengine.parser;

import android.util.Base64;

import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.model.AOFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AOFileParser 
{
	private final String TAG = "AOFileParser";
	
	/**
	 * Tag names are matched literally by getElementsByTagName, so the ds: and xe: prefixes must
	 * appear in the file exactly as written here; only TAG_CIPHER_VALUE is compared against a
	 * local name instead.
	 */
	private static String TAG_KEYS = "Keys";
	private static String TAG_KEY_NAME = "ds:KeyName";
	private static String TAG_CONTENT_KEY = "ContentKey";
	private static String ATTR_MEDIA = "media";
	private static String MEDIA_TYPE_AUDIO = "audio";
	private static String MEDIA_TYPE_TEXT = "text";
	private static String TAG_ENCRYPTED_KEY = "xe:EncryptedKey";
	private static String TAG_CIPHER_DATA = "xe:CipherData";
	private static String TAG_CIPHER_VALUE = "CipherValue";
	
	private static final boolean DBG = false;
	
	/**
	 * Created with the parser and filled in place by processKeys and extractContentKeys; parse
	 * returns this same instance, so a second parse call on one parser writes into the object it
	 * already returned.
	 */
	private AOFile aoFile = null;
	
	public AOFileParser()
	{
		aoFile = new AOFile();
	}
	
	public AOFile parse( InputStream inputStream, PrivateKey privateKey, String keyName )
	{
		AOFile retval = null;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is what gives child nodes a local name; getCipherKey skips nodes
			// whose getLocalName is null, so without it no CipherValue would be found.
			documentBuilderFactory.setNamespaceAware(true);
			// do not expand entity references found in the AO file
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.parse( inputStream );
			// A false result is only logged: the AOFile is still returned, and then carries no key
			// name or AES keys from this call.
			boolean keyFound = processKeys(document, privateKey, keyName);
			PlaybackEngine.Log4jDebug(TAG, "AO file - found key ?." + keyFound);
							
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error in decrypting file:"+e.getMessage(), e);
			// Any exception from parsing or unwrapping is logged with its cause, then replaced by
			// this generic exception, which does not carry the cause.
			throw new RuntimeException("Error in decrypting the file, AO key seems to have a problem.");
		} 
		
		retval = aoFile;
		return retval;
	}
	
	/**
	 * Walks every Keys element in document order and unwraps the content keys of each block whose
	 * name matches. If several blocks match, later ones overwrite the keys set by earlier ones,
	 * and a block with no KeyName throws even after a match.
	 */
	private boolean processKeys( Document document, PrivateKey privateKey, String aoKeyName ) throws Exception
	{
		NodeList keys = document.getElementsByTagName(TAG_KEYS);
		if( keys == null || keys.getLength() == 0 )
		{
			throw new RuntimeException( "no <Key>s found in AO file." );
		}
		PlaybackEngine.Log4jDebug( TAG, "Number of <Key>s in AO File:"+keys.getLength() );
		boolean found = false;
		for( int index=0; index < keys.getLength(); index++ )
		{
			Element keysElement = (Element)keys.item(index);
			String keyName = getKeyName( keysElement );
			PlaybackEngine.Log4jDebug(TAG, "aoKeyName:"+keyName + ", device key name:"+aoKeyName);
			if( keyName.equalsIgnoreCase(aoKeyName) )
			{
				found = true;
				PlaybackEngine.Log4jDebug(TAG, "Found the required key name, extracting private key");
				aoFile.setKeyName(keyName);
				extractContentKeys( keysElement, privateKey );
			}
		}
		return found;
	}
	
	/**
	 * Takes the first ds:KeyName anywhere under the block, nested descendants included, and trims
	 * it so surrounding whitespace in the file does not spoil the comparison.
	 */
	private String getKeyName( Element keysElement )
	{
		String keyName = null;
		NodeList keyNames = keysElement.getElementsByTagName(TAG_KEY_NAME);
		if( keyNames == null || keyNames.getLength() == 0 )
		{
			throw new RuntimeException( "KeyName element not found." );
		}
		Element keyNameElement = (Element)keyNames.item(0);
		keyName = keyNameElement.getTextContent().trim();
		return keyName;
	}
	
	private void extractContentKeys( Element keysElement, PrivateKey privateKey ) throws Exception
	{
		NodeList contentKeys = keysElement.getElementsByTagName(TAG_CONTENT_KEY);
		if( contentKeys == null || contentKeys.getLength() == 0 )
		{
			throw new RuntimeException( "There are no <ContentKey>s in AO file." );
		}
		// Each key is unwrapped before its media type is checked, so a ContentKey with another
		// media value still needs a valid CipherValue and can abort the parse, and its key is then
		// dropped. A second text or audio entry replaces the first.
		for( int index=0; index < contentKeys.getLength(); index++ )
		{
			Element contentKeyElement = (Element)contentKeys.item(index);
			String mediaType = contentKeyElement.getAttribute( ATTR_MEDIA );
			PlaybackEngine.Log4jDebug(TAG, "mediaType:"+mediaType);
			Node encryptedKeyNode = getEncryptedKeyNode( contentKeyElement );
			byte[] cipherKey = getCipherKey( encryptedKeyNode );
			Key key = getAESKey( privateKey, cipherKey );
			if( mediaType.equalsIgnoreCase(MEDIA_TYPE_TEXT) )
			{
				aoFile.setTextAESKey( key );
			}
			else if( mediaType.equalsIgnoreCase(MEDIA_TYPE_AUDIO) )
			{
				aoFile.setAudioAESKey( key );
			}
		}
	}
	
	private Node getEncryptedKeyNode( Element contentKeyElement )
	{
		//only the first CipherData is used
		NodeList cipherData = contentKeyElement.getElementsByTagName(TAG_CIPHER_DATA);
		if( cipherData == null || cipherData.getLength() == 0 )
		{
			throw new RuntimeException( "There are no <CipherData>s in AO file." );
		}
		Node cipherDataNode = cipherData.item(0);
		return cipherDataNode;
	}
	
	/**
	 * Looks only at direct children of the CipherData element, takes the first whose local name is
	 * CipherValue, and Base64-decodes the trimmed text of that element's first child; returns null
	 * when no such child exists.
	 */
	private byte[] getCipherKey( Node cipherDataNode )
	{
		byte[] cipherKey = null;
		NodeList childNodes = cipherDataNode.getChildNodes();
		for( int index=0; index < childNodes.getLength(); index++ )
		{
			Node childNode = childNodes.item(index);
			if( childNode.getLocalName() != null && 
					childNode.getLocalName().equals(TAG_CIPHER_VALUE) )
			{
				Node cipherNode = childNode.getChildNodes().item(0);
				String cipherText = cipherNode.getTextContent().trim();
				byte[] decodedBytes = Base64.decode(cipherText.getBytes(), 0);
				cipherKey = decodedBytes;
				break;
			}
		}
		return cipherKey;
	}
	
	/**
	 * RSA with PKCS#1 v1.5 padding in unwrap mode, so the decoded bytes must be an AES key wrapped
	 * with the public half of privateKey.
	 */
	private Key getAESKey( PrivateKey privateKey, byte[] cipherKey ) throws Exception
	{
		Key aesKey = null;
		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsaCipher.init(Cipher.UNWRAP_MODE, privateKey);
		aesKey = rsaCipher.unwrap(cipherKey, "AES", Cipher.SECRET_KEY);
		if( aesKey == null )
		{
			throw new RuntimeException( "Unable to decrypt AES key using PrivateKey." );
		}
		return aesKey;
	}

	/**
	 * Reads the stream to its end one byte at a time and treats the bytes as a DER PKCS#8 RSA
	 * private key; any failure becomes a RuntimeException that keeps the cause.
	 */
	private PrivateKey readPrivateKey( InputStream inputStream )
	{
		PrivateKey privateKey = null;
		try
		{
			KeyFactory factory = KeyFactory.getInstance("RSA");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int keyByte = inputStream.read();
			while (keyByte > -1){
				baos.write(keyByte);
				keyByte = inputStream.read();
			}
			baos.flush();
			byte[] keyBytes = baos.toByteArray();
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			privateKey = (PrivateKey) factory.generatePrivate(keySpec);
		}
		catch ( Exception e )
		{
			throw new RuntimeException( "Unable to read PrivateKey file:"+e.getMessage(), e );
		}
		return privateKey;
	}
}
