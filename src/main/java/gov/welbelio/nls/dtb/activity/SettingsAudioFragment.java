/*
 * Shows the audio settings screen as a preference list and edits each setting through a small
 * custom dialog rather than the built-in preference editors. On creation it picks a preference XML
 * by the current contrast theme and attaches a click listener to each entry. loadAudioSettings
 * then reads stored values through PreferenceConnector into cached fields and preference
 * summaries. Each dialog writes the chosen value back through PreferenceConnector at once, updates
 * the cached field and summary, and dismisses the one shared dialog field. Speed and tone steps
 * are confirmed with BeepPlayer beeps and spoken through a TextToSpeech engine that lives from
 * onStart to onStop.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;

import java.util.Locale;

/**
 * The fragment itself handles the speed/tone dialog clicks as a View.OnClickListener and learns
 * when the speech engine is ready as a TextToSpeech.OnInitListener; its shared-preference and
 * audio-focus callbacks have empty bodies.
 */
public class SettingsAudioFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Bundle key under which newInstance stores its single string argument.
     */
    private static final String ARG_PARAM1 = "param1";
    /**
     * Host activity captured in onCreateView and used as the Context for every PreferenceConnector
     * read and write and for every dialog, so it must be set before loadAudioSettings runs.
     */
    private Activity activity;
    /**
     * Scratch reference, reassigned to each preference in turn while onCreatePreferences attaches
     * click listeners.
     */
    Preference pref = null;
    /**
     * The one dialog currently open; each popup method replaces it and each click handler
     * dismisses whatever it holds, so only the most recently opened popup can be closed through
     * it.
     */
    private Dialog dialog;
    int numTimeClicked = 0;
    /**
     * Copy of tts taken in onInit; speakText uses this one, while speakText1 speaks through tts
     * directly.
     */
    private TextToSpeech mTextToSpeech;
    /**
     * Chooses what the shared low/high popup and onClick act on: true for speed, false for tone.
     * performSpeedAction or performToneAction sets it just before the popup opens.
     */
    private boolean isSpeed = false;
    /**
     * Chooses whether the shared two-option popup edits the silence-beeps setting (true) or
     * verbosity (false).
     */
    private boolean isBeep = false;
    /**
     * Speed in percent; onClick keeps it between 50 and 300 in steps of 25, and 100 is treated as
     * normal.
     */
    private int speed;
    /**
     * Tone offset; onClick keeps it between -10 and 10 in steps of 1, and 0 is treated as normal.
     */
    private int tone;
    /**
     * Summary texts last shown for speed (with a trailing percent sign) and tone; openPopup reads
     * them to fill its value label.
     */
    private String speedLevelValue, toneLevelValue;
    /**
     * Value label inside the open speed/tone popup, reassigned by each openPopup call and
     * rewritten on every step.
     */
    private TextView valueTV;
    /**
     * Localized On/Off text shown for verbosity; On stands for the stored value "Normal" and Off
     * for "Low".
     */
    private String verbosityLevelValue;
    /**
     * Localized On/Off text shown for the silence-beeps setting; it is the inverse of the stored
     * beep_value flag, so a stored true shows Off.
     */
    private String beepLevelValue;

    /**
     * Engine built in onStart with this fragment as its init listener and shut down in onStop, so
     * a new instance exists for each start.
     */
    private TextToSpeech tts;

    /**
     * Cached stored strings for the five two-choice playback settings; the first four hold "On" or
     * "Off", and skippableValue holds "Skip" or "Play".
     */
    private String automaticStartPlaybackValue;
    private String automaticFiveSecLevelValue;
    private String backgroundPlaybackValue;
    private String autoLockDuringValue;
    private String skippableValue;

    /**
     * Views of each setting's two-option popup. They are looked up again by the ids value1 and
     * value2 every time that popup opens; value1 is the On (or Skip) choice and value2 the Off (or
     * Play) choice.
     */
    private RelativeLayout automaticStartPlaybackOn_RL;
    private RelativeLayout automaticStartPlaybackOff_RL;
    private RadioButton automaticStartPlaybackOn_RB;
    private RadioButton automaticStartPlaybackOff_RB;



    private RelativeLayout automaticFiveSecOnRL;
    private RelativeLayout automaticFiveSecOffRL;
    private RadioButton automaticFiveSecOnRB;
    private RadioButton automaticFiveSecOffRB;

    private RelativeLayout backgroundPlaybackOn_RL;
    private RelativeLayout backgroundPlaybackOff_RL;
    private RadioButton backgroundPlaybackOn_RB;
    private RadioButton backgroundPlaybackOff_RB;


    private RelativeLayout autoLockDuringOn_RL;
    private RelativeLayout autoLockDuringOff_RL;
    private RadioButton autoLockDuringOn_RB;
    private RadioButton autoLockDuringOff_RB;

    private RelativeLayout skippableOn_RL;
    private RelativeLayout skippableOff_RL;
    private RadioButton skippableOn_RB;
    private RadioButton skippableOff_RB;

    /**
     * Shared by the verbosity and beep popups: normal maps to value1 (On) and low to value2 (Off).
     */
    private RelativeLayout lowVerboRL;
    private RelativeLayout normalVerboRL;
    private RadioButton lowVerboRB;
    private RadioButton normalVerboRB;
    /**
     * Plays the single, dull and double confirmation beeps; created once in onCreateView and kept
     * when the view is recreated.
     */
    private BeepPlayer mBeepPlayer;
    /**
     * Android recreates fragments through a public no-argument constructor, so arguments travel
     * through newInstance instead.
     */
    public SettingsAudioFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with param1 stored in its arguments under ARG_PARAM1.
     */
    public static SettingsAudioFragment newInstance(String param1) {
        SettingsAudioFragment fragment = new SettingsAudioFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets PreferenceFragmentCompat build the list view, then fills the summaries from storage.
     * The preferences already exist at this point because onCreatePreferences runs during
     * onCreate. activity is assigned first because loadAudioSettings reads PreferenceConnector
     * through it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        activity = getActivity();

        // The null guard makes a recreated view reuse the existing beep player instead of building
        // a second one.
        if(mBeepPlayer==null)
            mBeepPlayer = new BeepPlayer(getContext(), R.raw.beep, R.raw.beep_dull, R.raw.double_beep);

        loadAudioSettings();

        return view;
    }


    /**
     * Builds a fresh engine on each start because onStop shuts the previous one down; nothing can
     * be spoken until onInit has been called for it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Prepare TTS engine as soon as the fragment is started
        tts = new TextToSpeech(activity, this);
    }

    /**
     * Stops any speech in progress and releases the engine; the fragment stays silent until the
     * next onStart builds another one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    /**
     * Listens for preference changes only while resumed; onPause removes the registration, so each
     * register is paired with one unregister.
     */
    @Override
    public void onResume() {

        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // RefreshScreen has an empty body, so resuming shows whatever loadAudioSettings or the
        // last dialog put in the summaries.
        RefreshScreen();

    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no change callback reaches a fragment that is
        // pausing.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void RefreshScreen() {
    }

    /**
     * Returns the full long version code; PackageInfo.getLongVersionCode exists from API level 28.
     */
    private long getVersionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }

    /**
     * Picks the preference XML that matches the contrast theme and falls back to the
     * black-and-white one when the theme text matches none of the four names. Example: "Yellow &
     * Black" loads preferences_audio_yb, while an unknown theme loads preferences_audio_bw.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        int resource = R.xml.preferences_audio_bw;
        String contrasetValue = AppUtils.getContrast(getContext());
        if (contrasetValue.equals("Black & White")) {
            resource = R.xml.preferences_audio_bw;
        } else if (contrasetValue.equals("White & Black")) {
            resource = R.xml.preferences_audio_wb;
        } else if (contrasetValue.equals("Black & Yellow")) {
            resource = R.xml.preferences_audio_by;
        } else if (contrasetValue.equals("Yellow & Black")) {
            resource = R.xml.preferences_audio_yb;
        }

        addPreferencesFromResource(resource);

        // Each key looked up below must exist in all four XML resources, because the result of
        // findPreference is used without a null check. Every listener returns false, so the click
        // is not reported as handled.
        pref = findPreference("Speed_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                performSpeedAction();


                return false;
            }
        });

        pref = findPreference("Tone_settings");


        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performToneAction();
                return false;
            }
        });
        pref = findPreference("automatic_start_playback_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performAutomaticStartPlaybackAction();
                return false;
            }
        });


        pref = findPreference("Automatic_five_sec_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performAutomaticFiveSecAction();
                return false;
            }
        });

        pref = findPreference("Background_Playback_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performBackgroundPlaybackAction();
                return false;
            }
        });



        pref = findPreference("Auto_lock_during_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performAutolockDuringAction();
                return false;
            }
        });

        pref = findPreference("Skippable_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performSkippableAction();
                return false;
            }
        });




        pref = findPreference("Verbosity_settings");


        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performVerbosityAction();
                return false;
            }
        });


        pref = findPreference("beep_settings");


        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                performBeepAction();
                return false;
            }
        });


        // Restoring defaults takes effect immediately, with no confirmation dialog.
        pref = findPreference("restore_defaults");

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                performRestoreDefaultsAction();
                return false;
            }
        });
    }



    /**
     * Handles the three controls of the speed/tone popup, and isSpeed decides which value a step
     * changes. An accepted step updates the label, persists the value, updates the summary and
     * announces it. At a limit, the limit check runs before the range check on the same value, so
     * the step only gives a double beep and speaks the limit message.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.decreaseIV) {

            if (isSpeed) {

                // At the lower bound of 50 the next check fails, so only the warning is given and
                // nothing changes.
                if (speed == 50) {

                    playDoubleBeep();
                    speakText1(getString(R.string.Speed_is_set_to_minimum), true);
                }

                // Example: speed 75 becomes 50 and is announced as decreased to 50% with a beep.
                // Speed 125 becomes 100 and gets the dull beep and the normal message instead.
                if (speed > 50) {
                    speed = speed - 25;
                    // The label is replaced by the speed text, which drops the title shown when
                    // the popup opened.
                    valueTV.setText(getString(R.string.Speed_Crlf) + speed + "%");
                    updateSpeedRate(speed);
                    PreferenceConnector.writeInteger(activity, "speed_value", speed);

                    String textToSpeak = "";
                    boolean needBeep = false;

                    // Returning to 100 plays the dull beep here, so needBeep stays false and
                    // speakText1 adds no second beep.
                    if (speed == 100) {
                        playDullBeep();
                        textToSpeak = getString(R.string.Speed_is_set_to_normal);
                    } else {
                        textToSpeak = getString(R.string.Speed_decreased_to) + "" + speed +"%";
                        needBeep = true;
                    }

                    setSpeedValue(speedLevelValue = speed + "%");
                    speakText1(textToSpeak, needBeep);

                }
            } else {


                // The tone bound of -10 mirrors the speed bound: a warning only, with no change.
                if (tone == -10) {
                    playDoubleBeep();
                    speakText1(getString(R.string.Tone_is_set_to_minimum), true );
                }

                // Example: tone 1 becomes 0 and gets the dull beep and the normal message. Tone -3
                // becomes -4 and is spoken as decreased to -4 with a beep.
                if (tone > -10) {
                    tone = tone - 1;
                    valueTV.setText(getString(R.string.Tone_Crlf_) + tone );
                    updateToneRate(tone);
                    PreferenceConnector.writeInteger(activity, "tone_value", tone);
                    setToneValue(toneLevelValue = tone + "");

                    if(tone!=0) {
                        speakText1(getString(R.string.Tone_is_decreased_to_) + tone, true);
                    }
                    else{
                        playDullBeep();
                        speakText1(getString(R.string.Tone_is_set_to_normal_), false);
                    }

                }

            }
        } else if (v.getId() == R.id.increaseIV) {

            if (isSpeed) {
                // At the upper bound of 300 the warning follows the double beep without the
                // regular beep.
                if (speed == 300) {
                    playDoubleBeep();
                    speakText1(getString(R.string.Speed_is_set_to_maximum), false);
                }


                // Example: speed 275 becomes 300 and is announced as increased to 300%. Speed 75
                // becomes 100 and gets the normal message.
                if (speed < 300) {
                    speed = speed + 25;
                    valueTV.setText(getString(R.string.Speed_Crlf) +speed + "%");
                    updateSpeedRate(speed);
                    PreferenceConnector.writeInteger(activity, "speed_value", speed);
                    setSpeedValue(speedLevelValue = speed + "%");

                    String textToSpeak = "";
                    boolean needBeep = false;

                    if (speed == 100) {
                        playDullBeep();
                        textToSpeak = getString(R.string.Speed_is_set_to_normal);
                    } else {
                        textToSpeak = getString(R.string.Speed_increased_to) + speed + "%";
                        needBeep = true;
                    }

                    speakText1(textToSpeak, needBeep);

                }
            } else {
                // Tone is capped at 10; at or above the cap the step is refused with a warning.
                if (tone >= 10)
                {
                    playDoubleBeep();
                    speakText1(getString(R.string.Tone_is_set_to_maximum), false);
                }

                // Example: tone 9 becomes 10 and is announced with the maximum message rather than
                // as an increase. Tone -1 becomes 0 and gets the normal message.
                if (tone < 10) {
                    tone = tone + 1;
                    valueTV.setText(getString(R.string.Tone_Crlf) + tone );
                    updateToneRate(tone);
                    PreferenceConnector.writeInteger(activity, "tone_value", tone);
                    setToneValue(toneLevelValue = "" + tone);

                    if(tone>=10){
                        speakText1(getString(R.string.Tone_is_set_to_maximum), true);
                    }
                    else if(tone!=0)
                        speakText1(getString(R.string.Tone_is_increased_to_) + tone, true);
                    else{
                        playDullBeep();
                        speakText1(getString(R.string.Tone_is_set_to_normal_), false);
                    }
                }

            }
        } else if (v.getId() == R.id.ok_TV) {

            // Every step was already persisted and shown in the summary, so OK only rewrites the
            // summary from the current value and closes; earlier steps are not undone.
            if (isSpeed) {
                setSpeedValue(speedLevelValue = speed + "%");
            } else {
                setToneValue(toneLevelValue = "" + tone);
            }
            dialog.dismiss();
        }


    }


    /**
     * Beeps and verbosity share one two-option popup; isBeep must be set before it opens, because
     * the popup and onClickVerbosity both branch on it.
     */
    private void performBeepAction() {
        isBeep = true;
        openPopupVerbosity(getString(R.string.Silence_Button_Beeps_Setting));
    }


    private void performVerbosityAction() {
        isBeep = false;
        openPopupVerbosity(getString(R.string.Verbosity_Setting));
    }

    /**
     * Speed and tone share one popup; isSpeed must be set before openPopup, because the popup's
     * labels and every later onClick step read it.
     */
    private void performToneAction() {
        isSpeed = false;
        openPopup(getString(R.string.tone));
    }

    private void performSpeedAction() {
        isSpeed = true;
        openPopup(getString(R.string.speed));
    }


    /**
     * Builds the beep/verbosity popup and checks the radio button that matches the cached summary
     * text, not the stored preference. requestWindowFeature comes before setContentView because
     * Android rejects feature requests once content has been set.
     */
    private void openPopupVerbosity(String title) {
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView titleTV = (TextView) dialog.findViewById(R.id.title_TV);
        titleTV.setText(title);

        normalVerboRB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        lowVerboRB = (RadioButton) dialog.findViewById(R.id.value2_RB);

        if(isBeep){
            normalVerboRB.setText(getString(R.string.On));
            lowVerboRB.setText(getString(R.string.Off));
        }
        else {
            normalVerboRB.setText(getString(R.string.On));
            lowVerboRB.setText(getString(R.string.Off));
        }

        // The comparison uses the localized On text, so the cached value must come from the same
        // string resource; any other text checks the second button.
        if(isBeep) {
            if (getBeepValue().equalsIgnoreCase(getString(R.string.On))) {
                normalVerboRB.setChecked(true);
                lowVerboRB.setChecked(false);
            } else {
                normalVerboRB.setChecked(false);
                lowVerboRB.setChecked(true);
            }
        }
        else{
            if (getVerbosityValue().equalsIgnoreCase(getString(R.string.On))) {
                normalVerboRB.setChecked(true);
                lowVerboRB.setChecked(false);
            } else {
                normalVerboRB.setChecked(false);
                lowVerboRB.setChecked(true);
            }
        }


        normalVerboRL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        lowVerboRL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);

        TextView cancelBTN = (TextView) dialog.findViewById(R.id.cancel_TV);



        // Listeners are attached after show. Rows and radio buttons share one listener, so tapping
        // anywhere on a row picks that option.
        dialog.show();

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onClickVerbosity(v);
            }
        };

        cancelBTN.setOnClickListener(buttonListener);
        normalVerboRL.setOnClickListener(buttonListener);
        lowVerboRL.setOnClickListener(buttonListener);
        normalVerboRB.setOnClickListener(buttonListener);
        lowVerboRB.setOnClickListener(buttonListener);





    }


    /**
     * Applies a beep/verbosity choice: value1 means On, value2 means Off, and cancel only closes.
     * For beeps the stored flag is inverted, so choosing On writes beep_value false. The value is
     * stored at once, so later speakText1 calls, which read storage, follow the new choice.
     */
    public void onClickVerbosity(View v) {
        switch (v.getId()) {
            case R.id.value1_RL:
            case R.id.value1_RB:
                normalVerboRB.setChecked(true);
                lowVerboRB.setChecked(false);
                if(isBeep){
                    PreferenceConnector.writeBoolean(activity, "beep_value", false);
                    setBeepValue(beepLevelValue = getString(R.string.On));
                }
                else { 
                    PreferenceConnector.writeString(activity, "verbosity_value", "Normal");

                    setVerbosityValue(verbosityLevelValue = getString(R.string.On));
                }
                dialog.dismiss();
                break;

            case R.id.value2_RL:
            case R.id.value2_RB:
                normalVerboRB.setChecked(false);
                lowVerboRB.setChecked(true);
                if(isBeep) {
                    PreferenceConnector.writeBoolean(activity, "beep_value", true);
                    setBeepValue(beepLevelValue = getString(R.string.Off));
                }
                else{
                    PreferenceConnector.writeString(activity, "verbosity_value", "Low");
                    setVerbosityValue(verbosityLevelValue = getString(R.string.Off));
                }

                dialog.dismiss();
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }

    private String getVerbosityValue() {
        return verbosityLevelValue;
    }


    private String getBeepValue() {
        return beepLevelValue;
    }

    /**
     * Builds the low/high popup shared by speed and tone. The label shows the title plus the
     * cached summary value, and the accessibility descriptions of the two arrow images follow
     * isSpeed. The fragment itself listens to OK and both arrows, so their taps go to onClick.
     */
    private void openPopup(String title) {
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_low_high_darktheme);

        ImageView decreaseTV = (ImageView) dialog.findViewById(R.id.decreaseIV);
        ImageView increaseTV = (ImageView) dialog.findViewById(R.id.increaseIV);
        valueTV = (TextView) dialog.findViewById(R.id.valueTV);
        TextView okTV = (TextView) dialog.findViewById(R.id.ok_TV);

        if (isSpeed) {
            increaseTV.setContentDescription(getString(R.string.speed_increase));
            decreaseTV.setContentDescription(getString(R.string.speed_decrease));
            TextView lableTV = (TextView) dialog.findViewById(R.id.speed_tone_lable);
            lableTV.setText(getString(R.string.speed));
            valueTV.setText(title + "\n"+getSpeedValue());
        } else {
            valueTV.setText(title + " \n "+getToneValue());
            TextView lableTV = (TextView) dialog.findViewById(R.id.speed_tone_lable);
            lableTV.setText(getString(R.string.tone));
            increaseTV.setContentDescription(getString(R.string.tone_increase));
            decreaseTV.setContentDescription(getString(R.string.tone_decrease));
        }

        dialog.show();

        okTV.setOnClickListener(this);
        decreaseTV.setOnClickListener(this);
        increaseTV.setOnClickListener(this);
    }


    private String getToneValue() {
        return toneLevelValue;
    }

    private String getSpeedValue() {
        return speedLevelValue;
    }

    /**
     * Announces a message only when beep_value is true. It goes through the accessibility service
     * when AppUtils reports it enabled; otherwise it goes through mTextToSpeech after any current
     * speech is stopped. Nothing is spoken until onInit has set mTextToSpeech.
     */
    public void speakText(String message) {
        if (PreferenceConnector.readBoolean(getActivity(), "beep_value", true)) {
            if (AppUtils.isAccessibilityEnabled(getActivity())) {
                getView().announceForAccessibility(message);
            } else if (mTextToSpeech != null) {
                if (mTextToSpeech.isSpeaking()) {
                    mTextToSpeech.stop();
                }
                speakB(message, 0);
            }
        }
    }

    /**
     * Mode 0 is TextToSpeech.QUEUE_FLUSH, which drops anything still queued.
     */
    private void speakB(String message, int mode) {
        mTextToSpeech.speak(message, mode, null, null);
    }

    /**
     * Runs once the engine from onStart is ready; it publishes the engine as mTextToSpeech and
     * sets US English. A NullPointerException here is logged, and AppUtils then shows an alert
     * that ends the app.
     */
    @Override
    public void onInit(int i) {
        try {
            mTextToSpeech = tts;
            if (mTextToSpeech != null)
                mTextToSpeech.setLanguage(Locale.US);
        } catch (NullPointerException e) {
            PlayFragment.log.error("Failed to initialize tts engine. Exception: " + e.getMessage(), e);
            AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
        }

    }



    /**
     * These summary setters find the preference by key and show the given text; appending the
     * empty string turns a null argument into the text "null".
     */
    public void setSpeedValue(String valueLevelSummary) {
        Preference logPref = findPreference("Speed_settings");
        logPref.setSummary(valueLevelSummary+"");
    }

    private void setToneValue(String valueLevelSummary) {
        Preference logPref = findPreference("Tone_settings");
        logPref.setSummary(valueLevelSummary+"");
    }



    private void setVerbosityValue(String valueLevelSummary) {
        Preference logPref = findPreference("Verbosity_settings");
        logPref.setSummary(valueLevelSummary+"");
    }
    private void setBeepValue(String valueLevelSummary) {
        Preference logPref = findPreference("beep_settings");
        logPref.setSummary(valueLevelSummary+"");
    }
    /**
     * Reads every stored audio setting, with its default, and shows it: beeps playing (stored
     * true), speed 100, tone 0, verbosity Normal, automatic start Off, five-second rewind Off,
     * background playback On, auto lock Off, skippable Play. performRestoreDefaultsAction writes
     * these same defaults. activity must be set and the preferences added before this runs.
     */
    void loadAudioSettings() {


        // A stored true means beeps play, so the silence setting is shown as Off.
        if(PreferenceConnector.readBoolean(activity, "beep_value",true)) {
            beepLevelValue = getString(R.string.Off);
        }
        else{
            beepLevelValue = getString(R.string.On);
        }
        setBeepValue(beepLevelValue);


        speed = PreferenceConnector.readInteger(activity, "speed_value", 100);
        tone = PreferenceConnector.readInteger(activity, "tone_value", 0);


        // verbosity_value = "Normal", "Low"
        String verbosityValue = PreferenceConnector.readString(activity, "verbosity_value", "Normal");
        // Any stored text other than "Normal", including "Low", is shown as Off.
        if(verbosityValue.equals("Normal")) {
            verbosityLevelValue = getString(R.string.On);
        }
        else{
            verbosityLevelValue = getString(R.string.Off);
        }
        setVerbosityValue(verbosityLevelValue);


        setSpeedValue(speedLevelValue = speed + "%");
        setToneValue(toneLevelValue = tone + "");


        automaticStartPlaybackValue = PreferenceConnector.readString(activity, "automatic_start_playback_value", "Off");
        setAutomaticStartPlaybackValue(automaticStartPlaybackValue);

        automaticFiveSecLevelValue = PreferenceConnector.readString(activity, "automatic_five_sec_value", "Off");
        setAutomaticFiveSecValue(automaticFiveSecLevelValue);

        backgroundPlaybackValue = PreferenceConnector.readString(activity, "background_playback_value", "On");
        setBackgroundPlaybackValue(backgroundPlaybackValue);

        autoLockDuringValue = PreferenceConnector.readString(activity, "auto_lock_during_value", "Off");
        setAutolockDuringValue(autoLockDuringValue);


        skippableValue = PreferenceConnector.readString(activity, "skippable_value", "Play");
        setSkippableValue(skippableValue);


    }

    /**
     * Both beep helpers depend on mBeepPlayer, which onCreateView creates, so they are only
     * reachable once the view exists.
     */
    public void playDoubleBeep()
    {
        mBeepPlayer.doDoubleBeep();
    }

    public void playDullBeep()
    {
        mBeepPlayer.doDullBeep();
    }
    /**
     * Turns a percentage into a rate factor and writes both to the debug log; for example, 125
     * gives 1.25 and 50 gives 0.5.
     */
    public void updateSpeedRate(int _speed) {
        float speedRateVal = (float)_speed / 100;
        PlayFragment.log.debug(_speed + "<speed===check Audio Settings Rate==>=" + speedRateVal);
    }

    public void updateToneRate(int _tone) {

    }


    @Override
    public void onAudioFocusChange(int i) {

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }



    /**
     * Beeps and speaks one confirmation, reading both switches from storage on each call rather
     * than from the cached summary fields. The beep plays only if beep_value is true and needBeep
     * is set. Speech happens only when verbosity is "normal" in any letter case, so Low verbosity
     * leaves just the beep.
     */
    private void speakText1(String message, boolean needBeep) {

        String verbosityLevelValue = PreferenceConnector.readString(activity, "verbosity_value", "Normal");

        if(PreferenceConnector.readBoolean(activity, "beep_value",true)) {

            if (mBeepPlayer != null && needBeep ) {

                    mBeepPlayer.doBeep();

            }
        }
        if (verbosityLevelValue.equalsIgnoreCase("normal")) {
            speakA(message, 0);
        }

    }


    /**
     * Speaks through tts with mode 0 (QUEUE_FLUSH), which cuts off the previous announcement, so
     * rapid arrow taps announce only the latest value.
     */
    private void speakA(String message, int mode) {
        tts.speak(message, mode, null,null);

    }


    /**
     * Shows the localized On or Off text; any other value leaves the summary as it was. The other
     * On/Off setters below follow the same rule.
     */
    private void setAutomaticStartPlaybackValue(String value) {
        Preference changeAutomaticStartPlayback= findPreference("automatic_start_playback_settings");
        if(value.equals("On")) {
            changeAutomaticStartPlayback.setSummary("" + getString(R.string.On));
        }
        else if(value.equals("Off")) {
            changeAutomaticStartPlayback.setSummary("" + getString(R.string.Off));
        }
    }


    private String getAutomaticStartPlaybackValue() {
        return automaticStartPlaybackValue;
    }


    private void performAutomaticStartPlaybackAction() {
        openPopupAutomaticStartPlayback(getString(R.string.Automatic_start_playback_Setting));
    }

    /**
     * Two-option popup for automatic start, with value1 as On and value2 as Off. If the cached
     * value is neither, no button is set here and the layout's own checked state shows. The popups
     * for rewind, background playback, auto lock and skippable repeat this pattern with their own
     * fields and handlers.
     */
    private void openPopupAutomaticStartPlayback(String title) {
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView titleTV = (TextView) dialog.findViewById(R.id.title_TV);
        titleTV.setText(title);

        automaticStartPlaybackOn_RB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        automaticStartPlaybackOff_RB = (RadioButton) dialog.findViewById(R.id.value2_RB);
        automaticStartPlaybackOn_RB.setText(R.string.On);
        automaticStartPlaybackOff_RB.setText(R.string.Off);

        if(getAutomaticStartPlaybackValue().equalsIgnoreCase("On")) {
            automaticStartPlaybackOn_RB.setChecked(true);
            automaticStartPlaybackOff_RB.setChecked(false);
        }
        else  if (getAutomaticStartPlaybackValue().equalsIgnoreCase("Off")) {
            automaticStartPlaybackOn_RB.setChecked(false);
            automaticStartPlaybackOff_RB.setChecked(true);
        }

        automaticStartPlaybackOn_RL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        automaticStartPlaybackOff_RL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);


        TextView cancelBTN = (TextView) dialog.findViewById(R.id.cancel_TV);



        dialog.show();

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAutomaticStartPlayback(v);
            }
        };

        cancelBTN.setOnClickListener(buttonListener);
        automaticStartPlaybackOn_RL.setOnClickListener(buttonListener);
        automaticStartPlaybackOff_RL.setOnClickListener(buttonListener);
        automaticStartPlaybackOn_RB.setOnClickListener(buttonListener);
        automaticStartPlaybackOff_RB.setOnClickListener(buttonListener);




    }

    /**
     * Persists the chosen text, then refreshes the cached field and the summary. The fragment view
     * is invalidated so the list redraws before the dialog closes. Cancel changes nothing.
     */
    public void onClickAutomaticStartPlayback(View v) {
        switch (v.getId()) {
            case R.id.value1_RL:
            case R.id.value1_RB:
                automaticStartPlaybackOn_RB.setChecked(true);
                automaticStartPlaybackOff_RB.setChecked(false);
                automaticStartPlaybackValue="On";
                PreferenceConnector.writeString(activity, "automatic_start_playback_value", "On");
                setAutomaticStartPlaybackValue(automaticStartPlaybackValue);
                getView().invalidate();
                dialog.dismiss();
                break;

            case R.id.value2_RL:
            case R.id.value2_RB:
                automaticStartPlaybackOn_RB.setChecked(false);
                automaticStartPlaybackOff_RB.setChecked(true);
                automaticStartPlaybackValue="Off";
                PreferenceConnector.writeString(activity, "automatic_start_playback_value", "Off");
                setAutomaticStartPlaybackValue(automaticStartPlaybackValue);
                getView().invalidate();
                dialog.dismiss();
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Summary setter for the five-second rewind entry, with the same On/Off matching as the
     * automatic start setter.
     */
    private void setAutomaticFiveSecValue(String value) {
        Preference changeAutomaticFiveSec= findPreference("Automatic_five_sec_settings");

        if(value.equals("On")) {

            changeAutomaticFiveSec.setSummary("" + getString(R.string.On));
        }
        else if(value.equals("Off")){
        changeAutomaticFiveSec.setSummary("" + getString(R.string.Off));
       }
    }


    private String getAutomaticFiveSecLevelValue() {
        return automaticFiveSecLevelValue;
    }


    private void performAutomaticFiveSecAction() {
        openPopupAutomaticFiveSec(getString(R.string.Automatic_5_second_rewind_Setting));
    }

    /**
     * Same popup pattern as automatic start, here for the five-second rewind setting.
     */
    private void openPopupAutomaticFiveSec(String title) {
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView titleTV = (TextView) dialog.findViewById(R.id.title_TV);
        titleTV.setText(title);

        automaticFiveSecOnRB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        automaticFiveSecOffRB = (RadioButton) dialog.findViewById(R.id.value2_RB);
        automaticFiveSecOnRB.setText(R.string.On);
        automaticFiveSecOffRB.setText(R.string.Off);

        if(getAutomaticFiveSecLevelValue().equalsIgnoreCase("On")) {
            automaticFiveSecOnRB.setChecked(true);
            automaticFiveSecOffRB.setChecked(false);
        }
        else if (getAutomaticFiveSecLevelValue().equalsIgnoreCase("Off")) {
            automaticFiveSecOnRB.setChecked(false);
            automaticFiveSecOffRB.setChecked(true);
        }

        automaticFiveSecOnRL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        automaticFiveSecOffRL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);


        TextView cancelBTN = (TextView) dialog.findViewById(R.id.cancel_TV);



        dialog.show();

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAutomaticFiveSecondRewind(v);
            }
        };

        cancelBTN.setOnClickListener(buttonListener);
        automaticFiveSecOnRL.setOnClickListener(buttonListener);
        automaticFiveSecOffRL.setOnClickListener(buttonListener);
        automaticFiveSecOnRB.setOnClickListener(buttonListener);
        automaticFiveSecOffRB.setOnClickListener(buttonListener);


    }

    /**
     * Stores "On" or "Off" and updates the field and summary, then closes; unlike the neighbouring
     * handlers it does not invalidate the fragment view.
     */
    public void onClickAutomaticFiveSecondRewind(View v) {
        switch (v.getId()) {
            case R.id.value1_RL:
            case R.id.value1_RB:
                automaticFiveSecOnRB.setChecked(true);
                automaticFiveSecOffRB.setChecked(false);
                automaticFiveSecLevelValue="On";
                PreferenceConnector.writeString(activity, "automatic_five_sec_value", "On");
                setAutomaticFiveSecValue(automaticFiveSecLevelValue);
                dialog.dismiss();
                break;

            case R.id.value2_RL:
            case R.id.value2_RB:
                automaticFiveSecOffRB.setChecked(true);
                automaticFiveSecOnRB.setChecked(false);
                automaticFiveSecLevelValue="Off";
                PreferenceConnector.writeString(activity, "automatic_five_sec_value", "Off");
                setAutomaticFiveSecValue(automaticFiveSecLevelValue);
                dialog.dismiss();
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Summary setter for background playback; a value other than "On" or "Off" leaves the summary
     * unchanged.
     */
    private void setBackgroundPlaybackValue(String value) {
        Preference changeBackgroundPlayback= findPreference("Background_Playback_settings");

        if(value.equals("On")) {

            changeBackgroundPlayback.setSummary("" + getString(R.string.On));
        }
        else if(value.equals("Off")){
            changeBackgroundPlayback.setSummary("" + getString(R.string.Off));
        }
    }


    private String getBackgroundPlaybackValue() {
        return backgroundPlaybackValue;
    }


    private void performBackgroundPlaybackAction() {
        openPopupBackgroundPlayback(getString(R.string.Background_Playback_Setting));
    }

    /**
     * Same popup pattern, for background playback; its cached value defaults to "On" when nothing
     * is stored.
     */
    private void openPopupBackgroundPlayback(String title) {
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView titleTV = (TextView) dialog.findViewById(R.id.title_TV);
        titleTV.setText(title);

        backgroundPlaybackOn_RB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        backgroundPlaybackOff_RB = (RadioButton) dialog.findViewById(R.id.value2_RB);
        backgroundPlaybackOn_RB.setText(R.string.On);
        backgroundPlaybackOff_RB.setText(R.string.Off);

        if(getBackgroundPlaybackValue().equalsIgnoreCase("On")) {
            backgroundPlaybackOn_RB.setChecked(true);
            backgroundPlaybackOff_RB.setChecked(false);
        }
        else if (getBackgroundPlaybackValue().equalsIgnoreCase("Off")) {
            backgroundPlaybackOn_RB.setChecked(false);
            backgroundPlaybackOff_RB.setChecked(true);
        }

        backgroundPlaybackOn_RL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        backgroundPlaybackOff_RL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);


        TextView cancelBTN = (TextView) dialog.findViewById(R.id.cancel_TV);



        dialog.show();

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBackgroundPlayback(v);
            }
        };

        cancelBTN.setOnClickListener(buttonListener);
        backgroundPlaybackOn_RL.setOnClickListener(buttonListener);
        backgroundPlaybackOff_RL.setOnClickListener(buttonListener);
        backgroundPlaybackOn_RB.setOnClickListener(buttonListener);
        backgroundPlaybackOff_RB.setOnClickListener(buttonListener);


    }

    /**
     * Persists background playback as "On" or "Off", refreshes field and summary, invalidates the
     * view and closes.
     */
    public void onClickBackgroundPlayback(View v) {
        switch (v.getId()) {
            case R.id.value1_RL:
            case R.id.value1_RB:
                backgroundPlaybackOn_RB.setChecked(true);
                backgroundPlaybackOff_RB.setChecked(false);
                backgroundPlaybackValue="On";
                PreferenceConnector.writeString(activity, "background_playback_value", "On");
                setBackgroundPlaybackValue(backgroundPlaybackValue);
                getView().invalidate();
                dialog.dismiss();
                break;

            case R.id.value2_RL:
            case R.id.value2_RB:
                backgroundPlaybackOn_RB.setChecked(false);
                backgroundPlaybackOff_RB.setChecked(true);
                backgroundPlaybackValue="Off";
                PreferenceConnector.writeString(activity, "background_playback_value", "Off");
                setBackgroundPlaybackValue(backgroundPlaybackValue);
                getView().invalidate();
                dialog.dismiss();
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Summary setter for auto lock during playback, matching "On" or "Off" exactly.
     */
    private void setAutolockDuringValue(String value) {
        Preference changeAutolockDuring= findPreference("Auto_lock_during_settings");

        if(value.equals("On")) {

            changeAutolockDuring.setSummary("" + getString(R.string.On));
        }
        else if(value.equals("Off")){
            changeAutolockDuring.setSummary("" + getString(R.string.Off));
        }
    }


    private String getAutolockDuringValue() {
        return autoLockDuringValue;
    }


    private void performAutolockDuringAction() {
        openPopupAutolockDuring(getString(R.string.Auto_lock_during_playback_Setting));
    }

    /**
     * Same popup pattern, for auto lock during playback.
     */
    private void openPopupAutolockDuring(String title) {
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView titleTV = (TextView) dialog.findViewById(R.id.title_TV);
        titleTV.setText(title);

        autoLockDuringOn_RB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        autoLockDuringOff_RB = (RadioButton) dialog.findViewById(R.id.value2_RB);
        autoLockDuringOn_RB.setText(R.string.On);
        autoLockDuringOff_RB.setText(R.string.Off);

        if(getAutolockDuringValue().equalsIgnoreCase("On")) {
            autoLockDuringOn_RB.setChecked(true);
            autoLockDuringOff_RB.setChecked(false);
        }
        else if (getAutolockDuringValue().equalsIgnoreCase("Off")) {
            autoLockDuringOn_RB.setChecked(false);
            autoLockDuringOff_RB.setChecked(true);
        }

        autoLockDuringOn_RL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        autoLockDuringOff_RL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);


        TextView cancelBTN = (TextView) dialog.findViewById(R.id.cancel_TV);



        dialog.show();

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAutoLockDuring(v);
            }
        };

        cancelBTN.setOnClickListener(buttonListener);
        autoLockDuringOn_RL.setOnClickListener(buttonListener);
        autoLockDuringOff_RL.setOnClickListener(buttonListener);
        autoLockDuringOn_RB.setOnClickListener(buttonListener);
        autoLockDuringOff_RB.setOnClickListener(buttonListener);


    }

    /**
     * Persists auto lock as "On" or "Off", refreshes field and summary, invalidates the view and
     * closes.
     */
    public void onClickAutoLockDuring(View v) {
        switch (v.getId()) {
            case R.id.value1_RL:
            case R.id.value1_RB:
                autoLockDuringOn_RB.setChecked(true);
                autoLockDuringOff_RB.setChecked(false);
                autoLockDuringValue="On";
                PreferenceConnector.writeString(activity, "auto_lock_during_value", "On");
                setAutolockDuringValue(autoLockDuringValue);
                getView().invalidate();
                dialog.dismiss();
                break;

            case R.id.value2_RL:
            case R.id.value2_RB:
                autoLockDuringOn_RB.setChecked(false);
                autoLockDuringOff_RB.setChecked(true);
                autoLockDuringValue="Off";
                PreferenceConnector.writeString(activity, "auto_lock_during_value", "Off");
                setAutolockDuringValue(autoLockDuringValue);
                getView().invalidate();
                dialog.dismiss();
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }




    /**
     * Skippable uses Skip/Play instead of On/Off, and the match is case-sensitive: the stored
     * string must be exactly "Skip" or "Play" for the summary to change.
     */
    private void setSkippableValue(String value) {
        Preference changeSkippable = findPreference("Skippable_settings");
        if(value.equals("Skip")) {
            changeSkippable.setSummary("" + getString(R.string.Skip));
        } else if(value.equals("Play")){
            changeSkippable.setSummary("" + getString(R.string.play));
        }

    }


    private String getSkippableValue() {
        return skippableValue;
    }


    private void performSkippableAction() {
        openPopupSkippable(getString(R.string.Skippable_Setting));
    }

    /**
     * value1 is labelled Skip and value2 play; the checked button is chosen by a case-insensitive
     * match on the cached value.
     */
    private void openPopupSkippable(String title) {
        dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        TextView titleTV = (TextView) dialog.findViewById(R.id.title_TV);
        titleTV.setText(title);

        skippableOn_RB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        skippableOff_RB = (RadioButton) dialog.findViewById(R.id.value2_RB);
        skippableOn_RB.setText(R.string.Skip);
        skippableOff_RB.setText(R.string.play);

        if(getSkippableValue().equalsIgnoreCase("Skip")) {
            skippableOn_RB.setChecked(true);
            skippableOff_RB.setChecked(false);
        }
        else if (getSkippableValue().equalsIgnoreCase("Play")) {
            skippableOn_RB.setChecked(false);
            skippableOff_RB.setChecked(true);
        }

        skippableOn_RL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        skippableOff_RL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);


        TextView cancelBTN = (TextView) dialog.findViewById(R.id.cancel_TV);



        dialog.show();

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSkippable(v);
            }
        };

        cancelBTN.setOnClickListener(buttonListener);
        skippableOn_RL.setOnClickListener(buttonListener);
        skippableOff_RL.setOnClickListener(buttonListener);
        skippableOn_RB.setOnClickListener(buttonListener);
        skippableOff_RB.setOnClickListener(buttonListener);


    }

    /**
     * Stores exactly "Skip" or "Play", the spellings setSkippableValue and openPopupSkippable
     * compare against.
     */
    public void onClickSkippable(View v) {
        switch (v.getId()) {
            case R.id.value1_RL:
            case R.id.value1_RB:
                skippableOn_RB.setChecked(true);
                skippableOff_RB.setChecked(false);
                skippableValue="Skip";
                PreferenceConnector.writeString(activity, "skippable_value", "Skip");
                setSkippableValue(skippableValue);
                getView().invalidate();
                dialog.dismiss();
                break;

            case R.id.value2_RL:
            case R.id.value2_RB:
                skippableOn_RB.setChecked(false);
                skippableOff_RB.setChecked(true);
                skippableValue="Play";
                PreferenceConnector.writeString(activity, "skippable_value", "Play");
                setSkippableValue(skippableValue);
                getView().invalidate();
                dialog.dismiss();
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Writes every default and refreshes each cached field and summary in turn; each value equals
     * the fallback loadAudioSettings uses when nothing is stored. No popup is open here, so
     * valueTV is not touched.
     */
    private void performRestoreDefaultsAction()
    {
        speed=100;
        PreferenceConnector.writeInteger(activity, "speed_value", 100);
        setSpeedValue(speedLevelValue = speed + "%");

        tone=0;
        PreferenceConnector.writeInteger(activity, "tone_value", 0);
        setToneValue(toneLevelValue = "" + tone);

        // Reset playback settings
        backgroundPlaybackValue="On";
        PreferenceConnector.writeString(activity, "background_playback_value", "On");
        setBackgroundPlaybackValue(backgroundPlaybackValue);

        autoLockDuringValue="Off";
        PreferenceConnector.writeString(activity, "auto_lock_during_value", "Off");
        setAutolockDuringValue(autoLockDuringValue);

        automaticStartPlaybackValue="Off";
        PreferenceConnector.writeString(activity, "automatic_start_playback_value", "Off");
        setAutomaticStartPlaybackValue(automaticStartPlaybackValue);

        automaticFiveSecLevelValue="Off";
        PreferenceConnector.writeString(activity, "automatic_five_sec_value", "Off");
        setAutomaticFiveSecValue(automaticFiveSecLevelValue);

        skippableValue="Play";
        PreferenceConnector.writeString(activity, "skippable_value", "Play");
        setSkippableValue(skippableValue);

        // Reset verbosity settings
        verbosityLevelValue = getString(R.string.On);
        PreferenceConnector.writeString(activity, "verbosity_value", "Normal");
        setVerbosityValue(verbosityLevelValue);

        // Reset sound settings
        PreferenceConnector.writeBoolean(activity, "beep_value", true);
        // Stored true means beeps play, which the silence setting shows as Off, as in
        // loadAudioSettings.
        beepLevelValue = "Off";
        setBeepValue("Off");

    }





    /**
     * Returns the centered simple-item layout for the current contrast theme, falling back to the
     * black-and-white layout when the theme text is unrecognized.
     */
    private int getPreferenceSimpleItemCenterResouce01()
    {
        int resource = R.layout.preferences_simple_item_center01_bw;
        String contrasetValue = AppUtils.getContrast(getContext());

        if(contrasetValue.equals("Black & White"))
        {
            resource = R.layout.preferences_simple_item_center01_bw;
        }

        else  if(contrasetValue.equals("White & Black"))
        {
            resource = R.layout.preferences_simple_item_center01_wb;
        }

        else if(contrasetValue.equals("Black & Yellow"))
        {
            resource = R.layout.preferences_simple_item_center01_by;
        }

        else if(contrasetValue.equals("Yellow & Black"))
        {
            resource = R.layout.preferences_simple_item_center01_yb;
        }

        return resource;
    }

    /**
     * Returns the plain simple-item layout for the current contrast theme, with the same
     * black-and-white fallback.
     */
    private int getPreferenceSimpleItemResouce01()
    {
        int resource = R.layout.preferences_simple_item_bw;
        String contrasetValue = AppUtils.getContrast(getContext());

        if(contrasetValue.equals("Black & White"))
        {
            resource = R.layout.preferences_simple_item_bw;
        }

        else  if(contrasetValue.equals("White & Black"))
        {
            resource = R.layout.preferences_simple_item_wb;
        }

        else if(contrasetValue.equals("Black & Yellow"))
        {
            resource = R.layout.preferences_simple_item_by;
        }

        else if(contrasetValue.equals("Yellow & Black"))
        {
            resource = R.layout.preferences_simple_item_yb;
        }

        return resource;
    }

}
