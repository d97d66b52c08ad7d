/*
 * Checks whether the configured API server answers by sending a HEAD request to its URL on a
 * single-thread executor, waiting at most the caller's timeout for the result. executeGet submits
 * the inner Callable, which runs doInBackground; that method maps the server name from app
 * settings to a URL resource and returns true only on HTTP 200.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Task to check the internet connection by trying to hit the DTB Server
 */
public class VerifyConnectionServiceTask {

    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    private Context context;

    public VerifyConnectionServiceTask(Context context) {
        this.context = context;
    }

    public Boolean executeGet(Long longNumber, TimeUnit timeUnit) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // If no result arrives within longNumber units, get throws TimeoutException to the
            // caller, while the submitted request keeps running until its own 27-second timeouts.
            return executor.submit(new onExecuteGet()).get(longNumber, timeUnit);
        } finally {
            // Runs in finally so the executor's thread ends once the task finishes, whether get
            // returned or threw.
            executor.shutdown();
        }
    }

    protected Boolean doInBackground(String... strings) {
        String serverUrl = "";
        // Each of the six recognised names selects a different URL resource; any other name leaves
        // serverUrl unset.
        String apiServer = AppUtils.getApiServer(context);

        if (apiServer.equals("Production")) {
            serverUrl = context.getString(R.string.nls_bard_url_prod);
        } else if(apiServer.equals("Practice")) {
            serverUrl = context.getString(R.string.nls_bard_url_practice);
        } else if(apiServer.equals("Staging")) {
            serverUrl = context.getString(R.string.nls_bard_url_staging);
        }  else if(apiServer.equals("Staging Practice")) {
            serverUrl = context.getString(R.string.nls_bard_rest_url_staging_practice);
        }  else if(apiServer.equals("Test")) {
            serverUrl = context.getString(R.string.nls_bard_url_test);
        } else if(apiServer.equals("Development")) {
            serverUrl = context.getString(R.string.nls_bard_url_development);
        }

        Boolean returnVal = false;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(serverUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
            connection.setRequestProperty("Accept", "application/xml");
            connection.setConnectTimeout(27000);
            connection.setReadTimeout(27000);

            // HEAD asks for status and headers only, so no body is read and only the response code
            // decides the result.
            connection.setRequestMethod("HEAD");
            connection.setDoInput(true);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);

            connection.connect();

            // Any status other than 200, including redirects or 204, leaves the result false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                returnVal = true;
            }

        } catch (MalformedURLException e) {
            // Failures are logged and become false instead of propagating.
            log.error("MalformedURLException in doInBackground()", e);
        } catch (IOException e) {
            log.error("IOException in doInBackground()", e);
        }
        log.debug("isConnectionReallyUsable? " + returnVal);
        return returnVal;
    }

    /**
     * Wraps doInBackground as a Callable for the executor, calling it with an empty argument list.
     */
    private class onExecuteGet implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {
            return doInBackground();
        }
    }
}
