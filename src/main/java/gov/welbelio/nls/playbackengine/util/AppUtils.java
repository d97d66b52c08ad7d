/*
 * Converts media clock strings to milliseconds and decrypts content held in 16-byte blocks.
 * convertToMS strips an optional "npt=" prefix, then sends the value to SSToMS if it has an "s"
 * after the first character, or to HHMMSSToMS otherwise; parse failures are logged and give 0.
 * DecryptBytes reads a whole file and passes it to decryptoByte, which runs each block through
 * AMRWP with the key from SecurityUtil and strips trailing padding from the final block.
 * DecryptByC runs the same block loop from a ".en" file to a ".de" file, trimming zero bytes
 * instead.
 */
package gov.welbelio.nls.playbackengine.util;

import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.security.SecurityUtil;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import calrilio.amrwp.AMRWP;

public class AppUtils {

	private static final String TAG = "AppUtils";
	private static final boolean DBG = false;
	

	
	/**
	 * Returns 0 for null or unparseable input. Example: "npt=1:02:03.5" loses its prefix and has
	 * no "s", so HHMMSSToMS gives ((1*60+2)*60+3)*1000+500 = 3723500.
	 */
	public static int convertToMS(String time){
		int ts = 0;
		if (time == null)
			return ts;
		
		if (time.startsWith("npt=")) {
			time = time.substring(4);
		}
		
		try {
	
			// The index must be above 0, so a string starting with "s" goes to the clock parser.
			if (time.indexOf("s") > 0) {
				ts = SSToMS(time);
			} else {
				ts = HHMMSSToMS(time);
			}
		} catch (Exception e){
			PlaybackEngine.Log4jError(TAG, "unable to converttoMS:" + "input-" + time, e);
		}
		return ts;
	}

	public static int SSToMS (String time) {
		int ts = 0;

		// Everything from the first "s" on is dropped, so "12.5s" is parsed as "12.5".
		int ind = time.indexOf("s");
        if (ind > 0) {
        	time = time.substring(0, ind);
        }

		try {

			String[] tokens = time.split("\\.");
			int tot = tokens.length;

			int ss = Integer.parseInt(tokens[0]);
			// The fraction is a decimal part of a second, so "12s" gives 12000 and "12.5s" 12500.
			int xx = 0;
			if (tot > 1) {
				// Appending "00" and keeping three digits reads the fraction as milliseconds: "5"
				// becomes 500, and "345678" becomes 345.
				xx = Integer.parseInt((tokens[1] + "00").substring(0, 3));
			}

			if (ss >= 0 && xx >= 0) {
				ts += ss;

				ts *= 1000;

				ts += xx;
			}

			
		} catch (Exception e){
			PlaybackEngine.Log4jError(TAG, "Error occurred while converting to MS, error:" + e.getMessage(), e);
		}

		return ts;

	}

