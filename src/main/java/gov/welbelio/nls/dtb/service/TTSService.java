/*
 * Speaks a prompt string from resources through the platform text-to-speech engine and then stops
 * itself. onCreate creates the engine and registers a progress listener. The engine later calls
 * onInit, which sets US English and, if that language is usable, speaks the prompt and marks the
 * service ready. Later start requests speak the prompt again only after that flag is set. The
 * listener calls stopSelf when an utterance finishes or fails, and onDestroy stops and shuts down
 * the engine.
 */
package gov.welbelio.nls.dtb.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.HashMap;
import java.util.Locale;

public class TTSService extends Service implements TextToSpeech.OnInitListener {
    private TextToSpeech mTts;
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    private String spokenText;
    /**
     * Set in onInit once the language is usable; until then onStartCommand skips speaking, because
     * the engine is not ready.
     */
    private boolean initialize = false;

    @Override
    public void onCreate() {
        mTts = new TextToSpeech(this, this);
        spokenText = getString(R.string.tap_to_play_bookmark);
        // Registered in onCreate so the listener is already in place for the prompt that onInit
        // speaks.
        setupNew21TtsUtterance(mTts);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            if (initialize)
                speak(spokenText, TextToSpeech.QUEUE_FLUSH, "prompt");
        }
        catch (Exception e) {
            log.error("Unable to do TTS.", e);
        }
        // START_STICKY asks the system to recreate the service if it is killed, and the recreated
        // engine speaks the prompt again from onInit.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int engineStatus = 0;

            try
            {
                engineStatus = mTts.setLanguage(Locale.US);
            }
            catch (NullPointerException ne)
            {
                log.error("Failed to initialize tts engine. Exception: " + ne.getMessage(), ne);
                AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
            }

            // setLanguage returns a negative code for missing data or an unsupported language, and
            // any other result, such as LANG_AVAILABLE, lets the prompt play.
            if (engineStatus != TextToSpeech.LANG_MISSING_DATA && engineStatus != TextToSpeech.LANG_NOT_SUPPORTED) {
                speak(spokenText, TextToSpeech.QUEUE_FLUSH, "prompt");
                initialize = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        log.debug("TTS is destroyed. ");
        if (mTts != null) {
            // stop drops queued speech before shutdown releases the engine.
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
    }

    private int speakNewTts(String text, int queueMode, Bundle params, String utteranceId) {
        return mTts.speak(text, queueMode, params, utteranceId);
    }

    @SuppressWarnings("deprecation")
    private int speakOldTts(String text, int queueMode, HashMap<String, String> params) {
        return mTts.speak(text, queueMode, params);
    }

    /**
     * Returns TextToSpeech.ERROR when there is no engine, and otherwise the engine's own speak
     * result; the listener receives utteranceId.
     */
    public int speak(String text, int queueMode, String utteranceId) {
        if (mTts == null)
            return TextToSpeech.ERROR;

        return speakNewTts(text, queueMode, null, utteranceId);
    }

    private void setupNew21TtsUtterance(TextToSpeech tts) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId ) {
            }
            @Override
            public void onDone(String utteranceId) {
                // Each finished utterance stops the service, so one start plays one prompt.
                stopSelf();
            }
            @Override
            public void onError(String utteranceId) {
                stopSelf();
            }
            @Override
            public void onError(String utteranceId, int errorCode) {
                stopSelf();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setupNew15TtsUtterance(TextToSpeech tts) {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }
            @Override
            public void onDone(String utteranceId) {
                stopSelf();
            }
            @Override
            public void onError(String utteranceId) {
                stopSelf();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setupOldTtsUtterance(TextToSpeech tts) {
        mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            public void onUtteranceCompleted(String utteranceId) {
                stopSelf();
            }
        });
    }
}
