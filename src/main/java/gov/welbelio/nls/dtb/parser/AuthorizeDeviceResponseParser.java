/*
 * Reads an authorize-device XML reply and recovers an RSA private key carried inside it. The
 * public parse method drives an XmlPullParser through startTag and endTag. These copy code,
 * subcode and message into the response and, only while inside xe:EncryptedKey, capture the
 * CipherValue text and the CarriedKeyName. Afterwards the base64 CipherValue is decrypted in
 * 128-byte chunks with the private key given to the constructor, and the joined plaintext is
 * rebuilt as an RSA key and set on the response. A parse error returns null; a missing or
 * undecryptable key still returns the response, without a key.
 */
package gov.welbelio.nls.dtb.parser;

import android.util.Base64;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AuthorizeDeviceResponse;

import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AuthorizeDeviceResponseParser extends DefaultHandler2 {
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	private PrivateKey rsaPrivateKey;
	/**
	 * Created once per parser object and never reset, so calling parse again fills and returns the
	 * same response instance.
	 */
	private AuthorizeDeviceResponse authorizeDeviceResponse = new AuthorizeDeviceResponse();
	/**
	 * Tracks whether parsing is inside xe:EncryptedKey; startTag sets it and endTag clears it.
	 */
	private boolean inEncryptedKey;
	private String encRSAKey;

	private static final String TAG_NAME_RESULT_CODE = "code";
	private static final String TAG_NAME_RESULT_SUBCODE = "subcode";
	private static final String TAG_NAME_RESULT_MESSAGE = "message";
	/**
	 * These are compared with getName as qualified names, prefix included. That works because the
	 * pull parser is created without namespace processing.
	 */
	private static final String TAG_NAME_RESULT_ENCRYPTED_KEY = "xe:EncryptedKey";
	private static final String TAG_NAME_RESULT_CARRIED_KEY_NAME = "xe:CarriedKeyName";
	private static final String TAG_NAME_RESULT_XE_CIPHER_VALUE = "xe:CipherValue";
	
	public AuthorizeDeviceResponseParser(PrivateKey rsaPrivateKey){
		this.rsaPrivateKey = rsaPrivateKey;
	}
	
	/**
	 * Initiate the parsing action
	 * 
	 * @param parser
	 * @throws Exception
	 */
	private void parse(final XmlPullParser parser) throws Exception {
		// Reset so that a second parse on this object cannot reuse a key captured by the previous
		// one.
		inEncryptedKey = false;
		encRSAKey = null;
		int eventType = parser.next();
		while(eventType!=XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {				
				// Only tag events are dispatched here. Element text is consumed inside startTag by
				// getTextValue, which advances the parser.
				startTag(parser.getPrefix(), parser.getName(), parser);
			}
			if (eventType == XmlPullParser.END_TAG) {
				endTag(parser.getPrefix(), parser.getName(), parser);
			}
			eventType = parser.next();
		}
	}
	
	/**
	 * Get tag text value
	 * 
	 * @param parser
	 * @return
	 * @throws Exception
	 */
	private String getTextValue(final XmlPullParser parser) throws Exception {
		// Only a text event right after the start tag counts, so an empty element yields null. Any
		// '&' in the text is returned as "&amp;".
		if(parser.next()== XmlPullParser.TEXT){
			return parser.getText().replaceAll("&", "&amp;");
		}
		return null;
	}
	
	/**
	 * On encountering start tags
	 * 
	 * @param prefix
	 * @param tag
	 * @param parser
	 * @throws Exception
	 */
	private void startTag(String prefix, String tag, final XmlPullParser parser) throws Exception {
		// These three tags are matched wherever they occur, so a later element with the same name
		// overwrites an earlier value.
		if (TAG_NAME_RESULT_CODE.equals(tag)) {
			authorizeDeviceResponse.setCode(getTextValue(parser));
		}else if(TAG_NAME_RESULT_SUBCODE.equals(tag) ) {
			authorizeDeviceResponse.setSubCode(getTextValue(parser));
		} else if (TAG_NAME_RESULT_MESSAGE.equals(tag) ) {
			authorizeDeviceResponse.setMessage(getTextValue(parser));
		} else if (TAG_NAME_RESULT_ENCRYPTED_KEY.equals(tag)) {
			inEncryptedKey = true;
		} else if (TAG_NAME_RESULT_XE_CIPHER_VALUE.equals(tag) && inEncryptedKey) {
			encRSAKey = getTextValue(parser);
		} else if (TAG_NAME_RESULT_CARRIED_KEY_NAME.equals(tag) && inEncryptedKey) {
			authorizeDeviceResponse.setRsaPrivateKeyName(getTextValue(parser));
		}
	}	

	/**
	 * On encountering end tags
	 * @param prefix
	 * @param tag
	 * @param parser
	 * @throws Exception
	 */
	private void endTag(String prefix, String tag,  final XmlPullParser parser) throws Exception {		
		if (TAG_NAME_RESULT_ENCRYPTED_KEY.equals(tag)) {
			inEncryptedKey = false;
		}
	}
	
	public AuthorizeDeviceResponse parse(String xmlRequest) {
		try {
			// Sets a JVM-wide system property, which is visible to any other SAX code in the
			// process.
			System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			log.debug("mXmlRequest:"+xmlRequest);
			parser.setInput(new StringReader(xmlRequest));
			parse(parser);
		} catch (Exception e) {
			 log.error("unable to parse authorize device response, error: "+e.getMessage(), e);
			 return null;
		}
		// Key problems are only logged, so callers must check the response for a key rather than
		// rely on a null return.
		if (encRSAKey != null) {
			// got encrypted RSA key, decrypt
			PrivateKey rsaPrivateKey = decryptRSAKey(Base64.decode(encRSAKey, Base64.DEFAULT));
			if (rsaPrivateKey != null) {
				authorizeDeviceResponse.setRsaPrivateKey(rsaPrivateKey);
			} else {
				log.error("decryption of RSA key failed");
			}			
		}
		else {
			log.error("no encrypted RSA key");
		}
		return authorizeDeviceResponse;
	}
	
	
	/**
	 * Returns a new array of a followed by b; for example, [1,2] and [3] give [1,2,3]. Used to
	 * grow the plaintext chunk by chunk.
	 */
	private byte[] concat(byte[] a, byte[] b) {
	  int aLen = a.length;
	  int bLen = b.length;
	  byte[] c= Arrays.copyOf(a, aLen+bLen);
	  System.arraycopy(b, 0, c, aLen, bLen);
	  return c;
	}

	
	private  PrivateKey decryptRSAKey(byte[] encKey) {
		PrivateKey privKey = null;
			
		// A length that is not a multiple of 128 is only logged; decryption still runs, with a
		// shorter final chunk.
		if ((encKey.length%128) != 0) {
			log.debug("decryptRSAKey: warning, encrypted RSA key is not multiple of 128");
		}		
		try {
	    	Cipher dekCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// init with private key
			dekCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);

			byte[] allDecrypted = new byte[0];
			// RSA block size is 128 so loop through bytes in blocks of 128
			for (int i=0; i<encKey.length; i+=128) {
				// The last chunk takes whatever remains, so 300 bytes split as 128, 128 and 44.
				int thisLen = ((i+128) > encKey.length) ? (encKey.length - i) : 128;
				byte[] thisEncrypted = new byte[thisLen];
				for (int j=0; j<thisLen; j++) {
					thisEncrypted[j] = (byte)encKey[i+j];
				}
	 			// doFinal resets the cipher, so the same initialized instance decrypts each chunk
	 			// in turn.
	 			byte[] thisDecrypted  = dekCipher.doFinal(thisEncrypted);
				allDecrypted = concat(allDecrypted, thisDecrypted);
			}
			
			//create new private key and return
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(allDecrypted);
			// The joined plaintext must be a PKCS#8 encoding of an RSA private key, or
			// generatePrivate throws InvalidKeySpecException.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			privKey = keyFactory.generatePrivate(spec);
	 		
		} catch (NoSuchAlgorithmException e) {
			// Each failure is logged and returns null, which parse then reports as a failed
			// decryption.
			log.error("RSA alg not available", e);
			return null;
	    } catch (NoSuchPaddingException e) {
			log.error("PKCS1Padding not available", e);
			return null;
	    } catch (InvalidKeyException e) {
			log.error("invalid key spec", e);
			return null;
	    } catch (IllegalBlockSizeException e) {
			log.error("illegal block size", e);
			return null;
	    } catch (BadPaddingException e) {
			log.error("bad padding", e);
			return null;
	    } catch (InvalidKeySpecException e) {
			log.error("invalid key spec", e);
			return null;
	    }
		return privKey;
	}

	
}
