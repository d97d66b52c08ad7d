/*
 * Hands NCX text to a native parser in the faxpp library, which reports what it finds through the
 * given NcxElementCollector. parseNcxFile turns the string into a zero-terminated byte buffer and
 * picks the key bytes. When contents encryption is on, it passes the contents AES key to the
 * native side, then calls parse and returns its result code unchanged.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.security.Key;

public final class FaxppNcxFileParser{

    static {
        System.loadLibrary("faxpp");
    }
    
    private  final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    
    public  int parseNcxFile(String ncxFileContents, NcxElementCollector compositeFileElementCollector, Key key)
    		{	
    	
    	// Native parser expects a zero-terminated byte buffer
    	char[] contentChars = ncxFileContents.toCharArray();
		// One extra slot holds the terminating zero, so an empty string yields a one-byte buffer
		// holding only that zero.
		byte[] contentsBytes = new byte[contentChars.length+1];
		int i=0;
		for (i=0; i<contentChars.length; i++) {
			// Each char is cast to a single byte, so 'A' (65) becomes byte 65.
			contentsBytes[i] = (byte) contentChars[i];
		}
		contentsBytes[i] = 0;
    	int rc=0;
    	    	
    	byte[] keyBytes = null;
		if (key == null) {
			keyBytes = new byte[16];
			int j=0;
			for (j=0; j<16; j++) {
				keyBytes[j] = 0;
			}
		} else {
			keyBytes = key.getEncoded();
		}
		
		if(AppUtils.useContentsEncryption()){
			byte[] contentsAesKeyBytes = SecurityUtil.getContentsSecurityKeySpec().getEncoded();
			this.setContentsAesKey(contentsAesKeyBytes);
		}
    	     			 
    	rc = this.parse(contentsBytes, compositeFileElementCollector, keyBytes);
    	return rc;
    }    

    public native void setContentsAesKey(byte[] keyBytes);
    
    public native int parse(byte[] ncxFileContents, NcxElementCollector compositeFileElementCollector, byte[] keyBytes);
}
