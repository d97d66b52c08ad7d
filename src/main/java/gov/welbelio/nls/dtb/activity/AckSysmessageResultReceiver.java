/*
 * Handles the reply to a system-message acknowledgement REST call in the same way as the pledge
 * receiver. It parses the REST_RESULT JSON with UserLoginResponseParser. Only a reply whose code
 * equals RESULT_SUCCESS_CODE posts MSG_STATUS_SUCCESS to the login receiver's handler. The logger
 * and handler are read through the LoginResponseReceiver passed to the constructor.
 */
package gov.welbelio.nls.dtb.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import gov.welbelio.nls.dtb.model.UserLoginResponse;
import gov.welbelio.nls.dtb.parser.UserLoginResponseParser;

class AckSysmessageResultReceiver extends ResultReceiver {

        final UserLoginActivity.LoginResponseReceiver receiver;

    AckSysmessageResultReceiver(UserLoginActivity.LoginResponseReceiver receiver, Handler handler) {
        // The supplied handler decides which looper delivers onReceiveResult; with null, delivery
        // happens on the sender's thread.
        super(handler);
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        receiver.activity.log.debug("Received result=" + resultCode + "from Accept Pledge");
        receiver.activity.log.debug("UserLoginActivityResult code=" + resultCode + ",resultDate=" + resultData);
        // A missing bundle or a missing result key ends the call after logging, with no message
        // posted.
        if (resultData != null && resultData.containsKey("gov.welbelio.nls.dtb.REST_RESULT")) {
            String jsonData = resultData.getString("gov.welbelio.nls.dtb.REST_RESULT");
            UserLoginResponseParser parser = new UserLoginResponseParser();
            UserLoginResponse response = parser.parse(jsonData);
            // Only an exact match of the code string counts as success; any other value posts
            // nothing.
            if (response.getCode().equals(UserLoginResponse.RESULT_SUCCESS_CODE)) {
                // Report the successful status to the login receiver.
                receiver.mHandler.sendMessage(receiver.mHandler.obtainMessage(UserLoginActivity.LoginResponseReceiver.MSG_STATUS_SUCCESS));
            }

        }
    }
}
