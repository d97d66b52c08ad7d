/*
 * Reacts to a broadcast by logging it and starting TTSService with an explicit intent that carries
 * no action or extras.
 */
package gov.welbelio.nls.dtb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.service.TTSService;

/**
 * Starts the TTS service when a player stop broadcast is received.
 */
public class PlayerStopReceiver extends BroadcastReceiver {

	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		log.debug("**** Received Player Stop Intent **** ");
		// The intent names the service class directly, so only TTSService is started, and each
		// broadcast issues a fresh start request.
		Intent command = new Intent(context, TTSService.class);
		context.startService(command);
	}

}
