/*
 * Runs one HTTP request to a fixed URI and turns the reply into a String on a single background
 * thread while the caller blocks. executeGet hands the work to a one-thread executor, which calls
 * onPreExecute, doInBackground (which calls invokeService) and onPostExecute in that order.
 * invokeService builds the connection for the chosen verb and reads XML text, or saves a download
 * through writeFile. On an error reply with showMessage set, it queues the server's messages on
 * BookdownloadService. paramsToString builds the form body when no body text was given.
 */
package gov.welbelio.nls.dtb.service;

import android.content.Context;
import android.net.Uri;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Response;
import gov.welbelio.nls.dtb.parser.ResponseParser;
import gov.welbelio.nls.dtb.util.AppUtils;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RESTServiceTask {
		
	private static final Log4jHelper log = Log4jHelper.getLog4JLogger(RESTServiceTask.class.getSimpleName());
	
	public static final int GET = 1;
	public static final int POST = 2;
	public static final int PUT = 3;
	public static final int DELETE = 4;	
	public static final String EXTRA_RESULT_RECEIVER = "gov.welbelio.nls.dtb.EXTRA_RESULT_RECEIVER";
	public static final String REST_RESULT = "gov.welbelio.nls.dtb.REST_RESULT";
	public static final String EXTRA_HTTP_VERB = "gov.welbelio.nls.dtb.EXTRA_HTTP_VERB";
	public static final String EXTRA_PARAMS = "gov.welbelio.nls.dtb.EXTRA_PARAMS";
	public static final String CONNECTION_TIME_OUT_ERROR = "CONNECTION_TIME_OUT_ERROR";
	public static final String DOWN_LOAD_RESULT_SUCCESS = "SUCCESS";
	public static final String DOWN_LOAD_RESULT_ERROR = "ERROR";
	public static final String BOOK_ID = "gov.welbelio.nls.dtb.BOOK_ID";
	public static final String FILE_NAME = "gov.welbelio.nls.dtb.FILE_NAME";
	/**
	 * Constructor arguments set these fields; params starts as an empty map so the lookups in
	 * invokeService still work when null is passed.
	 */
	Context mContext = null;
	String postData;
	Uri action = null;
	Map<String, String> params = new HashMap<String, String>();
	int verb = 0;
	/**
	 * When true, an XML error reply is parsed and its messages are queued; otherwise an error
	 * reply just returns the time-out value.
	 */
	public boolean showMessage = false;
	
	

    /**
     * Blocks the calling thread until the request finishes. An exception thrown inside call
     * arrives wrapped in an ExecutionException from get. The executor is shut down in finally, so
     * each call creates and frees its own thread.
     */
    public String executeGet()throws Exception{

        ExecutorService exe = Executors.newSingleThreadExecutor();
        String value;
        try {
            value = exe.submit(new onExecuteGet()).get();
        } finally {
            exe.shutdown();
        }

        return value;
    }

    private class onExecuteGet implements Callable<String> {
        @Override
        public String call() throws Exception {
            onPreExecute();
            String objValue = doInBackground();
            onPostExecute(objValue);
            return objValue;
        }
    }

    protected String doInBackground() {

		return invokeService();
	}

    protected void onPreExecute() {
    }

    protected void onPostExecute(Object value) {

    }

	/**
	 * verb should be one of GET, POST, PUT or DELETE, because invokeService only opens a
	 * connection for those four values.
	 */
	public RESTServiceTask(Context context,  Uri action, int verb, Map<String, String> params, String postData) {
		this.mContext = context;
		this.action = action;
        this.postData = postData;
		if (params != null)
		{
			this.params = params;
		}
		this.verb = verb;
		
	}

	/**
	 * Sends the request for the configured verb and returns the response text,
	 * the download result, or the time-out error value on failure.
	 */
	private String invokeService() {

        // Stays the result whenever nothing replaces it: an IOException, or a non-200 reply, even
        // when showMessage handled it.
        String returnValue = CONNECTION_TIME_OUT_ERROR;

		InputStream is = null;
		HttpURLConnection conn = null;
		// 27 * 1000 = 27000 ms, applied to both connecting and reading.
		int timeout_time = 27*1000;

		// Only used for downloads and queued messages; a GET of XML works without these keys.
		String bookId = params.get(BOOK_ID);
		String string = params.get(FILE_NAME);
		String fileName = string;

		try {
			switch (this.verb) {
			case GET:

                URL url = new URL(action.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                conn.setRequestProperty("Accept", "application/xml");
                conn.setConnectTimeout(timeout_time);
                conn.setReadTimeout(timeout_time);
                conn.setDoInput(true);
                conn.connect();

			    break;
			case POST:

                url = new URL(action.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                conn.setRequestProperty("Accept", "application/xml");
                conn.setConnectTimeout(timeout_time);
                conn.setReadTimeout(timeout_time);
                conn.setRequestMethod("POST");

                // A body passed to the constructor wins; otherwise the params are form-encoded.
                if(this.postData == null)
			    {
	                this.postData = this.paramsToString(params);
			    }

				conn.setDoInput(true);
				conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				// DataOutputStream.writeBytes writes one byte per char, so the char count equals
				// the number of bytes sent.
				conn.setRequestProperty("Content-Length",Integer.toString(this.postData.length()));
				conn.setUseCaches(false);
				conn.connect();
				//Send request
				DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
				wr.writeBytes(this.postData);
				wr.flush ();
				wr.close();

                break;
			case PUT:

                url = new URL(action.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                conn.setRequestProperty("Accept", "application/xml");
                conn.setConnectTimeout(timeout_time);
                conn.setReadTimeout(timeout_time);
                conn.setRequestMethod("PUT");

                // params is never null after construction, so PUT always replaces postData with
                // the encoded params.
                if(this.params != null)
			    {
	                this.postData = this.paramsToString(params);
			    }

				conn.setDoInput(true);
				conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("charset", "utf-8");
				conn.setRequestProperty("Content-Length",Integer.toString(this.postData.length()));
				conn.setUseCaches(false);
				conn.connect();
				//Send request
				wr = new DataOutputStream (conn.getOutputStream());
				wr.writeBytes(this.postData);
				wr.flush ();
				wr.close();


                break;
			case DELETE:
                url = new URL(action.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", AppUtils.getInstance().getUserAgentString());
                conn.setRequestProperty("Accept", "application/xml");
                conn.setConnectTimeout(timeout_time);
                conn.setReadTimeout(timeout_time);
                conn.setDoInput(true);
                conn.setRequestMethod("DELETE");
				conn.connect();

                break;
			}
			
            // With a verb outside the four cases, conn is still null here. The resulting
            // NullPointerException is not an IOException, so it leaves this method and reaches the
            // caller of executeGet.
            int response = conn.getResponseCode();

			if(response == 200)
			{
				is = conn.getInputStream();

	            // Lines are joined without their line breaks, which is harmless for XML parsing.
	            if(conn.getContentType().contains("text/xml"))
	            {
					BufferedReader reader = null;
	    			
					StringBuffer buffer = new StringBuffer("");

					reader = new BufferedReader(new InputStreamReader(is));
					
					String line;

					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}

	    			log.debug("responseText: " + buffer.toString());

	    			reader.close();
	    			
	    			returnValue = buffer.toString();
	            }
	            else if(conn.getContentType().contains("application/x-download"))
	            {
					// The download path needs a BOOK_ID param. The 7-character "US-NLS-" prefix is
					// removed, so "US-NLS-DB123" is saved under folder "DB123".
					if(bookId.startsWith("US-NLS-"))
					{
						bookId = bookId.substring(7);
					}
	            	
	            	boolean result = writeFile(bookId, fileName, conn.getInputStream());
	            	
	            	// Downloads report only SUCCESS or ERROR, never the body. Any other 200
	            	// content type yields an empty string.
	            	returnValue = (result) ? DOWN_LOAD_RESULT_SUCCESS : DOWN_LOAD_RESULT_ERROR;
	            	
	    			log.debug("responseText: " + returnValue);
	            }
	            else
	            {
	            	returnValue = "";
	            }
			}
			else
			{
				if(this.showMessage && conn.getContentType().contains("text/xml"))
				{
					is = (conn.getErrorStream() != null) ? conn.getErrorStream() : conn.getInputStream();
					
					BufferedReader reader = null;
	    			
					StringBuffer buffer = new StringBuffer("");

					reader = new BufferedReader(new InputStreamReader(is));
					
					String line;

					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}

	    			reader.close();
	    			
	    			ResponseParser parser = new ResponseParser();
	    			
	    			Response r = parser.parse(buffer.toString());
					
	    			// The parsed code, subcode and message are queued under type 2. Then each
	    			// system message is queued separately under type 1, with empty code fields.
	    			BookdownloadService.addMessageQuee(2, bookId, r.getCode(), r.getSubCode(), r.getMessage());

	    			List<String> msgs = r.getSysMsgs();
	    			
	    			if (msgs.size() > 0) {

						for (int i = 0; i < msgs.size(); i++) {
	    					BookdownloadService.addMessageQuee(1, bookId, "", "", msgs.get(i));
	    				}
	    			}

				}

			}

		} catch (IOException e) {
			
			// Only logged, so the caller sees CONNECTION_TIME_OUT_ERROR rather than an exception.
			log.error("There was a problem when sending the request.", e);

		}finally
		{
			// conn may be null if URL creation or opening failed; failures while disconnecting are
			// ignored.
			if(conn != null)
			{
                try
                {

                    conn.disconnect();

                }catch(Exception e)
                {}
			}
		}
		return returnValue;
	}

	/**
	 * Streams the body into a file in 1024-byte chunks. It returns true only after the whole
	 * stream is written. Both streams are closed in finally, including the one passed in by
	 * invokeService.
	 */
	private boolean writeFile(String bookId, String fileName, InputStream inputStream) {
		
		String filePath = "";
		FileOutputStream fos = null;
		
		try {
			
			// The encryption flag picks the base folder. The full path is base/bookId/fileName,
			// and the bookId folder is expected to exist already, since none is created here.
			if(AppUtils.useContentsEncryption())
			{
				filePath = AppUtils.getAppExternalStorageContents() + File.separator + bookId + File.separator + fileName;
			}
			else
			{
				filePath = AppUtils.getAppExternalStorageRoot() + File.separator + bookId + File.separator + fileName;
			}
			
			log.debug("file is being downloaded at :" + filePath);

	        final int BUFFER_SIZE = 1024;
	        
	        File file = new File(filePath);
	        
	        // An old file is removed before writing, so a stale copy never stays behind a new
	        // download.
	        if (file.isFile() && file.exists()) {
	            file.delete();
	            log.debug("existing AO file is deleted.");
	        } 

			// Wraps the plain stream so Sentry can record the file I/O; writes still go to
			// filePath.
			fos = SentryFileOutputStream.Factory.create(new FileOutputStream(filePath), filePath);

			byte[] data = new byte[BUFFER_SIZE];
			int count;

			// read returns -1 at end of stream, which ends the loop.
			while ((count = inputStream.read(data)) > 0) {
				
				// The reset flag is checked before every chunk. If it is set, the download stops,
				// the partly written file stays on disk, and false is returned.
				if(AppData.getReset())
				{
					fos.close();
					return false;
				}
				
				fos.write(data, 0, count);
				
			}
			fos.flush();
			fos.close();
			return true;
			
		} catch (Exception e) {

            log.error("Unable to download file.", e);
            return false;

		} finally {
			
			try {

	            if (fos != null) {
	            	fos.close();
	            }

				if (inputStream != null) {
					inputStream.close();
				}

			} catch (Exception e) {

			}
		}
	}

    /**
     * Builds a key=value&key=value body with both sides URL-encoded as UTF-8. Pair order follows
     * the map's iteration order, which a HashMap does not fix. An entry with a null value writes
     * no pair, but it still counts for the separator.
     */
    private String paramsToString(Map<String, String> params)
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(String key : params.keySet())
        {
            Object value = params.get(key);

            if (first) first = false;
            else result.append("&");
            if(value != null)
            {
                try
                {
                    result.append(URLEncoder.encode(key, "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(value.toString(), "UTF-8"));
                }catch(UnsupportedEncodingException e)
                {
                    // UTF-8 is always supported by Java, so this branch does not run in practice.
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }



}
