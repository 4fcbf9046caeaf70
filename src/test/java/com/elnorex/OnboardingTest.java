/*
 * Starts the onboarding activity and checks that its content is a layout whose first child is a
 * text view showing the app's name.
 */
package com.elnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void onboardingShowsItsLayout() {
        onboarding activity = Robolectric.buildActivity(onboarding.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the root of the layout the activity set.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        assertNotNull(layout);
        assertEquals(activity.getString(R.string.app_name), ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
