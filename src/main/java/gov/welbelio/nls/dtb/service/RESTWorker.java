/*
 * Runs one HTTP request as a WorkManager background job and passes the outcome back through the
 * work's output Data. doWork reads a URL and a verb code from the input Data, then builds and
 * sends the request for that verb. It reads the reply body line by line. A 200 body is stored in
 * the shared resultHashMap under the work id, and the output carries only REST_STATUS and that
 * key, so callers look the body up in the map afterwards. Every path returns Result.success, so
 * WorkManager never retries, and callers must read REST_STATUS to learn what happened.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance handles one request, using the input Data that WorkManager supplies through the
 * WorkerParameters.
 */
public class RESTWorker extends Worker {

    /**
     * Input key for the target URL string.
     */
    public static final String EXTRA_URL = "gov.welbelio.nls.dtb.EXTRA_URL";
    /**
     * Input key for the verb code, read as an int; when it is absent, doWork falls back to GET.
     */
    public static final String EXTRA_HTTP_VERB = "gov.welbelio.nls.dtb.EXTRA_HTTP_VERB";
    private static final Log4jHelper log = Log4jHelper.getLog4JLogger("RESTWorker");
    public static final String EXTRA_RESULT_RECEIVER = "gov.welbelio.nls.dtb.EXTRA_RESULT_RECEIVER";
    /**
     * Input key for the request body string, which the POST, PUT and POST_SEARCH_API branches
     * send; GET and DELETE ignore it.
     */
    public static final String EXTRA_PARAMS = "gov.welbelio.nls.dtb.EXTRA_PARAMS";
    public static final String BOOK_ID = "gov.welbelio.nls.dtb.BOOK_ID";
    public static final String REQ_POST_DATA = "REQ_POST_DATA";
    /**
     * Verb codes matched by the switch in doWork; any other int, such as 5, lands in the default
     * branch.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;
    public static final int DELETE = 4;
    public static final int POST_SEARCH_API = 18;
    /**
     * Output key for the status: 200 on success, the server's code for other replies, or 0 when
     * the request could not be made or read.
     */
    public static final String REST_STATUS = "gov.welbelio.nls.dtb.REST_STATUS";
    /**
     * Output key whose value is the resultHashMap key for a 200 body, and null otherwise.
     */
    public static final String REST_RESULT = "gov.welbelio.nls.dtb.REST_RESULT";
    /**
     * Maps the key returned in REST_RESULT (the work request's id) to the response body. This
     * class only adds entries and never removes them.
     */
    public static Map<String,String> resultHashMap = Collections.synchronizedMap(new HashMap<String, String>());
    public static final String DOWN_LOAD_RESULT_SUCCESS = "SUCCESS";
    public static final String DOWN_LOAD_RESULT_ERROR = "ERROR";

