/*
 * Runs one HTTP request for each enqueued Intent on JobIntentService's background worker and
 * reports the outcome to the caller's ResultReceiver. A caller puts the request URI in the Intent
 * data, an int verb under EXTRA_HTTP_VERB, an optional params Bundle under EXTRA_PARAMS and the
 * receiver under EXTRA_RESULT_RECEIVER, then calls enqueueWork. onHandleWork checks these inputs
 * and connectivity, opens and configures an HttpURLConnection for the verb, and writes a form body
 * built by getPostData for POST or paramsToString for PUT. It then sends the receiver a result
 * code and, only for status 200, a Bundle holding the body under REST_RESULT.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.JobIntentService;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This JobIntentService can perform a variety of HTTP requests on a REST API on a separate
 * thread. The request type (GET, POST, PUT, DELETE) is got from the passed in Intent extras.
 * The response is wrapped in a Bundle and sent back to the passed in ResultReceiver
 */
public class RESTService2 extends JobIntentService {
    /**
     * The Log4j logger carries debug and error output, while TAG is used with android.util.Log.
     */
    private static final Log4jHelper log = Log4jHelper.getLog4JLogger(RESTService2.class.getSimpleName());
    public static final String DOWN_LOAD_RESULT_SUCCESS = "SUCCESS";
    public static final String DOWN_LOAD_RESULT_ERROR = "ERROR";
    /**
     * These values are matched by the switch in onHandleWork; a value outside 1 to 4 matches no
     * case, so conn stays null, getResponseCode throws NullPointerException and the receiver gets
     * code 0.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;
    public static final int DELETE = 4;

    // The Intent extras that need to be passed in.
    public static final String EXTRA_HTTP_VERB = "gov.welbelio.nls.dtb.EXTRA_HTTP_VERB";
    /**
     * Read with getParcelable, so the params must be stored as a Bundle.
     */
    public static final String EXTRA_PARAMS = "gov.welbelio.nls.dtb.EXTRA_PARAMS";
    public static final String EXTRA_RESULT_RECEIVER = "gov.welbelio.nls.dtb.EXTRA_RESULT_RECEIVER";

    private static final String TAG = RESTService2.class.getName();
    // The key used to store the response in the result Bundle.
    public static final String REST_RESULT = "gov.welbelio.nls.dtb.REST_RESULT";
    public static final String BOOK_ID = "gov.welbelio.nls.dtb.BOOK_ID";

    /**
     * In the params Bundle, the value under this key is sent unchanged as the whole POST body.
     */
    public static final String REQ_POST_DATA = "REQ_POST_DATA";

