/*
 * Shows an account settings screen with five items: username, password, the tail of a device id,
 * an API server on/off switch and an API server choice, plus a Done item that starts a login.
 * onCreatePreferences inflates the contrast-specific preference XML and attaches click listeners.
 * onCreateView then reads the stored values into fields and pushes them into the item summaries.
 * Each item opens its own dialog, and confirming it updates the shared fields. Changing the
 * password, the username, the server or tapping Done calls RESTUserLoginHelper.doLogin with this
 * fragment, and LoginResult handles the outcome. The old* fields hold the last confirmed username
 * and password, and comparing them with the current values decides whether Done is enabled.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.helper.RESTUserLoginHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.security.AuthorizeDeviceUtil;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.security.UserSession;
import gov.welbelio.nls.dtb.util.AppUtils;

/**
 * Preference screen for the account. In its View.OnClickListener role it receives only the OK and
 * Cancel taps of the username popup. The shared-preference listener is registered while the
 * fragment is resumed, but its callback body is empty.
 */
public class SettingsBardAccountFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Bundle key under which newInstance stores its single string argument.
     */
    private static final String ARG_PARAM1 = "param1";
    private boolean doneVisirity = false;
    /**
     * Host activity, cast in onAttach. It is used to call moveSettingsFragment(-1) after the user
     * confirms switching the API server selection to Off.
     */
    SettingsFragment.ActivityCallback mCallback;
    /**
     * Captured in onCreateView. It serves as the context for dialogs, preference reads and writes,
     * and receiver registration. LoginResult falls back to it when getActivity() returns null.
     */
    private Activity activity;

    private Dialog usernameDialog;
    /**
     * Current, possibly unconfirmed username. It is edited by the username popup and sent to
     * doLogin.
     */
    private String usernameValue;
    /**
     * Last confirmed username. It is set at load and after a successful login, and
     * setDoneVisibility compares it with usernameValue.
     */
    private String oldUsernameValue;
    private EditText usernameET;

    /**
     * Current, possibly unconfirmed password. It is edited by the password dialog and sent to
     * doLogin.
     */
    private String passwordValue;
    /**
     * Last confirmed password. It pairs with passwordValue the same way oldUsernameValue pairs
     * with usernameValue.
     */
    private String oldPasswordValue;
    private Dialog passwordDialog;
    private EditText passwordET;

    /**
     * Full device id. Only its last five characters are shown in the summary.
     */
    private String deviceIdValue;

    private Dialog apiServerSelectionDialog;
    /**
     * Selection value as it was read from preferences. It is never updated by the dialog, so
     * checkRestoreBardAccount can tell whether the stored value was On.
     */
    private String oldApiServerSelectionValue;
    /**
     * Either "On" or "Off". It defaults to "Off" when nothing is stored.
     */
    private String apiServerSelectionValue;
    private RadioButton apiServerSelectionOn_RB;
    private RadioButton apiServerSelectionOff_RB;
    private RelativeLayout apiServerSelectionOn_RL;
    private RelativeLayout apiServerSelectionOff_RL;

    /**
     * One of "Production", "Practice", "Staging", "Staging Practice", "Test" or "Development". It
     * defaults to "Production".
     */
    private String apiServerItemValue;
    private Dialog apiServerItemDialog;
    private RadioButton apiServerItemProduction_RB;
    private RadioButton apiServerItemPractice_RB;
    private RadioButton apiServerItemStaging_RB;
    private RadioButton apiServerItemStagingPractice_RB;
    private RadioButton apiServerItemTest_RB;
    private RadioButton apiServerItemDevelopment_RB;
    private RelativeLayout apiServerItemProduction_RL;
    private RelativeLayout apiServerItemPractice_RL;
    private RelativeLayout apiServerItemStaging_RL;
    private RelativeLayout apiServerItemStagingPractice_RL;
    private RelativeLayout apiServerItemTest_RL;
    private RelativeLayout apiServerItemDevelopment_RL;


    public SettingsBardAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that stores the given string in the argument bundle under ARG_PARAM1 before the
     * fragment is attached.
     */
    public static SettingsBardAccountFragment newInstance(String param) {
        SettingsBardAccountFragment fragment = new SettingsBardAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast succeeds only for a host implementing the callback. Otherwise the
            // ClassCastException is rethrown with the context's string form added.
            mCallback = (SettingsFragment.ActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // PreferenceFragmentCompat has already run onCreatePreferences during onCreate, so the
        // preferences exist by now and the findPreference calls in loadBardAccountSettings can
        // find them.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Must come before loadBardAccountSettings, because readApiServerSelectionValue and
        // readApiServerItemValue pass this field to PreferenceConnector.
        activity = getActivity();
        loadBardAccountSettings();

        // Hides the preference keyed "api_server" while the loaded selection is Off. The
        // comparison ignores case, so "off" also hides it.
        if (apiServerSelectionValue.equalsIgnoreCase("Off"))
            findPreference("api_server").setVisible(false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set SharedPreferenceChangeListener
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The registration is guarded by a null check, so repeated resumes never register a second
        // receiver.
        registerLoginResponseReceiver();
    }

    @Override
    public void onPause() {
        // Unregister the listener
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Drops the receiver and nulls it, so the next onResume registers a fresh one. Broadcasts
        // sent while the fragment is paused do not reach LoginResult.
        unregisterLoginResponseReceiver();
        super.onPause();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the Preferences from an XML resource
        int id  = R.xml.preferences_bard_account_bw;
        String contrast =  AppUtils.getContrast(getContext());
        if (contrast.equals("Black & White"))
            id = R.xml.preferences_bard_account_bw;
        else if (contrast.equals("White & Black"))
            id = R.xml.preferences_bard_account_wb;
        else if (contrast.equals("Black & Yellow"))
            id = R.xml.preferences_bard_account_by;
        else if (contrast.equals("Yellow & Black"))
            id = R.xml.preferences_bard_account_yb;

        // Must run before the set*ClickListener calls, because each of them looks up its
        // preference by key and these keys exist only after inflation.
        addPreferencesFromResource(id);

        setUsernameClickListener();
        setPasswordClickListener();
        setApiServerSelectionClickListener();
        setApiServerItemClickListener();
        setDoneClickListener();

    }

    @Override
    public void onClick(View v) {
        // Every view registered with this fragment as its click listener is routed to the username
        // handler. Only the username popup's OK and Cancel are registered this way.
        this.onClickUsernamse(v.getId());
    }

    /**
     * Each read* fills a field and the following set* pushes it into a summary. setDoneVisibility
     * runs last because it needs both the username and the password pairs. Since the reads copy
     * each value into its old* twin, Done always starts disabled after a load.
     */
    void loadBardAccountSettings() {
        readUsernameValue();
        setUsernameValue();
        readPasswordValue();
        setPasswordValue();
        readDeviceIdValue();
        setDeviceIdValue();
        // Must run before onCreateView checks apiServerSelectionValue, which is null until this
        // read.
        readApiServerSelectionValue();
        setApiServerSelectionValue();
        readApiServerItemValue();
        // Besides setting the summary, this passes the stored server name to
        // AppUtils.setApiServer, so loading the screen reapplies the saved server.
        setApiServerItemValue();
        setDoneVisibility();
    }

    // START Username
    private Preference getUsernamePreference() {
        return findPreference("bard_account_username");
    }

    private void setUsernameClickListener() {
        // The listener returns false, so the click is not marked as consumed after the popup
        // opens. The username, password, selection, server and Done items all follow the same
        // pattern.
        getUsernamePreference().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                performUsernameAction();
                return false;
            }
        });
    }

    private void setUsernameValue() {
        // Shows the raw username. It is an empty string when no user is logged in.
        getUsernamePreference().setSummary(usernameValue);
    }

    //Read the username saved on device.
    private void readUsernameValue() {
        // Starting from an empty string means a null user or a null username both leave "".
        // Copying into oldUsernameValue afterwards makes the pair start out equal.
        usernameValue = "";
        UserInfo userinfo = SecurityUtil.getLoggedInUser(getActivity().getApplicationContext());
        if(userinfo != null && userinfo.getUsername()!= null)
            usernameValue = userinfo.getUsername();
        oldUsernameValue = usernameValue;
    }

    private void writeUsernameValue() {
    }

    private void performUsernameAction() {
        openPopUpUsername("Username");
    }

    private void openPopUpUsername(String title) {
        // Custom dialog built from a layout. The transparent window background lets the layout's
        // own background show.
        usernameDialog = new Dialog(activity);
        usernameDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        // Window features must be requested before setContentView, otherwise Android rejects the
        // request.
        usernameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        usernameDialog.setContentView(R.layout.bard_account_username_popup);

        usernameET = (EditText) usernameDialog.findViewById(R.id.bardAccountUsername_ET);
        // Prefilled with the current value, which may already be an unconfirmed edit, not the last
        // confirmed one.
        usernameET.setText(usernameValue);


        usernameDialog.show();

        // register listeners of ok and cancel
        TextView okBT = (TextView) usernameDialog.findViewById(R.id.bardAccountUsernameOk_TV);
        // OK and Cancel both reach onClick on this fragment, which forwards the view id to
        // onClickUsernamse.
        okBT.setOnClickListener(this);

        TextView cancelBT = (TextView) usernameDialog
                .findViewById(R.id.bardAccountUsernameCancel_TV);
        cancelBT.setOnClickListener(this);
    }

    /**
     * Handles the username popup buttons by view id. Any other id falls through the switch and
     * does nothing.
     */
    public void onClickUsernamse(int id) {
        switch (id) {
            case R.id.bardAccountUsernameOk_TV:
                // Confirming does not log in. It only stores the text and re-evaluates Done.
                // Example: if the confirmed username is "ann" and the user types "bob", the pair
                // differs and Done becomes enabled.
                usernameValue = String.valueOf(usernameET.getText());
                if (oldUsernameValue.equals(usernameValue))
                    setDoneVisibility();
                else
                    setDoneVisibility();
                setUsernameValue();
                usernameDialog.dismiss();
                break;
            // Cancel leaves usernameValue as it was.
            case R.id.bardAccountUsernameCancel_TV:
                usernameDialog.dismiss();
                break;
        }
    }

    // END Username

    // START Password

    private Preference getPasswordPreference() {
        return findPreference("bard_account_password");
    }

    private void setPasswordClickListener() {
        getPasswordPreference().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                performPasswordAction();
                return false;
            }
        });
    }

    private void setPasswordValue() {
    }

    //Read the password saved on device.
    private void readPasswordValue() {
        passwordValue = "";
        // Same pattern as the username read: empty when there is no user or no stored password,
        // then copied into oldPasswordValue so the pair starts equal.
        UserInfo userinfo = SecurityUtil.getLoggedInUser(getActivity().getApplicationContext());
        if(userinfo != null && userinfo.getPassword() != null)
            passwordValue = userinfo.getPassword();
        oldPasswordValue = passwordValue;
    }

    private void writePasswordValue() {
    }

    private void performPasswordAction() {
        // Fetches the localized password title and opens the password dialog.
        String password = getString(R.string.bard_account_password_title);
        openPopUpPassword(password);
    }

    private void openPopUpPassword(String title) {
        // The whole dialog is built inside a try whose catch does nothing, so any exception during
        // construction simply leaves no dialog on screen.
        try {
            final EditText editTextPassword = new EditText(activity);
            // Prefilled with the current in-memory password.
            editTextPassword.setText(passwordValue);
            // The text-password input type together with PasswordTransformationMethod masks the
            // characters as they are typed.
            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editTextPassword.setHint("Input password");
            // The hint text is set but drawn in a transparent color, so nothing shows in the empty
            // field.
            editTextPassword.setHintTextColor(Color.TRANSPARENT);

            final CheckBox showPassword = new CheckBox(activity);
            showPassword.setText(activity.getString(R.string.show_password));
            showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked switches to the visible-password variation without masking.
                    // Unchecked restores the masked variation.
                    if (isChecked) {
                        editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        editTextPassword.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    }
                    else {
                        editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            });
            // The reveal checkbox starts disabled. Only afterTextChanged enables it, and only when
            // the field becomes empty. Example: a prefilled "p1" must be fully deleted before the
            // box can be ticked, and once enabled it stays enabled while a new password is typed.
            showPassword.setEnabled(false);

            editTextPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Checks the field itself rather than the Editable argument. Both refer to the
                    // same text.
                    if (editTextPassword.getText().length() == 0) {
                        showPassword.setEnabled(true);
                    }
                }
            });

            // Stacks the field above the checkbox. setPadding takes pixels, so the 20-pixel side
            // inset varies in size with screen density.
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(editTextPassword);
            layout.addView(showPassword);
            layout.setPadding(20, 0, 20, 0);

            // Built with the androidx AlertDialog so it gets the app-compat styling. The title
            // comes from the resource, not from the title argument.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.bard_account_password_title)
                    .setView(layout)
                    .setPositiveButton(activity.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A login starts when the password changed, or when it is
                                    // unchanged but the username changed. Example: confirmed
                                    // ann/p1 with the username edited to bob and OK pressed on
                                    // "p1" calls doneAction. With both unchanged, nothing is sent.
                                    passwordValue = String.valueOf(editTextPassword.getText());
                                    if (oldPasswordValue.equals(passwordValue)) {
                                        if (!oldUsernameValue.equals(usernameValue))
                                            doneAction();
                                    }                                            else {
                                        doneAction();
                                    }
                                    setPasswordValue();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel keeps the earlier passwordValue.
                                    dialog.dismiss();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back-press or outside-tap cancellation just dismisses, and the
                            // dismiss listener below then runs as for any other close.
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs after every close path (OK, Cancel or cancel), and clears
                            // whichever view in the activity holds focus. Any exception here is
                            // swallowed so closing the dialog cannot fail.
                            try {
                                // Clear focus of EditText to close soft keyboard
                                View v = activity.getCurrentFocus();
                                if(v!=null)
                                    v.clearFocus();
                            }
                            catch(Exception ex) {
                            }
                        }
                    })
                    .create().show();
        } catch (Exception ignore) {
        }
    }

    // END Password

    // START FIELD_BARD_ACCOUNT_DEVICE_ID
    private Preference getDeviceIdPreference() {
        return findPreference("bard_account_device_id");
    }

    private void setDeviceIdValue() {
        // Shows only the last five characters. Example: "abcdef1234" has length 10, substring(5)
        // gives "f1234". The id must have at least five characters for substring to succeed.
        getDeviceIdPreference().setSummary(deviceIdValue.substring(deviceIdValue.length() - 5));
    }

    private void readDeviceIdValue() {
        // The id comes from AppUtils on the application context.
        deviceIdValue = AppUtils.getDeviceIDForLogging(getActivity().getApplicationContext());
    }

    // END FIELD_BARD_ACCOUNT_DEVICE_ID

    // START FIELD_BARD_ACCOUNT_API_SERVER_SELECTION
    private Preference getApiServerSelectionPreference() {
        return findPreference("bard_account_api_server_selection");
    }

    private void setApiServerSelectionClickListener() {
        getApiServerSelectionPreference().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                performApiServerSelectionAction();
                return false;
            }
        });
    }

    private void setApiServerSelectionValue() {
        // Matches the exact case. Any other value leaves the summary untouched.
        if (apiServerSelectionValue.equals("On"))
            getApiServerSelectionPreference().setSummary("" + getString(R.string.On));
        else if (apiServerSelectionValue.equals("Off"))
            getApiServerSelectionPreference().setSummary("" + getString(R.string.Off));
    }

    private void readApiServerSelectionValue() {
        // Defaults to "Off" when the key is absent. The old copy is taken only here, so it keeps
        // the loaded value for the life of the fragment.
        apiServerSelectionValue = PreferenceConnector.readString(activity, "api_server_selection_value", "Off");
        oldApiServerSelectionValue = apiServerSelectionValue;
    }

    private void writeApiServerSelectionValue() {
        // Persists the selection. Its only caller is checkRestoreBardAccount.
        PreferenceConnector.writeString(activity, "api_server_selection_value", apiServerSelectionValue);
    }

    private void performApiServerSelectionAction() {
        String apiServerSelection = getString(R.string.API_server_selection);
        openPopupApiServerSelection(apiServerSelection);
    }

    /**
     * Reuses a generic two-option layout: value1 is On and value2 is Off. The title is set from
     * the argument.
     */
    private void openPopupApiServerSelection(String title) {
        apiServerSelectionDialog = new Dialog(activity);
        apiServerSelectionDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        apiServerSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        apiServerSelectionDialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView tv = (TextView) apiServerSelectionDialog.findViewById(R.id.title_TV);
        tv.setText(title);

        apiServerSelectionOn_RB = (RadioButton) apiServerSelectionDialog.findViewById(R.id.value1_RB);
        apiServerSelectionOff_RB = (RadioButton) apiServerSelectionDialog.findViewById(R.id.value2_RB);
        apiServerSelectionOn_RB.setText(R.string.On);
        apiServerSelectionOff_RB.setText(R.string.Off);
        // Comparison ignores case. A value matching neither option leaves both buttons as the
        // layout defines them.
        if (apiServerSelectionValue.equalsIgnoreCase("On")) {
            apiServerSelectionOn_RB.setChecked(true);
            apiServerSelectionOff_RB.setChecked(false);
        } else if (apiServerSelectionValue.equalsIgnoreCase("Off")) {
            apiServerSelectionOn_RB.setChecked(false);
            apiServerSelectionOff_RB.setChecked(true);
        }

        apiServerSelectionOn_RL = (RelativeLayout) apiServerSelectionDialog.findViewById(R.id.value1_RL);
        apiServerSelectionOff_RL = (RelativeLayout) apiServerSelectionDialog.findViewById(R.id.value2_RL);

        TextView cancelBT = (TextView) apiServerSelectionDialog.findViewById(R.id.cancel_TV);

        // Shown before the listeners are attached. This works because no click can be handled
        // until this method returns on the UI thread.
        apiServerSelectionDialog.show();

        // Both the row layout and the radio button of each option share one handler, so tapping
        // either one selects that option.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickApiServerSelection(v);
            }
        };
        cancelBT.setOnClickListener(listener);
        apiServerSelectionOn_RL.setOnClickListener(listener);
        apiServerSelectionOff_RL.setOnClickListener(listener);
        apiServerSelectionOn_RB.setOnClickListener(listener);
        apiServerSelectionOff_RB.setOnClickListener(listener);
    }

    /**
     * Choosing On changes only the in-memory value and the summary; nothing here writes it to
     * preferences. Choosing Off updates the summary, closes the dialog and asks for confirmation
     * before anything is persisted.
     */
    public void onClickApiServerSelection(View v) {
        switch (v.getId()) {
            case R.id.value1_RL:
            case R.id.value1_RB:
                apiServerSelectionOn_RB.setChecked(true);
                apiServerSelectionOff_RB.setChecked(false);
                apiServerSelectionValue = "On";
                setApiServerSelectionValue();
                // Requests a redraw of the fragment's view after the summary changed.
                getView().invalidate();
                apiServerSelectionDialog.dismiss();
                break;
            case R.id.value2_RL:
            case R.id.value2_RB:
                apiServerSelectionOn_RB.setChecked(false);
                apiServerSelectionOff_RB.setChecked(true);
                apiServerSelectionValue = "Off";
                setApiServerSelectionValue();
                getView().invalidate();
                apiServerSelectionDialog.dismiss();
                // Confirmation for leaving On. OK persists through checkRestoreBardAccount and
                // asks the host to move to settings page -1. Cancel reverts to On.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.Return_to_normal_mode__are_you_sure_))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Writes Off only if the value loaded at startup was On.
                                        // See checkRestoreBardAccount.
                                        checkRestoreBardAccount(activity);
                                        mCallback.moveSettingsFragment(-1);
                                    }
                                }).setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // These radio buttons belong to the already-dismissed
                                        // dialog. Resetting them keeps the fields consistent if
                                        // the same instances are read later. The value and summary
                                        // go back to On.
                                        apiServerSelectionOn_RB.setChecked(true);
                                        apiServerSelectionOff_RB.setChecked(false);
                                        apiServerSelectionValue = "On";
                                        setApiServerSelectionValue();
                                    }
                                }).create().show();
                break;

            // Cancel closes the dialog with no change.
            case R.id.cancel_TV: {
                apiServerSelectionDialog.dismiss();
                break;
            }
            default:
                break;
        }
    }

    // END FIELD_BARD_ACCOUNT_API_SERVER_SELECTION

    // START FIELD_BARD_ACCOUNT_API_SERVER_ITEM
    private Preference getApiServerItemPreference() {
        return findPreference("bard_account_api_server_item");
    }

    private void setApiServerItemClickListener() {
        getApiServerItemPreference().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                performApiServerItemAction();
                return false;
            }
        });
    }

    private void setApiServerItemValue() {
        // Maps each stored name to its localized label with exact case. An unknown name leaves the
        // summary as it was.
        if (apiServerItemValue.equals("Production"))
            getApiServerItemPreference().setSummary(getString(R.string.apiServerProduction_text));
        else if (apiServerItemValue.equals("Practice"))
            getApiServerItemPreference().setSummary(getString(R.string.apiServerPractice_text));
        else if (apiServerItemValue.equals("Staging"))
            getApiServerItemPreference().setSummary(getString(R.string.apiServerStaging_text));
        else if (apiServerItemValue.equals("Staging Practice"))
            getApiServerItemPreference().setSummary(getString(R.string.apiServerStagingPractice_text));
        else if (apiServerItemValue.equals("Test"))
            getApiServerItemPreference().setSummary(getString(R.string.apiServerTest_text));
        else if (apiServerItemValue.equals("Development"))
            getApiServerItemPreference().setSummary(getString(R.string.apiServerDevelopment_text));
        // Runs whatever the value is, so even an unknown name is passed to AppUtils.setApiServer.
        AppUtils.setApiServer(apiServerItemValue);
    }

    private void readApiServerItemValue() {
        // Defaults to "Production" when nothing is stored.
        apiServerItemValue = PreferenceConnector.readString(activity, "apiServer_value", "Production");
    }

    private void writeApiServerItemValue() {
        // Persists the server choice. It is called as soon as an option is tapped.
        PreferenceConnector.writeString(activity, "apiServer_value", apiServerItemValue);
    }

    private void performApiServerItemAction() {
        String title = getString(R.string.bard_account_api_server_item_title);
        openPopupApiServerItem(title);
    }

    /**
     * Six-option dialog. Each option has a radio button and a row layout, both routed to
     * onClickApiServerItem, plus a cancel button.
     */
    private void openPopupApiServerItem(String title) {
        apiServerItemDialog = new Dialog(activity);
        apiServerItemDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        apiServerItemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        apiServerItemDialog.setContentView(R.layout.bard_account_api_server_item_popup);

        TextView apiServerTitle_TV = (TextView) apiServerItemDialog.findViewById(R.id.apiServerTitle_TV);
        apiServerTitle_TV.setText(title);

        apiServerItemProduction_RB = (RadioButton) apiServerItemDialog.findViewById(R.id.apiServerProduction_RB);
        apiServerItemPractice_RB = (RadioButton) apiServerItemDialog.findViewById(R.id.apiServerPractice_RB);
        apiServerItemStaging_RB = (RadioButton) apiServerItemDialog.findViewById(R.id.apiServerStaging_RB);
        apiServerItemStagingPractice_RB = (RadioButton) apiServerItemDialog.findViewById(R.id.apiServerStagingPractice_RB);
        apiServerItemTest_RB = (RadioButton) apiServerItemDialog.findViewById(R.id.apiServerTest_RB);
        apiServerItemDevelopment_RB = (RadioButton) apiServerItemDialog.findViewById(R.id.apiServerDevelopment_RB);

        apiServerItemProduction_RB.setText(R.string.apiServerProduction_text);
        apiServerItemPractice_RB.setText(R.string.apiServerPractice_text);
        apiServerItemStaging_RB.setText(R.string.apiServerStaging_text);
        apiServerItemStagingPractice_RB.setText(R.string.apiServerStagingPractice_text);
        apiServerItemTest_RB.setText(R.string.apiServerTest_text);
        apiServerItemDevelopment_RB.setText(R.string.apiServerDevelopment_text);

        // Exactly one button is checked to match the current value, compared without case. An
        // unknown value leaves the layout's defaults.
        if (apiServerItemValue.equalsIgnoreCase("Production")) {
            apiServerItemProduction_RB.setChecked(true);
            apiServerItemPractice_RB.setChecked(false);
            apiServerItemStaging_RB.setChecked(false);
            apiServerItemStagingPractice_RB.setChecked(false);
            apiServerItemTest_RB.setChecked(false);
            apiServerItemDevelopment_RB.setChecked(false);
        } else if (apiServerItemValue.equalsIgnoreCase("Practice")) {
            apiServerItemProduction_RB.setChecked(false);
            apiServerItemPractice_RB.setChecked(true);
            apiServerItemStaging_RB.setChecked(false);
            apiServerItemStagingPractice_RB.setChecked(false);
            apiServerItemTest_RB.setChecked(false);
            apiServerItemDevelopment_RB.setChecked(false);
        } else if (apiServerItemValue.equalsIgnoreCase("Staging")) {
            apiServerItemProduction_RB.setChecked(false);
            apiServerItemPractice_RB.setChecked(false);
            apiServerItemStaging_RB.setChecked(true);
            apiServerItemStagingPractice_RB.setChecked(false);
            apiServerItemTest_RB.setChecked(false);
            apiServerItemDevelopment_RB.setChecked(false);
        } else if (apiServerItemValue.equalsIgnoreCase("Staging Practice")) {
            apiServerItemProduction_RB.setChecked(false);
            apiServerItemPractice_RB.setChecked(false);
            apiServerItemStaging_RB.setChecked(false);
            apiServerItemStagingPractice_RB.setChecked(true);
            apiServerItemTest_RB.setChecked(false);
            apiServerItemDevelopment_RB.setChecked(false);
        } else if (apiServerItemValue.equalsIgnoreCase("Test")) {
            apiServerItemProduction_RB.setChecked(false);
            apiServerItemPractice_RB.setChecked(false);
            apiServerItemStaging_RB.setChecked(false);
            apiServerItemStagingPractice_RB.setChecked(false);
            apiServerItemTest_RB.setChecked(true);
            apiServerItemDevelopment_RB.setChecked(false);
        } else if (apiServerItemValue.equalsIgnoreCase("Development")) {
            apiServerItemProduction_RB.setChecked(false);
            apiServerItemPractice_RB.setChecked(false);
            apiServerItemStaging_RB.setChecked(false);
            apiServerItemStagingPractice_RB.setChecked(false);
            apiServerItemTest_RB.setChecked(false);
            apiServerItemDevelopment_RB.setChecked(true);
        }

        apiServerItemProduction_RL = (RelativeLayout) apiServerItemDialog.findViewById(R.id.apiServerProduction_RL);
        apiServerItemPractice_RL = (RelativeLayout) apiServerItemDialog.findViewById(R.id.apiServerPractice_RL);
        apiServerItemStaging_RL = (RelativeLayout) apiServerItemDialog.findViewById(R.id.apiServerStaging_RL);
        apiServerItemStagingPractice_RL = (RelativeLayout) apiServerItemDialog.findViewById(R.id.apiServerStagingPractice_RL);
        apiServerItemTest_RL = (RelativeLayout) apiServerItemDialog.findViewById(R.id.apiServerTest_RL);
        apiServerItemDevelopment_RL = (RelativeLayout) apiServerItemDialog.findViewById(R.id.apiServerDevelopment_RL);

        TextView apiServerCancel_BT = (TextView) apiServerItemDialog.findViewById(R.id.apiServerCancel_BT);

        // Shown before the listeners are attached. This works because no tap is handled until this
        // method returns.
        apiServerItemDialog.show();

        // A single handler serves all twelve option views and the cancel button, and dispatches on
        // view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickApiServerItem(v);
            }
        };

        apiServerItemProduction_RL.setOnClickListener(listener);
        apiServerItemPractice_RL.setOnClickListener(listener);
        apiServerItemStaging_RL.setOnClickListener(listener);
        apiServerItemStagingPractice_RL.setOnClickListener(listener);
        apiServerItemTest_RL.setOnClickListener(listener);
        apiServerItemDevelopment_RL.setOnClickListener(listener);

        apiServerItemProduction_RB.setOnClickListener(listener);
        apiServerItemPractice_RB.setOnClickListener(listener);
        apiServerItemStaging_RB.setOnClickListener(listener);
        apiServerItemStagingPractice_RB.setOnClickListener(listener);
        apiServerItemTest_RB.setOnClickListener(listener);
        apiServerItemDevelopment_RB.setOnClickListener(listener);

        apiServerCancel_BT.setOnClickListener(listener);
    }

    public void onClickApiServerItem(View v) {
        // Captured before the switch, so the check at the end can tell whether this tap changed
        // the server.
        String oldApiServerItemValue = apiServerItemValue;
        switch (v.getId()) {
            case R.id.apiServerProduction_RL:
            case R.id.apiServerProduction_RB:
                // Each option follows the same steps: check only its button, set the value,
                // persist it, update the summary and AppUtils, then dismiss. The write comes
                // before setApiServerItemValue, so the stored and applied values agree.
                apiServerItemProduction_RB.setChecked(true);
                apiServerItemPractice_RB.setChecked(false);
                apiServerItemStaging_RB.setChecked(false);
                apiServerItemStagingPractice_RB.setChecked(false);
                apiServerItemTest_RB.setChecked(false);
                apiServerItemDevelopment_RB.setChecked(false);
                apiServerItemValue = "Production";
                writeApiServerItemValue();
                setApiServerItemValue();
                getView().invalidate();
                apiServerItemDialog.dismiss();
                break;
            case R.id.apiServerPractice_RL:
            case R.id.apiServerPractice_RB:
                apiServerItemProduction_RB.setChecked(false);
                apiServerItemPractice_RB.setChecked(true);
                apiServerItemStaging_RB.setChecked(false);
                apiServerItemStagingPractice_RB.setChecked(false);
                apiServerItemTest_RB.setChecked(false);
                apiServerItemDevelopment_RB.setChecked(false);
                apiServerItemValue = "Practice";
                writeApiServerItemValue();
                setApiServerItemValue();
                getView().invalidate();
                apiServerItemDialog.dismiss();
                break;
            case R.id.apiServerStaging_RL:
            case R.id.apiServerStaging_RB:
                apiServerItemProduction_RB.setChecked(false);
                apiServerItemPractice_RB.setChecked(false);
                apiServerItemStaging_RB.setChecked(true);
                apiServerItemStagingPractice_RB.setChecked(false);
                apiServerItemTest_RB.setChecked(false);
                apiServerItemDevelopment_RB.setChecked(false);
                apiServerItemValue = "Staging";
                writeApiServerItemValue();
                setApiServerItemValue();
                getView().invalidate();
                apiServerItemDialog.dismiss();
                break;
            case R.id.apiServerStagingPractice_RL:
            case R.id.apiServerStagingPractice_RB:
                apiServerItemProduction_RB.setChecked(false);
                apiServerItemPractice_RB.setChecked(false);
                apiServerItemStaging_RB.setChecked(false);
                apiServerItemStagingPractice_RB.setChecked(true);
                apiServerItemTest_RB.setChecked(false);
                apiServerItemDevelopment_RB.setChecked(false);
                apiServerItemValue = "Staging Practice";
                writeApiServerItemValue();
                setApiServerItemValue();
                getView().invalidate();
                apiServerItemDialog.dismiss();
                break;
            case R.id.apiServerTest_RL:
            case R.id.apiServerTest_RB:
                apiServerItemProduction_RB.setChecked(false);
                apiServerItemPractice_RB.setChecked(false);
                apiServerItemStaging_RB.setChecked(false);
                apiServerItemStagingPractice_RB.setChecked(false);
                apiServerItemTest_RB.setChecked(true);
                apiServerItemDevelopment_RB.setChecked(false);
                apiServerItemValue = "Test";
                writeApiServerItemValue();
                setApiServerItemValue();
                getView().invalidate();
                apiServerItemDialog.dismiss();
                break;
            case R.id.apiServerDevelopment_RL:
            case R.id.apiServerDevelopment_RB:
                apiServerItemProduction_RB.setChecked(false);
                apiServerItemPractice_RB.setChecked(false);
                apiServerItemStaging_RB.setChecked(false);
                apiServerItemStagingPractice_RB.setChecked(false);
                apiServerItemTest_RB.setChecked(false);
                apiServerItemDevelopment_RB.setChecked(true);
                apiServerItemValue = "Development";
                writeApiServerItemValue();
                setApiServerItemValue();
                getView().invalidate();
                apiServerItemDialog.dismiss();
                break;
            // Cancel dismisses without changing apiServerItemValue, so no login follows.
            case R.id.apiServerCancel_BT:
                apiServerItemDialog.dismiss();
                break;
        }
        // A real change triggers a login against the new server, using the current in-memory
        // username and password, which may be unconfirmed edits. Example: Production to Test
        // writes "Test" and then calls doLogin. Tapping the already selected Test again does not.
        if (!oldApiServerItemValue.equals(apiServerItemValue))
            new RESTUserLoginHelper(activity).doLogin(usernameValue, passwordValue, this);
    }
    // END FIELD_BARD_ACCOUNT_API_SERVER_ITEM

    // START FIELD_BARD_ACCOUNT_DONE
    private Preference getDonePreference() {
        return findPreference("bard_account_done");
    }

    private void setDoneClickListener() {
        getDonePreference().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                performDoneAction();
                return false;
            }
        });
    }

    private void performDoneAction() {
        // Starts a login with the current in-memory username and password. This fragment is passed
        // in, and LoginResult handles the outcome.
        new RESTUserLoginHelper(activity).doLogin(usernameValue, passwordValue, this);
    }

    private void setDoneVisibility() {
        Preference done = getDonePreference();
        // Done is disabled and uses layout 02 only while both the username and the password match
        // their last confirmed values. Otherwise it uses layout 01 and is enabled. Example:
        // confirmed ann/p1 with the current values ann/p2 enables Done.
        if (oldUsernameValue.equals(usernameValue) && oldPasswordValue.equals(passwordValue)) {
            done.setLayoutResource(getPreferenceSimpleItemCenterResouce02());
            done.setEnabled(false);
        }
        else
        {
            done.setLayoutResource(getPreferenceSimpleItemCenterResouce01());
            done.setEnabled(true);
        }
    }

    /**
     * Picks the contrast variant of layout 01 for an enabled Done. Any unrecognized contrast
     * string falls back to the Black & White layout.
     */
    private int getPreferenceSimpleItemCenterResouce01()
    {
        int id = R.layout.preferences_simple_item_center01_bw;
        String contrast = AppUtils.getContrast(getContext());
        if (contrast.equals("Black & White"))
            id = R.layout.preferences_simple_item_center01_bw;
        else if (contrast.equals("White & Black"))
            id = R.layout.preferences_simple_item_center01_wb;
        else if (contrast.equals("Black & Yellow"))
            id = R.layout.preferences_simple_item_center01_by;
        else if (contrast.equals("Yellow & Black"))
            id = R.layout.preferences_simple_item_center01_yb;
        return id;
    }

    /**
     * Same contrast lookup for layout 02, used for a disabled Done.
     */
    private int getPreferenceSimpleItemCenterResouce02()
    {
        int id = R.layout.preferences_simple_item_center02_bw;
        String contrast = AppUtils.getContrast(getContext());
        if (contrast.equals("Black & White"))
            id = R.layout.preferences_simple_item_center02_bw;
        else if (contrast.equals("White & Black"))
            id = R.layout.preferences_simple_item_center02_wb;
        else if (contrast.equals("Black & Yellow"))
            id = R.layout.preferences_simple_item_center02_by;
        else if (contrast.equals("Yellow & Black"))
            id = R.layout.preferences_simple_item_center02_yb;
        return id;
    }

    /**
     * Same contrast lookup for the plain item layout.
     */
    private int getPreferenceSimpleItemResouce01()
    {
        int id = R.layout.preferences_simple_item_bw;
        String contrast = AppUtils.getContrast(getContext());
        if (contrast.equals("Black & White"))
            id = R.layout.preferences_simple_item_bw;
        else if (contrast.equals("White & Black"))
            id = R.layout.preferences_simple_item_wb;
        else if (contrast.equals("Black & Yellow"))
            id = R.layout.preferences_simple_item_by;
        else if (contrast.equals("Yellow & Black"))
            id = R.layout.preferences_simple_item_yb;
        return id;
    }

    private int getPreferenceSimpleItemResouce02()
    {
        int id = R.layout.preferences_simple_item_bw2;
        String contrast = AppUtils.getContrast(getContext());
        if (contrast.equals("Black & White"))
            id = R.layout.preferences_simple_item_bw2;
        else if (contrast.equals("White & Black"))
            id = R.layout.preferences_simple_item_wb2;
        else if (contrast.equals("Black & Yellow"))
            id = R.layout.preferences_simple_item_by2;
        else if (contrast.equals("Yellow & Black"))
            id = R.layout.preferences_simple_item_yb2;
        return id;
    }
   // END FIELD_BARD_ACCOUNT_DONE


    private void RefreshScreen()
    {
        // Applies the plain item layout to all five account items, then re-evaluates Done.
        int id = getPreferenceSimpleItemResouce01();
        getUsernamePreference().setLayoutResource(id);
        getPasswordPreference().setLayoutResource(id);
        getDeviceIdPreference().setLayoutResource(id);
        getApiServerSelectionPreference().setLayoutResource(id);
        getApiServerItemPreference().setLayoutResource(id);
        setDoneVisibility();
    }

    /**
     * Handles a login outcome. Only the exact status "success" counts as success; any other status
     * clears the session credential.
     */
    public void LoginResult(Context context, String status, String message)
    {
        boolean success = false;
        if (status.equals("success"))
        {
            success = true;
            // Device authorization runs before the UI update. success stays true even if
            // authorization fails, and that case shows its own alert from authorizeDevice.
            authorizeDevice(context);
        }
        else // Credential of usernae and password is invalid
        {
            UserSession.setCredential(null);
        }

        try {
            // Prefers the live activity and falls back to the stored one. The progress bar shown
            // by doneAction is hidden. A missing bar or a null activity throws, and the exception
            // is ignored.
            Activity activity = getActivity();
            if (activity == null)
                activity = this.activity;
            ProgressBar pb = activity.findViewById(R.id.progressBar_settings);
            pb.setVisibility(View.GONE);
        }
        catch (Exception ignore)
        {
        }

        if (success) {
            // On success the current values become the confirmed baseline, so setDoneVisibility
            // disables Done. Example: after bob/p2 logs in, both pairs are equal.
            writeUsernameValue();
            writePasswordValue();
            oldUsernameValue = usernameValue;
            oldPasswordValue = passwordValue;
            setDoneVisibility();
            AppUtils.showPopupMessage(context, null, getString(R.string.Login_succeed), false);
        }
        else
        {
            // On failure the baseline is unchanged, so Done stays enabled while the edits differ.
            // The alert shows the status and the message on separate lines.
            setDoneVisibility();
            new AlertDialog.Builder(getActivity())
                    .setMessage(status + "\n" + message)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    }).create().show();
        }
    }

    private void authorizeDevice(Context context)
    {
        AuthorizeDeviceUtil deviceutil = new AuthorizeDeviceUtil(context);
        // Authorizes the device for the current username. On success it stores the username and
        // password with SecurityUtil and marks the app as logged in.
        boolean bSuccess = deviceutil.authorizeDevice(usernameValue);
        if (bSuccess == true) {
            SecurityUtil.storeUserCredentials(context, usernameValue, passwordValue);
            AppData.setUserLoggedIn(true);
        } else {
            // The failure alert uses the framework AlertDialog built on the given context, not the
            // androidx one used elsewhere here.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.Failed_to_authorize_device_from_BARD));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    public void checkRestoreBardAccount(Context context)
    {
        // Persists only an On-to-Off change relative to the loaded value. Example: loaded On and
        // now Off writes "Off". Loaded Off writes nothing, because the stored value is already
        // Off.
        if (oldApiServerSelectionValue.equalsIgnoreCase("On") && apiServerSelectionValue.equalsIgnoreCase("Off")) {
            writeApiServerSelectionValue();
        }
    }

    private void doneAction()
    {
        // Done is re-evaluated first, then the login request is sent, then the progress bar is
        // shown if the activity layout has one. LoginResult hides it again.
        setDoneVisibility();
        new RESTUserLoginHelper(activity).doLogin(usernameValue, passwordValue, this);
        ProgressBar pb = activity.findViewById(R.id.progressBar_settings);
        if (pb != null)
            pb.setVisibility(View.VISIBLE);
    }

    //
    // Broadcast receiver to receive the login response.
    //
    LoginResponseReceiver receiver = null;

    /**
     * Inner, non-static class so onReceive can call LoginResult on the fragment instance that
     * registered it. It reads the "status" and "message" string extras.
     */
    public class LoginResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            String message = intent.getStringExtra("message");
            LoginResult(context, status, message);
        }
    }

    private void registerLoginResponseReceiver() {
        if (receiver == null) {
            // Matches only intents whose action is this exact string. DEFAULT is added as the
            // filter's category.
            IntentFilter filter = new IntentFilter("gov.welbelio.nls.dtb.activity.LoginResponseReceiver");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new LoginResponseReceiver();
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterLoginResponseReceiver() {
        // Unregisters only if registered, then nulls the field so registerLoginResponseReceiver
        // can register again on the next resume.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
