/*
 * Builds the user-account settings screen from a preference XML chosen by the current contrast
 * theme, shows the logged-in username and storage, and wires click handlers for the account,
 * language, reset, show-me, mobile-network download and restore-defaults entries. Choices made in
 * custom radio-button dialogs are written to shared preferences and mirrored into preference
 * summaries, and the show-me choice is also broadcast locally. The host activity must implement
 * SettingsFragment.ActivityCallback, which supplies the action bar title and switches between
 * settings screens. loadUserAccountSettings, run from onCreateView, finds rows by key, so it
 * relies on the hierarchy the base class builds through onCreatePreferences before that. Turning
 * on mobile-network downloads is persisted only once READ_PHONE_STATE is granted, through an
 * activity-result permission launcher, while reset stops playback, runs AppResetTask, rewrites
 * display defaults and returns to the login screen.
 */
package gov.welbelio.nls.dtb.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import gov.welbelio.nls.dtb.Constants;
import gov.welbelio.nls.dtb.CustomApplication;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.AppResetTask;
import gov.welbelio.nls.dtb.util.AppUtils;

/**
 * Implements several listener interfaces, but the shared-preference, audio-focus and TTS init
 * callbacks have empty bodies, so the work happens in onClick, the per-popup click handlers and
 * the permission launcher's callback.
 */
