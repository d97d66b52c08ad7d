/*
 * Makes sure a protected talking book has a usable AO file before playback. The book's OPF file
 * decides whether the book is protected. If it is, an AO already on disk is reused when it parses
 * with the device's RSA private key; otherwise a new one is fetched over REST, encrypted when
 * content encryption is on, and checked again. Failures are passed upward as RuntimeExceptions
 * whose message text tells a server error apart from other errors. The caller gets a 1, 0 or -1
 * code instead of an exception.
 */
package gov.welbelio.nls.dtb.util;

import android.content.Context;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.Response;
import gov.welbelio.nls.dtb.parser.ResponseParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.RESTServiceTask;
import gov.welbelio.nls.playbackengine.model.AOFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.parser.AOFileParser;
import gov.welbelio.nls.playbackengine.parser.OpfFileParser;

import java.util.HashMap;
import java.util.Map;

public class DownloadUtils {
    private static final Log4jHelper log = Log4jHelper
            .getLog4JLogger("DownloadUtils");

    /**
     * Holds the parsed body of the last error response from the AO download service. It is static
     * and shared by all callers, and nothing in this class clears it when a later download
     * succeeds.
     */
    public static Response lastErrorResponse = null;

    /**
     * Returns 1 if the book is not protected, the AO was downloaded or the existing AO was accepted,
     * -1 on a response error from the server and 0 on any other failure.
     * @param context the context
     * @param bookId the book id
     */
    public static int downloadAOIfRequired(Context context, String bookId) {
        int retValue = 0;
        OpfFile opfFile = null;
        try {
            OpfFileParser opfParser = new OpfFileParser();
            opfFile = opfParser.parse(AppUtils.getOpfFile(bookId));

            // A missing or unparseable OPF counts as an unprotected book, so no AO is needed.
            if (opfFile == null || !opfFile.isBookProtected()) {
                log.debug("book is not protected, so ignore AO download process." );
                return 1;
            }

            /*
             * book is protected, verify Key for device exists and download AO.
             */
            log.debug("book " + bookId + " is protected." );

            String keyNameOnTheDevice = SecurityUtil.getRSAPrivateKeyName(context);
            log.debug("keyNameOnTheDevice:"+keyNameOnTheDevice );

            // Without a stored device key, no AO could be decrypted. The check fails early, and
            // the outer catch turns the failure into a return of 0.
            if (keyNameOnTheDevice == null || keyNameOnTheDevice.trim().length() == 0) {
                log.debug("Key name on the device is empty, means Authoriation process did not save the AO key. AO will not be downloaded.");
                throw new RuntimeException("AO cannot be downloaded as Key doesn't exist on the device.");
            } else {
                log.debug("keyNameOnTheDevice:"+keyNameOnTheDevice+", see if AO file is available." );
                
                boolean isAoExists = AppUtils.isAOFileExist(bookId, opfFile.getAoFileName());
                log.debug("isAoExists? :" +isAoExists );

                // Download only when the AO is missing, or when it is present but does not yield a
                // key name with this device's key.
                boolean downloadAo = !isAoExists;
                if (isAoExists) {
                	boolean matchingKeyFound = verifyIfAOHasMatchingKey(context, bookId, opfFile.getAoFileName());
                    log.debug("hasMatchingKey ? " +matchingKeyFound );
                    
                    downloadAo = !matchingKeyFound;
                    if (!downloadAo) {
                        log.debug("existing AO has matching key, it is assumed to be good.");
                    } else {
                        log.debug("existing AO doesn't have matching key.");
                    }
                }

                if (downloadAo) {
                    if (!AppUtils.isConnected(context)) {
                        log.debug("Device has no internet connection, ignore download process..");
                        throw new RuntimeException("Device has no network connection. ignore download process..");
                    } else {
                        log.debug("downloading the AO file.");
                        // The OPF identifier, not the bookId passed in, is sent as the book id. It
                        // can carry a "US-NLS-" prefix, which downloadAO strips when it builds the
                        // file path.
                        boolean downloaded = downloadAO(context, opfFile.getIdentifier(), opfFile.getAoFileName());
                        log.debug("isAODownloaded? :" +downloaded );
                      
                        // verify matching key again after downloaded ao
                        boolean hasMatchingKey = verifyIfAOHasMatchingKey(context, bookId, opfFile.getAoFileName());
                        log.debug("hasMatchingKey after new download ? " +hasMatchingKey );
                        if(!hasMatchingKey){
                        	throw new RuntimeException("AO doesn't have matching Key.");
                        }else {
                        	log.debug("Book has Valid AO file with a matching Key.");
                        }
                        
                    }
                } else {
                    log.debug("existing AO has valid key, so no download required.");
                }

                retValue = 1;
            }
        } catch (Exception e) {

            // -1 is reserved for the exception thrown by downloadAO when the server sent an error
            // result, matched by its message text. Any other failure, such as no key, no network
            // or a key mismatch, leaves retValue at 0.
            if (e.getMessage() != null && e.getMessage().indexOf("Response error.") != -1) {
                retValue = -1;
            }

            log.debug("downloadAOIfRequired is failed, error:"+ e.getMessage());
        }
        return retValue;
    }

