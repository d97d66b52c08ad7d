/*
 * Builds the braille settings screen on a PreferenceFragmentCompat and lets the user change six
 * stored values through custom popup dialogs: contrast, reflow, display length, autoscroll, time
 * per line and time per character, plus a restore-defaults row. onCreatePreferences inflates the
 * XML for the current contrast and attaches click listeners; onCreateView then reads every stored
 * value through PreferenceConnector into fields and copies them into row summaries. Each popup
 * handler updates its field, writes the stored value, refreshes the affected summaries and
 * dismisses the one shared dialog field. Time per line is stored as a step index and shown in
 * milliseconds derived from display length and reflow, and long presses repeat steps from
 * background threads that post work to handlers.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import gov.welbelio.nls.dtb.Constants;
import gov.welbelio.nls.dtb.CustomApplication;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;

import java.util.Locale;

/**
 * The fragment passes itself as the click listener for the minus, plus and OK controls of the
 * three numeric popups, and as the init listener of the TextToSpeech it creates in onStart;
 * onClick fans each click out to all three numeric handlers.
 */
public class SettingsBrailleFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener
        , View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Time per character bounds in milliseconds: the stored value moves between 10 and 100 in
     * steps of 5, so starting from a multiple of 5 there are 19 reachable values, for example 50
     * goes to 55 on increase and 45 on decrease.
     */
    public static final Integer TIME_PER_CHAR_MIN = 10;
    public static final Integer TIME_PER_CHAR_MAX = 100;
    public static final Integer TIME_PER_CHAR_STEP = 5;
    /**
     * Scratch reference reused by onCreatePreferences for each findPreference lookup; after that
     * method it holds the restore_defaults row.
     */
    Preference pref = null;
    /**
     * the fragment initialization parameters
     */
    private static final String ARG_PARAM1 = "param1";
    private Activity activity;
    private TextToSpeech tts;
    private TextView valueTV;
    /**
     * Single dialog slot shared by every popup: opening any popup replaces it, and every OK,
     * cancel or selection handler dismisses whatever dialog it holds at that moment.
     */
    private Dialog dialog;
    int numTimeClicked = 0;
    private RadioButton contrastBW_RB, contrastWB_RB, contrastBY_RB, contrastYB_RB;
    private RadioButton reflowOff_RB, reflowOn_RB;
    private RadioButton autoscrollOff_RB, autoscrollOn_RB;
    private RadioButton lowVerboRB, normalVerboRB;
    private RelativeLayout contrastBW_RL, contrastWB_RL, contrastBY_RL, contrastYB_RL;
    private RelativeLayout reflowOff_RL, reflowOn_RL;
    private RelativeLayout autoscrollOff_RL, autoscrollOn_RL;
    private RelativeLayout lowVerboRL, normalVerboRL;
    private String verbosityLevelValue, contrastLevelValue, reflowValue, autoscrollValue;
    private TextToSpeech mTextToSpeech;
    private String toneLevelValue;
    private String speedLevelValue;
    private Integer displayLengthValue;
    private Integer timePerLineValue;
    private Integer timePerCharValue;
    private String beepLevelValue;
    private int tone;
    private int speed;
    private boolean isSpeed = false;
    private boolean isBeep = false;
    private BeepPlayer mBeepPlayer = null;
    private TextView displayLengthValue_TV;
    private TextView timePerLineValue_TV;
    private TextView timePerCharValue_TV;
    /**
     * Stores param1 in the argument bundle under ARG_PARAM1 so it survives the framework
     * recreating the fragment.
     */
    public static SettingsBrailleFragment newInstance(String param1) {
        SettingsBrailleFragment fragment = new SettingsBrailleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * activity must be assigned before loadBrailleSettings because every PreferenceConnector read
     * there uses it as the context. The preference rows already exist at this point because
     * PreferenceFragmentCompat calls onCreatePreferences from onCreate, so the findPreference
     * calls in the setters succeed. The null check keeps one BeepPlayer per fragment instance when
     * the view is rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View encapsulatingView = super.onCreateView(inflater, container, savedInstanceState);

        activity = getActivity();

        // Get the beep player for this activity
        if (mBeepPlayer == null) {
            mBeepPlayer = new BeepPlayer(getContext(), R.raw.beep, R.raw.beep_dull,
                    R.raw.double_beep);
        }

        // Initialize with the preference data
        loadBrailleSettings();

        return encapsulatingView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh engine is created on every start and shut down in onStop, so speakWithTts can
        // only speak between these two calls; onInit arrives asynchronously once the engine binds.
        tts = new TextToSpeech(activity, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any speech in progress before releasing the engine.
        if (tts != null) {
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
        // Registration here is undone in onPause, so the listener is attached only while the
        // fragment is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    private long getVersionCode(PackageInfo pInfo) {
        // getLongVersionCode needs API level 28 or higher.
        return pInfo.getLongVersionCode();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML resource is chosen once, from the contrast reported by AppUtils; any value other
        // than the four known labels falls back to the black-and-white file, which is also the
        // initial value.
        String contrast = AppUtils.getContrast(getContext());

        int resourceId = R.xml.preferences_braille_bw;
        if (contrast.equals("Black & White")) {
            resourceId = R.xml.preferences_braille_bw;
        } else if (contrast.equals("White & Black")) {
            resourceId = R.xml.preferences_braille_wb;
        } else if (contrast.equals("Black & Yellow")) {
            resourceId = R.xml.preferences_braille_by;
        } else if (contrast.equals("Yellow & Black")) {
            resourceId = R.xml.preferences_braille_yb;
        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(resourceId);

        // Every findPreference result is dereferenced at once, so each of these keys must exist in
        // all four XML files or this method throws a NullPointerException.
        pref = findPreference("contrast_settings");
        // Returning false reports the click as unhandled, so the preference's own default click
        // handling still runs after the popup opens.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                performContrastAction();
                return false;
            }
        });
        pref = findPreference("reflow_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                performReflowAction();
                return false;
            }
        });


        pref = findPreference("display_length_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                performDisplayLengthAction();
                return false;
            }
        });


        pref = findPreference("autoscroll_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                performAutoscrollAction();
                return false;
            }
        });


        pref = findPreference("time_per_line_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                performTimePerLineAction();
                return false;
            }
        });


        pref = findPreference("time_per_char_settings");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                performTimePerCharAction();
                return false;
            }
        });


        // Restore writes all defaults first, then RefreshScreen reapplies the row layouts so
        // enabled and disabled rows match the reset reflow and autoscroll values.
        pref = findPreference("restore_defaults");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                performRestoreDefaultsAction();
                RefreshScreen();
                return false;
            }
        });


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }


    @Override
    public void onAudioFocusChange(int i) {

    }

    /**
     * All three handlers run on every click; each switches on the view id and ignores ids it does
     * not own, so one listener can serve the display length, time per line and time per character
     * popups.
     */
    @Override
    public void onClick(View view) {

        onClickDisplayLength(view);
        onClickTimePerLine(view);
        onClickTimePerChar(view);


    }

    private void performContrastAction() {


        // The title string becomes the popup heading.
        openPopupContrast(getString(R.string.contrast_setting_text));


    }

    /**
     * Builds the contrast popup, checks the radio button matching the cached contrastLevelValue
     * and routes every row, radio button and the OK control through onClickContrast. The radio
     * button and layout fields are reassigned on each opening, so onClickContrast always acts on
     * the currently shown dialog.
     */
    private void openPopupContrast(String value) {
        dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature has to run before setContentView; requesting a window feature after
        // content is added throws an AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  //before
        dialog.setContentView(R.layout.contrast_popup_darktheme);

        // Title for the dialog
        TextView title_TV = (TextView) dialog.findViewById(R.id.title_TV);
        title_TV.setText(value);

        // Buttons and Radio Buttons for Contrast

        contrastBW_RB = (RadioButton) dialog.findViewById(R.id.contrastBW_RB);
        contrastWB_RB = (RadioButton) dialog.findViewById(R.id.contrastWB_RB);
        contrastBY_RB = (RadioButton) dialog.findViewById(R.id.contrastBY_RB);
        contrastYB_RB = (RadioButton) dialog.findViewById(R.id.contrastYB_RB);
        contrastBW_RB.setText(R.string.contrastBW_text);
        contrastWB_RB.setText(R.string.contrastWB_text);
        contrastBY_RB.setText(R.string.contrastBY_text);
        contrastYB_RB.setText(R.string.contrastYB_text);

        // Exactly one button is checked to mirror the cached value; if contrastLevelValue matches
        // none of the four labels, the buttons keep their layout defaults.
        if (getContrastValue().equalsIgnoreCase("Black & White")) {
            contrastBW_RB.setChecked(true);
            contrastWB_RB.setChecked(false);
            contrastBY_RB.setChecked(false);
            contrastYB_RB.setChecked(false);

        } else if (getContrastValue().equalsIgnoreCase("White & Black")) {
            contrastBW_RB.setChecked(false);
            contrastWB_RB.setChecked(true);
            contrastBY_RB.setChecked(false);
            contrastYB_RB.setChecked(false);

        } else if (getContrastValue().equalsIgnoreCase("Black & Yellow")) {
            contrastBW_RB.setChecked(false);
            contrastWB_RB.setChecked(false);
            contrastBY_RB.setChecked(true);
            contrastYB_RB.setChecked(false);

        } else if (getContrastValue().equalsIgnoreCase("Yellow & Black")) {
            contrastBW_RB.setChecked(false);
            contrastWB_RB.setChecked(false);
            contrastBY_RB.setChecked(false);
            contrastYB_RB.setChecked(true);

        }


        contrastBW_RL = (RelativeLayout) dialog.findViewById(R.id.contrastBW_RL);
        contrastWB_RL = (RelativeLayout) dialog.findViewById(R.id.contrastWB_RL);
        contrastBY_RL = (RelativeLayout) dialog.findViewById(R.id.contrastBY_RL);
        contrastYB_RL = (RelativeLayout) dialog.findViewById(R.id.contrastYB_RL);

        TextView ok_btn = (TextView) dialog.findViewById(R.id.ok_contrast_btn);
        dialog.show();

        // One listener handles both the text row and its radio button, so tapping either part of a
        // row gives the same result.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickContrast(view);
            }
        };

        ok_btn.setOnClickListener(listener);
        contrastBW_RL.setOnClickListener(listener);
        contrastWB_RL.setOnClickListener(listener);
        contrastBY_RL.setOnClickListener(listener);
        contrastYB_RL.setOnClickListener(listener);
        contrastBW_RB.setOnClickListener(listener);
        contrastWB_RB.setOnClickListener(listener);
        contrastBY_RB.setOnClickListener(listener);
        contrastYB_RB.setOnClickListener(listener);




    }

    /**
     * For a selection the order is: update checks and cache, write contrast_value, refresh the row
     * summary, redraw, dismiss, reapply row layouts, then broadcast the change. Example: tapping
     * the Yellow & Black row stores "Yellow & Black" and broadcasts reason "contrast" with that
     * value.
     */
    public void onClickContrast(View v) {

        switch (v.getId()) {
            case R.id.contrastBW_RB:
            case R.id.contrastBW_RL:
                contrastBW_RB.setChecked(true);
                contrastWB_RB.setChecked(false);
                contrastBY_RB.setChecked(false);
                contrastYB_RB.setChecked(false);
                contrastLevelValue = "Black & White";
                PreferenceConnector.writeString(activity, "contrast_value",
                        "Black & White");
                setContrastValue(contrastLevelValue);
                getView().invalidate();
                dialog.dismiss();
                RefreshScreen();
                SendRefreshMessage("contrast", contrastLevelValue);
                break;

            case R.id.contrastWB_RB:
            case R.id.contrastWB_RL:
                contrastBW_RB.setChecked(false);
                contrastWB_RB.setChecked(true);
                contrastBY_RB.setChecked(false);
                contrastYB_RB.setChecked(false);
                contrastLevelValue = "White & Black";
                PreferenceConnector.writeString(activity, "contrast_value",
                        "White & Black");
                setContrastValue(contrastLevelValue);
                getView().invalidate();
                dialog.dismiss();
                RefreshScreen();
                SendRefreshMessage("contrast", contrastLevelValue);
                break;

            case R.id.contrastBY_RB:
            case R.id.contrastBY_RL:
                contrastBW_RB.setChecked(false);
                contrastWB_RB.setChecked(false);
                contrastBY_RB.setChecked(true);
                contrastYB_RB.setChecked(false);
                contrastLevelValue = "Black & Yellow";
                PreferenceConnector.writeString(activity, "contrast_value",
                        "Black & Yellow");
                setContrastValue(contrastLevelValue);
                getView().invalidate();
                dialog.dismiss();
                RefreshScreen();
                SendRefreshMessage("contrast", contrastLevelValue);
                break;

            case R.id.contrastYB_RB:
            case R.id.contrastYB_RL:
                contrastBW_RB.setChecked(false);
                contrastWB_RB.setChecked(false);
                contrastBY_RB.setChecked(false);
                contrastYB_RB.setChecked(true);
                contrastLevelValue = "Yellow & Black";
                PreferenceConnector.writeString(activity, "contrast_value",
                        "Yellow & Black");
                setContrastValue(contrastLevelValue);
                getView().invalidate();
                dialog.dismiss();
                RefreshScreen();
                SendRefreshMessage("contrast", contrastLevelValue);
                break;

            default:
                break;
            // Case order inside a switch does not affect matching, so the OK control still reaches
            // this case even though default appears first; it closes the dialog without changing
            // the stored contrast.
            case R.id.ok_contrast_btn:
                dialog.dismiss();
                break;
        }
    }

    private String getContrastValue() {

        return contrastLevelValue;
    }

    /**
     * Speaks only when beep_value is true (default true). With accessibility enabled the text goes
     * to the screen reader through the view; otherwise any ongoing mTextToSpeech speech is stopped
     * and the new text replaces the queue.
     */
    public void speakText(String textToSpeak) {

        boolean boolSpeechWithBeep = PreferenceConnector.readBoolean(getActivity(),
                "beep_value", true);
        if (boolSpeechWithBeep) {
            if (AppUtils.isAccessibilityEnabled(getActivity())) {
                getView().announceForAccessibility(textToSpeak);
            } else if (mTextToSpeech != null) {
                if (mTextToSpeech.isSpeaking()) {
                    mTextToSpeech.stop();
                }
                speakWithMTextToSpeech(textToSpeak, TextToSpeech.QUEUE_FLUSH);
            }
        }
    }

    private void speakWithMTextToSpeech(String textToSpeak, int queuemode) {
        // The null params bundle and utterance id mean no extra engine parameters and no progress
        // tracking for this utterance.
        mTextToSpeech.speak(textToSpeak, queuemode, null, null);

    }


    /**
     * The status argument is not checked; the language is set whenever the engine object exists. A
     * NullPointerException thrown during setup is logged and ends in an alert that exits through
     * the current activity.
     */
    @Override
    public void onInit(int i) {
        try {
            // set US English as language for tts
            if (tts != null) {
                tts.setLanguage(Locale.US);
            }
        } catch (NullPointerException e) {
            PlayFragment.log.error("Failed to initialize tts engine. Exception: "
                    + e.getMessage(), e);
            AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(),
                    R.string.tts_engine_failed);
        }
    }
    /**
     * Maps the stored label to the localized summary; a value matching none of the four labels
     * leaves the existing summary unchanged.
     */
    private void setContrastValue(String value) {
        Preference connectionPref = findPreference("contrast_settings");
        if (value.equals("Black & White")) {
            connectionPref
                    .setSummary("" + getString(R.string.contrastBW_text));
        } else if (value.equals("White & Black")) {
            connectionPref
                    .setSummary("" + getString(R.string.contrastWB_text));
        } else if (value.equals("Black & Yellow")) {
            connectionPref
                    .setSummary("" + getString(R.string.contrastBY_text));
        } else if (value.equals("Yellow & Black")) {
            connectionPref
                    .setSummary("" + getString(R.string.contrastYB_text));
        }
    }

    /**
     * Order matters: timePerLineMS reads both reflowValue and displayLengthValue, so both must be
     * loaded before the time per line summary is set, otherwise getReflowValue returns null and
     * equalsIgnoreCase throws. Each read supplies a default for a missing key.
     */
    void loadBrailleSettings() {


        contrastLevelValue = PreferenceConnector.readString(activity, "contrast_value",
                "Black & White");

        setContrastValue(contrastLevelValue);


        reflowValue = PreferenceConnector.readString(activity, "reflow_value",
                "Off");

        setReflowValue(reflowValue);


        displayLengthValue = PreferenceConnector.readInteger(activity, "display_length_value",
                Constants.DEFAULT_DISPLAY_LENGTH);

        setDisplayLengthValue(displayLengthValue);


        autoscrollValue = PreferenceConnector.readString(activity, "autoscroll_value",
                "Off");

        setAutoscrollValue(autoscrollValue);


        timePerLineValue = PreferenceConnector.readInteger(activity, "time_per_line_value",
                Constants.DEFAULT_TIME_PER_LINE);

        // The summary shows milliseconds derived from the stored step index, not the index itself.
        setTimePerLineValue(timePerLineMS(timePerLineValue));


        timePerCharValue = PreferenceConnector.readInteger(activity, "time_per_char_value",
                Constants.DEFAULT_TIME_PER_CHAR);

        setTimePerCharValue(timePerCharValue);


    }



    /**
     * Used at the ends of every numeric range; it plays regardless of the beep_value setting.
     */
    public void playDoubleBeep() {
        mBeepPlayer.doDoubleBeep();
    }
    public void playDullBeep() {
        mBeepPlayer.doDullBeep();
    }

    /**
     * Plays the single beep only when beep_value is true and the caller passes checkBeep; limit
     * messages pass false so only the double beep precedes them. Speech itself happens only when
     * verbosity_value is "Normal" (case ignored), so any other verbosity keeps the fragment silent
     * apart from beeps.
     */
    private void speakWithBeep(String textToSpeak, boolean checkBeep) {
        String verbosity_level = PreferenceConnector.readString(activity,
                "verbosity_value", "Normal");
        // read user settings to take action
        boolean boolSpeechWithBeep = PreferenceConnector.readBoolean(activity,
                "beep_value", true);
        // play beep before announcing the speech if beeps are enabled
        if (boolSpeechWithBeep) {

            if (mBeepPlayer != null  && checkBeep) {
                mBeepPlayer.doBeep();
            }
        }
        if (verbosity_level.equalsIgnoreCase("Normal")) {
            // speak after beep
            speakWithTts(textToSpeak, TextToSpeech.QUEUE_FLUSH);
        }
    }




    private void speakWithTts(String textToSpeak, int mode) {

        // Uses the engine created in onStart; QUEUE_FLUSH drops anything still queued before this
        // text.
        tts.speak(textToSpeak, mode, null, null);

    }

	 /**
	  * Sets the reflow row summary and enables the display length row only when reflow is On. The
	  * summary match is case-sensitive while the enable check ignores case; every value other than
	  * On, including null-free unknown labels, disables the display length row and gives it the
	  * alternate layout.
	  */
	 private void setReflowValue(String value) {
		Preference autoturnOn_Pref = findPreference("reflow_settings");
		Preference autoturnOff_Pref = findPreference("display_length_settings");
		if (value.equals("On")) {
			autoturnOn_Pref
					.setSummary("" + getString(R.string.On));

		} else if (value.equals("Off")) {
			autoturnOn_Pref
					.setSummary("" + getString(R.string.Off));

		}

		if( value.equalsIgnoreCase("On")){
			autoturnOff_Pref.
					setLayoutResource(getPreferenceSimpleItemResouce());
			autoturnOff_Pref.setEnabled(true);

		}

		else
		{
			autoturnOff_Pref.
					setLayoutResource(getPreferenceSimpleItemResouce2());
			autoturnOff_Pref.setEnabled(false);
		}

	}

    private String getReflowValue() {

        return reflowValue;
    }

    private void performReflowAction() {
        openPopupReflow(getString(R.string.reflow_setting_text));
    }

    /**
     * Reflow and autoscroll share the same two-option layout: value1 is On and value2 is Off, and
     * each dialog gets its own listener so the shared ids reach the right handler.
     */
    private void openPopupReflow(String value) {
        dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        // Title for the dialog
        TextView title_TV = (TextView) dialog.findViewById(R.id.title_TV);
        title_TV.setText(value);

        // Radio buttons for On and Off

        reflowOn_RB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        reflowOff_RB = (RadioButton) dialog.findViewById(R.id.value2_RB);

        reflowOn_RB.setText(R.string.On);
        reflowOff_RB.setText(R.string.Off);

        // Mirrors the cached value; a value other than On or Off leaves both buttons as the layout
        // defines them.
        if (getReflowValue().equalsIgnoreCase("On")) {
            reflowOn_RB.setChecked(true);
            reflowOff_RB.setChecked(false);

        } else if (getReflowValue().equalsIgnoreCase("Off")) {
            reflowOn_RB.setChecked(false);
            reflowOff_RB.setChecked(true);

        }


        reflowOn_RL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        reflowOff_RL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);

        TextView cancel_TV = (TextView) dialog.findViewById(R.id.cancel_TV);

        dialog.show();

        View.OnClickListener listener = new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                onClickReflow(v);
            }
        };


        cancel_TV.setOnClickListener(listener);
        reflowOn_RL.setOnClickListener(listener);
        reflowOff_RL.setOnClickListener(listener);
        reflowOn_RB.setOnClickListener(listener);
        reflowOff_RB.setOnClickListener(listener);



        }




    /**
     * After writing the new reflow value the time per line summary is recomputed, because
     * timePerLineMS uses display length 40 when reflow is Off and the stored display length
     * otherwise.
     */
    public void onClickReflow(View v) {

        switch (v.getId()) {
            case R.id.value1_RB:
            case R.id.value1_RL:
                reflowOn_RB.setChecked(true);
                reflowOff_RB.setChecked(false);
                reflowValue = "On";

                PreferenceConnector.writeString(activity, "reflow_value",
                        "On");
                setReflowValue(reflowValue);
                setTimePerLineValue(timePerLineMS(timePerLineValue));
                getView().invalidate();
                dialog.dismiss();

                break;

            case R.id.value2_RB:
            case R.id.value2_RL:
                reflowOn_RB.setChecked(false);
                reflowOff_RB.setChecked(true);
                reflowValue = "Off";
                PreferenceConnector.writeString(activity, "reflow_value",
                        "Off");
                setReflowValue(reflowValue);
                setTimePerLineValue(timePerLineMS(timePerLineValue));
                getView().invalidate();
                dialog.dismiss();

                break;

            default:
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }

    /**
     * The summary is the plain character count, for example "32".
     */
    private void setDisplayLengthValue(Integer value) {
        Preference connectionPref = findPreference("display_length_settings");
        connectionPref.setSummary("" + value);
    }

    private Integer getDisplayLengthValue() {

        return displayLengthValue;
    }
    private void performDisplayLengthAction() {


        openPopupDisplayLength(getString(R.string.display_length_setting_text));


    }

    /**
     * Builds the display length popup; taps on minus and plus reach onClickDisplayLength through
     * the fragment's onClick, while long presses start a repeating thread. displayLengthValue_TV
     * is kept in a field so the step methods can update the visible value.
     */
    private void openPopupDisplayLength(String value) {
        dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.display_length_popup_darktheme);

        // Title for the dialog
        TextView title_TV = (TextView) dialog.findViewById(R.id.displayLengthTitle_TV);
        title_TV.setText(value);
        // Current value
        displayLengthValue_TV = (TextView) dialog.findViewById(R.id.displayLengthValue_TV);
        // Shows the localized label followed by the current count.
        displayLengthValue_TV.setText(""+getString(R.string.LengthCrlf) + displayLengthValue);

        // Buttons to change Display Length
        ImageView dec_IV = dialog.findViewById(R.id.displayLengthDecrease_IV);
        ImageView inc_IV = dialog.findViewById(R.id.displayLengthIncrease_IV);

        TextView ok_TV = (TextView) dialog.findViewById(R.id.displayLengthOk_TV);

        dialog.show();

        dec_IV.setOnClickListener(this);
        // Returning false marks the long press as unhandled, so on release the view also performs
        // a normal click, giving one more step after the repeated ones. The direction flag is set
        // before the repeat flag so the first posted step already goes the right way.
        dec_IV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isRepeatIncreaseDisplayLength = false;
                isRepeatDisplayLength = true;
                repeatThreadDisplayLength = new Thread(repeatDisplayLength);
                repeatThreadDisplayLength.start();
                return false;
            }
        });

        dec_IV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Release or cancel stops the repeat. Returning false lets the view's own click and
                // long-click detection still run.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    isRepeatDisplayLength = false;
                }
                return false;
            }
        });


        inc_IV.setOnClickListener(this);
        inc_IV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isRepeatIncreaseDisplayLength = true;
                isRepeatDisplayLength = true;
                repeatThreadDisplayLength = new Thread(repeatDisplayLength);
                repeatThreadDisplayLength.start();
                return false;
            }
        });

        inc_IV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    isRepeatDisplayLength = false;
                }
                return false;
            }
        });


        // OK is routed through the fragment's onClick as well and only dismisses the dialog; each
        // step is already stored when it happens.
        ok_TV.setOnClickListener(this);



    }

    /**
     * Each tap moves the value by one step through the bounded step methods; ids from other popups
     * fall through to default.
     */
    public void onClickDisplayLength(View v) {

        switch (v.getId()) {
            case R.id.displayLengthDecrease_IV:

                decreaseDisplayLength();
                break;

            case R.id.displayLengthIncrease_IV:

                increaseDisplayLength();
                break;

            case R.id.displayLengthOk_TV:
                dialog.dismiss();
                break;

            default:
                break;
        }
    }
    /**
     * Display length ranges from 12 to 40 characters, one character per step, giving 29 values.
     */
    private static final Integer DISPLAY_LENGTH_MIN = 12;
    private static final Integer DISPLAY_LENGTH_MAX = 40;
    private static final Integer DISPLAY_LENGTH_STEP = 1;

    /**
     * The handler binds to the looper of the thread that constructs the fragment, so steps posted
     * by the repeat thread run on that thread rather than on the background one.
     */
    private Handler handlerDisplayLength = new Handler(Looper.myLooper()) { };
    private Runnable repeatDisplayLength = new Runnable() {
        @Override
        public void run() {

            // Runs on a background thread started by a long press and loops until ACTION_UP or ACTION_CANCEL clears
            // the flag. Every 200 ms it posts one step to the handler, so all view and preference
            // updates run on the handler's looper. A step posted just before release can still run
            // after it.
            while(isRepeatDisplayLength){

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }

                    handlerDisplayLength.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isRepeatIncreaseDisplayLength){
                                increaseDisplayLength();
                            }
                            else {
                                decreaseDisplayLength();
                            }
                        }
                    });
            }

        }
    };
    /**
     * State of the long-press repeat: the running thread, whether it should keep looping, and its
     * direction. The touch listeners clear only the loop flag; the direction is chosen again on
     * the next long press.
     */
    Thread repeatThreadDisplayLength;
    boolean isRepeatDisplayLength = false;
    boolean isRepeatIncreaseDisplayLength = false;
    /**
     * Steps up only while below 40, then stores, updates the popup text and row summary, and
     * recomputes the time per line summary because its milliseconds depend on display length when
     * reflow is On. Example: 39 becomes 40; a further press at 40 plays the double beep and speaks
     * the maximum message.
     */
    private void increaseDisplayLength() {

        if (displayLengthValue < DISPLAY_LENGTH_MAX) {
            displayLengthValue += DISPLAY_LENGTH_STEP;

            PreferenceConnector.writeInteger(activity, "display_length_value",
                    displayLengthValue);
            displayLengthValue_TV.setText(""+getString(R.string.LengthCrlf) + displayLengthValue);

            setDisplayLengthValue(displayLengthValue);
            setTimePerLineValue(timePerLineMS(timePerLineValue));
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.Display_length_increased_to)).append("" + displayLengthValue);
            speakWithBeep(message.toString(),true);
            getView().invalidate();
        } else {
            playDoubleBeep();
            speakWithBeep(getString(R.string.Display_length_is_set_to_maximum),false);
        }

    }
    /**
     * Mirror of increaseDisplayLength with the lower bound 12: 13 becomes 12, and a press at 12
     * gives the double beep and the minimum message without changing the stored value.
     */
    private void decreaseDisplayLength() {

        if (displayLengthValue > DISPLAY_LENGTH_MIN) {
            displayLengthValue -= DISPLAY_LENGTH_STEP;

            PreferenceConnector.writeInteger(activity, "display_length_value",
                    displayLengthValue);
            displayLengthValue_TV.setText(""+getString(R.string.LengthCrlf) + displayLengthValue);
            setDisplayLengthValue(displayLengthValue);
            setTimePerLineValue(timePerLineMS(timePerLineValue));
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.Display_length_decreased_to)).append("" + displayLengthValue);
            speakWithBeep(message.toString(),true);
            getView().invalidate();
        } else {
            playDoubleBeep();
            speakWithBeep(getString(R.string.Display_length_is_set_to_minimum),false);
        }

    }


    /**
     * Sets the autoscroll summary and enables both the time per line and time per character rows
     * only when autoscroll is On, switching their layout to match. The enable check ignores case;
     * any other value disables both rows.
     */
    private void setAutoscrollValue(String value) {
        Preference autoturnOn_Pref = findPreference("autoscroll_settings");
        Preference autoturnPerLine_Pref = findPreference("time_per_line_settings");
        Preference autoturnPerChar_Pref = findPreference("time_per_char_settings");
        if (value.equals("On")) {
            autoturnOn_Pref
                    .setSummary("" + getString(R.string.On));

        } else if (value.equals("Off")) {
            autoturnOn_Pref
                    .setSummary("" + getString(R.string.Off));

        }

        if( value.equalsIgnoreCase("On")){
            autoturnPerLine_Pref.
                    setLayoutResource(getPreferenceSimpleItemResouce());
            autoturnPerLine_Pref.setEnabled(true);
            autoturnPerChar_Pref.
                    setLayoutResource(getPreferenceSimpleItemResouce());
            autoturnPerChar_Pref.setEnabled(true);
        }
        else
        {
            autoturnPerLine_Pref.
                    setLayoutResource(getPreferenceSimpleItemResouce2());
            autoturnPerLine_Pref.setEnabled(false);
            autoturnPerChar_Pref.
                    setLayoutResource(getPreferenceSimpleItemResouce2());
            autoturnPerChar_Pref.setEnabled(false);
        }

    }

    private String getAutoscrollValue() {

        return autoscrollValue;
    }

    private void performAutoscrollAction() {
        openPopupAutoscroll(getString(R.string.autoscroll_setting_text));
    }

    /**
     * Same two-option popup as reflow, with value1 as On and value2 as Off, routed to
     * onClickAutoscroll.
     */
    private void openPopupAutoscroll(String value) {
        dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.preferences_popup_darktheme);

        // Title for the dialog
        TextView title_TV = (TextView) dialog.findViewById(R.id.title_TV);
        title_TV.setText(value);

        // Radio buttons for On and Off

        autoscrollOn_RB = (RadioButton) dialog.findViewById(R.id.value1_RB);
        autoscrollOff_RB = (RadioButton) dialog.findViewById(R.id.value2_RB);

        autoscrollOn_RB.setText(R.string.On);
        autoscrollOff_RB.setText(R.string.Off);

        if (getAutoscrollValue().equalsIgnoreCase("On")) {
            autoscrollOn_RB.setChecked(true);
            autoscrollOff_RB.setChecked(false);

        } else if (getAutoscrollValue().equalsIgnoreCase("Off")) {
            autoscrollOn_RB.setChecked(false);
            autoscrollOff_RB.setChecked(true);

        }


        autoscrollOn_RL = (RelativeLayout) dialog.findViewById(R.id.value1_RL);
        autoscrollOff_RL = (RelativeLayout) dialog.findViewById(R.id.value2_RL);

        TextView cancel_TV = (TextView) dialog.findViewById(R.id.cancel_TV);

        dialog.show();

        View.OnClickListener listener = new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                onClickAutoscroll(v);
            }
        };


        cancel_TV.setOnClickListener(listener);
        autoscrollOn_RL.setOnClickListener(listener);
        autoscrollOff_RL.setOnClickListener(listener);
        autoscrollOn_RB.setOnClickListener(listener);
        autoscrollOff_RB.setOnClickListener(listener);



    }




    /**
     * Unlike reflow, changing autoscroll leaves the time per line summary alone, since the
     * millisecond formula does not read autoscroll; only the enabled state of the two timing rows
     * changes.
     */
    public void onClickAutoscroll(View v) {

        switch (v.getId()) {
            case R.id.value1_RB:
            case R.id.value1_RL:
                autoscrollOn_RB.setChecked(true);
                autoscrollOff_RB.setChecked(false);
                autoscrollValue = "On";

                PreferenceConnector.writeString(activity, "autoscroll_value",
                        "On");
                setAutoscrollValue(autoscrollValue);
                getView().invalidate();
                dialog.dismiss();

                break;

            case R.id.value2_RB:
            case R.id.value2_RL:
                autoscrollOn_RB.setChecked(false);
                autoscrollOff_RB.setChecked(true);
                autoscrollValue = "Off";
                PreferenceConnector.writeString(activity, "autoscroll_value",
                        "Off");
                setAutoscrollValue(autoscrollValue);
                getView().invalidate();
                dialog.dismiss();

                break;

            default:
                break;
            case R.id.cancel_TV:
                dialog.dismiss();
                break;
        }
    }


    /**
     * Time per line endpoints in milliseconds at the two display lengths: 90 to 900 in steps of 45
     * at 12 characters, and 300 to 3000 in steps of 150 at 40 characters.
     */
    private static final Integer TIME_PER_LINE_12MS_MIN = 90;
    private static final Integer TIME_PER_LINE_12MS_MAX = 900;
    private static final Integer TIME_PER_LINE_12MS_STEP = 45;
    private static final Integer TIME_PER_LINE_40MS_MIN = 300;
    private static final Integer TIME_PER_LINE_40MS_MAX = 3000;
    private static final Integer TIME_PER_LINE_40MS_STEP = 150;
    private static final Integer TIME_PER_LINE_MIN = 0;
    /**
     * The stored value is a step index, not milliseconds: (900 - 90) / 45 gives a maximum index of
     * 18, so the index runs 0 to 18.
     */
    private static final Integer TIME_PER_LINE_MAX = (TIME_PER_LINE_12MS_MAX - TIME_PER_LINE_12MS_MIN)/TIME_PER_LINE_12MS_STEP;
    /**
     * One index step per press, taken from the display length step of 1.
     */
    private static final Integer TIME_PER_LINE_STEP = DISPLAY_LENGTH_STEP;
    // Converts a time-per-line step index to milliseconds, interpolated linearly on the display length
    public Integer timePerLineMS(Integer timePerLine) {

        // With reflow Off the length is forced to 40, so the display length setting only affects
        // the result while reflow is On; any reflow value other than Off uses the stored display
        // length.
        Integer lengthTimePerLine = getDisplayLengthValue();
        if(getReflowValue().equalsIgnoreCase("Off")){
            lengthTimePerLine = DISPLAY_LENGTH_MAX;
        }
        Integer length = timePerLine;
        // Both the base value and the per-step increment are linear in length: base = 7.5 ×
        // (length − 12) + 90 and increment = 3.75 × (length − 12) + 45. The double casts keep the
        // fractional 7.5 and 3.75 that integer division would drop.
        double slope = ((TIME_PER_LINE_40MS_MIN - TIME_PER_LINE_12MS_MIN)/(double)(DISPLAY_LENGTH_MAX - DISPLAY_LENGTH_MIN))*(lengthTimePerLine-DISPLAY_LENGTH_MIN)+TIME_PER_LINE_12MS_MIN;
        double step = ((TIME_PER_LINE_40MS_STEP - TIME_PER_LINE_12MS_STEP)/(double)(DISPLAY_LENGTH_MAX - DISPLAY_LENGTH_MIN))*(lengthTimePerLine-DISPLAY_LENGTH_MIN)+TIME_PER_LINE_12MS_STEP;
        // Result is base plus index times increment, truncated to int. Example: length 20 gives
        // base 150 and increment 75, so index 4 yields 450 ms; length 40 gives 300 + 18 × 150 =
        // 3000 ms at the top index.
        return (int)((slope) + (length * step));
    }
    /**
     * Same formula with the length passed in and no reflow override, so it can run without a
     * fragment instance. Example: index 18 at length 12 gives 90 + 18 × 45 = 900 ms.
     */
    public static Integer timePerLineMS2(Integer timePerLine, Integer lengthTimePerLine) {
        Integer length = timePerLine;
        double slope = ((TIME_PER_LINE_40MS_MIN - TIME_PER_LINE_12MS_MIN)/(double)(DISPLAY_LENGTH_MAX - DISPLAY_LENGTH_MIN))*(lengthTimePerLine-DISPLAY_LENGTH_MIN)+TIME_PER_LINE_12MS_MIN;
        double step = ((TIME_PER_LINE_40MS_STEP - TIME_PER_LINE_12MS_STEP)/(double)(DISPLAY_LENGTH_MAX - DISPLAY_LENGTH_MIN))*(lengthTimePerLine-DISPLAY_LENGTH_MIN)+TIME_PER_LINE_12MS_STEP;
        return (int)((slope) + (length * step));
    }

    /**
     * Callers pass the millisecond value from timePerLineMS, so the row shows milliseconds rather
     * than the stored index.
     */
    private void setTimePerLineValue(Integer value) {
        Preference autoturnPerLine_Pref = findPreference("time_per_line_settings");
        autoturnPerLine_Pref.setSummary("" + value);
    }

    private Integer getTimePerLineValue() {

        return timePerLineValue;
    }

    private void performTimePerLineAction() {


        openPopupTimePerLine(getString(R.string.Time_per_Line_Setting));


    }

    /**
     * Builds the time per line popup; the visible value is the millisecond conversion of the
     * stored index, and the control wiring matches the display length popup with its own repeat
     * flags and thread.
     */
    private void openPopupTimePerLine(String value) {
        dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.time_per_line_popup_darktheme);

        // Title for the dialog
        TextView title_TV = (TextView) dialog.findViewById(R.id.timePerLineTitle_TV);
        title_TV.setText(value);
        // Current value
        timePerLineValue_TV = (TextView) dialog.findViewById(R.id.timePerLineValue_TV);
        timePerLineValue_TV.setText(""+getString(R.string.TimeCrlf) + timePerLineMS(timePerLineValue) + getString(R.string.ms));

        // Buttons to change Time per Line
        ImageView dec_IV = dialog.findViewById(R.id.timePerLineDecrease_IV);
        ImageView inc_IV = dialog.findViewById(R.id.timePerLineIncrease_IV);

        TextView ok_TV = (TextView) dialog.findViewById(R.id.timePerLineOk_TV);

        dialog.show();

        dec_IV.setOnClickListener(this);
        // As with display length, the unhandled long press lets the release also count as a click,
        // adding one step after the repeated ones.
        dec_IV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isRepeatIncreaseTimePerLine = false;
                isRepeatTimePerLine = true;
                repeatThreadTimePerLine = new Thread(repeatTimePerLine);
                repeatThreadTimePerLine.start();
                return false;
            }
        });

        dec_IV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    isRepeatTimePerLine = false;
                }
                return false;
            }
        });


        inc_IV.setOnClickListener(this);
        inc_IV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isRepeatIncreaseTimePerLine = true;
                isRepeatTimePerLine = true;
                repeatThreadTimePerLine = new Thread(repeatTimePerLine);
                repeatThreadTimePerLine.start();
                return false;
            }
        });

        inc_IV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    isRepeatTimePerLine = false;
                }
                return false;
            }
        });


        ok_TV.setOnClickListener(this);



    }

    /**
     * Taps change the index by one step; the OK control only closes the dialog since each step is
     * stored immediately.
     */
    public void onClickTimePerLine(View v) {

        switch (v.getId()) {
            case R.id.timePerLineDecrease_IV:

                decreaseTimePerLine();
                break;

            case R.id.timePerLineIncrease_IV:

                increaseTimePerLine();
                break;

            case R.id.timePerLineOk_TV:
                dialog.dismiss();
                break;

            default:
                break;
        }
    }
    /**
     * Bound to the constructing thread's looper so that posted steps touch views and preferences
     * on that thread.
     */
    private Handler handlerTimePerLine = new Handler(Looper.myLooper()) { };
    private Runnable repeatTimePerLine = new Runnable() {
        @Override
        public void run() {

            // Loops until a touch release or cancel clears isRepeatTimePerLine, posting one step
            // every 200 ms; a step posted just before release can still run after it.
            while(isRepeatTimePerLine){

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }

                handlerTimePerLine.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isRepeatIncreaseTimePerLine){
                            increaseTimePerLine();
                        }
                        else {
                            decreaseTimePerLine();
                        }
                    }
                });
            }

        }
    };
    /**
     * Repeat state for time per line: the thread, the loop flag cleared by the touch listeners,
     * and the direction set by each long press.
     */
    Thread repeatThreadTimePerLine;
    boolean isRepeatTimePerLine = false;
    boolean isRepeatIncreaseTimePerLine = false;
    /**
     * Steps the index up while it is below 18, stores it, and recomputes milliseconds for the
     * popup text, summary and spoken message. Example with reflow Off: index 3 becomes 4 and the
     * value shown is 300 + 4 × 150 = 900 ms.
     */
    private void increaseTimePerLine() {

        if (timePerLineValue < TIME_PER_LINE_MAX) {
            timePerLineValue += TIME_PER_LINE_STEP;

            PreferenceConnector.writeInteger(activity, "time_per_line_value",
                    timePerLineValue);
            timePerLineValue_TV.setText(""+getString(R.string.TimeCrlf) + timePerLineMS(timePerLineValue) + getString(R.string.ms));

            setTimePerLineValue(timePerLineMS(timePerLineValue));
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.Time_per_line_increased_to)).append("" + timePerLineMS(timePerLineValue));
            speakWithBeep(message.toString(),true);
            getView().invalidate();
        } else {
            playDoubleBeep();
            speakWithBeep(getString(R.string.Time_per_line_is_set_to_maximum),false);
        }

    }
    /**
     * Steps the index down while it is above 0; at 0 the stored value stays and only the double
     * beep and minimum message play. The spoken message here includes the ms unit string.
     */
    private void decreaseTimePerLine() {

        if (timePerLineValue > TIME_PER_LINE_MIN) {
            timePerLineValue -= TIME_PER_LINE_STEP;

            PreferenceConnector.writeInteger(activity, "time_per_line_value",
                    timePerLineValue);
            timePerLineValue_TV.setText(""+getString(R.string.TimeCrlf) + timePerLineMS(timePerLineValue) + getString(R.string.ms));
            setTimePerLineValue(timePerLineMS(timePerLineValue));
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.Time_per_line_decreased_to)).append(timePerLineMS(timePerLineValue) + getString(R.string.ms));
            speakWithBeep(message.toString(),true);
            getView().invalidate();
        } else {
            playDoubleBeep();
            speakWithBeep(getString(R.string.Time_per_line_is_set_to_minimum),false);
        }

    }


    /**
     * The stored value is already in milliseconds, so it is shown without conversion.
     */
    private void setTimePerCharValue(Integer value) {
        Preference autoturnPerChar_Pref = findPreference("time_per_char_settings");
        autoturnPerChar_Pref.setSummary("" + value);
    }

    private Integer getTimePerCharValue() {

        return timePerCharValue;
    }

    private void performTimePerCharAction() {


        openPopupTimePerChar(getString(R.string.Time_per_Character_Setting));


    }

    /**
     * Builds the time per character popup; the value is shown directly in milliseconds, with the
     * same tap, long-press and OK wiring as the other numeric popups but separate repeat state.
     */
    private void openPopupTimePerChar(String value) {
        dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.time_per_char_popup_darktheme);

        // Title for the dialog
        TextView title_TV = (TextView) dialog.findViewById(R.id.timePerCharTitle_TV);
        title_TV.setText(value);
        // Current value
        timePerCharValue_TV = (TextView) dialog.findViewById(R.id.timePerCharValue_TV);
        timePerCharValue_TV.setText(""+getString(R.string.TimeCrlf) + timePerCharValue + getString(R.string.ms));

        // Buttons to change Time per Character
        ImageView dec_IV = dialog.findViewById(R.id.timePerCharDecrease_IV);
        ImageView inc_IV = dialog.findViewById(R.id.timePerCharIncrease_IV);

        TextView ok_TV = (TextView) dialog.findViewById(R.id.timePerCharOk_TV);

        dialog.show();

        dec_IV.setOnClickListener(this);

        // The unhandled long press again lets the release add one normal click step after the
        // repeated ones.
        dec_IV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isRepeatIncreaseTimePerChar = false;
                isRepeatTimePerChar = true;
                repeatThreadTimePerChar = new Thread(repeatTimePerChar);
                repeatThreadTimePerChar.start();
                return false;
            }
        });

        dec_IV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    isRepeatTimePerChar = false;
                }
                return false;
            }
        });


        inc_IV.setOnClickListener(this);
        inc_IV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                isRepeatIncreaseTimePerChar = true;
                isRepeatTimePerChar = true;
                repeatThreadTimePerChar = new Thread(repeatTimePerChar);
                repeatThreadTimePerChar.start();
                return false;
            }
        });

        inc_IV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    isRepeatTimePerChar = false;
                }
                return false;
            }
        });




        ok_TV.setOnClickListener(this);



    }

    /**
     * Taps move the value by 5 ms through the bounded step methods; ids from the other popups fall
     * to default.
     */
    public void onClickTimePerChar(View v) {

        switch (v.getId()) {
            case R.id.timePerCharDecrease_IV:

                decreaseTimePerChar();
                break;

            case R.id.timePerCharIncrease_IV:

                increaseTimePerChar();
                break;

            case R.id.timePerCharOk_TV:
                dialog.dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Steps posted from the repeat thread run on this handler's looper, the one current when the
     * fragment was constructed.
     */
    private Handler handlerTimePerChar = new Handler(Looper.myLooper()) { };
    private Runnable repeatTimePerChar = new Runnable() {
        @Override
        public void run() {

            // Repeats every 200 ms until the touch listeners clear isRepeatTimePerChar; the sleep
            // comes before the post, so the first repeated step lands 200 ms after the long press
            // fires.
            while(isRepeatTimePerChar){

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }

                handlerTimePerChar.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isRepeatIncreaseTimePerChar){
                            increaseTimePerChar();
                        }
                        else {
                            decreaseTimePerChar();
                        }
                    }
                });
            }

        }
    };
    /**
     * Repeat state for time per character, kept separate so the three popups' long presses do not
     * stop each other.
     */
    Thread repeatThreadTimePerChar;
    boolean isRepeatTimePerChar = false;
    boolean isRepeatIncreaseTimePerChar = false;
    /**
     * The bound is checked before adding the step, so from 95 a press yields 100 and at 100 the
     * double beep and maximum message play instead.
     */
    private void increaseTimePerChar() {

        if (timePerCharValue < TIME_PER_CHAR_MAX) {
            timePerCharValue += TIME_PER_CHAR_STEP;

            PreferenceConnector.writeInteger(activity, "time_per_char_value",
                    timePerCharValue);
            timePerCharValue_TV.setText(""+  getString(R.string.TimeCrlf) + timePerCharValue + getString(R.string.ms));
            setTimePerCharValue(timePerCharValue);
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.Time_per_character_increased_to)).append("" + timePerCharValue);
            speakWithBeep(message.toString(),true);
            getView().invalidate();
        } else {
            playDoubleBeep();
            speakWithBeep(getString(R.string.Time_per_character_is_set_to_maximum),false);
        }

    }
    /**
     * Lowers by 5 while above 10, so from 15 a press yields 10; at 10 only the double beep and
     * minimum message play.
     */
    private void decreaseTimePerChar() {

        if (timePerCharValue > TIME_PER_CHAR_MIN) {
            timePerCharValue -= TIME_PER_CHAR_STEP;

            PreferenceConnector.writeInteger(activity, "time_per_char_value",
                    timePerCharValue);
            timePerCharValue_TV.setText(""+getString(R.string.TimeCrlf) + timePerCharValue + getString(R.string.ms));
            setTimePerCharValue(timePerCharValue);
            StringBuilder message = new StringBuilder();
            message.append(getString(R.string.Time_per_character_decreased_to)).append(timePerCharValue + getString(R.string.ms));
            speakWithBeep(message.toString(),true);
            getView().invalidate();
        } else {
            playDoubleBeep();
            speakWithBeep(getString(R.string.Time_per_character_is_set_to_minimum),false);
        }

    }


    /**
     * Picks the normal row layout for the current contrast; an unrecognised contrast falls back to
     * the black-and-white layout. Used for rows that are enabled.
     */
    private int getPreferenceSimpleItemResouce() {
        String contrast = AppUtils.getContrast(getContext());


        int resourceId = R.layout.preferences_simple_item_bw;
        if (contrast.equals("Black & White")) {
            resourceId = R.layout.preferences_simple_item_bw;
        } else if (contrast.equals("White & Black")) {
            resourceId = R.layout.preferences_simple_item_wb;
        } else if (contrast.equals("Black & Yellow")) {
            resourceId = R.layout.preferences_simple_item_by;
        } else if (contrast.equals("Yellow & Black")) {
            resourceId = R.layout.preferences_simple_item_yb;
        }
        return resourceId;

    }

    /**
     * Counterpart of getPreferenceSimpleItemResouce returning the alternate layouts, applied to
     * rows disabled by reflow or autoscroll being Off.
     */
    private int getPreferenceSimpleItemResouce2() {
        String contrast = AppUtils.getContrast(getContext());


        int resourceId = R.layout.preferences_simple_item_bw2;
        if (contrast.equals("Black & White")) {
            resourceId = R.layout.preferences_simple_item_bw2;
        } else if (contrast.equals("White & Black")) {
            resourceId = R.layout.preferences_simple_item_wb2;
        } else if (contrast.equals("Black & Yellow")) {
            resourceId = R.layout.preferences_simple_item_by2;
        } else if (contrast.equals("Yellow & Black")) {
            resourceId = R.layout.preferences_simple_item_yb2;
        }
        return resourceId;

    }

    /**
     * Resets every setting to its default, writes each to storage and updates the rows. Reflow is
     * reset before display length and time per line because timePerLineMS reads reflowValue; with
     * reflow Off the time per line summary uses length 40. The contrast reset is broadcast like a
     * contrast selection.
     */
    private void performRestoreDefaultsAction() {
        // Saving an original Value to the  storage area +
        contrastLevelValue = "Black & White";
        PreferenceConnector.writeString(activity, "contrast_value",
                "Black & White");
        setContrastValue(contrastLevelValue);
        SendRefreshMessage("contrast", contrastLevelValue);
        // Saving an original Value to the  storage area +

        reflowValue = "Off";
        PreferenceConnector.writeString(activity, "reflow_value",
                "Off");
        setReflowValue(reflowValue);

        // Saving an original Value to the  storage area +
        displayLengthValue = Constants.DEFAULT_DISPLAY_LENGTH;
        PreferenceConnector.writeInteger(activity, "display_length_value",
                displayLengthValue);
        setDisplayLengthValue(displayLengthValue);

        // Saving an original Value to the  storage area +
        autoscrollValue = "Off";
        PreferenceConnector.writeString(activity, "autoscroll_value",
                "Off");
        setAutoscrollValue(autoscrollValue);

        // Saving an original Value to the  storage area +
        timePerLineValue = Constants.DEFAULT_TIME_PER_LINE;
        PreferenceConnector.writeInteger(activity, "time_per_line_value",
                timePerLineValue);
        setTimePerLineValue(timePerLineMS(timePerLineValue));
        // Saving an original Value to the  storage area +
        timePerCharValue = Constants.DEFAULT_TIME_PER_CHAR;
        PreferenceConnector.writeInteger(activity, "time_per_char_value",
                timePerCharValue);
        setTimePerCharValue(timePerCharValue);


    }

    /**
     * Picks the centered layout used only for the restore_defaults row, falling back to black and
     * white for an unknown contrast.
     */
    private int getPreferenceSimpleItemCenterResouce01() {
        String contrast = AppUtils.getContrast(getContext());


        int resourceId = R.layout.preferences_simple_item_center01_bw;
        if (contrast.equals("Black & White")) {
            resourceId = R.layout.preferences_simple_item_center01_bw;
        } else if (contrast.equals("White & Black")) {
            resourceId = R.layout.preferences_simple_item_center01_wb;
        } else if (contrast.equals("Black & Yellow")) {
            resourceId = R.layout.preferences_simple_item_center01_by;
        } else if (contrast.equals("Yellow & Black")) {
            resourceId = R.layout.preferences_simple_item_center01_yb;
        }
        return resourceId;

    }
    /**
     * Reapplies row layouts for the current contrast: fixed rows always get the normal layout, the
     * display length row follows reflow, the two timing rows follow autoscroll, and
     * restore_defaults gets the centered layout. It changes only layouts; enabled state is set by
     * setReflowValue and setAutoscrollValue.
     */
    private void RefreshScreen() {


        int defauleResourceId1 = getPreferenceSimpleItemResouce();
        int defauleResourceId2 = getPreferenceSimpleItemResouce2();
        int defauleResourceId3 = getPreferenceSimpleItemCenterResouce01();
        findPreference("contrast_settings")
                .setLayoutResource(defauleResourceId1);
        findPreference("reflow_settings").
                setLayoutResource(defauleResourceId1);
        // Matches setReflowValue, which enables this row only for On, so layout and enabled state
        // agree.
        if( reflowValue.equalsIgnoreCase("On")) {
            findPreference("display_length_settings").
                    setLayoutResource(defauleResourceId1);
        }
        else
        {
            findPreference("display_length_settings").
                    setLayoutResource(defauleResourceId2);
        }

        findPreference("autoscroll_settings").
                setLayoutResource(defauleResourceId1);
        if( autoscrollValue.equalsIgnoreCase("On")) {
            findPreference("time_per_line_settings").
                    setLayoutResource(defauleResourceId1);
        }
        else
        {
            findPreference("time_per_line_settings").
                    setLayoutResource(defauleResourceId2);
        }

        if( autoscrollValue.equalsIgnoreCase("On")) {
            findPreference("time_per_char_settings").
                    setLayoutResource(defauleResourceId1);
        }
        else
        {
            findPreference("time_per_char_settings").
                    setLayoutResource(defauleResourceId2);
        }


        findPreference("restore_defaults").
                setLayoutResource(defauleResourceId3);



    }
    /**
     * Sends an in-process local broadcast with action "setting-update-broadcasted-message"; the
     * reason is stored under "reason" and the value under the reason itself as key. Example:
     * reason "contrast" with "White & Black" gives extras reason = "contrast" and contrast =
     * "White & Black".
     */
    private void SendRefreshMessage(String reason, String value) {
        Intent theIntent = new Intent("setting-update-broadcasted-message");
        theIntent.putExtra("reason", reason);
        theIntent.putExtra(reason, value);
        LocalBroadcastManager.getInstance(CustomApplication.getContext()).sendBroadcast(theIntent);
    }

}
