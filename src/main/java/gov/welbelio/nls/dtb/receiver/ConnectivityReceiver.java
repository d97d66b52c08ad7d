/*
 * Waits for the device's network to reach the configured library server after a connectivity
 * broadcast, then restarts the book download service. onReceive drops repeat connectivity
 * broadcasts that arrive within 15 s, then starts a worker thread. The thread waits 5 s and, if
 * the device reports a connection, polls onTheNet every 5 s for up to 20 minutes. onTheNet picks
 * the site URL for the configured API server and calls isAnybodyThere, which fetches the page and
 * looks for a marker text. On success over Wi-Fi, or over cellular when that is allowed, it resets
 * the download service's state and starts it.
 */
package gov.welbelio.nls.dtb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ConnectivityReceiver extends BroadcastReceiver {
	/**
	 * Only broadcasts with this action are debounced; any other action passes straight through,
	 * though it still updates lastTime below.
	 */
	private static final String THROTTLE_ACTION_NAME = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Twenty minutes (1000*60*20 ms): how long the worker keeps probing the server before giving
	 * up without restarting downloads.
	 */
	private static final int wifiReconnectDelayTime = 1000*60*20;
	private static final int debounceTime = 1000*15;
	/**
	 * Static, so it is shared by every receiver instance; it holds when the last broadcast got
	 * through, and starting at 0 lets the first one pass.
	 */
	private static long lastTime = 0;
	
	private static final Log4jHelper log = Log4jHelper.getLog4JLogger("ConnectivityReceiver");
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(THROTTLE_ACTION_NAME.equalsIgnoreCase(intent.getAction())) {
			// Example: a second connectivity change 10 s after one that passed gives 10000 < 15000
			// and is dropped; one 20 s later passes.
			if((System.currentTimeMillis() - lastTime) < debounceTime) {
				return;
			}
		}
		
		log.debug("ConnectivityReceiver action: " + intent.getAction());
		
		lastTime = System.currentTimeMillis();
		
		// The application context is kept because the worker thread outlives this onReceive call.
		final Context appContext = context.getApplicationContext();
		Thread networkStartDelayThread = new Thread() {
			@Override
			public void run() {
				try {
					// Gives the network 5 s to settle before the first check; an interrupt only
					// cuts the wait short.
					Thread.sleep(1000*5);
				} 
				catch(Exception ex) {
				}
				
				if(AppUtils.isConnected(appContext)) {					
					long restartServiceDelayStartTime = System.currentTimeMillis();
					// Each probe can itself block for up to the 30 s connect and 30 s read
					// timeouts, so probes may be spaced well over 5 s apart.
					while (!onTheNet(appContext) && (System.currentTimeMillis() - restartServiceDelayStartTime) < wifiReconnectDelayTime) {
						try {
							Thread.sleep(1000*5);
						}
						catch(Exception ex) {
						}
					}
					
					// Elapsed time still under 20 minutes means the loop ended because onTheNet
					// succeeded rather than timing out.
					if ((System.currentTimeMillis() - restartServiceDelayStartTime) < wifiReconnectDelayTime && (AppUtils.isOnWifi(appContext) || AppUtils.allowCellNetwork(appContext))) {
						log.debug("ConnectivityReceiver" + " Restarting BookdownloadService");
						BookdownloadService.resetMostRecentRequestTime();
						BookdownloadService.makeQueue();
						AppUtils.startBookDownloadBackgroundService(appContext);
					}		
				}
			}
		};

		networkStartDelayThread.start();  
	}
	
	@SuppressWarnings("deprecation")
	private boolean onTheNet(Context context) {
		if (AppUtils.hasConnection(context)) {
			String apiServer = AppUtils.getApiServer(context);
			if (apiServer.equals(context.getString(R.string.apiServerProduction_text))) {
				if (isAnybodyThere(context.getString(R.string.nls_bard_url_prod), "National Library Service")) {
					return true;
				}
			}
			else if (apiServer.equals(context.getString(R.string.apiServerPractice_text))) {
				if (isAnybodyThere(context.getString(R.string.nls_bard_url_practice), "National Library Service")) {
					return true;
				}
			}
			else if (apiServer.equals(context.getString(R.string.apiServerStaging_text))) {
				if (isAnybodyThere(context.getString(R.string.nls_bard_url_staging), "National Library Service")) {
					return true;
				}
			}
			else if (apiServer.equals(context.getString(R.string.apiServerStagingPractice_text))) {
				if (isAnybodyThere(context.getString(R.string.nls_bard_url_staging_practice), "National Library Service")) {
					return true;
				}
			}
			else if (apiServer.equals(context.getString(R.string.apiServerTest_text))) {
				if (isAnybodyThere(context.getString(R.string.nls_bard_url_test), "National Library Service")) {
					return true;
				}
			}	
			else if (apiServer.equals(context.getString(R.string.apiServerDevelopment_text))) {
				if (isAnybodyThere(context.getString(R.string.nls_bard_url_development), "National Library Service")) {
					return true;
				}
			}		
		}
		return false;
	}
		
	/**
	 * Reads the response into one 4096-byte buffer, checking after each read whether the text so
	 * far holds the marker. Once the buffer is full, the next read asks for 0 bytes, returns 0 and
	 * ends the loop, so only the first 4096 bytes are searched. URL and I/O errors are logged and
	 * give false.
	 */
	private boolean isAnybodyThere(String url, String text) {
		InputStream in = null;
		try {	
			URL myUrl = new URL(url);
			URLConnection connection = myUrl.openConnection();
			connection.setConnectTimeout(1000*30);
			connection.setReadTimeout(1000*30);
			in = connection.getInputStream();
			
			byte[] buffer = new byte[4096];
			int c = 0, n = 0;
			
			while ((n = in.read(buffer, c, buffer.length - c)) > 0) {
				c += n;
				
				// Decodes the whole buffer, unfilled tail included, so a marker split across two
				// reads is found once both halves have arrived.
				if (new String(buffer).contains(text)) {
					return true;
				}
			}			
		}
		catch(MalformedURLException ex) {
			log.error("MalformedURLException in isAnybodyThere()", ex);
		}
		catch(IOException ex) {
			log.error("IOException in isAnybodyThere()", ex);
		}
		finally {
			// Runs on every path out of the try block, including the early return true.
			try {
				if (null != in)
					in.close();
			}
			catch (IOException ex)
			{
				log.error("Error closing connection", ex);
			}
		}
		return false;
	}

}