    public RESTWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String urlString;
        HttpURLConnection urlConnection = null;
        // A missing URL yields null, and new URL then throws, so the job ends with status 0.
        urlString = getInputData().getString(EXTRA_URL);
        int httpVerb =  getInputData().getInt(EXTRA_HTTP_VERB, GET);
        try {
            URL url;
            switch (httpVerb) {
                // JSON search call: a POST whose body is the raw JSON from EXTRA_PARAMS and which
                // asks for a JSON reply, while the other branches ask for XML.
                case POST_SEARCH_API:
                    url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setConnectTimeout(500 * 54); //27 seconds
                    urlConnection.setReadTimeout(500 * 54); //27 seconds
                    urlConnection.setRequestMethod("POST");
                    // A missing EXTRA_PARAMS throws at getBytes() below, and the request ends as
                    // status 0.
                    String urlParamsJson = getInputData().getString(EXTRA_PARAMS);
                    log.debug("url params stringurl params string "+urlParamsJson);
                    // Output has to be enabled before getOutputStream, or that call throws instead
                    // of opening the body stream.
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("charset", "utf-8");
                    // The params are sent as UTF-8 bytes, and Content-Length counts those bytes.
                    byte[] urlParamsJsonBytes = urlParamsJson.getBytes("UTF-8");
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParamsJsonBytes.length));
                    urlConnection.setUseCaches(false);
                    urlConnection.connect();
                    DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    outputStream.write(urlParamsJsonBytes);
                    outputStream.flush();
                    // Closing the stream ends the body; the reply is not read until
                    // getResponseCode after the switch.
                    outputStream.close();
                    break;
                case PUT:
                    url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    urlConnection.setRequestProperty("Accept", "application/xml");
                    urlConnection.setConnectTimeout(500 * 54); //27 seconds
                    urlConnection.setReadTimeout(500 * 54); //27 seconds
                    urlConnection.setRequestMethod("POST");
                    String urlParams = getInputData().getString(EXTRA_PARAMS);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // The EXTRA_PARAMS string is sent unchanged, so the caller must pass it
                    // already form-encoded, for example a=1&b=2.
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("charset", "utf-8");
                    byte[] urlParamsBytes = urlParams.getBytes("UTF-8");
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParamsBytes.length));
                    urlConnection.setUseCaches(false);
                    urlConnection.connect();
                    DataOutputStream outputStream2 = new DataOutputStream(urlConnection.getOutputStream());
                    outputStream2.write(urlParamsBytes);
                    outputStream2.flush();
                    outputStream2.close();
                    break;
                case POST:
                    url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    urlConnection.setRequestProperty("Accept", "application/xml");
                    urlConnection.setConnectTimeout(500 * 54); //27 seconds
                    urlConnection.setReadTimeout(500 * 54); //27 seconds
                    urlConnection.setRequestMethod("POST");
                    String urlParamsString = getInputData().getString(EXTRA_PARAMS);
                    log.debug("url params stringurl params string "+urlParamsString);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("charset", "utf-8");
                    byte[] urlParamsStringBytes = urlParamsString.getBytes("UTF-8");
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(urlParamsStringBytes.length));
                    urlConnection.setUseCaches(false);
                    urlConnection.connect();
                    DataOutputStream outputStream1 = new DataOutputStream(urlConnection.getOutputStream());
                    outputStream1.write(urlParamsStringBytes);
                    outputStream1.flush();
                    outputStream1.close();
                    break;
                // DELETE sends no body, so output is never enabled here.
                case DELETE:
                    url = new URL(urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    urlConnection.setRequestProperty("Accept", "application/xml");
                    urlConnection.setConnectTimeout(500 * 54); //27 seconds
                    urlConnection.setReadTimeout(500 * 54); //27 seconds
                    urlConnection.setRequestMethod("DELETE");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    break;
                // Also reached when the input has no verb, because GET is the default in the
                // getInt call.
                case GET:
                    url = new URL(urlString);
                    log.debug("url stringurl string "+urlString);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                    urlConnection.setRequestProperty("Accept", "application/xml");
                    urlConnection.setConnectTimeout(500 * 54); //27 seconds
                    urlConnection.setReadTimeout(500 * 54); //27 seconds
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    break;
                default:
                    // Unknown verbs open no connection and end in the status 0 result below.
                    break;
            }
            // Blocks until the status line arrives, bounded by the read timeout; a timeout throws
            // and ends as status 0.
            int returnCode = urlConnection.getResponseCode();
            if (returnCode == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();
                // readLine strips line breaks and append adds none back, so a body of "a\nb" is
                // stored as "ab".
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();
                log.debug("Http response: " + response.toString());
                // The key is this work request's id, so each response has a key of its own.
                String resultKey = getId().toString();
                // The map is synchronized, so workers running at the same time can put entries
                // without their own locking.
                resultHashMap.put(resultKey,response.toString());
                // WorkManager caps the size of Data, so only the key goes into the output and the
                // body stays in the map.
                return Result.success(
                        new Data.Builder().putInt(REST_STATUS, 200).putString(REST_RESULT,resultKey).build()
                );
            } else {
                // The body read here is dropped; the output keeps only the status code, with
                // REST_RESULT null.
                InputStream in = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();
                return Result.success(
                        new Data.Builder().putInt(REST_STATUS, returnCode).putString(REST_RESULT,null).build()
                );
            }
        } catch (UnsupportedEncodingException uee) {
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the returns above, and any error from disconnect is
            // ignored.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {}
            }
        }
        // Reached only after an exception, because both branches of the status check return.
        return Result.success(
                new Data.Builder().putInt(REST_STATUS, 0).putString(REST_RESULT,null).build()
        );

    }
}
