/*
 * Builds the root settings screen from a preference XML chosen by the current contrast, and wires
 * its entries either to open a sub-screen through the hosting activity's callback or to open the
 * system accessibility settings. moveSettingsFragment swaps sub-screen fragments into
 * R.id.settings_screen on the parent fragment manager's back stack and counts pushes in
 * settingsStackCount; onBackPressed and onUnfocused unwind that stack. Those three methods also
 * set the shared static CURRENT_SCREEN_ID of SettingsFragment and HelpScreen and the action-bar
 * title for each screen. On the root screen an app-version label in the activity is shown, and
 * holding it about six seconds opens a prompt that turns on API server selection. A text-to-speech
 * engine lives from onStart to onStop and backs speakText when accessibility is off.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.Locale;

/**
 * The host context must implement SettingsFragment.ActivityCallback, because onAttach enforces
 * this by casting and every navigation and title change goes through that callback.
 */
public class SettingsRootFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    SettingsFragment.ActivityCallback mCallback;
    private static final String ARG_PARAM1 = "param1";
    Preference pref = null;
    private Dialog dialog;
    int numTimeClicked = 0;

    private LinearLayout verbosityLL;
    private LinearLayout speedLL;
    private RelativeLayout contrastBW_RL;
    private RelativeLayout contrastWB_RL;
    private RelativeLayout contrastBY_RL;
    private RelativeLayout contrastYB_RL;

    private LinearLayout toneLL;
    private LinearLayout beepLL;
    private RadioButton lowVerboRB;
    private RadioButton normalVerboRB;
    private RelativeLayout lowVerboRL;
    private RelativeLayout normalVerboRL;
    private RadioButton contrastBW_RB;
    private RadioButton contrastWB_RB;
    private RadioButton contrastBY_RB;
    private RadioButton contrastYB_RB;

    private int speed;
    private int tone;
    private String verbosityLevelValue;
    private String toneLevelValue;
    private String speedLevelValue;
    private String beepLevelValue;
    private String contrastLevelValue;
    private boolean isSpeed = false;
    private boolean isBeep = false;
    private TextToSpeech tts;
    /**
     * Number of sub-screen entries this fragment has pushed, where 0 means the root screen is
     * showing; for example opening Audio from the root makes it 1, and one back press returns it
     * to 0 and pops the "settings" entry.
     */
    int settingsStackCount = 0;
    /**
     * Captured in onCreateView, so showVersionText and the API server prompt work only after the
     * view has been created.
     */
    private Activity activity;
    private TextToSpeech mTextToSpeech;
    private TextView valueTV;
    private TextView mVersionText;
    /**
     * Holds the title of the screen the user is on, and moveSettingsFragment(0) compares it with
     * the root title to decide whether there is anything to unwind.
     */
    public String actionBarTitle = "Settings";
    /**
     * Bound to the looper of the thread that constructs the fragment, and the delayed prompt
     * runnable is posted here.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Posted by a long click on the version label and removed when the touch ends or is cancelled,
     * so it runs only if the press is held for the full delay.
     */
    Runnable mDelayRunnable = new Runnable() {
        @Override
        public void run() {
            performApplicationVersionAction();
        }
    };

    public SettingsRootFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment SettingsRootFragment.
     */
    public static SettingsRootFragment newInstance(String param1) {
        SettingsRootFragment fragment = new SettingsRootFragment();
        Bundle args = new Bundle();
        // Kept in the fragment arguments so the value survives the framework recreating the
        // fragment.
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The host activity is cached here and later used for finding the version label, reading
        // package info and building dialogs.
        activity = getActivity();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new engine is made on every start because onStop shuts it down, and onInit is called
        // back asynchronously once the engine is ready.
        tts = new TextToSpeech(activity, this);
        // Both fields point at the same engine, so speakText and onInit reach the instance created
        // here.
        mTextToSpeech = tts;

    }
    @Override
    public void onStop() {
        super.onStop();
        if(tts != null){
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

        // Registering here and unregistering in onPause keeps the listener active only while the
        // screen is in front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Reapplies the contrast-specific item layout, since the contrast may have changed while
        // another screen was showing.
        RefreshScreen();

        showVersionText();
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the callback fails here at once, instead of failing
            // later on the first navigation.
            mCallback = (SettingsFragment.ActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private long getVersionCode(PackageInfo info) {
        // getLongVersionCode combines versionCode and versionCodeMajor into one long.
        return info.getLongVersionCode();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        String contrast = AppUtils.getContrast(this.getContext());

        // Any contrast value not matched below keeps this black-and-white default.
        int xmlId = R.xml.preferences_bw;
        if (contrast.equals("Black & White")) {
            xmlId = R.xml.preferences_bw;
        } else if (contrast.equals("White & Black")) {
            xmlId = R.xml.preferences_wb;
        } else if (contrast.equals("Black & Yellow")) {
            xmlId = R.xml.preferences_by;
        } else if (contrast.equals("Yellow & Black")) {
            xmlId = R.xml.preferences_yb;
        }

        // This must run before the findPreference calls below, and all four keys must exist in
        // each contrast XML or the listener setup dereferences null.
        this.addPreferencesFromResource(xmlId);

        //Click Event on Audio setting Item
        pref = (Preference) findPreference("audio_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The title is recorded before navigating so that a later moveSettingsFragment(0)
                // sees a non-root title and unwinds the stack.
                actionBarTitle = getString(R.string.Audio_settings);
                // Position 1 matches the Audio branch of moveSettingsFragment's numbering, and
                // returning false leaves the click unconsumed.
                mCallback.moveSettingsFragment(1);
                return false;
            }
        });

        //Click Event on Braille setting Item
        pref = (Preference) findPreference("braille_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                actionBarTitle = getString(R.string.Braille_and_Display_settings);
                // Position 2 is the Braille and Display branch in moveSettingsFragment.
                mCallback.moveSettingsFragment(2);

                return false;
            }
        });

        //Click Event on Account setting Item
        pref = (Preference) findPreference("user_account_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                actionBarTitle = getString(R.string.User_account_settings);
                // Position 3 is the user account branch in moveSettingsFragment.
                mCallback.moveSettingsFragment(3);

                return false;
            }
        });

        //Click Event on Accessibility setting Item
        pref = (Preference) findPreference("accessibility");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the system accessibility settings as a separate activity, so neither the
                // settings back stack nor the title changes.
                Intent myIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(myIntent);
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }


    public void speakText(String text) {
        // The "beep_value" preference defaults to true, and when it is false nothing is spoken at
        // all.
        boolean beepVal = PreferenceConnector.readBoolean(this.getActivity(), "beep_value", true);
        if (beepVal) {
            // Use the Accessibility engine if on
            if(AppUtils.isAccessibilityEnabled(this.getActivity())){
                // With an accessibility service on, the text is announced through the view so the
                // screen reader speaks it instead of a second voice; getView() is null outside the
                // view's lifetime.
                View currentView = getView();
                currentView.announceForAccessibility(text);
            }else {
                if (mTextToSpeech != null) {
                    // Stopping the current utterance and speaking with QUEUE_FLUSH drops anything
                    // still queued, so only the newest text is heard.
                    if (mTextToSpeech.isSpeaking()) {
                        mTextToSpeech.stop();
                    }
                    // Speak utterance
                    queue_speak_B(text, TextToSpeech.QUEUE_FLUSH);
                }
            }
        }
    }
    @SuppressWarnings("deprecation")
    private void queue_speak_B(String text, int queue ) {
        // Uses the four-argument speak overload with no parameter bundle and no utterance id.
        mTextToSpeech.speak(text,queue,null,null);
    }

    @Override
    public void onInit(int status) { // initialization of TTS engine
        try {
            if (mTextToSpeech != null) {
                // Sets US English as the speaking language once the engine reports that
                // initialisation has finished.
                mTextToSpeech.setLanguage(Locale.US);
            }
        } catch (NullPointerException e) {
            // Logs through PlayFragment's logger, then shows the engine-failure message and exits
            // the app.
            PlayFragment.log.error("Failed to initialize tts engine." + " Exception: " + e.getMessage(), e);
            AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
        }
    }
    private void speakA(String text, int queue) {
        tts.speak(text, queue, null, null);
    }

    /**
     * Pops the settings back stack and returns to the settings root screen
     */
    public boolean onUnfocused() {
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {
            // An inclusive pop of the entry named "settings" removes the first sub-screen and
            // every entry pushed after it in one step.
            fragmentManager.popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // With all sub-screens gone, the counter, title, help id, item layouts and version
            // label are all restored to the root state.
            settingsStackCount = 0;
            mCallback.setActionbarTitle(getString(R.string.setting), TabsPagerAdapter.TabSettings);
            SettingsFragment.CURRENT_SCREEN_ID = "settings_help";
            RefreshScreen();
            showVersionText();
            return true;
        }
        return false;
    }


    /**
     * Called while back button is clicked to set up appropriate fragments
     */
    public boolean onBackPressed() {
        FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager != null) {

            // The count is decremented first, so a value of 0 or below means the screen being left
            // is the last sub-screen, or that the root was already showing.
            settingsStackCount--;

            if (settingsStackCount <= 0) {
                // True when the count was 1 and a sub-screen is really popped; when the count was
                // already 0 it becomes -1, and false tells the caller there was nothing to go back
                // to.
                boolean ret = (settingsStackCount >= 0);

                fragmentManager.popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // This clamps the count so a back press at the root cannot leave it negative.
                settingsStackCount = 0;
                // Set action bar title
                mCallback.setActionbarTitle(getString(R.string.setting), TabsPagerAdapter.TabSettings);
                // Refresh screen
                SettingsFragment.CURRENT_SCREEN_ID = "settings_help";
                HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;
                RefreshScreen();
                showVersionText();

                return ret;
            } else {
                // On a deeper screen only the top entry is popped, and the counter was already
                // decremented above.
                fragmentManager.popBackStack();

                return true;
            }
        }
        return false;
    }

    /**
     * Called by parent Activity to move between fragments for Settings
     * @param pos : -1 for Back button, 0 for the settings root, 1 for Audio settings, 2 for braille settings,
     *            3 for user account settings, 4 for BARD account settings, 5 for language preferences
     */
    public boolean moveSettingsFragment(int pos) {
        FragmentManager fragmentManager = getParentFragmentManager();
        boolean ret = false;

        if (fragmentManager != null) {
            String name = null;
            // Only the first push is named "settings", so an inclusive pop by that name unwinds
            // the whole chain while deeper entries stay unnamed.
            if (settingsStackCount == 0) {
                name = "settings";
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (pos == -1) {
                // Back navigation returns directly, so the transaction begun above is never
                // committed on this path.
                return onBackPressed();
            }
            if (pos == 0) {
                // Set action bar title
                mCallback.setActionbarTitle(getString(R.string.setting), TabsPagerAdapter.TabSettings);
                if (actionBarTitle.equals(getString(R.string.setting))) {
                    // Already at the root, so nothing changes and false is returned.
                    return false;
                } else {
                    // Set action bar title
                    actionBarTitle = getString(R.string.setting);
                    // Leaving a sub-screen for the root clears the whole stack through
                    // onUnfocused.
                    ret = onUnfocused();
                }
            } else {
                // The version label and its prompt are hidden and disabled while a sub-screen
                // covers the root.
                hideVersionText();
                // The back-stack entry and the replace below are in the same transaction, so one
                // pop reverses exactly this navigation.
                ft.addToBackStack(name);

                // The count goes up once per pushed screen; from the root to Audio it goes from 0
                // to 1, with that entry named "settings".
                settingsStackCount++;
                if (pos == 1) {
                    // Set action bar title
                    mCallback.setActionbarTitle(getString(R.string.Audio_settings), TabsPagerAdapter.TabSettings);
                    // Both static screen ids are set, so the help screen opens the page that
                    // matches this sub-screen.
                    SettingsFragment.CURRENT_SCREEN_ID = "audio_settings_help";
                    HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;
                    // Navigate to audio setting page
                    ft.replace(R.id.settings_screen, SettingsAudioFragment.newInstance(""));
                } else if (pos == 2) {
                    // Set action bar title
                    mCallback.setActionbarTitle(getString(R.string.Braille_and_Display_settings), TabsPagerAdapter.TabSettings);
                    SettingsFragment.CURRENT_SCREEN_ID = "braille_settings_help";
                    HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;

                    // Navigate to braille setting page

                    ft.replace(R.id.settings_screen, SettingsBrailleFragment.newInstance(""));
                } else if (pos == 3) {
                    // Set action bar title
                    mCallback.setActionbarTitle(getString(R.string.User_account_settings), TabsPagerAdapter.TabSettings);
                    SettingsFragment.CURRENT_SCREEN_ID = "user_account_settings_help";
                    HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;

                    // Navigate to user-account setting page
                    ft.replace(R.id.settings_screen, SettingsUserAccountFragment.newInstance(""));
                } else if (pos == 4) {
                    // Set action bar title
                    mCallback.setActionbarTitle(getString(R.string.BARD_account), TabsPagerAdapter.TabSettings);
                    // Position 4 is also reached from the API server prompt after its Enable
                    // button is pressed.
                    SettingsFragment.CURRENT_SCREEN_ID = "bard_account_settings_help";
                    HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;

                    // Navigate to BARD account setting page
                    ft.replace(R.id.settings_screen, SettingsBardAccountFragment.newInstance(""));
                } else if (pos == 5) {
                    // Set action bar title
                    mCallback.setActionbarTitle(getString(R.string.Language_preferences), TabsPagerAdapter.TabSettings);
                    SettingsFragment.CURRENT_SCREEN_ID = "language_preferences_settings_help";
                    HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;

                    // Navigate to language preferences page
                    ft.replace(R.id.settings_screen, SettingsLanguagePreferencesFragment.newInstance(""));
                }
            }

            // commit schedules the transaction to run asynchronously rather than applying it at
            // once.
            ft.commit();
            ret = true;

        }
        return ret;
    }
    private int getPreferenceSimpleItemResouce01() {
        // Uses the same contrast-to-resource mapping as onCreatePreferences, with black-and-white
        // as the fallback.
        int resource = R.layout.preferences_simple_item_bw;
        String contrast = AppUtils.getContrast(this.getContext());

        if (contrast.equals("Black & White")) {
            resource = R.layout.preferences_simple_item_bw;
        } else if (contrast.equals("White & Black")) {
            resource = R.layout.preferences_simple_item_wb;
        } else if (contrast.equals("Black & Yellow")) {
            resource = R.layout.preferences_simple_item_by;
        } else if (contrast.equals("Yellow & Black")) {
            resource = R.layout.preferences_simple_item_yb;
        }
        return resource;
    }
    private void RefreshScreen() {
        // The four keys read here are the same ones wired in onCreatePreferences, and a missing
        // key would make findPreference return null.
        int resource = getPreferenceSimpleItemResouce01();
        Preference pref01;
        pref01 = findPreference("audio_settings");
        pref01.setLayoutResource(resource);
        pref01 = findPreference("braille_settings");
        pref01.setLayoutResource(resource);
        pref01 = findPreference("user_account_settings");
        pref01.setLayoutResource(resource);
        pref01 = findPreference("accessibility");
        pref01.setLayoutResource(resource);

    }

    /**
     * Listener for the Shared Preference Change
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Called when the audio focus of the system is updated.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    // Total press time in milliseconds before the hidden API server prompt is shown
    private static final int SHOW_TOUCH_DELAY = 6000;
    private void showVersionText() {
        // The label is looked up in the activity's layout, not the fragment's, and if it is absent
        // nothing is shown or wired.
        mVersionText = activity.findViewById(R.id.app_version);
        if (mVersionText != null) {
            mVersionText.setVisibility(View.VISIBLE);
            mVersionText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing or cancelling the touch before the delay ends removes the
                        // pending prompt, so a short hold never opens it.
                        mHandler.removeCallbacks(mDelayRunnable);
                    }
                    return false;
                }
            });
            mVersionText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click fires only after the system long-press timeout, so the rest of
                    // the hold time is added here; with a 500 ms timeout the prompt is posted 5500
                    // ms later, for 6000 ms in total, and a negative value becomes 0.
                    int pressTime = SHOW_TOUCH_DELAY - ViewConfiguration.getLongPressTimeout();
                    // Removing any earlier post first keeps at most one pending prompt.
                    mHandler.removeCallbacks(mDelayRunnable);
                    mHandler.postDelayed(mDelayRunnable, (pressTime > 0)? pressTime : 0);
                    return false;
                }
            });

            try {
                // API 33 and later use the PackageInfoFlags overload, while older levels use the
                // int-flag overload.
                PackageInfo pkgInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0))
                        : getPackageInfoBeforeS(activity);

                long versionCode = getVersionCode(pkgInfo);
                // The label takes the form of the version name, " r" and the version code; for
                // example version name 2.1 with code 57 gives "2.1 r57".
                String version = pkgInfo.versionName + " r" + versionCode;
                mVersionText.setText(getString(R.string.BARDMobile_for_Android_) + version);
            } catch (PackageManager.NameNotFoundException ex) {
            }
        }
    }

    private PackageInfo getPackageInfoBeforeS(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
    }

    private void hideVersionText() {
        // Stays null if showVersionText never found the label, so there is nothing to hide.
        if (mVersionText == null) {
            return;
        }
        mVersionText.setVisibility(View.GONE);
        // Removing both listeners stops a hidden label from starting the delayed prompt.
        mVersionText.setOnTouchListener(null);
        mVersionText.setOnLongClickListener(null);
    }

    private void performApplicationVersionAction() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getString(R.string.Do_you_want_to_enable_API_server_selection_));
                // If enabled, back up the account, turn on API server selection and open the BARD account page
                builder.setPositiveButton(getString(R.string.Enable), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The BARD account is backed up before API server selection is switched on
                        // and the BARD account screen (position 4) is opened.
                        SecurityUtil.backupBardAccount(getContext());
                        PreferenceConnector.writeString(activity.getApplication(), "api_server_selection_value", "On");
                        actionBarTitle = getString(R.string.BARD_account);
                        mCallback.moveSettingsFragment(4);
                    }
                });
                // Cancel does nothing beyond the dialog's default dismissal, so the preference is
                // left unchanged.
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
                // Create and show settings prompt dialog
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
    }
}
