/*
 * Checks that RGPreferences' static fields hold the preference defaults once the application has
 * started. It also checks that load reads them again from the default shared preferences after
 * they are edited.
 */
package com.elnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RGPreferencesTest {
    @Test
    public void loadedAtStartFromTheSettingsKeys() {
        // The application has loaded the defaults.
        assertTrue(RGPreferences.isMiles);
        assertTrue(RGPreferences.paceSpeechOn);
        assertEquals(170, RGPreferences.heightOption.intValue());

        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("distance_units", "Kilometers")
                .putBoolean("speech_pace", false)
                .putString("height_options", "6ft 0in - 183cm")
                .commit();
        // Calls load so the static fields pick up the committed values; the expected 183 is the
        // centimetre number in the stored height string.
        RGPreferences.load(app);
        assertFalse(RGPreferences.isMiles);
        assertFalse(RGPreferences.paceSpeechOn);
        // The distance speech key was not edited, so it keeps its default of true.
        assertTrue(RGPreferences.distanceSpeechOn);
        assertEquals(183, RGPreferences.heightOption.intValue());
    }
}
