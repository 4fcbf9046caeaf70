package com.elnorex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens that MainActivity's menu opens, as a user reaches them from the app's start. */
public final class MainMenu {
    private MainMenu() {
    }

    /** Starts MainActivity, answers its first-launch units question, taps the menu item: the intent it started. */
    public static Intent open(int item, String units) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        String[] choices = main.getResources().getStringArray(R.array.distance_units);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(choices).indexOf(units));
        while (shadowOf(main).getNextStartedActivity() != null) ; // the onboarding screen, the permission request
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }
}