    /**
     * Convenience method for enqueuing work in to this service.
     *
     * @param context Context
     * @param work    Intent
     */
    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects every enqueue for one service class to use the same job id, so
        // 1000 is fixed here.
        enqueueWork(context, RESTService2.class, 1000, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    /**
     * @param work The Intent passed in with the enqueueWork() call to make the request.
     */

    // just like onHandleIntent of IntentService
    @Override
    protected void onHandleWork(Intent work) {

        // Declared outside the try so the finally block can disconnect it on every path.
        HttpURLConnection conn = null;
        log.debug("RESTService.onHandleIntent() is called");

        Uri uri = work.getData();
        Bundle extras = work.getExtras();

        // Without extras, a data URI or the receiver key, the method returns without any callback,
        // so the caller never gets a result.
        if (extras == null || uri == null || !extras.containsKey(EXTRA_RESULT_RECEIVER)) {
            // Extras contain our ResultReceiver and data holds the request URI.
            log.error("You did not pass extras or data with the Intent.");
            return;
        }

        // A missing verb extra falls back to GET.
        int httpVerb = extras.getInt(EXTRA_HTTP_VERB, GET);
        Bundle params = extras.getParcelable(EXTRA_PARAMS);
        ResultReceiver resultReceiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);

        // When offline, no request is made and the receiver gets code -1 with a null Bundle.
        if (!AppUtils.hasConnection(getApplicationContext())) {
            resultReceiver.send(-1, null);
            return;
        }

        try {
            switch (httpVerb) {
                case GET:
                    // GET is HttpURLConnection's default method, so only headers and the 27-second
                    // connect and read timeouts are set before connect sends the request.
                    URL getURL = new URL(uri.toString());
                    Log.v("url string", "url string " + uri.toString());

                    conn = (HttpURLConnection) getURL.openConnection();
                    conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    conn.setRequestProperty("Accept","application/xml");
                    conn.setConnectTimeout(27*1000);
                    conn.setReadTimeout(27*1000);
                    conn.setDoInput(true);
                    // Starts the query
                    conn.connect();
                    break;

                case POST:
                    Log.v("url string", "url string " + uri.toString());

                    URL postURL = new URL(uri.toString());

                    conn = (HttpURLConnection) postURL.openConnection();
                    conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    conn.setRequestProperty("Accept","application/xml");
                    conn.setConnectTimeout(27*1000);
                    conn.setReadTimeout(27*1000);
                    conn.setRequestMethod("POST");
                    // params must be non-null here; a null Bundle makes getPostData throw
                    // NullPointerException, which the catch below turns into code 0.
                    String urlParameters  = getPostData(params);


                    Log.v("url params string", "url params string " + urlParameters);

                    // Send post request
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset","utf-8");
                    // The body is sent as UTF-8 bytes, so the byte count is given here.
                    byte[] postBytes = urlParameters.getBytes("UTF-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(postBytes.length));
                    conn.setUseCaches(false);
                    conn.connect();
                    // The body is written after connect, and the response is read only once this
                    // stream is closed.
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postBytes);
                    wr.flush();
                    wr.close();

                    break;
                case PUT:
                    URL putURL = new URL(uri.toString());
                    conn = (HttpURLConnection) putURL.openConnection();
                    conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    conn.setRequestProperty("Accept","application/xml");
                    conn.setConnectTimeout(27*1000);
                    conn.setReadTimeout(27*1000);
                    conn.setRequestMethod("POST");

                    // Send post request
                    String putPostData =  "";
                    // PUT params are optional; without them the body is empty and Content-Length
                    // is 0.
                    if(params!=null) {
                        putPostData= paramsToString(params);
                    }
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset","utf-8");
                    conn.setRequestProperty("Content-Length", Integer.toString(putPostData.length()));
                    conn.setUseCaches(false);
                    conn.connect();
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.writeBytes(putPostData);
                    dos.flush();
                    dos.close();

                    break;
                case DELETE:
                    URL deleteURL = new URL(uri.toString());
                    conn = (HttpURLConnection) deleteURL.openConnection();
                    conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    conn.setRequestProperty("Accept","application/xml");
                    conn.setConnectTimeout(27*1000);
                    conn.setReadTimeout(27*1000);
                    conn.setRequestMethod("DELETE");
                    conn.setDoInput(true);
                    conn.connect();
                    break;
            }
            // Read the response
            int statusCode = conn.getResponseCode();
            // Only 200 counts as success; another 2xx such as 201 takes the else branch and the
            // receiver gets 201 with a null Bundle.
            if(statusCode == HttpURLConnection.HTTP_OK){
                InputStream inputStream  = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                StringBuffer response = new StringBuffer("");
                // readLine drops line terminators, so a body of "<a>" and "</a>" on two lines
                // arrives as "<a></a>".
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                Log.v("", "Http response: " + response.toString());
                Bundle bundle = new Bundle();
                bundle.putString(REST_RESULT, response.toString());
                // We use onReceiveResult() of the ResultReceiver to handle the response.
                resultReceiver.send(statusCode, bundle);

            }else{
                // For status 400 and above, HttpURLConnection's getInputStream throws, so the
                // body is read from the error stream and the real status is still sent.
                InputStream inputStream  = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
                // getErrorStream may return null when the server sent no body, so an empty stream
                // lets the same read loop run.
                if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                StringBuffer response = new StringBuffer("");
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                log.debug("Http response: " + response.toString());
                // For non-200 statuses the body is only logged; the receiver gets the status code
                // and no data.
                resultReceiver.send(statusCode, null);
            }

        } catch (UnsupportedEncodingException exception) {
            log.error("A UrlEncodedFormEntity was created with an unsupported encoding.", exception);
            // Code 0 marks a local failure, set apart from -1 for no connection and from real HTTP
            // statuses.
            resultReceiver.send(0, null);
        } catch (Exception exception) {
            log.error("There was a problem when sending the request.", exception);
            resultReceiver.send(0, null);
        } finally {
            // Runs on every path once a connection was opened; an error while disconnecting is
            // ignored so it cannot replace the result already sent.
            try { if (conn != null)conn.disconnect(); } catch(Exception ignored) {}
        }
    }

    /**
     * Returns a String of concatenated key value pairs, separated by ampersands.
     */
    private static String paramsToString(Bundle params)
    {
        // Each key and value is URL-encoded as UTF-8, so {a="1", b="x y"} becomes "a=1&b=x+y", in
        // keySet iteration order.
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (String key : params.keySet())
        {
            Object val = params.get(key);

            // The first flag puts an ampersand before every pair except the first.
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append("&");
            }

            // A null value still adds its separator but no pair, so {a=null, b="2"} iterated in
            // that order gives "&b=2".
            if (val != null)
            {
                try
                {
                    // Values go through toString, so non-String Bundle values such as ints are
                    // accepted here.
                    sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val.toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /*
     * Returns the post body: the REQ_POST_DATA value as is, or "key=value" for any other key.
     * Only the last key of the Bundle counts.
     */
    private static String getPostData(Bundle data){
        // An empty Bundle returns null, which makes urlParameters.getBytes throw
        // NullPointerException in onHandleWork, reported as code 0.
        String postData = null;

        for(String key : data.keySet()){
            // Each key overwrites postData, so {REQ_POST_DATA="<x/>"} gives "<x/>" and {id="5"}
            // gives "id=5", with no URL-encoding; a non-String value throws ClassCastException,
            // which onHandleWork reports as code 0.
            if (key.equals(REQ_POST_DATA))
                postData = (String) data.get(key);
            else
                postData = key + "=" + (String) data.get(key);
        }
        return postData;
    }
}
