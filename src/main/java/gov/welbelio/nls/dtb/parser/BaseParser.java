/*
 * Abstract SAX handler that gives subclasses two helpers: reading a trimmed attribute value, and
 * AES-CBC decryption of data whose first block is the IV.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

abstract public class BaseParser extends DefaultHandler2 {
        private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

	protected String getString(Attributes atts, String key) {
        	String s = atts.getValue(key);
        	if (s == null) {
        		return null;
        	}

        	s = s.trim();
        	// Missing, empty and all-blank values all become null; " a " returns "a".
        	if (s.length() == 0) {
        		return null;
        	}

        	return s;
    }

	protected byte[] decrypt(byte[] ciphertext, Key aesKey) throws Exception {
		//IV is block size bytes long
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The block size, 16 bytes for AES, sets both the IV length and how much output is dropped
		// afterwards.
		int blsz = cipher.getBlockSize();
		final byte[] iv = new byte[blsz];

		//get IV from beginning of data
		System.arraycopy(ciphertext, 0, iv, 0, Math.min(ciphertext.length, blsz));
		cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
		// doFinal decrypts the whole input, including the IV bytes, and strips the PKCS5 padding
		// from the end.
		final byte[] ciphertextAndMac = cipher.doFinal(ciphertext);

		//first decrypted block comes from the IV; drop it and keep the rest
		if (ciphertextAndMac.length > blsz) {
			final byte[] ciphertextOnly = new byte[ciphertextAndMac.length-blsz];
			System.arraycopy(ciphertextAndMac, blsz, ciphertextOnly, 0, ciphertextOnly.length);
			return ciphertextOnly;
		} else {
			log.warn("decrypt: decrypted string smaller than blocksize");
			return ciphertextAndMac;
		}
	}
}
