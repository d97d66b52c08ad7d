/*
 * Keeps the login credential, its expiry timestamp and the server time at login in static fields
 * shared by all callers for the life of the process; AuthorizeDeviceUtil reads the credential when
 * building its request.
 */
package gov.welbelio.nls.dtb.security;

import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds static state during the user session.
 */
public class UserSession {

	private static String credential;
	private static String credentialExpirationTs;
	private static String serverTimeAtLogin;
    private static final Log4jHelper log = Log4jHelper.getLog4JLogger("UserSession");
	
	public static String getCredential() {
		return credential;
	}

	public static void setCredential(String aCredential) {
		UserSession.credential = aCredential;
	}

	public static String getCredentialExpirationTs() {
		return credentialExpirationTs;
	}

	public static void setCredentialExpirationTs(String aCredentialExpirationTs) {
		UserSession.credentialExpirationTs = aCredentialExpirationTs;
	}

    /**
     * Checks if the user's session has expired.
     */
    public static boolean isSessionExpired() {
    	log.debug("UserSession: credentialExpirationTs:" + UserSession.credentialExpirationTs);
    	
    	// A missing or unparseable expiry counts as expired. Otherwise the session expires once
    	// the parsed time is strictly before now, so it is still valid at the exact expiry
    	// instant.
    	if (credentialExpirationTs == null) {
    		return true;
    	}
    	SimpleDateFormat sessionExpDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    	Date sessionExpDate = null;
    	try {
    		sessionExpDate = sessionExpDateFormat.parse(credentialExpirationTs);
    		return sessionExpDate.before(new Date());
    	}
    	catch (ParseException e) {
    		log.warn("Unable to parse session expiration date string from server: " + credentialExpirationTs);
    		return true;
    	}
    }
    
    public static String getServerTimeAtLogin() {
        return UserSession.serverTimeAtLogin;
    }

        /**
         * Stored as the raw string given; nothing in this class parses it.
         */
        public static void setServerTimeAtLogin(String serverTimeAtLogin) {
        UserSession.serverTimeAtLogin = serverTimeAtLogin;
    }
}
