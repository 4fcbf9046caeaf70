/*
 * Tests the login screen against a live Parse server, typing a name and password into its fields
 * and clicking sign-up or login. Each test waits on the main looper until the screen finishes or
 * shows an error. It then checks the signed-in Parse user, the message shown and whether the
 * screen stayed open.
 */
package com.elnorex.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.widget.EditText;
import android.widget.TextView;

import com.elnorex.MainLooper;
import com.elnorex.R;
import com.parse.Parse;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Needs the Parse server of stubs/server (start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        // the reset of TestElnoRexApplication: each test has a fresh Parse on its own Application
        assertSame(RuntimeEnvironment.getApplication(), Parse.getApplicationContext());
        // No user may be signed in when the screen opens, so the user each test checks is the one
        // its own clicks produced.
        assertNull(ParseUser.getCurrentUser());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Both fields are filled before the click, so every submit replaces whatever the previous one
     * typed.
     */
    private void submit(String name, String password, int button) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(name);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(button).performClick();
    }

    private String error() {
        return ((TextView) activity.findViewById(R.id.login_error)).getText().toString();
    }

    @Test
    public void signUpWithAnEmailLogsInAndFinishes() throws Exception {
        // The nanosecond suffix keeps the address unused on a server that outlives earlier test
        // runs, so sign-up is not refused as a duplicate.
        String email = "signup" + System.nanoTime() + "@example.com";
        submit(email, "pw12345", R.id.signup_button);
        MainLooper.idleUntil(activity::isFinishing);
        // Signing up with an address makes it both the username and the email of the new user.
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        // The account is created and logged out directly through the Parse client, so only the
        // screen's login button can sign it back in.
        String name = "login" + System.nanoTime();
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("right");
        user.signUp();
        ParseUser.logOut();

        // An empty password is refused at once with the app's own message: the error is read
        // without waiting on the looper.
        submit(name, "", R.id.login_button);
        assertEquals(activity.getString(R.string.login_empty_fields), error());

        submit(name, "wrong", R.id.login_button);
        // A wrong password needs a server round trip, so the test idles until some error text
        // appears and then expects the server's message.
        MainLooper.idleUntil(() -> error().length() > 0);
        assertEquals("Invalid username/password.", error());
        assertFalse(activity.isFinishing());
        assertNull(ParseUser.getCurrentUser());

        // The same screen accepts a retry, and the right password signs the user in and finishes
        // it.
        submit(name, "right", R.id.login_button);
        MainLooper.idleUntil(activity::isFinishing);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }
}
