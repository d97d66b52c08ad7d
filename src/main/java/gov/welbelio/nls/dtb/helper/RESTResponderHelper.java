package gov.welbelio.nls.dtb.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import gov.welbelio.nls.dtb.log.Log4jHelper;

/**
 * Subclasses get each REST result through onRESTResult on the thread whose Looper was chosen at
 * construction.
 */
public abstract class RESTResponderHelper {
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	
	private ResultReceiver mReceiver;

	public RESTResponderHelper() {
	    // Create a new Receiver to receive results from the intent and remote call
	    // object sets up its own Handler
		
		// Provide the needed Looper so the ResultReceiver can spawn a Handler
		Looper looper = Looper.myLooper();
		if (looper == null) {
		    looper = Looper.getMainLooper();
		}
		// Keep a private receiver
	    mReceiver = new ResultReceiver(new Handler(looper)) {
	    	@Override
	    	protected void onReceiveResult(int resultCode, Bundle resultData) {
	    		log.debug("Received result from REST call!!");
	    		// Perform operations on the result data
	    		if (resultData != null && resultData.containsKey("gov.welbelio.nls.dtb.REST_RESULT")) {
		    		onRESTResult(resultCode, resultData.getString("gov.welbelio.nls.dtb.REST_RESULT"));
	    		} else {
		    		onRESTResult(resultCode, null);
	    		}
	    	}
	    };
	}
	
	// This object owns a strong reference to the ResultReceiver,
	// which is passed on to the service
	public ResultReceiver getResultReceiver() {
		return mReceiver;
	}
	
	// Call back function
	public abstract void onRESTResult(int resultCode, String resultData);

}
