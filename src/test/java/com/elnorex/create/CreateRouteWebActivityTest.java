/*
 * Checks that the web route-creation screen can only be opened by a signed-in user, that it loads
 * one fixed page with the user's session token and chosen units set as cookies for that address,
 * and that pressing back asks for confirmation before it closes. The same menu intent is built
 * twice: once before TestUser.signUp and once after it.
 */
package com.elnorex.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.elnorex.MainMenu;
import com.elnorex.R;
import com.elnorex.TestUser;
import com.elnorex.other.LoginActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric's web view loads nothing: the test reads the address and the cookies it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateRouteWebActivityTest {
    @Test
    public void theWebPageGetsTheSessionAndUnitsAndBackAsksFirst() throws Exception {
        // With nobody signed in, the menu entry for this screen leads to the login screen instead.
        assertEquals(LoginActivity.class.getName(), MainMenu.open(R.id.action_create_route_web, "Miles").getComponent().getClassName());
        ParseUser user = TestUser.signUp();
        CreateRouteWebActivity activity = Robolectric.buildActivity(CreateRouteWebActivity.class,
                MainMenu.open(R.id.action_create_route_web, "Miles")).setup().get();

        String page = "https://routes.example/route/new/mobile";
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(page);
        // The cookie string is passed as the failure message, so a failed check prints every
        // cookie that was set.
        assertTrue(cookies, cookies.contains("parseUserToken=" + user.getSessionToken()));
        // The "Miles" passed to MainMenu.open shows up here as units=imperial.
        assertTrue(cookies, cookies.contains("units=imperial"));

        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.backWarning), shadowOf(ask).getMessage().toString());
        // Idling the main looper runs the work the click posted, so isFinishing is checked only
        // after the answer has been handled.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A second back press shows a fresh dialog, and its positive answer is what finishes the
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