@SuppressLint("NewApi")
public class SettingsUserAccountFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        AudioManager.OnAudioFocusChangeListener,
        TextToSpeech.OnInitListener, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Key of the boolean shared preference behind the mobile-network download option, and also the
     * key of its preference row, so setDownloadOverMobileNetworkValue finds the row with this same
     * string; being static and non-final, it is shared by every instance.
     */
    private static String sDownloadOverMobileNetworkValue = "network";
    /**
     * Key under which the auto-lock choice is stored as the localized On or Off text through
     * PreferenceConnector, not as a boolean.
     */
    private static String sAutoLockDuringDownloadValue = "auto_lock_during_download_value";
 
    /**
     * Views of the network popup, reassigned every time openPopupDownloadOverMobileNetwork builds
     * a new dialog and null until the first build.
     */
    private RadioButton downloadOverMobileNetworkOn_RB, downloadOverMobileNetworkOff_RB;
    private RelativeLayout downloadOverMobileNetworkOn_RL, downloadOverMobileNetworkOff_RL;
    /**
     * Display text of the network option, either the localized On or Off string; the popup
     * compares it case-insensitively to choose which button starts checked.
     */
    private String downloadOverMobileNetworkValue;

    private RadioButton autoLockDuringDownloadOn_RB, autoLockDuringDownloadOff_RB;
    private RelativeLayout autoLockDuringDownloadOn_RL, autoLockDuringDownloadOff_RL;
    /**
     * Assigned only when a choice is clicked in the auto-lock popup, so it stays null until then.
     */
    private String autoLockDuringDownloadValue;

     
    /**
     * Views of the show-me popup, replaced by each call to openPopupShowMe and read by the click
     * handlers to move the check mark.
     */
    private RadioButton showMeAB_RB, showMeA_RB, showMeB_RB;
    private RelativeLayout showMeAB_RL, showMeA_RL, showMeB_RL;
    /**
     * Holds one of the literal strings "Both audio and braille", "Audio only" or "Braille only";
     * these exact strings are persisted under show_me_value and matched by setShowMeValue.
     */
    private String showMeValue;

    /**
     * Comma-separated list of four language-code slots, for example "en,es,," with the last two
     * empty.
     */
    private String languagePreferencesValue;
    /**
     * The popup currently open; each open-popup method replaces it, and every click handler
     * dismisses whichever one this holds.
     */
    private Dialog dialog;
    /**
     * Host activity captured in onCreateView and used as the Context for dialogs and preference
     * reads and writes.
     */
    private Activity activity;

    /**
     * Created in onStart and shut down in onStop, so speakA can use it only between those two
     * calls.
     */
    private TextToSpeech tts;
    /**
     * Host activity cast in onAttach; used to set the title and to move to other settings screens
     * by number.
     */
    SettingsFragment.ActivityCallback mCallback;

    /**
     * Argument key under which newInstance stores its parameter.
     */
    private static final String ARG_PARAM1 = "param1";

     
    /**
     * Stores param1 in the fragment's argument bundle, which the framework keeps across
     * re-creation; nothing shown here reads it back.
     */
    public static SettingsUserAccountFragment newInstance(String param1) {
        SettingsUserAccountFragment fragment = new SettingsUserAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the callback interface fails here at attach time,
            // with the ClassCastException rethrown carrying the context's text.
            mCallback = (SettingsFragment.ActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }

    }

     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base class inflates the preference list view; the activity must be captured before
        // loadUserAccountSettings, which uses it as its Context.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        activity = getActivity();

        loadUserAccountSettings();
        return view;
    }


    @Override
    public void onStart() {
        // For text to speech
        super.onStart();
        // A new engine is created on every start, with this fragment as the init listener, whose
        // onInit does nothing.
        tts = new TextToSpeech(activity, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Don't forget to shutdown tts!
        if (tts != null) {
            // Stops speech and releases the engine; the field keeps pointing at the released
            // engine until the next onStart replaces it.
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the listener is attached only while the
        // screen is in the foreground.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        mCallback.setActionbarTitle(getString(R.string.User_account_settings));

         
        // Both static ids are shared across settings screens; setting them on every resume lets
        // help show this screen's text after returning from another screen.
        SettingsFragment.CURRENT_SCREEN_ID = "user_account_settings_help";
        HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;
        // Reapplies the contrast-specific row layouts, so a contrast change made elsewhere shows
        // when this screen comes back.
        RefreshScreen();

    }

     
    @Override
    public void onPause() {
       // Unregistered before the superclass call, mirroring the order of registration in onResume.
       getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
       super.onPause();
    }
    

     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


     
    /**
     * Empty, so preference changes seen while resumed do not update this screen; summaries are set
     * directly by the click handlers instead.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
    
    /**
     * The inner braces are a plain statement block, not a condition, so the -1 start value is
     * always replaced by getLongVersionCode, which needs API 28 and is allowed by the class-level
     * NewApi suppression.
     */
    private long getVersionCode(PackageInfo pi){
        long versionCode = -1;

         {
            versionCode = pi.getLongVersionCode();
       }
        
        return versionCode;
    }
    
    /**
     * Scratch reference reused for each lookup in onCreatePreferences, so every listener must be
     * attached right after its own findPreference call.
     */
    Preference pref = null;
    int numTimeClicked = 0;

     
    /**
     * Set to true when a permission request is launched and back to false when its result arrives,
     * granted or not.
     */
    public boolean permissionFlg = false;

     
    /**
     * Each findPreference result below is used without a null check, so every key referenced here
     * and in RefreshScreen must exist in all four contrast XML variants.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {


        String contrast_string = AppUtils.getContrast(getContext());
        int addPreferencesFromResource_element = R.xml.preferences_user_account_bw;

        // Matching is exact and case-sensitive; for example "Yellow & Black" selects
        // preferences_user_account_yb, while any unmatched theme string keeps the black-and-white
        // default.
        if(contrast_string.equals("Black & White"))
            addPreferencesFromResource_element = R.xml.preferences_user_account_bw;
        else if(contrast_string.equals("White & Black"))
            addPreferencesFromResource_element = R.xml.preferences_user_account_wb;
        else if(contrast_string.equals("Black & Yellow"))
            addPreferencesFromResource_element = R.xml.preferences_user_account_by;
        else if(contrast_string.equals("Yellow & Black"))
            addPreferencesFromResource_element = R.xml.preferences_user_account_yb;

        addPreferencesFromResource(addPreferencesFromResource_element);


        pref = findPreference("application_username");
        // Username summary becomes empty when no user is logged in or the user has no username.
        UserInfo info = SecurityUtil.getLoggedInUser(getActivity().getApplicationContext());
        if(info != null && info.getUsername() != null)
            pref.setSummary(""+info.getUsername());
        else
            pref.setSummary("");


         
        // Returning false leaves the click unconsumed so the preference's own handling still runs
        // after asking the host for settings screen 4.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mCallback.moveSettingsFragment(4);
                return false;
            }
        });

        pref = findPreference("application_storage");
        // Storage summary is read once at creation and not refreshed on resume.
        pref.setSummary(AppUtils.getStorage());

        // Without READ_PHONE_STATE the stored network flag is forced to false on each creation, so
        // loadUserAccountSettings then shows Off; commit writes synchronously before continuing.
        if(ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(sDownloadOverMobileNetworkValue, false).commit(); //network default value false
        }

         

       pref = findPreference("application_reset");

       // Returns true to consume the click once the confirmation dialog is shown; the local dialog
       // here shadows the fragment's dialog field.
       pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
           @Override
           public boolean onPreferenceClick(Preference preference) {
               AlertDialog dialog = new AlertDialog.Builder(getActivity())
                       .setMessage(getString(R.string.Are_you_sure_you_want_to_reset_the_application_CrlfResetting_the_application_will_delete_all_BARD_dataCrlffrom_the_device_including_all_books_))
                       .setPositiveButton(getString(R.string.Continue), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {

                               // Stops the playing book first and waits 250 ms before reset
                               // begins; an interrupted wait is ignored and the reset goes on.
                               if(PlayFragment.isRunning()) {
                                   PlayFragment.stopPlayingBookId(PlayFragment.getPlayingBookId());
                                   try {
                                       Thread.sleep(250);
                                   } catch (Exception e) {
                                   }
                               }
                               try {
                                   Context context = getActivity().getApplicationContext();

                                   // The reset flag stays set for the whole sequence and is
                                   // cleared by the finally block on success, failure and
                                   // exception alike.
                                   AppData.setReset(true);

                                   try {
                                       Thread.sleep(1500);
                                   } catch (Exception e) {
                                   }


                                   // Storage is cleared and the defaults below are written
                                   // whatever code comes back, before the code is checked.
                                   AppResetTask task = new AppResetTask();
                                   String responseCode = task.executeGet();

                                   AppUtils.clearAppStoragePreference();

                                   // Writes the default display and playback settings, restoring
                                   // contrast to black-and-white and show-me to both audio and
                                   // braille.
                                   PreferenceConnector.writeString(activity, "automatic_start_playback_value", "Off");
                                   PreferenceConnector.writeString(activity, "automatic_five_sec_value", "Off");
                                   PreferenceConnector.writeString(activity, "contrast_value", "Black & White");
                                   PreferenceConnector.writeString(activity, "reflow_value", "Off");
                                   PreferenceConnector.writeInteger(activity, "display_length_value", Constants.DEFAULT_DISPLAY_LENGTH);
                                   PreferenceConnector.writeString(activity, "autoscroll_value", "Off");
                                   PreferenceConnector.writeInteger(activity, "time_per_line_value", Constants.DEFAULT_TIME_PER_LINE);
                                   PreferenceConnector.writeInteger(activity, "time_per_char_value", Constants.DEFAULT_TIME_PER_CHAR);
                                   PreferenceConnector.writeString(activity, "show_me_value", "Both audio and braille");

                                   // Also rewrites the language list and its summary, which needs
                                   // the fragment still attached for getString and getContext.
                                   setDefaultLanguagePreferences();

                                   // Any exception in this block, including a null response code,
                                   // ends the flow with the failure popup; the finally block still
                                   // clears the flag.
                                   if(responseCode.equals(AppResetTask.STATUS_SUCCESS)) {
                                       AppUtils.showPopupMessage(context, null, getString(R.string.Reset_successful_), false);

                                      // FLAG_ACTIVITY_NEW_TASK is required when starting from the
                                      // application context, and CLEAR_TASK removes the existing
                                      // activities so login becomes the only screen.
                                      Intent intent = new Intent(context, UserLoginActivity.class);
                                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                       context.startActivity(intent);

                                       // Finishes the host so the settings screens are gone after
                                       // reset.
                                       getActivity().finish();
                                   } else {
                                       AppUtils.showPopupMessage(context, null, getString(R.string.Reset_failed_), false);
                                   }
                                   // The return still runs the finally block, so the reset flag is
                                   // cleared on this path too.
                                   return;
                               } catch (Exception e) {
                                   AppUtils.showPopupMessage(getActivity(), null, getString(R.string.Reset_failed_), false);
                               } finally {
                                   AppData.setReset(false);
                               }
                           }
                       }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // do nothing
                           }
                }).create();
               dialog.show();


               return true;
           }
       });



         
        // Opens the show-me popup; the chosen value is persisted and broadcast from onClickShowMe.
        pref = findPreference("show_me");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performShowMeAction();
                return false;
            }
        });




        // Opens the On/Off popup for downloading over the mobile network.
        pref = findPreference("network");
         
         
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performDownloadOverMobileNetworkAction();
                return false;
            }
        });

         

        // Resets network, show-me and language settings in place without leaving the screen.
        pref = findPreference("restore_defaults");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                performRestoreDefaultsAction();
                return false;
            }
        });

         
        // Asks the host to switch to settings screen 5 instead of opening a popup here.
        pref = findPreference("language_preferences");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                mCallback.moveSettingsFragment(5);
                return false;
            }
        });


    }

     
    /**
     * Passes the caller's queue mode with no parameters or utterance id; valid only while the
     * engine exists between onStart and onStop.
     */
    private void speakA(String text, int queueMode) {
        tts.speak(text, queueMode, null, null);
    }

     
    /**
     * Registered as the click listener on the auto-lock popup views; handles show-me ids the same
     * way as onClickShowMe, then always forwards the view to onClickDownloadOverMobileNetwork,
     * whose switch reacts only to network popup ids.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.show_me_AB_RB:
            case R.id.show_me_AB_RL:
                showMeAB_RB.setChecked(true);
                showMeA_RB.setChecked(false);
                showMeB_RB.setChecked(false);
                showMeValue = "Both audio and braille";
                // Persisted before the summary update and broadcast, so receivers of the refresh
                // message read the new value.
                PreferenceConnector.writeString(activity, "show_me_value", showMeValue);
                setShowMeValue(showMeValue);
                getView().invalidate();
                dialog.dismiss();
                SendRefreshMessage("show_me", showMeValue);

                break;
            case R.id.show_me_A_RB:
            case R.id.show_me_A_RL:
                showMeAB_RB.setChecked(false);
                showMeA_RB.setChecked(true);
                showMeB_RB.setChecked(false);
                showMeValue = "Audio only";
                PreferenceConnector.writeString(activity, "show_me_value", showMeValue);
                setShowMeValue(showMeValue);
                getView().invalidate();
                dialog.dismiss();
                SendRefreshMessage("show_me", showMeValue);

                break;
            case R.id.show_me_B_RB:
            case R.id.show_me_B_RL:
                showMeAB_RB.setChecked(false);
                showMeA_RB.setChecked(false);
                showMeB_RB.setChecked(true);
                showMeValue = "Braille only";
                PreferenceConnector.writeString(activity, "show_me_value", showMeValue);
                setShowMeValue(showMeValue);
                getView().invalidate();
                dialog.dismiss();
                SendRefreshMessage("show_me", showMeValue);

                break;
            case R.id.show_me_cancel_btn:
                dialog.dismiss();
                break;
        }

        // Runs after the switch for every view, including show-me ids that have already dismissed
        // the dialog.
        onClickDownloadOverMobileNetwork(v);
    }


    /**
     * Returns true only if the permission is already granted; otherwise it marks a request as
     * pending, launches it and returns false, with the answer arriving later in
     * requestPermissionResult's callback.
     */
    private boolean checkPermission() {
        int checkPermissionResult = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE);

        if ( checkPermissionResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            permissionFlg = true;
            // Both branches of the rationale check launch the same request, so no explanation is
            // shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_PHONE_STATE)) {
                requestPermissionResult.launch(android.Manifest.permission.READ_PHONE_STATE);
            } else {
                requestPermissionResult.launch(android.Manifest.permission.READ_PHONE_STATE);
            }
        }
        return false;
    }

    /**
     * Registered during field initialization, which places it before the fragment is created, as
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> requestPermissionResult =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    // Writes the stored flag and summary to match the user's answer; for example a
                    // denial after choosing On turns the summary back to Off.
                    if (result) {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(sDownloadOverMobileNetworkValue, true).commit();
                        downloadOverMobileNetworkValue = getString(R.string.On);
                        setDownloadOverMobileNetworkValue(downloadOverMobileNetworkValue);
                        permissionFlg = false;
                    } else{
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(sDownloadOverMobileNetworkValue, false).commit();
                        downloadOverMobileNetworkValue = getString(R.string.Off);
                        setDownloadOverMobileNetworkValue(downloadOverMobileNetworkValue);
                        permissionFlg = false;
                    }
                }
            });

    // Restart this application
    public void AppRestart() {
        // Same playback stop and 250 ms wait as the reset flow before restarting.
        if(PlayFragment.isRunning()) {
            PlayFragment.stopPlayingBookId(PlayFragment.getPlayingBookId());
            try{Thread.sleep(250);}catch (Exception e){}
        }
        try {
            Context context = getActivity().getApplicationContext();

            AppData.setReset(true);


            // Any exception, including an interrupted sleep here, is only printed, and the restart
            // activity is then not started.
            Thread.sleep(1500);

            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts MainActivity as the only activity, and the host is
            // then finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(intent);

            getActivity().finish();
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

     
    private void performShowMeAction() {

        // Gets the localized title and builds the popup.
        String show_me_title = getString(R.string.Show_me);
        openPopupShowMe(show_me_title);
    }

    private void openPopupShowMe(String title) {
        // requestWindowFeature must be called before setContentView, which Android enforces by
        // throwing otherwise.
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.show_me_popup_darktheme);

        TextView title_TV = (TextView) dialog.findViewById(R.id.title_TV);
        title_TV.setText(title);

        showMeAB_RB = (RadioButton) dialog.findViewById(R.id.show_me_AB_RB);
        showMeA_RB = (RadioButton) dialog.findViewById(R.id.show_me_A_RB);
        showMeB_RB = (RadioButton) dialog.findViewById(R.id.show_me_B_RB);

        showMeAB_RB.setText(R.string.show_me_AB_text);
        showMeA_RB.setText(R.string.show_me_A_text);
        showMeB_RB.setText(R.string.show_me_B_text);

        // Matching ignores case; a stored value outside the three strings opens the popup with no
        // button checked.
        if (getShowMeValue().equalsIgnoreCase("Both audio and braille")) {
            showMeAB_RB.setChecked(true);
            showMeA_RB.setChecked(false);
            showMeB_RB.setChecked(false);

        } else if (getShowMeValue().equalsIgnoreCase("Audio only")) {
            showMeAB_RB.setChecked(false);
            showMeA_RB.setChecked(true);
            showMeB_RB.setChecked(false);

        } else if (getShowMeValue().equalsIgnoreCase("Braille only")) {
            showMeAB_RB.setChecked(false);
            showMeA_RB.setChecked(false);
            showMeB_RB.setChecked(true);

        }

        showMeAB_RL = (RelativeLayout) dialog.findViewById(R.id.show_me_AB_RL);
        showMeA_RL = (RelativeLayout) dialog.findViewById(R.id.show_me_A_RL);
        showMeB_RL = (RelativeLayout) dialog.findViewById(R.id.show_me_B_RL);

        TextView cancel_TV = (TextView) dialog.findViewById(R.id.show_me_cancel_btn);

        // Shown before the listeners are attached, which is fine because taps are handled on the
        // UI thread after this method returns.
        dialog.show();

         
        // One listener serves the rows and the radio buttons, so tapping anywhere on a row selects
        // that choice.
        View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View v) {
                onClickShowMe(v);
            }
        };

        cancel_TV.setOnClickListener(clickListener);
        showMeAB_RL.setOnClickListener(clickListener);
        showMeA_RL.setOnClickListener(clickListener);
        showMeB_RL.setOnClickListener(clickListener);

        showMeAB_RB.setOnClickListener(clickListener);
        showMeA_RB.setOnClickListener(clickListener);
        showMeB_RB.setOnClickListener(clickListener);

    }

     
    /**
     * Each choice moves the check mark, persists the literal value, updates the summary, dismisses
     * the popup and broadcasts the change under reason "show_me"; cancel only dismisses.
     */
    public void onClickShowMe(View v) {

        switch (v.getId()) {
            case R.id.show_me_AB_RB:
            case R.id.show_me_AB_RL:
                showMeAB_RB.setChecked(true);
                showMeA_RB.setChecked(false);
                showMeB_RB.setChecked(false);
                showMeValue = "Both audio and braille";
                PreferenceConnector.writeString(activity, "show_me_value", showMeValue);
                setShowMeValue(showMeValue);
                getView().invalidate();
                dialog.dismiss();
                // Sent after the write, so a receiver reading show_me_value sees the new value.
                SendRefreshMessage("show_me", showMeValue);

                break;
            case R.id.show_me_A_RB:
            case R.id.show_me_A_RL:
                showMeAB_RB.setChecked(false);
                showMeA_RB.setChecked(true);
                showMeB_RB.setChecked(false);
                showMeValue = "Audio only";
                PreferenceConnector.writeString(activity, "show_me_value", showMeValue);
                setShowMeValue(showMeValue);
                getView().invalidate();
                dialog.dismiss();
                SendRefreshMessage("show_me", showMeValue);

                break;
            case R.id.show_me_B_RB:
            case R.id.show_me_B_RL:
                showMeAB_RB.setChecked(false);
                showMeA_RB.setChecked(false);
                showMeB_RB.setChecked(true);
                showMeValue = "Braille only";
                PreferenceConnector.writeString(activity, "show_me_value", showMeValue);
                setShowMeValue(showMeValue);
                getView().invalidate();
                dialog.dismiss();
                SendRefreshMessage("show_me", showMeValue);

                break;
            case R.id.show_me_cancel_btn:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Returns the value loaded in loadUserAccountSettings or last chosen in the popup.
     */
    private String getShowMeValue() {
        return showMeValue;
    }
     
    /**
     * Maps the stored value to its localized summary text by exact, case-sensitive match; any
     * other value leaves the summary unchanged.
     */
    private void setShowMeValue(String value) {

        Preference pref = findPreference("show_me");

        if(value.equals("Both audio and braille")) {
            pref.setSummary("" + getString(R.string.show_me_AB_text));
        } else if(value.equals("Audio only")) {
            pref.setSummary("" + getString(R.string.show_me_A_text));
        } else if(value.equals("Braille only")) {
            pref.setSummary("" + getString(R.string.show_me_B_text));
        }
    }


     
    /**
     * Fills summaries from storage; it runs from onCreateView and needs both the activity field
     * and the preference rows already set up.
     */
    void loadUserAccountSettings() {
         
        // Defaults to both audio and braille when nothing has been stored yet.
        showMeValue = PreferenceConnector.readString(activity, "show_me_value", "Both audio and braille");
         
        setShowMeValue(showMeValue);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

         
        // An unset flag reads as false and shows Off.
        if (sp.getBoolean(sDownloadOverMobileNetworkValue, false)) {
            downloadOverMobileNetworkValue = getString(R.string.On);
        } else {
            downloadOverMobileNetworkValue = getString(R.string.Off);
        }
        setDownloadOverMobileNetworkValue(downloadOverMobileNetworkValue);

         
        // Defaults to the four-slot list "en,es,," when nothing has been stored.
        languagePreferencesValue = PreferenceConnector.readString(activity, "language_preferences_value", "en,es,,");
        setLanguagePreferencesValue(languagePreferencesValue);

    } // end of loadUserAccountSettings()

     
    private void setDownloadOverMobileNetworkValue(String value) {
        // The preference row key equals the shared-preference key, so this updates the "network"
        // row.
        Preference pref = findPreference(sDownloadOverMobileNetworkValue);
        pref.setSummary("" + value);

         
    }

    private String getDownloadOverMobileNetworkValue() {
        return downloadOverMobileNetworkValue;
    }

     
    /**
     * Gets the localized title and builds the On/Off popup.
     */
    private void performDownloadOverMobileNetworkAction() {

        String network_title = getString(R.string.network_title);
        openPopupDownloadOverMobileNetwork(network_title);

    }

    private void openPopupDownloadOverMobileNetwork(String title) {
         
        // Reuses the generic preferences popup layout, where value1 stands for On and value2 for
        // Off.
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView title_TV = (TextView) dialog.findViewById(R.id.title_TV);
        title_TV.setText(title);

        downloadOverMobileNetworkOn_RB = (RadioButton) dialog.findViewById(R.id.value1_RB);     //On
        downloadOverMobileNetworkOff_RB = (RadioButton) dialog.findViewById(R.id.value2_RB);    //Off

         
        downloadOverMobileNetworkOn_RB.setText(R.string.On);
        downloadOverMobileNetworkOff_RB.setText(R.string.Off);

        // Compared with the localized On and Off strings, so the stored display text must be in
        // the same language as the current resources.
        if (getDownloadOverMobileNetworkValue().equalsIgnoreCase(getString(R.string.On))) {
            downloadOverMobileNetworkOn_RB.setChecked(true);
            downloadOverMobileNetworkOff_RB.setChecked(false);

        } else if (getDownloadOverMobileNetworkValue().equalsIgnoreCase(getString(R.string.Off))) {
            downloadOverMobileNetworkOn_RB.setChecked(false);
            downloadOverMobileNetworkOff_RB.setChecked(true);

        }

        downloadOverMobileNetworkOn_RL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        downloadOverMobileNetworkOff_RL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);

        TextView cancel_TV = (TextView) dialog.findViewById(R.id.cancel_TV);

        dialog.show();

         
        // Rows and radio buttons share one listener so a tap anywhere on a row picks that value.
        View.OnClickListener clickListener = new View.OnClickListener() {

            public void onClick(View v) {
                onClickDownloadOverMobileNetwork(v);
            }
        };

        cancel_TV.setOnClickListener(clickListener);
        downloadOverMobileNetworkOn_RL.setOnClickListener(clickListener);
        downloadOverMobileNetworkOff_RL.setOnClickListener(clickListener);
        downloadOverMobileNetworkOn_RB.setOnClickListener(clickListener);
        downloadOverMobileNetworkOff_RB.setOnClickListener(clickListener);

    }

     
    /**
     * Choosing On checks the button and shows On at once, but stores true only when the permission
     * is already granted; otherwise the permission callback later stores the answer and rewrites
     * the summary.
     */
    public void onClickDownloadOverMobileNetwork(View v) {

        switch (v.getId()) {
            case R.id.value1_RB:
            case R.id.value1_RL:
                downloadOverMobileNetworkOn_RB.setChecked(true);
                downloadOverMobileNetworkOff_RB.setChecked(false);
                downloadOverMobileNetworkValue = getString(R.string.On);
                if(checkPermission()) {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(sDownloadOverMobileNetworkValue, true).commit();
                }
                setDownloadOverMobileNetworkValue(downloadOverMobileNetworkValue);
                 
                getView().invalidate();
                dialog.dismiss();
                break;
            case R.id.value2_RB:
            case R.id.value2_RL:
                downloadOverMobileNetworkOn_RB.setChecked(false);
                downloadOverMobileNetworkOff_RB.setChecked(true);
                downloadOverMobileNetworkValue = getString(R.string.Off);
                // Choosing Off needs no permission, so false is stored at once.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(sDownloadOverMobileNetworkValue, false).commit();
                setDownloadOverMobileNetworkValue(downloadOverMobileNetworkValue);
                 
                getView().invalidate();
                dialog.dismiss();
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }

     
    /**
     * Writes the summary of the row keyed "Auto_lock_during_download_settings".
     */
    private void setAutoLockDuringDownloadValue(String value) {
        Preference pref = findPreference("Auto_lock_during_download_settings");
        pref.setSummary("" + value);

         
    }

    private String getAutoLockDuringDownloadValue() {
        return autoLockDuringDownloadValue;
    }

     
    private void performAutoLockDuringDownloadAction() {

        // Gets the localized auto-lock title and builds its popup.
        String auto_lock_title = getString(R.string.Auto_lock_during_download);
        openPopupAutoLockDuringDownload(auto_lock_title);

    }

    @SuppressLint("NewApi")
    private void openPopupAutoLockDuringDownload(String title) {
        // Title feature must be removed before setContentView is called.
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
         
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.auto_lock_during_download_popup);
        TextView tv_on = (TextView) dialog.findViewById(R.id.autoLockDuringDownloadOn_TV);
        tv_on.setText(R.string.On);

        TextView tv_off = (TextView) dialog.findViewById(R.id.autoLockDuringDownloadOff_TV);
        tv_off.setText(R.string.Off);

        TextView title_TV = (TextView) dialog.findViewById(R.id.title_TV);
        title_TV.setText(title);

        autoLockDuringDownloadOn_RB = (RadioButton) dialog.findViewById(R.id.autoLockDuringDownloadOn_RB);     //On
        autoLockDuringDownloadOff_RB = (RadioButton) dialog.findViewById(R.id.autoLockDuringDownloadOff_RB);    //Off

        if (getAutoLockDuringDownloadValue().equalsIgnoreCase(getString(R.string.On))) {
            autoLockDuringDownloadOn_RB.setChecked(true);
            autoLockDuringDownloadOff_RB.setChecked(false);

        } else if (getAutoLockDuringDownloadValue().equalsIgnoreCase(getString(R.string.Off))) {
            autoLockDuringDownloadOn_RB.setChecked(false);
            autoLockDuringDownloadOff_RB.setChecked(true);

        }

        autoLockDuringDownloadOn_RL = (RelativeLayout) dialog.findViewById(R.id.autoLockDuringDownloadOn_RL);
        autoLockDuringDownloadOff_RL = (RelativeLayout) dialog.findViewById(R.id.autoLockDuringDownloadOff_RL);

        TextView cancel_TV = (TextView) dialog.findViewById(R.id.autoLockDuringDownload_cancel_TV);

        dialog.show();

        // Unlike the other popups, these views use this fragment as listener, so taps go to
        // onClick rather than onClickAutoLockDuringDownload.
        cancel_TV.setOnClickListener(this);
        autoLockDuringDownloadOn_RL.setOnClickListener(this);
        autoLockDuringDownloadOff_RL.setOnClickListener(this);
        autoLockDuringDownloadOn_RB.setOnClickListener(this);
        autoLockDuringDownloadOff_RB.setOnClickListener(this);
    }

     
    /**
     * Stores the localized On or Off text as a string, updates the summary and dismisses; cancel
     * only dismisses.
     */
    public void onClickAutoLockDuringDownload(View v) {

        switch (v.getId()) {
            case R.id.autoLockDuringDownloadOn_RB:
            case R.id.autoLockDuringDownloadOn_RL:
                autoLockDuringDownloadOn_RB.setChecked(true);
                autoLockDuringDownloadOff_RB.setChecked(false);
                autoLockDuringDownloadValue = getString(R.string.On);
                PreferenceConnector.writeString(activity, sAutoLockDuringDownloadValue, autoLockDuringDownloadValue);
                setAutoLockDuringDownloadValue(autoLockDuringDownloadValue);
                 
                getView().invalidate();
                dialog.dismiss();
                break;
            case R.id.autoLockDuringDownloadOff_RB:
            case R.id.autoLockDuringDownloadOff_RL:
                autoLockDuringDownloadOn_RB.setChecked(false);
                autoLockDuringDownloadOff_RB.setChecked(true);
                autoLockDuringDownloadValue = getString(R.string.Off);
                PreferenceConnector.writeString(activity, sAutoLockDuringDownloadValue, autoLockDuringDownloadValue);
                setAutoLockDuringDownloadValue(autoLockDuringDownloadValue);
                 
                getView().invalidate();
                dialog.dismiss();
                break;

            case R.id.autoLockDuringDownload_cancel_TV:
                dialog.dismiss();
                break;
        }
    }



     
    private void performRestoreDefaultsAction() {
        // Restores network off without checking permission, since off needs none.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(sDownloadOverMobileNetworkValue, false).commit();; //network default value false
        downloadOverMobileNetworkValue = getString(R.string.Off);
        setDownloadOverMobileNetworkValue(downloadOverMobileNetworkValue);


        // Writes and shows the default show-me value but sends no refresh broadcast, unlike a
        // choice made in the popup.
        showMeValue = "Both audio and braille";
        PreferenceConnector.writeString(activity, "show_me_value", showMeValue);
        setShowMeValue(showMeValue);


        // Recomputes the language list with the device's first language first.
        setDefaultLanguagePreferences();

    }

    /**
     * Maps the contrast theme to a centered row layout with the same exact-match rules as
     * onCreatePreferences, defaulting to the black-and-white variant.
     */
    private int getPreferenceSimpleItemCenterResouce01(){
        String contrast_string = AppUtils.getContrast(getContext());
        int addPreferencesFromResource_element = R.layout.preferences_simple_item_center01_bw;

        if(contrast_string.equals("Black & White"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center01_bw;
        else if(contrast_string.equals("White & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center01_wb;
        else if(contrast_string.equals("Black & Yellow"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center01_by;
        else if(contrast_string.equals("Yellow & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center01_yb;

        return addPreferencesFromResource_element;
    }

    /**
     * Second centered variant, chosen the same way with the black-and-white layout as default.
     */
    private int getPreferenceSimpleItemCenterResouce02(){
        String contrast_string = AppUtils.getContrast(getContext());
        int addPreferencesFromResource_element = R.layout.preferences_simple_item_center02_bw;

        if(contrast_string.equals("Black & White"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center02_bw;
        else if(contrast_string.equals("White & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center02_wb;
        else if(contrast_string.equals("Black & Yellow"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center02_by;
        else if(contrast_string.equals("Yellow & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_center02_yb;

        return addPreferencesFromResource_element;
    }

    /**
     * Plain row layout per contrast theme, defaulting to black-and-white.
     */
    private int getPreferenceSimpleItemResouce01(){
        String contrast_string = AppUtils.getContrast(getContext());
        int addPreferencesFromResource_element = R.layout.preferences_simple_item_bw;

        if(contrast_string.equals("Black & White"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_bw;
        else if(contrast_string.equals("White & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_wb;
        else if(contrast_string.equals("Black & Yellow"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_by;
        else if(contrast_string.equals("Yellow & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_yb;

        return addPreferencesFromResource_element;
    }

    /**
     * Second plain row variant per contrast theme, defaulting to black-and-white.
     */
    private int getPreferenceSimpleItemResouce02(){
        String contrast_string = AppUtils.getContrast(getContext());
        int addPreferencesFromResource_element = R.layout.preferences_simple_item_bw2;

        if(contrast_string.equals("Black & White"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_bw2;
        else if(contrast_string.equals("White & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_wb2;
        else if(contrast_string.equals("Black & Yellow"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_by2;
        else if(contrast_string.equals("Yellow & Black"))
            addPreferencesFromResource_element = R.layout.preferences_simple_item_yb2;

        return addPreferencesFromResource_element;
    }

    /**
     * Gives every row the plain themed layout except restore_defaults, which gets the centered
     * one; each key must exist or findPreference returns null.
     */
    private void RefreshScreen(){

        int listRowResource01 = getPreferenceSimpleItemResouce01();
        int listRowResource01Center = getPreferenceSimpleItemCenterResouce01();

        findPreference("application_username").setLayoutResource(listRowResource01);
        findPreference("network").setLayoutResource(listRowResource01);
        findPreference("show_me").setLayoutResource(listRowResource01);

        findPreference("language_preferences").setLayoutResource(listRowResource01);
        findPreference("application_storage").setLayoutResource(listRowResource01);
        findPreference("application_reset").setLayoutResource(listRowResource01);

        findPreference("restore_defaults").setLayoutResource(listRowResource01Center);


    }

    /**
     * Action "setting-update-broadcasted-message" carries the setting key in "reason" and the
     * value in an extra named by that key, for example reason "show_me" with show_me = "Audio
     * only".
     */
    private void SendRefreshMessage(String reason, String refreshScreenType ) {

        Intent intent = new Intent("setting-update-broadcasted-message");
        intent.putExtra("reason", reason);
        intent.putExtra(reason, refreshScreenType);

         
        // LocalBroadcastManager delivers only within this process, to receivers registered for
        // this action.
        LocalBroadcastManager.getInstance(CustomApplication.getContext()).sendBroadcast(intent);
    }

     
    /**
     * Returns the list as last loaded or recomputed.
     */
    private String getLanguagePreferencesValue() {
        return languagePreferencesValue;
    }

    /**
     * Builds the summary from the field rather than the argument; callers pass the field's own
     * value. Java's split drops trailing empty strings, so "en,es,," gives two parts and the
     * summary reads the first language plus " +1".
     */
    private void setLanguagePreferencesValue(String value) {
        String[] strArray = getLanguagePreferencesValue().split(",");
        String firstLanguageStr = getString(R.string.FirstLanguage);
        String summaryStr = firstLanguageStr;
        if (strArray.length > 1) {
            summaryStr += " +" + (strArray.length - 1);
        }
        Preference pref = findPreference("language_preferences");
        pref.setSummary(summaryStr);
    }

    /**
     * Puts the device's first-language code in slot 0 and copies "en" and "es" after it, skipping
     * one that equals that code ignoring case.
     */
    public void setDefaultLanguagePreferences() {
        String[] newStrArray = {"", "", "", ""};
        // Split yields only ["en","es"] because trailing empties are dropped, so at most two items
        // are copied and the write index never exceeds 3.
        String[] strArray = "en,es,,".split(",");
        String firstLanguageCodeStr = getString(R.string.FirstLanguageCode);

        // Don't duplicate the first language in the language used for the books.
        newStrArray[0] = firstLanguageCodeStr;

        int newElementReplacementIndex = 1;
        for (int i = 0; i < strArray.length; i++) {
            if (!strArray[i].equalsIgnoreCase(firstLanguageCodeStr)) {
                newStrArray[newElementReplacementIndex++] = strArray[i];
            }
        }
        // For example first code "es" gives "es,en,,", and first code "fr" gives "fr,en,es,".
        languagePreferencesValue = newStrArray[0] + "," + newStrArray[1] + "," + newStrArray[2] + "," + newStrArray[3];
        PreferenceConnector.writeString(getContext(), "language_preferences_value", languagePreferencesValue);
        setLanguagePreferencesValue(languagePreferencesValue);
        // Clears the language fragment's static list, so it does not keep entries from before the
        // reset.
        SettingsLanguagePreferencesFragment.mLanguageList = null;
    }

    /**
     * Empty, so speech is attempted without waiting for or checking the engine's init status.
     */
    @Override
    public void onInit(int status) {

    }

    /**
     * Empty; audio focus changes are ignored by this screen.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }
}
