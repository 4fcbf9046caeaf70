/*
 * Checks that VoiceManager speaks its prompts through the TextToSpeech engine it sets up, queued
 * in the order they are called, and that it says nothing once the static RGPreferences.allSpeechOn
 * flag is off.
 */
package com.elnorex.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.elnorex.RGPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {

    @Test
    public void promptsAreSpokenInOrderOnlyWhileSpeechIsOn() {
        VoiceManager.setup(Robolectric.buildActivity(Activity.class).setup().get());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        RGPreferences.allSpeechOn = true;
        VoiceManager.readOutRouteName("Riverside Loop");
        VoiceManager.badGPS();
        // Speech is switched off before the battery prompt, so only the first two prompts may
        // appear in the spoken list.
        RGPreferences.allSpeechOn = false;
        VoiceManager.batteryLevelLow();

        assertEquals(Arrays.asList("Starting Riverside Loop", "GPS signal is weak"), shadowOf(tts).getSpokenTextList());
        // QUEUE_ADD means each prompt waits behind the one before it instead of cutting it off, as
        // QUEUE_FLUSH would.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
    }
}
