/*
 * Logs a user in against the server's login REST endpoint and reports the outcome, either
 * asynchronously through WorkManager or synchronously on the calling thread. The asynchronous
 * path, doLogin, enqueues a RESTWorker job and observes its state. When the job finishes it takes
 * the body out of RESTWorker's shared static result map and passes the status and body to
 * onRESTResult. onRESTResult either parses the body in processResponse or picks an error text, and
 * both end in a package-scoped broadcast to the login screen. The synchronous path, doLoginTask,
 * runs a RESTServiceTask directly and returns a status string instead of broadcasting. Both paths
 * build the same XML body, append the encoded username to the URL and need a Context set through a
 * constructor.
 */
package gov.welbelio.nls.dtb.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.UserLoginResponse;
import gov.welbelio.nls.dtb.parser.UserLoginResponseParser;
import gov.welbelio.nls.dtb.service.RESTServiceTask;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class RESTUserLoginHelper extends RESTResponderHelper
{
    
    /**
     * The logger is named after the runtime class's simple name, so a subclass logs under its own
     * name.
     */
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());

    /**
     * Status strings carried in the broadcast "status" extra and returned by doLoginTask;
     * LOGIN_STATUS_INVALID is also the substring searched for in raw response bodies to detect
     * rejected credentials.
     */
    public static final String LOGIN_STATUS_SUCCESS = "success";
    public static final String LOGIN_STATUS_INVALID = "invalid";
    public static final String LOGIN_STATUS_ERROR = "error";
    /**
     * Used for strings, connectivity checks, WorkManager and broadcasts; the no-argument
     * constructor leaves it null, so every login method needs one of the other constructors.
     */
    private Context mContext;
    private ProgressBar mProgressBar;

    public RESTUserLoginHelper ()
    {
    }

    public RESTUserLoginHelper (Context context)
    {
        mContext = context;
    }

    public RESTUserLoginHelper (Context context, ProgressBar a_progressBar)
    {
        mContext = context;
        mProgressBar = a_progressBar;
    }

    /**
     * Receives the worker's status and body; only an HTTP 200 with a non-null body is parsed, and
     * anything else becomes an error broadcast, including the default status 0 used when the
     * worker wrote none.
     */
    @Override
    public void onRESTResult (int code, String result)
    {
        if ((code == HttpURLConnection.HTTP_OK) && (result != null))
        {
            processResponse(result);
        }
        else
        {
            // could not login for some reason.
            String errmessage;

            // The -99 code is checked before connectivity, so a timeout gets its own message even
            // when the network is up.
            if (code == -99)
            {  // connection timed out
                errmessage = mContext.getString(R.string.msg_connection_timeout_login);
            }
            else if (AppUtils.hasConnection(mContext) == false)
            {
                errmessage = mContext.getString(R.string.please_verify_internet);
            }
            else
            {
                // Fallback for any other non-200 code, or a null body, while the device reports a
                // connection.
                errmessage = "login failed";
            }
            sendResponseToLoginActivity(LOGIN_STATUS_ERROR, errmessage);
        }
    }

    // Escapes characters that would otherwise break the XML request body
    private static String escapeXml (String value)
    {
        // A null value passes through as null, which the StringBuffer appends in the callers then
        // write as the text "null".
        if (value == null)
        {
            return null;
        }
        // Each of the five XML special characters becomes its entity and every other character is
        // copied unchanged, e.g. a&b<c becomes a&amp;b&lt;c; the builder starts at the input
        // length because the output is never shorter.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Wraps the escaped credentials in the bardAPI login document and stores it under
     * REQ_POST_DATA; doLogin reads it straight back out, and createXMLRequestDataStr builds the
     * identical string for the synchronous path.
     */
    private Bundle createXMLRequestData (String username, String passwd)
    {
        Bundle paramData = new Bundle();
        StringBuffer strBuf = new StringBuffer();
        strBuf
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><bardAPI><XXloginid>")
            .append(escapeXml(username)).append("</XXloginid><XXpassword>").append(escapeXml(passwd))
            .append("</XXpassword></bardAPI>");
        paramData.putString("REQ_POST_DATA", strBuf.toString());
        return paramData;
    }

    private String createXMLRequestDataStr (String username, String passwd)
    {
        StringBuffer strBuf = new StringBuffer()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><bardAPI><XXloginid>")
            .append(escapeXml(username)).append("</XXloginid><XXpassword>").append(escapeXml(passwd))
            .append("</XXpassword></bardAPI>");
        return strBuf.toString();
    }

    /**
     * Starts an asynchronous login; nothing is returned to the caller, and the result arrives
     * later through onRESTResult and the broadcast. The URL is the API server base plus the login
     * path plus the URL-encoded username, passed through getBARDUrl.
     */
    public void doLogin (String username, String passwd, LifecycleOwner lifecycleOwner)
    {
        String apiServerUrl = AppUtils.getApiServerUrl(mContext);
        String loginUrl = apiServerUrl + mContext.getString(R.string.nls_login_rest_url);
        loginUrl = loginUrl + AppUtils.getEncodedUrlParameter(username);
        Uri uri = AppUtils.getBARDUrl(mContext, loginUrl);

        Bundle bundle = createXMLRequestData(username, passwd);

        // request body carrying the username and password
        String paramsData = bundle.getString("REQ_POST_DATA");
        // Input keys read by RESTWorker: the target URL, HTTP verb code 2 (the same code
        // doLoginTask gives RESTServiceTask) and the XML body.
        Data input = new Data.Builder()
                .putString("gov.welbelio.nls.dtb.EXTRA_URL", uri.toString())
                .putInt("gov.welbelio.nls.dtb.EXTRA_HTTP_VERB", 2)
                .putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", paramsData)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RESTWorker.class)
                .setInputData(input)
                .build();

        WorkManager workManager = WorkManager.getInstance(mContext);
        workManager.enqueue(workRequest);

        // The observer is bound to lifecycleOwner, so LiveData stops delivering, and no result is
        // handled, once that owner is destroyed.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(lifecycleOwner, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                // onChanged fires on every state change; only a finished state (succeeded, failed
                // or cancelled) is acted on.
                if (workInfo != null && workInfo.getState().isFinished()) {
                    int status = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
                    String resultKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
                    // The body travels through RESTWorker's static map under the key given in the
                    // output data; the entry is removed after reading so the map does not keep old
                    // responses.
                    String resultI = RESTWorker.resultHashMap.get(resultKey);
                    RESTWorker.resultHashMap.remove(resultKey);
                    onRESTResult(status, resultI);
                }
            }
        });
    }

    /**
     * Synchronous login on the calling thread that broadcasts nothing; it returns
     * LOGIN_STATUS_SUCCESS, LOGIN_STATUS_INVALID, LOGIN_STATUS_ERROR or the literal
     * CONNECTION_TIME_OUT_ERROR, and any exception leaves the default LOGIN_STATUS_ERROR.
     */
    public String doLoginTask (String username, String passwd)
    {
        String loginStatusValue = LOGIN_STATUS_ERROR;
        String responseString;
        try
        {
            String apiServerUrl = AppUtils.getApiServerUrl(mContext);
            String loginUrl = apiServerUrl
                + mContext.getString(R.string.nls_login_rest_url);
            loginUrl = loginUrl + AppUtils.getEncodedUrlParameter(username);
            Uri uri = AppUtils.getBARDUrl(mContext, loginUrl);

            RESTServiceTask restServiceTask = new RESTServiceTask(mContext, uri, 2,
                null, createXMLRequestDataStr(username, passwd));

            responseString = restServiceTask.executeGet();
            log.debug("login response:" + responseString);

            // Check the response for connection time out
            // error.
            if (responseString != null)
            {
                if (responseString.equals("CONNECTION_TIME_OUT_ERROR"))
                {
                    log.debug("connection is timed out");
                    loginStatusValue = "CONNECTION_TIME_OUT_ERROR";
                    // caller decides whether to take the user to the next screen
                    return loginStatusValue;
                }
            }

            // A null response string still reaches the parser; any exception the parser throws
            // falls to the catch and yields LOGIN_STATUS_ERROR.
            UserLoginResponse userLoginResponse = new UserLoginResponseParser()
                .parse(responseString);

            // Success needs a parsed response whose code equals RESULT_SUCCESS_CODE; it also
            // records the login time, which UserLoginHelper later checks through
            // isLastLoginExceeded.
            if ((userLoginResponse != null)
                && (userLoginResponse.getCode() != null)
                && (userLoginResponse.getCode()
                    .equals(UserLoginResponse.RESULT_SUCCESS_CODE)))
            {
                loginStatusValue = LOGIN_STATUS_SUCCESS;
                log.debug("login is successful");
                UserActivityService userActivityService = UserActivityService
                    .getInstance(mContext);
                userActivityService.updateLoginTime();

            }
            else if ((responseString != null)
                && (responseString.contains(LOGIN_STATUS_INVALID)))
            {
                // Reached when the body contains the case-sensitive substring "invalid"; a body
                // with neither success nor that substring leaves LOGIN_STATUS_ERROR.
                loginStatusValue = LOGIN_STATUS_INVALID;
            }
        }
        catch (Exception e)
        {
            log.error("unable to perform doLoginTask, error:" + e.getMessage(), e);
        }
        return loginStatusValue;
    }

    /**
     * Parses a 200 body and broadcasts success or error; unlike doLoginTask, it does not update
     * the login time.
     */
    private void processResponse (String responseBody)
    {
        try
        {
            UserLoginResponseParser responseParser = new UserLoginResponseParser();
            UserLoginResponse response = responseParser.parse(responseBody);
            HashMap<Integer, HashMap<Integer, String>> systemMessages = response
                .getSystemMessages();
            
            // System messages are nested code-to-subcode-to-text maps that are only logged here;
            // an empty map is replaced by null, so the success broadcast then carries a null
            // system_message_0 extra.
            if (systemMessages.size() > 0)
            { // now if we have any system messages, send these
                // along
                for (Map.Entry<Integer, HashMap<Integer, String>> val : systemMessages
                    .entrySet())
                {
                    Integer code = val.getKey();
                    for (Map.Entry<Integer, String> msg : val.getValue().entrySet())
                    {
                        Integer subcode = msg.getKey();
                        log.debug("RESTUserLoginHelper" + "code=" + code + " subcode="
                            + subcode + " : " + msg.getValue());
                    }
                }
            }
            else
            {
                systemMessages = null;
            }
            // Only the success broadcast carries the system messages; error broadcasts use the
            // two-argument overload.
            if (response.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE))
            {
                log.debug("login is successful");
                sendResponseToLoginActivity(LOGIN_STATUS_SUCCESS, "", systemMessages);
            }
            else
            {
                // not successful: prefer the system message, then the
                // invalid credentials message, then the response message.
                String systemMsg2 = response.getSystemMessage(2);
                // Error text is chosen in order: the system message with code 2, then a fixed text
                // when the body contains "invalid", then the response's own message.
                if (systemMsg2 != null)
                {
                    sendResponseToLoginActivity(LOGIN_STATUS_ERROR, systemMsg2);
                }
                else if ((responseBody != null)
                    && (responseBody.contains(LOGIN_STATUS_INVALID)))
                {
                    sendResponseToLoginActivity(LOGIN_STATUS_ERROR,
                        "Invalid Username and/or Password, please try again");
                }
                else
                {
                    sendResponseToLoginActivity(LOGIN_STATUS_ERROR, response.getMessage());
                }
            }

        }
        catch (Exception e)
        {
            // A parse failure is shown as an alert on the current activity instead of being
            // broadcast, so the login screen gets no status for this attempt; the exception text
            // follows the CrlfError_ string, and a connectivity hint is added when offline.
            log.error("error while parsing response", e);
            // The response could not be parsed, so inform the user
            String errorMsg = "Unable to communicate with BARD, please try again"
                + mContext.getString(R.string.CrlfError_) + e.toString();
            if (!AppUtils.hasConnection(mContext))
            {
                errorMsg += "\n"
                    + mContext.getString(R.string.please_verify_internet);
            }
            AppUtils.showAlertMessage(AppData.getCurrentActivity(), errorMsg, "");

        }
    }

    /**
     * setPackage limits the broadcast to this app's own receivers, which read the status and
     * message extras.
     */
    private void sendResponseToLoginActivity (String status, String message)
    {
        Intent msgIntent = new Intent();
        msgIntent
            .setAction("gov.welbelio.nls.dtb.activity.LoginResponseReceiver");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("status", status);
        msgIntent.putExtra("message", message);
        msgIntent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(msgIntent);
    }

    /**
     * Same as the two-argument form, plus the system message map under system_message_0; HashMap
     * is Serializable, so it fits putExtra.
     */
    private void sendResponseToLoginActivity (
        String status,
        String message,
        HashMap<Integer, HashMap<Integer, String>> sysmessages)
    {
        Intent msgIntent = new Intent();
        msgIntent
            .setAction("gov.welbelio.nls.dtb.activity.LoginResponseReceiver");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("status", status);
        msgIntent.putExtra("message", message);
        msgIntent.putExtra("system_message_0", sysmessages);
        msgIntent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(msgIntent);

    }
}