	/**
	 * Accepts h:m:s or m:s, and each seconds part may carry a fraction; any other colon count is
	 * logged and returns 0. Example: "2:30" gives (2*60+30)*1000 = 150000.
	 */
	public static int HHMMSSToMS (String clockTime){

		String []tokens = clockTime.split(":");
		int ts = 0;
		if (tokens.length == 3) {

			int hh = 0, mm = 0, ss = 0, xx = 0;

			try {

				hh = Integer.parseInt(tokens[0]);
				mm = Integer.parseInt(tokens[1]);
				tokens = tokens[2].split("\\.");
				int tot = tokens.length;

				ss = Integer.parseInt(tokens[0]);
				if (tokens.length >= 2) {
					xx = Integer.parseInt((tokens[1] + "00").substring(0, 3));
				}

				// A negative field leaves the whole result at 0 instead of being subtracted.
				if (hh >= 0 && mm >= 0 && ss >= 0 && xx >= 0) {

					ts += hh;
					ts *= 60;
					ts += mm;
					ts *= 60;
					ts += ss;
					ts *= 1000;
					ts += xx;
				}


			} catch (Exception e){
				PlaybackEngine.Log4jError(TAG, "HHMMSSToMS: Error occurred while converting <" + clockTime + "> to MS, error:" + e.getMessage(), e);
			}

		} else if (tokens.length == 2) {

			int mm = 0, ss = 0, xx = 0;

			try {

				mm = Integer.parseInt(tokens[0]);
				tokens = tokens[1].split("\\.");
				int tot = tokens.length;

				ss = Integer.parseInt(tokens[0]);
				if (tokens.length >= 2) {
					xx = Integer.parseInt((tokens[1] + "00").substring(0, 3));
				}

				if (mm >= 0 && ss >= 0 && xx >= 0) {
					ts += mm;
					ts *= 60;
					ts += ss;
					ts *= 1000;
					ts += xx;
				}


			} catch (Exception e){
				PlaybackEngine.Log4jError(TAG, "HHMMSSToMS: Error occurred while converting <" + clockTime + "> to MS, error:" + e.getMessage(), e);
			}
		}
		else {
			PlaybackEngine.Log4jError(TAG, "HHMMSSToMS: Error occurred while converting <" + clockTime + "> to MS, unknown format");
		}

		return ts;
	}

	
	/**
	 * Decrypts 16 bytes at a time. filesize counts the bytes still unread so the last block can be
	 * recognised. On an exception the input array is returned unchanged.
	 */
	public static byte[] decryptoByte(byte[] bytes, SecretKeySpec keySpec) throws GeneralSecurityException{

		try {

			int filesize = bytes.length;
			
		 					

			byte[] key = keySpec.getEncoded();
			byte[] input = new byte[16];
			byte[] output = new byte[16];
			
			AMRWP amrwp = new AMRWP();
			
            
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			BufferedInputStream bis = new BufferedInputStream(bais);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos);
			
            while (true) {
            	 input = new byte[16];
                 output = new byte[16];
                 
            	 int len = bis.read(input);
            	 if (len < 0) break;
            	 
            	 filesize -= len;
     	 		amrwp.decryptContents(key, input, output);
     	 		
	     	 	if(filesize == 0) {
			    	// strip trailing padding from the last block
			    	int idx = len-1;
			    	byte pad = output[idx];
			    	int cntPad = 0;
			    	
			    	// Counts trailing bytes equal to the final byte's value, stopping once the
			    	// count reaches that value. Example: a block ending in four bytes of value 4
			    	// gives cntPad 4 and len 12, while a final byte of 0 counts nothing and keeps
			    	// the block whole.
			    	while (idx-cntPad >= 0 && pad > cntPad && output[idx-cntPad] == pad) {
			    		++cntPad;
			    	}
			    	
			    	if (pad == cntPad) {
			    		len -= cntPad;
			    	} 
			    	// A block made entirely of padding writes nothing.
			    	if (len == 0) break;
			    }
     	 		
     	 		bos.write(output, 0, len);
     	 		
            }
            
            bis.close();
            bais.close();
            
            // Closing the buffered stream flushes its pending bytes into baos; reading baos before
            // this would miss them.
            bos.close();
            byte[] ret = baos.toByteArray();
            
            baos.close();
            
	 		return ret;
		
		} catch (Exception e){
			e.printStackTrace();
			return bytes;
		}
	
	}
	
	/**
	 * Returns null if the file cannot be read. Because decryptoByte returns its input on failure,
	 * a failed decryption yields the raw file bytes.
	 */
	public static byte[] DecryptBytes(String filePath) {
		
		try {
			
			FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(filePath), filePath);
			
			BufferedInputStream bis = new BufferedInputStream(fis);
		
			// The buffer is sized from available() and filled by a single read call.
			byte[] bytes = new byte[bis.available()];
			
			bis.read(bytes);
			bis.close();
			
			return decryptoByte(bytes, SecurityUtil.getContentsSecurityKeySpec());
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Defaults to false and changes only through the setter; the decryption methods here do not
	 * consult it.
	 */
	static boolean useContentsEncryption = false;

	public static boolean useContentsEncryption() {
		return useContentsEncryption;
	}

	public static void setUseContentsEncryption(boolean useTheEncryption) {
		useContentsEncryption = useTheEncryption;
	}
	
	/**
	 * Decrypts baseFileName + ".en" into baseFileName + ".de" in 16-byte blocks, using the same
	 * key source as DecryptBytes; errors are printed.
	 */
	public static void DecryptByC(String baseFileName)
	{
		try {
			String encFileName = baseFileName+ ".en";
			FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(encFileName), encFileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			
			String decFileName = baseFileName+ ".de";
			FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(decFileName), decFileName);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			AMRWP rwp = new AMRWP();
					
            
			SecretKeySpec keySpec = SecurityUtil.getContentsSecurityKeySpec();
			byte[] key = keySpec.getEncoded();
			
            while (true) {  
            	 byte[] input = new byte[16];
            	 byte[] output = new byte[16];
            	 
            	 if (bis.read(input) < 0) break;
            	 
      	 			rwp.decryptContents(key, input, output);
      	 			
      	 			// drop the zero fill only from the last block
      	 			int len = 16;
      	 			// The last block is the one after which no bytes are reported available.
      	 			// Trailing zeros are removed only there, so a final block ending in three
      	 			// zeros is written as 13 bytes.
      	 			if(bis.available() == 0)
      	 			{
      	 				while(len > 0 && output[len - 1] == 0)
      	 					len --;
      	 			}
      	 			
      	 		    
					bos.write(output,0, len);
              
            }
            
            bis.close();
            bos.close();
            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
