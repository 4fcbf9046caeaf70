/*
 * Drives the settings screen through Robolectric the way a user would. open builds the activity
 * from the main menu's intent and idles the main looper. click finds a preference's row in the
 * fragment's list by key and performs an item click, and choose does the same for a list
 * preference and then picks an entry in the dialog that opens. Each test reads back preference
 * summaries and titles, static fields of RGPreferences and RoutesFragment, and the intents the
 * screen started, through next. The logged-in tests first sign a user up on the Parse server,
 * store objects there and delete them at the end.
 */
package com.elnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorex.data.RunDBHandler;
import com.elnorex.other.LoginActivity;
import com.elnorex.purchases.PurchaseScreen;
import com.elnorex.route.RoutesFragment;
import com.elnorex.type.Run;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/**
 * SettingsActivity as MainActivity's menu opens it, with the Parse server and the tracker API's
 * replacement of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The activity under test. Every helper below reaches it, so open must run before any of them.
     */
    private SettingsActivity settings;

    private void open(Intent intent) {
        // setup runs the creation lifecycle and visible attaches the window, so the list has row
        // views to click; idle then runs the work posted during startup before anything is read.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragment fragment() {
        // Fetches the fragment that fills the content area; the cast fails if anything other than
        // a PreferenceFragment sits there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference preference(String key) {
        return fragment().findPreference(key);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so an unset summary
        // shows up as a failed equality rather than an exception.
        return String.valueOf(preference(key).getSummary());
    }

    /** A tap on the preference's row in the settings list. */
    private void click(String key) {
        // Only rows the list's adapter exposes can be reached, so a key that is not shown ends in
        // the AssertionError below.
        ListView list = fragment().getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                // A freshly built row view goes through the list's item-click path, the same one a
                // tap reaches, so the preference's own click handling and its listeners run.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                return;
            }
        }
        throw new AssertionError(key + " is not on the screen");
    }

    /** Opens the list setting and picks one of its entries. */
    private void choose(String key, String entry) {
        click(key);
        // The entry's position in getEntries is the dialog row to click; an entry not in the list
        // gives -1.
        int index = Arrays.asList(((ListPreference) preference(key)).getEntries()).indexOf(entry);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // the item click queues the dialog's dismissal on its view, a queue Robolectric leaves unrun
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Runs the work the selection and dismissal posted to the main thread before the test
        // reads back summaries or static fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the oldest started intent and returns it, so each call
     * consumes one, and it returns null when none is left.
     */
    private Intent next() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void everySettingWritesRGPreferencesLinksOpenAndTheLogbookAsksForLogin() {
        // MainMenu.open builds the intent the main menu sends for the settings item; the
        // assertions below show the screen starting in Miles with the 170cm height.
        open(MainMenu.open(R.id.action_settings, "Miles"));
        assertEquals("Miles", summary("distance_units"));
        assertEquals("5ft 7in - 170cm", summary("height_options"));
        // Picking Kilometers clears RGPreferences.isMiles and sets
        // RoutesFragment.shouldRedrawRoutes; going back to Miles sets isMiles again and leaves the
        // redraw flag false.
        choose("distance_units", "Kilometers");
        assertEquals("Kilometers", summary("distance_units"));
        assertFalse(RGPreferences.isMiles);
        assertTrue(RoutesFragment.shouldRedrawRoutes);
        choose("distance_units", "Miles");
        assertTrue(RGPreferences.isMiles);
        assertFalse(RoutesFragment.shouldRedrawRoutes);
        choose("height_options", "5ft 0in - 152cm");
        assertEquals("5ft 0in - 152cm", summary("height_options"));
        // The stored height is the centimetre value of the chosen entry: "5ft 0in - 152cm" gives
        // 152.
        assertEquals(152, (int) RGPreferences.heightOption);

        // Each pair is a preference key and the static boolean of RGPreferences it writes, read by
        // reflection because the names are held as strings. Every field starts true, and one click
        // on its row must turn it false.
        String[][] switches = {{"speech_all", "allSpeechOn"}, {"voice_over_music", "voiceOverMusic"},
                {"speech_dist", "distanceSpeechOn"}, {"speech_pace", "paceSpeechOn"}, {"speech_routepace", "routepaceSpeechOn"},
                {"speech_poi", "poiSpeechOn"}, {"speech_motivation", "motivationSpeechOn"},
                {"settings_autosave_logbook", "autosaveLogbook"}, {"settings_online_logbook_private", "onlineLogbookprivate"},
                {"settings_save_online_logbook", "savetoOnlineLogbook"}};
        for (String[] s : switches) {
            assertTrue(s[1], ReflectionHelpers.<Boolean>getStaticField(RGPreferences.class, s[1]));
            click(s[0]);
            assertFalse(s[1], ReflectionHelpers.<Boolean>getStaticField(RGPreferences.class, s[1]));
        }
        // These four start disabled because the loop above just switched save-online off; one
        // click turning it back on enables all of them.
        String[] online = {"settings_online_logbook_private", "download_online_logbook", "upload_online_logbook", "connect_to_strava"};
        for (String key : online) assertFalse(key, preference(key).isEnabled());
        click("settings_save_online_logbook");
        for (String key : online) assertTrue(key, preference(key).isEnabled());

        // With no user logged in, the subscription row shows the no-subscription text; the about
        // row shows the version name and code.
        assertEquals(settings.getString(R.string.no_subscription), preference("settings_subscription").getTitle());
        assertEquals("ElnoRex Version: 1.0 (1)", preference("settings_about").getTitle());
        // The legal and support rows each start a view intent for their web page, and the app-info
        // row opens the system's details page for this package.
        click("settings_legal");
        assertEquals("http://www.jogtracker.example/legal.html", next().getDataString());
        click("settings_support");
        assertEquals("http://www.jogtracker.example/contact/", next().getDataString());
        click("settings_appinfo");
        Intent appInfo = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:com.elnorex", appInfo.getDataString());

        // Without a logged-in user, each of the three online actions sends the user to
        // LoginActivity.
        for (String key : new String[]{"download_online_logbook", "upload_online_logbook", "connect_to_strava"}) {
            click(key);
            assertEquals(key, LoginActivity.class.getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void loggedInTheLogbookSyncsBothWaysAndStravaAsksForASubscription() throws Exception {
        // signUp leaves the new user logged in on the device, so the logbook actions below run for
        // that user.
        ParseUser user = TestUser.signUp();
        // The object belongs to this user but has no row in the local database, so only the
        // download can bring it onto the device.
        ParseObject elsewhere = new ParseObject("Run"); // a run that another device uploaded
        elsewhere.put("userId", user.getObjectId());
        elsewhere.put("runName", "Elsewhere");
        elsewhere.put("startTime", 1700000000);
        elsewhere.put("runTime", 600);
        elsewhere.put("totalDistance", 2000);
        elsewhere.put("elevationGained", 5);
        elsewhere.put("calories", 100);
        elsewhere.save();
        RunDBHandler runs = new RunDBHandler(RuntimeEnvironment.getApplication());
        // A run that exists only in the local database; the upload must give it a server id.
        runs.addRun(new Run("1", "2026-01-02 03:04:05", "", "Here", 1500, 0, 0, 420000, 0, 90, "", null, "")); // a run on this device
        open(MainMenu.open(R.id.action_settings, "Miles"));

        click("upload_online_logbook");
        // The upload runs in the background. The local row's parseId being filled in shows the
        // server took it, and that id then fetches the stored object.
        MainLooper.idleUntil(() -> runs.getRun("1").parseId.length() > 0);
        ParseObject uploaded = ParseQuery.getQuery("Run").get(runs.getRun("1").parseId);
        assertEquals("Here", uploaded.getString("runName"));
        assertEquals(user.getObjectId(), uploaded.getString("userId"));
        // Once a sync has run, the row's summary turns to the wifi recommendation text.
        assertEquals(settings.getString(R.string.settings_logbook_wifi_rec), summary("upload_online_logbook"));

        click("download_online_logbook");
        // Each check moves the main looper's clock on by a second, so work the download posts with
        // a delay also gets to run.
        MainLooper.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return runs.getRunByParseId(elsewhere.getObjectId()) != null;
        });
        assertEquals("Elsewhere", runs.getRunByParseId(elsewhere.getObjectId()).routeName);
        // Two runs in all: the local one, now uploaded and not added again, and the downloaded
        // one.
        assertEquals(2, runs.getAllRuns("", "").size());
        assertEquals(settings.getString(R.string.settings_logbook_wifi_rec), summary("download_online_logbook"));
        // Deleting the server objects keeps them out of later tests that query the same server.
        uploaded.delete();
        elsewhere.delete();

        // Logged in but with no subscription, connecting to Strava opens PurchaseScreen's popup
        // with the go-premium title.
        click("connect_to_strava");
        assertTrue(PurchaseScreen.window.isShowing());
        assertEquals(settings.getString(R.string.purchase_go_premium),
                ((TextView) PurchaseScreen.window.getContentView().findViewById(R.id.purchase_title)).getText().toString());
    }

    @Test
    public void withASubscriptionStravaOpensTheLinkFromTheTrackerApi() throws Exception {
        ParseUser user = TestUser.signUp();
        ParseObject subscription = new ParseObject("Subscription"); // only test code makes one
        subscription.put("userId", user.getObjectId());
        subscription.put("renewInterval", "Monthly");
        subscription.put("status", "active");
        // An end date one month ahead keeps the subscription current while the test runs.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        subscription.put("endDate", end.getTime());
        subscription.save();
        Intent intent = MainMenu.open(R.id.action_settings, "Miles");
        // Settings opens only after MainActivity.subscription reaches 1, and the assertion below
        // shows the title then names the monthly subscription.
        MainLooper.idleUntil(() -> MainActivity.subscription == 1);
        open(intent);
        assertEquals(settings.getString(R.string.monthly_subscription), preference("settings_subscription").getTitle());

        click("connect_to_strava");
        // The popup's connect button closes the popup at once, while the authorization intent
        // arrives later, so the test waits for it.
        SettingsActivity.window.getContentView().findViewById(R.id.connect_to_strava_btn).performClick();
        assertFalse(SettingsActivity.window.isShowing());
        MainLooper.idleUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString(), link.getDataString().startsWith("https://www.strava.com/oauth/authorize?"));
        // The state parameter of the authorization request carries the user's object id.
        assertTrue(link.getData().getQueryParameter("state").contains(user.getObjectId()));
        subscription.delete();
    }
}
