/*
 * Runs the sign-in screen. handleLogin validates the name, password and terms box, then hands the
 * credentials to RESTUserLoginHelper. The outcome comes back as a broadcast to the inner
 * LoginResponseReceiver, which queues messages on its Handler: first the context, then either
 * system-message dialogs or a direct success. Success leads on through storage selection, device
 * authorization, credential storage, an optional terms call and the next screen. The dialog
 * callbacks share messageCount and messageResult to decide, when the last dialog closes, whether
 * to continue or finish. The API-server choice lives in preferences under "apiServer_value" and is
 * also passed to AppUtils.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.helper.RESTUserLoginHelper;
import gov.welbelio.nls.dtb.helper.UserLoginHelper;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.model.UserLoginResponse;
import gov.welbelio.nls.dtb.parser.UserLoginResponseParser;
import gov.welbelio.nls.dtb.security.AuthorizeDeviceUtil;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.security.UserSession;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity performs following
 * 1. Gets the user credentials and sends it to user login helper to perform the login.
 * 2. Handles the user signin user input.
 * 3. Authorizes the device with BARD after user is successfully authenticated.
 *
 */
public class UserLoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Broadcast action when login response received.
     */
    public static final String LOGIN_RESPONSE_RECEIVER = "gov.welbelio.nls.dtb.activity.LoginResponseReceiver";

    /**
     * value of extra params defined for login status in intent.
     */
    public static final String LOGIN_STATUS = "status";
    /**
     * Possible values of the LOGIN_STATUS extra; onReceive treats only the success value as a
     * successful login.
     */
    public static final String LOGIN_STATUS_SUCCESS = "success";
    public static final String LOGIN_STATUS_ERROR = "error";
    /**
     * Extra key under which a successful login may carry a map of system messages to show before
     * going on.
     */
    public static final String LOGIN_SYSTEM_MESSAGE_0 = "system_message_0";
    public static final String LOGIN_ERROR_MSG = "message";
    /**
     * Name of the credential request parameter, and the Bundle key used by createRequestData.
     */
    private static final String REQ_CREDENTIAL = "Credential";
    /**
     * Created and registered in onCreate and unregistered in onDestroy; it also owns the Handler
     * that drives the post-login steps.
     */
    LoginResponseReceiver receiver;
    /**
     * Package-visible because the REST result receivers in this package log through
     * receiver.activity.log.
     */
    final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
    EditText mETUserName;
    EditText mETPassword;
    Button mBtnCancel, mBtnLogin;
    CheckBox mChkShowPassword, mChkTerms;
    TextView tvTerms;
    // Context of activity.
    Context mContext;
    /**
     * Root of the inflated layout; used as the touch target for hiding the keyboard and for
     * accessibility announcements in the storage dialog.
     */
    View userLoginLayout = null;
    private ProgressBar mProgressBar = null;
    /**
     * The form layout; handleLogin swaps it with the progress layout below, and onReceive swaps
     * them back.
     */
    private LinearLayout mLayout_1;
    private RelativeLayout mLayout_2;
    /**
     * Number of system-message dialogs still open; when it reaches zero, the last dialog decides
     * between success and finish.
     */
    private int messageCount = 0;
    /**
     * Starts true for each batch of system messages; a decline, a cancel or a message of key 5
     * sets it false, which makes the batch end in finish().
     */
    private boolean messageResult = false;
    /**
     * Lifecycle that the WorkManager LiveData observers are bound to, so they stop once the
     * activity is destroyed.
     */
    private LifecycleOwner mLifecycleOwner = this;
    private Dialog apiServerDialog;
    private RelativeLayout mBtnAPIserver;
    private TextView mTvAPIserver;
    private RadioButton apiServerProduction_RB, apiServerPractice_RB, apiServerStaging_RB, apiServerTest_RB, apiServerDevelopment_RB, apiServerStagingPractice_RB;
    /**
     * Label of the selected API server; getApiServerValue loads it from preferences and
     * setApiServerValue stores it.
     */
    private String apiServerValue;
    private RelativeLayout apiServerProduction_RL, apiServerPractice_RL, apiServerStaging_RL, apiServerTest_RL, apiServerDevelopment_RL, apiServerStagingPractice_RL;
    /**
     * Assigned only in getApiServerValue; setApiServerValue and selectAPIserver use it as their
     * context, so getApiServerValue must run first.
     */
    private Activity apiServerActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mContext must be set before setCustomTheme, because the theme lookup reads it.
        mContext = getApplicationContext();
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setCustomTheme();
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater();

        // The same theme check picks the black or the default login layout, so layout and theme
        // stay matched.
        if (AppUtils.getCurrentTheme(mContext).equals(AppUtils.THEME_BLACK)) {
            userLoginLayout = layoutInflater.inflate(R.layout.user_login_black, null);
        } else {
            userLoginLayout = layoutInflater.inflate(R.layout.user_login, null);
        }
        setContentView(userLoginLayout);

        mLayout_1 = (LinearLayout) findViewById(R.id.layout_1);
        mLayout_2 = (RelativeLayout) findViewById(R.id.progress_layout);
        // The form starts visible and the progress layout hidden; handleLogin reverses this while
        // a login is running.
        mLayout_1.setVisibility(View.VISIBLE);
        mLayout_2.setVisibility(View.INVISIBLE);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // handle keyboard showing and hiding.
        setKeyboardHider(userLoginLayout, findViewById(R.id.btn_user_login_signin), findViewById(R.id.chk_user_login_terms));
        HelpScreen.CURRENT_SCREEN_ID = "login_help";
        bindViews();
        // Registered during creation so the receiver exists before any login can be started from
        // this screen.
        registerLoginResponseReceiver();
        AppData.setCurrentActivity(this);
        setTitle(R.string.signin_welcome);

    }

    public void setCustomTheme() {
        if (AppUtils.getCurrentTheme(mContext).equals(AppUtils.THEME_BLACK)) {
            setTheme(R.style.BlackTheme);
        } else {
            setTheme(R.style.BlueTheme);
        }
    }

    /**
     * A change to the configuration (e.g., when the device orientation is
     * changed) requires allowing for change in screen size. This override
     * implementation manages the size of the top-level layout to ensure that
     * white space below the login button doesn't occur.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isPortrait = true;
        // Width smaller than height counts as portrait; for example, 360x640 dp stacks each label
        // above its field, and 640x360 dp puts them side by side.
        if (newConfig.screenWidthDp < newConfig.screenHeightDp) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.user_login_username_layout);
        LinearLayout passwordLayout = (LinearLayout) findViewById(R.id.user_login_password_layout);

        if (isPortrait == true) {
            loginLayout.setOrientation(LinearLayout.VERTICAL);
            passwordLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            loginLayout.setOrientation(LinearLayout.HORIZONTAL);
            passwordLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        //Set minimum layout height to fill screen if necessary.
        mLayout_1.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView sv = (ScrollView) findViewById(R.id.scroll_1);
                // For example, a form 500 px tall inside a 700 px scroll view gets a minimum
                // height of 700; a taller form is reset to 0 so that it can shrink again.
                if (mLayout_1.getHeight() < sv.getHeight()) {
                    mLayout_1.setMinimumHeight(sv.getHeight());
                } else {
                    mLayout_1.setMinimumHeight(0);
                }
            }
        }, 50);
    }

    @Override
    public void onClick(View v) {
        // Each API-server row and its radio button share a case: the choice is stored in the
        // field, shown in the label, persisted and pushed to AppUtils by setApiServerValue, and
        // the dialog is closed.
        switch (v.getId()) {
            case R.id.btn_user_login_signin:
                handleLogin();
                break;
            case R.id.btn_apiserver:
                selectAPIserver();
                break;
            // Checking the box fires its change listener, which opens the terms dialog if the box
            // was unchecked before.
            case R.id.user_login_terms_link:
                mChkTerms.setChecked(true);
                break;
            case R.id.btn_user_login_cancel:
                handleCancel();
                break;
            case R.id.chk_show_password:
                showPassword();
                break;
            // apiServerDialog is only assigned in selectAPIserver, which also attaches this
            // listener to the cancel view.
            case R.id.apiServerCancel_BT:
                apiServerDialog.dismiss();
                break;
            case R.id.apiServerProduction_RB:
            case R.id.apiServerProduction_RL:
                this.apiServerValue = "Production";
                mTvAPIserver.setText("Production");
                setApiServerValue();
                apiServerDialog.dismiss();
                break;
            case R.id.apiServerPractice_RB:
            case R.id.apiServerPractice_RL:
                apiServerValue = "Practice";
                mTvAPIserver.setText("Practice");
                setApiServerValue();
                apiServerDialog.dismiss();
                break;
            case R.id.apiServerStaging_RB:
            case R.id.apiServerStaging_RL:
                apiServerValue = "Staging";
                mTvAPIserver.setText("Staging");
                setApiServerValue();
                apiServerDialog.dismiss();
                break;
            case R.id.apiServerStagingPractice_RB:
            case R.id.apiServerStagingPractice_RL:
                apiServerValue = "Staging Practice";
                mTvAPIserver.setText("Staging Practice");
                setApiServerValue();
                apiServerDialog.dismiss();
                break;
            case R.id.apiServerTest_RB:
            case R.id.apiServerTest_RL:
                apiServerValue = "Test";
                mTvAPIserver.setText("Test");
                setApiServerValue();
                apiServerDialog.dismiss();
                break;
            case R.id.apiServerDevelopment_RB:
            case R.id.apiServerDevelopment_RL:
                apiServerValue = "Development";
                mTvAPIserver.setText("Development");
                setApiServerValue();
                apiServerDialog.dismiss();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppData.removeActivity(this);
        // Unregisters only when a receiver was created, so the call is skipped if registration
        // never ran.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Performs user input validation and passes the user credentials to user login helper.
     * Navigates to home screen after successful user login and authorization.
     */
    public void handleLogin() {
        try {
            // Without a connection, only the alert is shown; no fields are validated and no
            // request is made.
            if (!AppUtils.hasConnection(mContext)) {
                log.debug("no internet connection!!");
                showAlertMessage(getString(R.string.no_internet));
            } else {
                if (validate()) {
                    // Hides the form and shows the progress layout until onReceive restores them.
                    mLayout_1.setVisibility(View.INVISIBLE);
                    mLayout_2.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setContentDescription(getString(R.string.Progress_Bar));
                    mProgressBar.setFocusable(false);
                    mProgressBar.setFocusableInTouchMode(false);
                    // The bar is reset to 0 of 100 for each attempt.
                    mProgressBar.setMax(100);
                    mProgressBar.setProgress(0);
                    log.debug("user input validation successful.");
                    String userName = mETUserName.getText().toString();
                    String password = mETPassword.getText().toString();
                    RESTUserLoginHelper loginHelper = new RESTUserLoginHelper(mContext, null);
                    // The helper receives this activity; the outcome arrives through the
                    // LOGIN_RESPONSE_RECEIVER broadcast handled by
                    // LoginResponseReceiver.onReceive.
                    loginHelper.doLogin(userName, password, this);
                }
            }
        } catch (Exception ex) {
            // Errors are only logged; no message is shown to the user.
            log.error("Error occurred while perfoming login.", ex);
        }
    }

    /**
     * Shows the character typed.
     */
    public void showPassword() {
        // The checkbox state decides the display: checked shows plain text, unchecked masks the
        // characters again.
        if (mChkShowPassword.isChecked()) {
            mChkShowPassword.setChecked(true);
            mETPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            mChkShowPassword.setChecked(false);
            mETPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void showTerms(View v) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(UserLoginActivity.this);
        ScrollView mScv = new ScrollView(this);
        TextView mTv = new TextView(this);
        // Read TOS displayed in the dialog from a HTML file.
        String html = "";
        try {
            // Reads the terms asset line by line, adding a newline after each line; if anything
            // fails, html stays empty and the dialog opens with no text.
            InputStream is = getApplicationContext().getResources().getAssets().open("BARD_EULA.html");
            if (is != null) {
                InputStreamReader inputreader = new InputStreamReader(is);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;
                StringBuilder text = new StringBuilder();
                while ((line = buffreader.readLine()) != null) {
                    text.append(line + "\n");
                }
                buffreader.close();
                is.close();
                html = text.toString();
            }
        } catch (Exception e) {
            // nothing to do if exception;
        }
        // FROM_HTML_MODE_COMPACT is only available from API level 24.
        mTv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        mScv.addView(mTv);
        //Dimension in pixels!!
        mScv.setPadding(20, 10, 20, 0);
        dlgAlert.setView(mScv);
        dlgAlert.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dlgAlert.create().show();
    }

    /**
     * This method handles the cancel button click.
     * Finish the activity to discard any user entered data.
     */
    public void handleCancel() {
        // Finishing leads to onDestroy, which unregisters the login receiver and removes the
        // activity from AppData.
        finish();
    }

    /**
     * Sets the listeners on views to hide the keyboard on touch actions and focus change.
     * This method basically sets keyboardHider object to listeners.
     *
     * @param uiParent
     * @param signin
     * @param terms
     */
    public void setKeyboardHider(View uiParent, View signin, View terms) {
        // Create an anonymous implementation of onTouchListener.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // user action, try to hideSoftKeyboard
                AppUtils.hideSoftKeyboard(UserLoginActivity.this);
                // Returning false leaves the event unconsumed, so the sign-in button still gets
                // its click after the keyboard is hidden.
                return false;
            }
        };
        // Set up touch listener for non-EditText Views to hide keyboard.
        uiParent.setOnTouchListener(touchListener);
        signin.setOnTouchListener(touchListener);

        // Create an anonymous implementation of onFocusChangeListener.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // try to hideSoftKeyboard when focus is gained
                if (hasFocus) {
                    AppUtils.hideSoftKeyboard(UserLoginActivity.this);
                }
            }
        };
        // Focus on the terms box, for example from keyboard navigation, also hides the keyboard.
        terms.setOnFocusChangeListener(focusListener);
    }

    private void bindViews() {
        mETUserName = (EditText) findViewById(R.id.et_user_login_username);
        mETPassword = (EditText) findViewById(R.id.et_user_login_password);
        mBtnCancel = (Button) findViewById(R.id.btn_user_login_cancel);
        mBtnLogin = (Button) findViewById(R.id.btn_user_login_signin);
        mChkShowPassword = (CheckBox) findViewById(R.id.chk_show_password);
        mChkTerms = (CheckBox) findViewById(R.id.chk_user_login_terms);
        // Only the sign-in, cancel and show-password views use the activity's onClick here; the
        // terms box reacts through the change listener below.
        mBtnLogin.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mChkShowPassword.setOnClickListener(this);
        mChkTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking the box opens the terms; unchecking shows nothing.
                if (isChecked)
                    showTerms(buttonView);
            }
        });
        // Mask the password field.
        mETPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // If the user has previously accepted the TOS then check box by default.
        if (SecurityUtil.isUserAcceptedTos(mContext)) {
            // If the box starts unchecked, this call fires the listener above, so the terms dialog
            // opens while the screen is being created.
            mChkTerms.setChecked(true);
        }

        // Optional intent extras "username" and "password" prefill the fields; a missing extra
        // leaves the field as it is.
        String userName = getIntent().getStringExtra("username");
        if (userName != null) {
            mETUserName.setText(userName);
        }

        String Password = getIntent().getStringExtra("password");
        if (Password != null) {
            mETPassword.setText(Password);
        }

        mBtnAPIserver = findViewById(R.id.btn_apiserver);
        mBtnAPIserver.setClickable(true);
        mBtnAPIserver.setOnClickListener(this);
        mTvAPIserver = findViewById(R.id.textView_apiserver);
        // This first call also assigns apiServerActivity, which setApiServerValue needs a few
        // lines below.
        getApiServerValue();

        // Hide the api server selection.
        mBtnAPIserver.setVisibility(View.INVISIBLE);
        mTvAPIserver.setVisibility(View.INVISIBLE);
        mBtnAPIserver.removeAllViews();

        // On every creation, the stored choice is overwritten with the production label from
        // resources, persisted, passed to AppUtils and read back into the field.
        apiServerValue = getString(R.string.apiServerProduction_text);
        setApiServerValue();
        getApiServerValue();

        //Set minimum layout height to fill screen if necessary.
        mLayout_1.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView sv = (ScrollView) findViewById(R.id.scroll_1);
                if (mLayout_1.getHeight() < sv.getHeight()) {
                    mLayout_1.setMinimumHeight(sv.getHeight());
                } else {
                    mLayout_1.setMinimumHeight(0);
                }
            }
        }, 50);

    }

    /**
     * This method validates the user input.
     * User must enter user name and password and must check the checkbox for terms.
     */
    private boolean validate() {
        // The checks run in order and stop at the first failure; for example, a name with an empty
        // password shows only the password alert and returns false.
        boolean validateSuccess = false;
        if (TextUtils.isEmpty(mETUserName.getText().toString())) {
            showAlertMessage(getString(R.string.msg_user_login_user_name_required));
            mETUserName.setFocusable(true);
        } else if (TextUtils.isEmpty(mETPassword.getText().toString())) {
            showAlertMessage(getString(R.string.msg_user_login_password_required));
            mETPassword.setFocusable(true);
        } else if (!mChkTerms.isChecked()) {
            showAlertMessage(getString(R.string.msg_user_login_accept_terms_required));
            mChkTerms.setFocusable(true);
        } else {
            validateSuccess = true;
        }
        return validateSuccess;
    }

    /**
     * Shows the alert dialog with given message.
     *
     * @param message
     */
    private void showAlertMessage(String message) {
        // Built on the activity itself, because a dialog needs an activity context rather than the
        // application context.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(UserLoginActivity.this);

        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dlgAlert.create().show();
    }

    /**
     * Registers the receiver for login responses.
     */
    private void registerLoginResponseReceiver() {

        IntentFilter filter = new IntentFilter(LOGIN_RESPONSE_RECEIVER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new LoginResponseReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void selectAPIserver() {
        // apiServerActivity must already be set by getApiServerValue, which bindViews calls during
        // creation.
        apiServerDialog = new Dialog(apiServerActivity);
        apiServerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        apiServerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        apiServerDialog.setContentView(R.layout.bard_account_api_server_item_popup);
        TextView apiServerTitle_TV = apiServerDialog.findViewById(R.id.apiServerTitle_TV);
        apiServerTitle_TV.setText(R.string.bard_account_api_server_item_title);

        apiServerProduction_RB = apiServerDialog.findViewById(R.id.apiServerProduction_RB);
        apiServerPractice_RB = apiServerDialog.findViewById(R.id.apiServerPractice_RB);
        apiServerStaging_RB = apiServerDialog.findViewById(R.id.apiServerStaging_RB);
        apiServerStagingPractice_RB = apiServerDialog.findViewById(R.id.apiServerStagingPractice_RB);
        apiServerTest_RB = apiServerDialog.findViewById(R.id.apiServerTest_RB);
        apiServerDevelopment_RB = apiServerDialog.findViewById(R.id.apiServerDevelopment_RB);

        apiServerProduction_RB.setText(R.string.apiServerProduction_text);
        apiServerPractice_RB.setText(R.string.apiServerPractice_text);
        apiServerStaging_RB.setText(R.string.apiServerStaging_text);
        apiServerStagingPractice_RB.setText(R.string.apiServerStagingPractice_text);
        apiServerTest_RB.setText(R.string.apiServerTest_text);
        apiServerDevelopment_RB.setText(R.string.apiServerDevelopment_text);

        // This local value hides the field; it is read fresh from preferences. A stored value that
        // matches none of the six labels, ignoring case, leaves every button unchecked.
        String apiServerValue = getApiServerValue();
        if (apiServerValue.equalsIgnoreCase("Production")) {
            apiServerProduction_RB.setChecked(true);
            apiServerPractice_RB.setChecked(false);
            apiServerStaging_RB.setChecked(false);
            apiServerStagingPractice_RB.setChecked(false);
            apiServerTest_RB.setChecked(false);
            apiServerDevelopment_RB.setChecked(false);
        } else if (apiServerValue.equalsIgnoreCase("Practice")) {
            apiServerProduction_RB.setChecked(false);
            apiServerPractice_RB.setChecked(true);
            apiServerStaging_RB.setChecked(false);
            apiServerStagingPractice_RB.setChecked(false);
            apiServerTest_RB.setChecked(false);
            apiServerDevelopment_RB.setChecked(false);
        } else if (apiServerValue.equalsIgnoreCase("Staging")) {
            apiServerProduction_RB.setChecked(false);
            apiServerPractice_RB.setChecked(false);
            apiServerStaging_RB.setChecked(true);
            apiServerStagingPractice_RB.setChecked(false);
            apiServerTest_RB.setChecked(false);
            apiServerDevelopment_RB.setChecked(false);
        } else if (apiServerValue.equalsIgnoreCase("Staging Practice")) {
            apiServerProduction_RB.setChecked(false);
            apiServerPractice_RB.setChecked(false);
            apiServerStaging_RB.setChecked(false);
            apiServerStagingPractice_RB.setChecked(true);
            apiServerTest_RB.setChecked(false);
            apiServerDevelopment_RB.setChecked(false);
        } else if (apiServerValue.equalsIgnoreCase("Test")) {
            apiServerProduction_RB.setChecked(false);
            apiServerPractice_RB.setChecked(false);
            apiServerStaging_RB.setChecked(false);
            apiServerStagingPractice_RB.setChecked(false);
            apiServerTest_RB.setChecked(true);
            apiServerDevelopment_RB.setChecked(false);
        } else if (apiServerValue.equalsIgnoreCase("Development")) {
            apiServerProduction_RB.setChecked(false);
            apiServerPractice_RB.setChecked(false);
            apiServerStaging_RB.setChecked(false);
            apiServerStagingPractice_RB.setChecked(false);
            apiServerTest_RB.setChecked(false);
            apiServerDevelopment_RB.setChecked(true);
        }

        apiServerProduction_RL = apiServerDialog.findViewById(R.id.apiServerProduction_RL);
        apiServerPractice_RL = apiServerDialog.findViewById(R.id.apiServerPractice_RL);
        apiServerStaging_RL = apiServerDialog.findViewById(R.id.apiServerStaging_RL);
        apiServerStagingPractice_RL = apiServerDialog.findViewById(R.id.apiServerStagingPractice_RL);
        apiServerTest_RL = apiServerDialog.findViewById(R.id.apiServerTest_RL);
        apiServerDevelopment_RL = apiServerDialog.findViewById(R.id.apiServerDevelopment_RL);

        TextView apiServerCancel_TV = (TextView) apiServerDialog.findViewById(R.id.apiServerCancel_BT);
        // The dialog is shown before its listeners are attached; rows and radio buttons both
        // forward to onClick.
        apiServerDialog.show();

        apiServerCancel_TV.setOnClickListener(this);
        apiServerProduction_RL.setOnClickListener(this);
        apiServerPractice_RL.setOnClickListener(this);
        apiServerStaging_RL.setOnClickListener(this);
        apiServerStagingPractice_RL.setOnClickListener(this);
        apiServerTest_RL.setOnClickListener(this);
        apiServerDevelopment_RL.setOnClickListener(this);

        apiServerProduction_RB.setOnClickListener(this);
        apiServerPractice_RB.setOnClickListener(this);
        apiServerStaging_RB.setOnClickListener(this);
        apiServerStagingPractice_RB.setOnClickListener(this);
        apiServerTest_RB.setOnClickListener(this);
        apiServerDevelopment_RB.setOnClickListener(this);
    }

    private String getApiServerValue() {
        apiServerActivity = this;
        // Returns "Production" when nothing has been stored yet, and caches the result in the
        // field.
        apiServerValue = PreferenceConnector.readString(this, "apiServer_value", "Production");
        return apiServerValue;
    }

    private void setApiServerValue() {
        // Persists the current field value and also passes it to AppUtils, so both stay in step.
        PreferenceConnector.writeString(apiServerActivity, "apiServer_value", this.apiServerValue);
        AppUtils.setApiServer(apiServerValue);
    }

    /**
     * Broadcast receiver for login request. Receives the intent used to send login response from login helper.
     * Upon receiving the response the device is authorized with BARD.
     */
    public class LoginResponseReceiver extends BroadcastReceiver {
        /**
         * Message codes for mHandler: store the context, continue after a successful login, and
         * show a batch of system messages.
         */
        static final int MSG_SET_CONTEXT = 1000, MSG_STATUS_SUCCESS = 1001, MSG_SYS_MESSAGE = 1002;
        /**
         * Context from the login broadcast, used to build the later dialogs and passed to
         * userLoginSuccess.
         */
        private Context mLoginContext = null;
        // Enclosing activity, used by the REST result receivers.
        final UserLoginActivity activity = UserLoginActivity.this;
        /**
         * Bound to the looper of the thread that constructs the receiver, which is the main thread
         * during onCreate, so dialogs can be shown from handleMessage.
         */
        Handler mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_CONTEXT:
                        // onReceive always queues this message before the others, so mLoginContext
                        // is set before any dialog or success step reads it.
                        mLoginContext = (Context) msg.obj;
                        break;
                    case MSG_STATUS_SUCCESS:
                        userLoginSuccess(mLoginContext);
                        break;
                    case MSG_SYS_MESSAGE:

                        // The outer key selects the dialog type, and each inner entry is one
                        // message, so every inner entry opens its own dialog.
                        HashMap<Integer, HashMap<Integer, String>> hashmap = getHashMapMsgObj(msg);
                        // show() does not block, so the loop counts every dialog before any button
                        // can be pressed.
                        messageCount = 0;
                        messageResult = true;

                        for (Map.Entry<Integer, HashMap<Integer, String>> set : hashmap.entrySet()) {

                            Integer key1 = set.getKey();
                            HashMap<Integer, String> value1 = set.getValue();
                            for (Map.Entry<Integer, String> val : value1.entrySet()) {
                                String value = val.getValue();
                                messageCount++;
                                // Trace: {3:{0:"A"}, 1:{0:"B"}} gives messageCount 2; accepting A
                                // leaves 1; OK on B leaves 0 with messageResult true, so
                                // MSG_STATUS_SUCCESS is posted. Declining A instead makes the
                                // final OK call finish().
                                if (key1 == 3) {
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(mLoginContext);
                                    dlg.setTitle(R.string.system_message);
                                    dlg.setMessage(value);
                                    dlg.setPositiveButton(getString(R.string.I_accept), new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            // Accepting also sends the pledge to the server; its
                                            // reply is only logged.
                                            sendAcceptPledge();
                                            // The pledge request runs in the background, and the
                                            // count decides the next step without waiting for its
                                            // reply.
                                            messageCount--;
                                            if (messageCount == 0) {
                                                if (messageResult)
                                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_STATUS_SUCCESS));
                                                else
                                                    finish();
                                            }
                                        }
                                    });
                                    dlg.setNegativeButton(getString(R.string.Don_t_accept), new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // A decline marks the whole batch as failed, even if
                                            // other dialogs are accepted later.
                                            messageResult = false;
                                            messageCount--;
                                            if (messageCount == 0)
                                                finish();
                                        }
                                    });
                                    // Closing the dialog with back or an outside touch counts the
                                    // same as declining.
                                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                            messageResult = false;
                                            messageCount--;
                                            if (messageCount == 0)
                                                finish();
                                        }
                                    });
                                    dlg.create().show();
                                } else {
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(mLoginContext);
                                    dlg.setTitle(R.string.system_message);
                                    dlg.setMessage(value);
                                    dlg.setPositiveButton(getString(R.string.ok), new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Keys 1 and 2 send an acknowledgement before counting
                                            // down; the batch result is left unchanged.
                                            if (key1 == 1 || key1 == 2) {
                                                sendAckSysmessage();
                                                messageCount--;
                                                if (messageCount == 0) {
                                                    if (messageResult)
                                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_STATUS_SUCCESS));
                                                    else
                                                        finish();
                                                }
                                            } else if (key1 == 5) {
                                                // Key 5 always fails the batch, so the last dialog
                                                // closed finishes the screen.
                                                messageResult = false;
                                                messageCount--;
                                                if (messageCount == 0) {
                                                    finish();
                                                }
                                            } else {
                                                messageCount--;
                                                if (messageCount == 0) {
                                                    if (messageResult)
                                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_STATUS_SUCCESS));
                                                    else
                                                        finish();
                                                }

                                            }
                                        }
                                    });
                                    // Not cancelable, so these dialogs can only close through OK,
                                    // which keeps the count correct.
                                    dlg.setCancelable(false);
                                    dlg.create().show();
                                }
                            }
                        }

                        break;
                }
                // Returning true marks every message as handled, including unknown codes, which
                // are ignored.
                return true;
            }
        });

        /**
         * This method authorizes the device remotely using REST based service.
         *
         * @param context
         */
        private void authorizeDevice(Context context) {
            try {
                String userName = mETUserName.getText().toString();
                AuthorizeDeviceUtil authorizeUtil = new AuthorizeDeviceUtil(context);
                // The authorization result alone decides between storing the credentials and the
                // failure dialog.
                boolean isAuthorized = authorizeUtil.authorizeDevice(userName);

                if (isAuthorized) {
                    log.debug("user is authorized successfully, store the credentials.");
                    // Store user information in local db.
                    SecurityUtil.storeUserCredentials(context, userName, mETPassword.getText().toString());
                    log.debug("successfully stored user credentials in Db.");

                    // If the user has not logged in before then call accept BARD TOS service.
                    if (!SecurityUtil.isUserLoggedInBefore(mContext)) {
                        String acceptTermsUrlStr = AppUtils.getApiServerUrl(context) + mContext.getString(R.string.nls_accept_terms_pledge_rest_url);
                        // The URL template's [USER_NAME] placeholder is replaced with the entered
                        // name.
                        acceptTermsUrlStr = acceptTermsUrlStr.replace("[USER_NAME]", userName);
                        Uri acceptTermsRestUrl = AppUtils.getBARDUrl(mContext, acceptTermsUrlStr);
                        // The body is sent as the form pair "Credential=<stored credential>".
                        String acceptTermsParams = REQ_CREDENTIAL + "=" + createRequestData().getString(REQ_CREDENTIAL);
                        Data.Builder data = new Data.Builder();
                        data.putString("gov.welbelio.nls.dtb.EXTRA_URL", acceptTermsRestUrl.toString());
                        // The verb code 2 is passed to RESTWorker unchanged.
                        data.putInt("gov.welbelio.nls.dtb.EXTRA_HTTP_VERB", 2);
                        data.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", acceptTermsParams);
                        OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(RESTWorker.class).setInputData(data.build()).build();
                        WorkManager.getInstance(mContext).enqueue(otwr);
                        WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(otwr.getId()).observe(mLifecycleOwner,
                                new Observer<WorkInfo>() {
                                    @Override
                                    public void onChanged(WorkInfo workInfo) {
                                        // isFinished is true for succeeded, failed and cancelled
                                        // work, so any final state continues to the next screen;
                                        // the status code is only logged.
                                        if (workInfo != null && workInfo.getState().isFinished()) {
                                            int resultCode = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
                                            String resultDataKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
                                            // The reply body is taken from RESTWorker's shared map
                                            // under the key in the output data, then removed so it
                                            // is not kept.
                                            String resultDataValue = RESTWorker.resultHashMap.get(resultDataKey);
                                            RESTWorker.resultHashMap.remove(resultDataKey);
                                            log.debug("Received result=" + resultCode + "from REST call for " + acceptTermsRestUrl.toString());
                                            AppData.setUserLoggedIn(true);
                                            launchPostLoginScreen();
                                        }
                                    }
                                });//end of accept terms call back async.
                    } else {
                        AppData.setUserLoggedIn(true);
                        launchPostLoginScreen();
                    }

                } else {
                    // fatal error, Reset app storage preference.
                    AppUtils.clearAppStoragePreference();
                    // Show error message and close the screen.
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                    dlgAlert.setMessage(getString(R.string.Failed_to_authorize_device_from_BARD));
                    dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    dlgAlert.create().show();
                }
            } catch (Exception ex) {
                // An exception is only logged; no dialog is shown and the screen stays open.
                log.error("error occurred while authorizing the device, error:" + ex.getMessage(), ex);
            }
        }

        /**
         * Receives the intent used to send login response from login helper.
         * If login is successful then navigates to home screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra is only shown when the login fails.
            String status = intent.getStringExtra(LOGIN_STATUS);
            String message = intent.getStringExtra(LOGIN_ERROR_MSG);
            log.debug("Received response from Login Helper." + "status: " + status);
            // The progress bar is set to GONE, not INVISIBLE, and handleLogin makes it visible
            // again.
            mProgressBar.setVisibility(View.GONE);
            mLayout_1.setVisibility(View.VISIBLE);
            mLayout_2.setVisibility(View.INVISIBLE);

            // If login is successful then call authorize device.
            if (status.equals(LOGIN_STATUS_SUCCESS)) {
                HashMap<Integer, HashMap<Integer, String>> hashmap;
                // From API level 33, the typed form of getSerializableExtra is used; older levels
                // use the untyped form.
                if (Build.VERSION.SDK_INT >= 33) {
                    hashmap = (HashMap<Integer, HashMap<Integer, String>>) intent.getSerializableExtra(LOGIN_SYSTEM_MESSAGE_0, HashMap.class);
                } else {
                    hashmap = (HashMap<Integer, HashMap<Integer, String>>) intent.getSerializableExtra(LOGIN_SYSTEM_MESSAGE_0);
                }

                // Messages are handled in the order they are queued, so the context message is
                // handled before the one that follows.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_CONTEXT, context));
                // Without a message map, the flow moves straight to the success step.
                if (hashmap != null) {

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SYS_MESSAGE, hashmap));
                } else {

                    mHandler.sendMessage(mHandler.obtainMessage(MSG_STATUS_SUCCESS));
                }
            } else {
                // On failure, the message from the broadcast is shown, and focus and the keyboard
                // return to the name field.
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                dlgAlert.setMessage(message);
                dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                dlgAlert.create().show();
                // Set Username to focusable and details of fields to read by AT
                mETUserName.post(new Runnable() { // Needed because direct call is ignored
                    @Override
                    public void run() {
                        if (mETUserName != null) {
                            mETUserName.requestFocus();
                        }
                        log.debug("show the virtual keyboard");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_IMPLICIT asks for the keyboard as a non-forced request.
                        imm.showSoftInput(mETUserName, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }

        }

        private Bundle createRequestData() {
            Bundle data = new Bundle();
            // Reads the credential stored by authorizeDevice; the Bundle only carries it back to
            // the caller.
            String credentail = SecurityUtil.getUserCredential(mContext);
            data.putString(REQ_CREDENTIAL, credentail);
            return data;
        }

        /**
         * Package-visible so LoginUrlResultReceiver can call it. The bookshelf is initialized
         * before it is passed to launchNextScreen, and the login activity is closed last.
         */
        final void launchPostLoginScreen() {
            // Keep track of last visited times for this user.
            UserActivityService.getInstance(mContext).updateLoginTime();

            BookshelfService bookshelfService = BookshelfService.getInstance(mContext);
            bookshelfService.initializeData();
            AppUtils.scheduleBookDownloadBackgroundService();
            new UserLoginHelper(mContext).launchNextScreen(bookshelfService);
            UserLoginActivity.this.finish();
        }

        private HashMap<Integer, HashMap<Integer, String>> getHashMapMsgObj(Message msg) {
            // Unchecked cast; msg.obj must be the map that onReceive queued with MSG_SYS_MESSAGE.
            HashMap<Integer, HashMap<Integer, String>> msgObj = (HashMap<Integer, HashMap<Integer, String>>) msg.obj;
            return msgObj;
        }

        private void sendAcceptPledge() {
            String userName = mETUserName.getText().toString();
            String acceptTermsPledgeUrlStr = AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_accept_terms_pledge_rest_url);
            acceptTermsPledgeUrlStr = acceptTermsPledgeUrlStr.replace("[USER_NAME]", userName);
            Uri acceptTermsPledgeUrl = AppUtils.getBARDUrl(mContext, acceptTermsPledgeUrlStr);

            // Unlike the form parameter in authorizeDevice, this body is XML and carries the
            // credential from UserSession.
            StringBuffer postData = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            postData.append("<bardAPI>");
            postData.append("<Credential>").append(UserSession.getCredential()).append("</Credential>");
            postData.append("</bardAPI>");

            String acceptTermsPledgeParams = postData.toString();
            Data.Builder data = new Data.Builder();
            data.putString("gov.welbelio.nls.dtb.EXTRA_URL", acceptTermsPledgeUrl.toString());
            data.putInt("gov.welbelio.nls.dtb.EXTRA_HTTP_VERB", 2);
            data.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", acceptTermsPledgeParams);
            OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(RESTWorker.class).setInputData(data.build()).build();
            WorkManager.getInstance(mContext).enqueue(otwr);
            // The observer only logs the reply and removes its entry from RESTWorker's map; the
            // next step never waits on it.
            WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(otwr.getId()).observe(mLifecycleOwner,
                    new Observer<WorkInfo>() {
                        @Override
                        public void onChanged(WorkInfo workInfo) {
                            if (workInfo != null && workInfo.getState().isFinished()) {
                                int resultCode = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
                                String resultDataKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
                                String resultDataValue = RESTWorker.resultHashMap.get(resultDataKey);
                                RESTWorker.resultHashMap.remove(resultDataKey);
                                log.debug("Received result=" + resultCode + "from Accept Pledge");
                                log.debug("UserLoginActivityResult code=" + resultCode + ",resultDate=" + resultDataValue);

                                // The reply is only logged: the dialog count posts MSG_STATUS_SUCCESS.
                            }
                        }
                    });
        }

        private void sendAckSysmessage() {
            String userName = mETUserName.getText().toString();
            // Same request shape as sendAcceptPledge, sent to the acknowledgement URL resource
            // instead.
            String acceptTermsPledgeUrlStr = AppUtils.getApiServerUrl(mContext) + mContext.getString(R.string.nls_accept_terms_acksysmessage_rest_url);
            acceptTermsPledgeUrlStr = acceptTermsPledgeUrlStr.replace("[USER_NAME]", userName);
            Uri acceptTermsPledgeUrl = AppUtils.getBARDUrl(mContext, acceptTermsPledgeUrlStr);

            StringBuffer postData = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            postData.append("<bardAPI>");
            postData.append("<Credential>").append(UserSession.getCredential()).append("</Credential>");
            postData.append("</bardAPI>");

            String acceptTermsPledgeParams = postData.toString();
            Data.Builder data = new Data.Builder();
            data.putString("gov.welbelio.nls.dtb.EXTRA_URL", acceptTermsPledgeUrl.toString());
            data.putInt("gov.welbelio.nls.dtb.EXTRA_HTTP_VERB", 2);
            data.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", acceptTermsPledgeParams);
            OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(RESTWorker.class).setInputData(data.build()).build();
            WorkManager.getInstance(mContext).enqueue(otwr);
            WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(otwr.getId()).observe(mLifecycleOwner,
                    new Observer<WorkInfo>() {
                        @Override
                        public void onChanged(WorkInfo workInfo) {
                            // As with the pledge, the reply is only logged, and its map entry is
                            // removed once the work ends.
                            if (workInfo != null && workInfo.getState().isFinished()) {
                                int resultCode = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
                                String resultDataKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
                                String resultDataValue = RESTWorker.resultHashMap.get(resultDataKey);
                                RESTWorker.resultHashMap.remove(resultDataKey);
                                log.debug("Received result=" + resultCode + "from Accept Pledge");
                                log.debug("UserLoginActivityResult code=" + resultCode + ",resultDate=" + resultDataValue);
                            }
                        }
                    });
        }

        private void userLoginSuccess(Context context) {
            log.debug("User is authenticated successfully, start the authorize device process. ");

            // Check if user has previously selected whether the book will be saved on device or SDCard.
            if (AppUtils.getAppStoragePreference() == null) {

                List<String> storages = AppUtils.getStorageSelection(context);
                // If no storage selection is available, notify the user and exit the screen.
                if (storages == null) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                    // The message ends with the device's API level, followed by " )." as written.
                    dlgAlert.setMessage(getString(R.string.No_storage_selection_found__Android_api_level_) + Build.VERSION.SDK_INT + " ).");
                    dlgAlert.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Show a notification and exit the application.
                            finish();
                            dialog.cancel();
                        }
                    });
                    dlgAlert.create().show();
                } else if (storages.size() == 1) {
                    // If the device supports only 1 storage then auto select.
                    AppUtils.setAppStoragePreference(0);
                    authorizeDevice(context);
                } else {

                    final CharSequence[] charSequenceItems = storages.toArray(new CharSequence[storages.size()]);
                    // A one-element array, so the anonymous listeners can update it; -1 means
                    // nothing has been chosen yet.
                    final int[] mWhich = {-1};
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                    dlgAlert.setTitle(getString(R.string.Select_Storage_Location));
                    dlgAlert.setSingleChoiceItems(charSequenceItems, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each tap is announced for accessibility and remembered until OK is
                            // pressed.
                            userLoginLayout.announceForAccessibility(charSequenceItems[which] + " selected");
                            mWhich[0] = which;
                        }
                    });

                    dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() // Button locations are platform dependent
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK with nothing selected finishes the screen instead of
                            // authorizing.
                            if (mWhich[0] < 0) {
                                finish();
                                dialog.cancel();
                                return;
                            }
                            userLoginLayout.announceForAccessibility(charSequenceItems[mWhich[0]] + " selected");
                            // Set the preference with user's current selection.
                            AppUtils.setAppStoragePreference(mWhich[0]);
                            authorizeDevice(context);
                            dialog.cancel();
                        }
                    });
                    // Cancelling the choice also ends the login by finishing the screen.
                    dlgAlert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // finish the screen after user selects the cancel.
                            finish();
                            dialog.cancel();
                        }
                    });
                    dlgAlert.create().show();
                }
            } else {
                // Storage is already selected, authorize the device with BARD.
                authorizeDevice(context);
            }
        }
    }

}
