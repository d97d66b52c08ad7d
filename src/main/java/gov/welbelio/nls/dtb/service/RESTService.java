/*
 * Performs one HTTP request per incoming Intent and hands the status back through a ResultReceiver
 * carried in that Intent. The Intent's data URI is the target, EXTRA_HTTP_VERB picks GET, POST,
 * PUT or DELETE, and EXTRA_PARAMS holds a Bundle that getPostData or paramsToString turns into a
 * form-encoded body. The result code is -1 when there is no network, 0 when an exception is
 * thrown, and the HTTP status otherwise; only a 200 also carries the response text under
 * REST_RESULT. As an IntentService, it processes queued Intents one after another on a worker
 * thread.
 */
package gov.welbelio.nls.dtb.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class RESTService extends IntentService
{
  private static final Log4jHelper log = Log4jHelper.getLog4JLogger("RESTService");

  public static final String EXTRA_RESULT_RECEIVER = "gov.welbelio.nls.dtb.EXTRA_RESULT_RECEIVER";
  public static final String EXTRA_HTTP_VERB = "gov.welbelio.nls.dtb.EXTRA_HTTP_VERB";
  public static final String REST_RESULT = "gov.welbelio.nls.dtb.REST_RESULT";

  public static final int GET = 1;
  public static final int POST = 2;
  public static final int PUT = 3;
  public static final int DELETE = 4;

  public static final String EXTRA_PARAMS = "gov.welbelio.nls.dtb.EXTRA_PARAMS";
  public static final String BOOK_ID = "gov.welbelio.nls.dtb.BOOK_ID";
  public static final String REQ_POST_DATA = "REQ_POST_DATA";
  private static final String TAG = RESTService.class.getName();

  public RESTService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    log.debug("RESTService.onHandleIntent() is called");
    Uri data = intent.getData();
    Bundle extras = intent.getExtras();

    // Without a URI or a receiver there is nowhere to send the request or report on it, so the
    // Intent is dropped and the caller hears nothing.
    if (extras == null || data == null ||
      !extras.containsKey(EXTRA_RESULT_RECEIVER)) {
      // Extras contain our ResultReceiver and data is our RESTful URI.
      log.error("You did not pass extras or data with the Intent.");
      return;
    }

    int httpVerb = extras.getInt(EXTRA_HTTP_VERB,
      GET); // Default to GET if EXTRA_HTTP_VERB not provided.
    Bundle params = extras.getParcelable(EXTRA_PARAMS);
    ResultReceiver receiver = (ResultReceiver) extras
      .getParcelable(EXTRA_RESULT_RECEIVER);

    // A code of -1 tells the caller that no connection was available; no request is attempted.
    if (!AppUtils.hasConnection(getApplicationContext())) {
      receiver.send(-1, null);
      return;
    }

    HttpURLConnection conn = null;
    try {
      // An unknown verb matches no case and leaves conn null, so getResponseCode throws and the
      // inner catch reports 0.
      switch (httpVerb) {
        case GET:
          URL url = new URL(data.toString());
          log.debug("url stringurl string " + data.toString());
          conn = (HttpURLConnection) url.openConnection();
          conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
          conn.setRequestProperty("Accept", "application/xml");
          // Both timeouts are 27 * 1000 = 27000 ms, that is 27 seconds; an expiry throws and is
          // reported as 0.
          conn.setConnectTimeout(27 * 1000);
          conn.setReadTimeout(27 * 1000);
          conn.setDoInput(true);
          conn.connect();
          break;
        case POST: {
                      log.debug("url stringurl string " + data.toString());
                      conn = (HttpURLConnection) new URL(data.toString()).openConnection();
                      conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                      conn.setRequestProperty("Accept", "application/xml");
                      conn.setConnectTimeout(27 * 1000);
                      conn.setReadTimeout(27 * 1000);
                      conn.setRequestMethod("POST");

                      // params must be non-null here, because getPostData iterates its keys
                      // directly.
                      String urlParameters = getPostData(params);
                      log.debug("url params stringurl params string " + urlParameters);

                      conn.setDoInput(true);

                      conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                      conn.setRequestProperty("charset", "utf-8");
                      // The body is sent as UTF-8 bytes, so the length is the byte count.
                      byte[] postBytes = urlParameters.getBytes("UTF-8");
                      conn.setRequestProperty("Content-Length", Integer.toString( postBytes.length ));
                      conn.setUseCaches(false);
                      conn.connect();
                      DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                      wr.write(postBytes);
                      wr.flush();
                      wr.close();

                      break;
                    }
        case PUT:{
          conn = (HttpURLConnection) new URL(data.toString()).openConnection();
          conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
          conn.setRequestProperty("Accept", "application/xml");
          conn.setConnectTimeout(27 * 1000);
          conn.setReadTimeout(27 * 1000);
          conn.setRequestMethod("POST");

          String urlParameters = "";
          if(params != null) {
            urlParameters = paramsToString(params);
          }
          conn.setDoInput(true);

          conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
          conn.setRequestProperty("charset", "utf-8");
          conn.setRequestProperty("Content-Length", Integer.toString( urlParameters.length() ));
          conn.setUseCaches(false);
          conn.connect();
          DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
          wr.writeBytes(urlParameters);
          wr.flush();
          wr.close();

          break;
        }
        case DELETE: {
                       conn = (HttpURLConnection) new URL(data.toString()).openConnection();
                       conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                       conn.setRequestProperty("Accept", "application/xml");
                       conn.setConnectTimeout(27 * 1000);
                       conn.setReadTimeout(27 * 1000);
                       conn.setRequestMethod("DELETE");
                       conn.setDoInput(true);
                       conn.connect();
                       break;
                     }
      }

      try {
        // Every verb reaches this point; getResponseCode sends the request if it has not gone yet
        // and waits for the status line.
        int responseCode = conn.getResponseCode();
        if (responseCode == 200) {
          InputStream in = conn.getInputStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(in));
          StringBuffer sb = new StringBuffer("");
          String line = "";

          // readLine strips line endings and the loop appends without separators, so a body of two
          // lines "a" and "b" reaches the receiver as "ab".
          while ((line = reader.readLine()) != null) {
            sb.append(line);
          }
          reader.close();
          log.debug("Http response: " + sb.toString());
          Bundle resultData = new Bundle();
          resultData.putString(REST_RESULT, sb.toString());
          receiver.send(responseCode, resultData);
        } else {
          // For codes of 400 and above, HttpURLConnection serves the body through getErrorStream,
          // which can be null; other non-200 codes still use getInputStream. This body is only
          // logged, and the receiver gets the status with no data.
          InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
          if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer("");
            String line = "";

            while ((line = reader.readLine()) != null) {
              sb.append(line);
            }
            reader.close();
            log.debug("Http response: " + sb.toString());
          }
          receiver.send(responseCode, null);
        }

      } catch (UnsupportedEncodingException e) {
        log.error( "A UrlEncodedFormEntity was created with an unsupported encoding.", e);
        receiver.send(0, null);
      } catch (Exception e) {
        log.error("There was a problem when sending the request.", e);
        receiver.send(0, null);
      }
    } catch (UnsupportedEncodingException e) {
      log.error("A UrlEncodedFormEntity was created with an unsupported encoding.", e);
      receiver.send(0, null);
    } catch (Exception e) {
      log.error("There was a problem when sending the request.", e);
      receiver.send(0, null);
    } finally {
      // disconnect releases the connection; any error it throws is swallowed, so it cannot replace
      // the result that has already been sent.
      if (conn != null) {
        try {
          conn.disconnect();
        } catch (Exception ex) {

        }
      }
    }
  }

  /**
   * Builds key=value pairs joined by &, URL-encoding both key and value as UTF-8, in the Bundle's
   * key order. A null value still gets its separator but no pair, so keys a=1, b=null, c=2 in that
   * order give "a=1&&c=2".
   */
  private static String paramsToString(Bundle params) {

    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String key : params.keySet()) {
      Object value = params.get(key);
      if (first) first = false;
      else sb.append("&");

      if (value != null) {
        try {
          sb.append(URLEncoder.encode(key, "UTF-8"));
          sb.append("=");
          sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }

    return sb.toString();
  }
  
  public static final String DOWN_LOAD_RESULT_SUCCESS = "SUCCESS"; 
  public static final String DOWN_LOAD_RESULT_ERROR = "ERROR";
	/**
	 * Each key overwrites the previous result, so the body comes from the last key iterated. A
	 * REQ_POST_DATA entry is used as the raw body, and any other key becomes key=value without URL
	 * encoding. An empty Bundle returns null.
	 */
	private static String getPostData(Bundle params) {
		String postDataString = null;
	
		for(String key: params.keySet()) {
			if (key.equals(REQ_POST_DATA)) { 
				postDataString = (String) params.get(key); 
			} else {
				postDataString = (key +"=" + (String) params.get(key));
			}
		}
		return postDataString;
	}

}
