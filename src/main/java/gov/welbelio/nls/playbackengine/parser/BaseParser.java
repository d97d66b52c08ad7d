package gov.welbelio.nls.playbackengine.parser;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

public abstract class BaseParser extends DefaultHandler2 {

	protected String getString( Attributes attributes, String element )
	{
		String value = attributes.getValue(element);
		if ( value == null )
		{
			return null;
		}
		value = value.trim();
		if ( value.length() == 0 )
		{
			return null;
		}
		return value;
	}
	
	protected byte[] decrypt( byte[] input, Key key ) throws Exception 
	{
		// you need to build the cipher with the right mode (below, CBC), and the correct padding
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		/* The first block of the input is the IV; its decrypted block is dropped */
        int blockSize = cipher.getBlockSize();
        byte[] iv = new byte[blockSize];
        System.arraycopy(input, 0, iv, 0, Math.min(input.length, blockSize));

        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        byte[] decryptedBytes = cipher.doFinal(input);
        if (decryptedBytes.length > blockSize) {
            byte[] skippedBytes = new byte[decryptedBytes.length - blockSize];
            System.arraycopy(decryptedBytes, blockSize, skippedBytes, 0, skippedBytes.length);
            return skippedBytes;
        }
        
        return decryptedBytes;
	}
}
