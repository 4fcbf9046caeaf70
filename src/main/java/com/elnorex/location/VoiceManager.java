package com.elnorex.location;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.elnorex.ElnoRexApplication;
import com.elnorex.R;
import com.elnorex.RGPreferences;

/**
 * Speaks the run's voice prompts through the platform text-to-speech engine. Prompts are queued,
 * so sentences spoken one after another are read out in order, and nothing is spoken while speech
 * is switched off in the settings.
 */
public class VoiceManager {

    private static final VoiceManager INSTANCE = new VoiceManager();

    private static TextToSpeech textToSpeech;

    private VoiceManager() {
    }

    /**
     * Binds a new engine for the activity; an engine bound earlier is released first.
     */
    public static void setup(Activity activity) {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(activity.getApplicationContext(), null);
    }

    public static VoiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is spoken before setup has bound an engine.
     */
    public static void speakOut(String text) {
        if (textToSpeech != null && RGPreferences.allSpeechOn) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    public static void readOutRouteName(String routeName) {
        speakOut(ElnoRexApplication.getAppResources().getString(R.string.starting) + " " + routeName);
    }

    public static void badGPS() {
        speakOut("GPS signal is weak");
    }

    public static void batteryLevelLow() {
        speakOut("Battery is low");
    }
}
