/*
 * Receives the outcome of the accept-pledge call through Android's ResultReceiver. onReceiveResult
 * logs the result code and the bundle. If the bundle holds a REST_RESULT string, it parses that
 * text with UserLoginResponseParser and compares the parsed code with the success code.
 */
package gov.welbelio.nls.dtb.security;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import gov.welbelio.nls.dtb.model.UserLoginResponse;
import gov.welbelio.nls.dtb.parser.UserLoginResponseParser;

/**
 * Receives the result of the accept pledge request.
 */
class AcceptPledgeResultReceiver extends ResultReceiver {

    /**
     * Create a new ResultReceiver to receive results.
     *
     * @param handler
     */
    AcceptPledgeResultReceiver(Handler handler) {
        // The handler given here decides which thread onReceiveResult runs on.
        super(handler);
    }


    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        SecurityUtil.log.debug("Received result="+resultCode+ "from Accept Pledge");
        SecurityUtil.log.debug("SecurityUtilAccept Pledge Result code="+ resultCode+ ",resultData="
            + resultData);
        // A null bundle, or one without the REST_RESULT key, stops after the two log lines.
        if (resultData != null && resultData.containsKey("gov.welbelio.nls.dtb.REST_RESULT")) {
            String result = resultData.getString("gov.welbelio.nls.dtb.REST_RESULT");
            UserLoginResponseParser userLoginResponseParser = new UserLoginResponseParser();
            UserLoginResponse loginResponse = userLoginResponseParser.parse(result);
            loginResponse.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE);
        }
    }
}