    /**
     * Returns true only when the AO parses with the device's private key and key name and yields a
     * non-blank key name. Any parse or key error is logged and gives false, so a bad file is
     * treated like a missing one.
     */
    private static boolean verifyIfAOHasMatchingKey(Context context, String bookId, String aoFileName) {
        boolean valid = false;
        try {
            String keyNameOnTheDevice = SecurityUtil.getRSAPrivateKeyName(context);
            AOFileParser parser = new AOFileParser();
            AOFile aoFile = parser.parse(AppUtils.getAOFile(bookId, aoFileName),
                    SecurityUtil.retrieveRSAPrivateKey(context),
                    keyNameOnTheDevice);
            
            if (aoFile != null && aoFile.getKeyName() != null && aoFile.getKeyName().trim().length() != 0){
                valid = true;
            }
        } catch (Exception e) {
            log.error("verifyIfAOHasRequiredKey is failed, error:"+ e.getMessage(), e);
        }
        return valid;
    }

    /**
     * Returns true on success and otherwise throws. An error result from the server throws
     * "Response error. Failed to download AO.", and any other failure throws "Failed to download
     * AO.".
     */
    private static boolean downloadAO(Context context, String bookId,
            String aoFileName) {
    	
    	boolean responseError = false;
        boolean isAODownloaded = false;
        try {
            log.debug("downloading AO for "+bookId );

            String service = AppUtils.getApiServerUrl(context) + context.getString(R.string.nls_download_ao_url);
            // Ids such as "US-NLS-DB12345" fill only the placeholder and keep the "uid:" before
            // it. Every other id, including any starting with "BR", replaces "uid:[BOOK_ID]" as a
            // whole.
            if(!bookId.startsWith("BR") && bookId.startsWith("US-NLS-") ){
            	service = service.replace("[BOOK_ID]", bookId);
	        }else{
	        	service = service.replace("uid:[BOOK_ID]", bookId);	        
	        }
            String userCredential = SecurityUtil.getUserCredentialWithAutoLogin(context);
            // With no credential, this returns false without throwing. The caller then goes on to
            // its key check.
            if (userCredential == null) {
                return false;
            }

            Map<String, String> httpRequestParams = new HashMap<String, String>();
            httpRequestParams.put("gov.welbelio.nls.dtb.BOOK_ID", bookId);
            httpRequestParams.put("gov.welbelio.nls.dtb.FILE_NAME", aoFileName);
            httpRequestParams.put("Credential", userCredential);

            RESTServiceTask task = new RESTServiceTask(context,
                    AppUtils.getBARDUrl(context, service), 2, httpRequestParams, null);
            log.debug("calling async task to download AO file.");
            task.showMessage = true;
            String xmlResponse = task.executeGet();
            task.showMessage = false;
            log.debug("xmlResponse :" +xmlResponse);

            // A response without the "<result><code>" marker counts as a successful file download.
            // A response with it is parsed as a server error. A null response throws inside the
            // try, is logged, and ends as "Failed to download AO.".
            if (!(xmlResponse.indexOf("<result><code>") != -1)) {
            	
            	String finalBookId = bookId;
            	// Files on disk are stored under the id without its 7-character "US-NLS-" prefix,
            	// so "US-NLS-DB12345" is looked up as "DB12345".
            	if(bookId.startsWith("US-NLS-")){
            		finalBookId = bookId.substring(7);
            	}

            	//encrypt here after download
            	if(AppUtils.useContentsEncryption()){
            		AppUtils.Encrypt(AppUtils.getBookAbsolutePath(finalBookId)+"/"+aoFileName);
                    //delete the unencrypted file
                    AppUtils.deleteFile(AppUtils.getBookAbsolutePath(finalBookId), aoFileName);
                }
            	
                isAODownloaded = AppUtils.isAOFileExist(finalBookId, aoFileName);
                log.debug("verify if AO file was downloaded. isAOdownladed? "+ isAODownloaded);
            } else {
            	responseError = true;
                Response response = new ResponseParser().parse(xmlResponse);
                lastErrorResponse = response;
            }
        } catch (Exception e) {
            log.error("Error occurred while downloading the AO file, error:"+ e.getMessage(), e);
        }
        
        // These throws sit outside the try so the catch above cannot swallow them. The caller
        // reads the "Response error." text to decide whether to return -1.
        if(responseError)
        	throw new RuntimeException("Response error. Failed to download AO.");
        else if(!isAODownloaded)
        	throw new RuntimeException("Failed to download AO.");
        
        return isAODownloaded;
    }
}
