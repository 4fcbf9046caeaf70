package com.elnorex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings as static fields. load fills them from the default shared preferences when
 * the app starts; SettingsActivity keeps them up to date afterwards, with the same keys and
 * defaults.
 */
public class RGPreferences {
    public static boolean isMiles;
    public static boolean savetoOnlineLogbook, onlineLogbookprivate, autosaveLogbook;
    public static boolean allSpeechOn, distanceSpeechOn, paceSpeechOn, routepaceSpeechOn, poiSpeechOn, motivationSpeechOn;
    public static boolean voiceOverMusic;
    /**
     * The runner's height in centimetres.
     */
    public static Integer heightOption;

    public static void load(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the exact value "Miles" sets isMiles. Any other value means kilometres.
        isMiles = shared.getString("distance_units", "Miles").equals("Miles");
        voiceOverMusic = shared.getBoolean("voice_over_music", true);
        allSpeechOn = shared.getBoolean("speech_all", true);
        distanceSpeechOn = shared.getBoolean("speech_dist", true);
        paceSpeechOn = shared.getBoolean("speech_pace", true);
        routepaceSpeechOn = shared.getBoolean("speech_routepace", true);
        poiSpeechOn = shared.getBoolean("speech_poi", true);
        motivationSpeechOn = shared.getBoolean("speech_motivation", true);
        autosaveLogbook = shared.getBoolean("settings_autosave_logbook", true);
        onlineLogbookprivate = shared.getBoolean("settings_online_logbook_private", true);
        savetoOnlineLogbook = shared.getBoolean("settings_save_online_logbook", true);

        // The option ends with the height in centimetres, e.g. "5ft 7in - 170cm" gives 170.
        String height = shared.getString("height_options", "5ft 7in - 170cm");
        heightOption = Integer.valueOf(height.substring(height.length() - 5, height.length() - 2));
    }
}
