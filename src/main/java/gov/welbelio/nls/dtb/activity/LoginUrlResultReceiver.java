/*
 * Handles the result of a login REST call. An HTTP 200 result marks the user as logged in in
 * AppData and hands over to the login receiver's post-login launch. Any other result code is only
 * logged.
 */
package gov.welbelio.nls.dtb.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.net.HttpURLConnection;

import gov.welbelio.nls.dtb.model.AppData;

class LoginUrlResultReceiver extends ResultReceiver {

    /**
     * Kept only so the log line can name the URL the result belongs to.
     */
    final Uri loginUrl;
    final UserLoginActivity.LoginResponseReceiver receiver;

    LoginUrlResultReceiver(UserLoginActivity.LoginResponseReceiver receiver, Handler handler, Uri url) {
        super(handler);
        this.receiver = receiver;
        this.loginUrl = url;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        receiver.activity.log.debug("Received result=" + resultCode + "from REST call for " + loginUrl.toString());
        // Only a successful call (HTTP 200) marks the user as logged in and opens the next screen.
        if (resultCode == HttpURLConnection.HTTP_OK) {
            AppData.setUserLoggedIn(true);
            // The login flag is set first, so it is in place before launchPostLoginScreen opens
            // the next screen and finishes the login activity.
            receiver.launchPostLoginScreen();
        }
    }
}
