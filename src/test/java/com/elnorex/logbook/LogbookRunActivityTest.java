/*
 * Drives LogbookRunActivity as it is reached from MainActivity through the logbook. It covers a
 * run's figures, map path, share links and deletion, GPX export behind a subscription and storage
 * permission, saving a free run as a route, and submitting a run to a virtual race. setUp signs up
 * a fresh user and keeps the MainActivity controller, so a test can pause and resume it to make it
 * check the subscription again. open waits for the logbook's upload before it taps the row, so
 * every page has a parseId for its server actions. The static MainActivity.subscription is reset
 * after each test.
 */
package com.elnorex.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnorex.MainActivity;
import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.TestHttp;
import com.elnorex.TestUser;
import com.elnorex.data.RunDBHandler;
import com.elnorex.run.SavedRun;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

/**
 * A run's page, opened from the logbook over the main screen. Against the servers of
 * stubs/server (start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookRunActivityTest {
    /**
     * A to B runs 0.005 degrees north and B to C runs 0.01 degrees east, which gives each saved
     * run a three-point path.
     */
    private static final LatLng A = new LatLng(52.5, 13.4), B = new LatLng(52.505, 13.4), C = new LatLng(52.505, 13.41);
    /**
     * Signed up fresh for each test; its objectId is the owner that the server records.
     */
    private ParseUser user;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        user = TestUser.signUp();
        RGPreferences.isMiles = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Kilometres are set both in the static flag and in the stored preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("distance_units", "Kilometers").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void unsubscribe() {
        // The subscription state is static, so a state reached in one test would otherwise carry
        // into the next.
        MainActivity.subscription = -1;
    }

    /** The logbook, opened from the main screen, uploads the run; then its row is tapped. */
    private LogbookRunActivity open(Run run) throws Exception {
        LogbookActivity logbook = Robolectric.buildActivity(LogbookActivity.class).setup().get();
        RunDBHandler db = new RunDBHandler(logbook);
        // Building the logbook starts the upload, and this waits until the run's row has a
        // parseId, which the page needs for sharing, deleting online and race entries.
        MainLooper.idleUntil(() -> db.getRun(run.id).parseId.length() > 0);
        ListView list = logbook.findViewById(R.id.logbook_list_view);
        // Row 0 is taken to be the run this test just saved.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(logbook).getNextStartedActivity();
        // visible() attaches the views so that isShown checks hold, and the idle afterwards runs
        // the work the page posted.
        LogbookRunActivity page = Robolectric.buildActivity(LogbookRunActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static String text(LogbookRunActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Intent shared(LogbookRunActivity page) {
        // The share goes through a chooser, and the real share intent sits inside it as
        // EXTRA_INTENT.
        return shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aRouteRunShowsItsFiguresAndPathSharesItsRouteAndIsDeletedEverywhere() throws Exception {
        Route route = new Route("route" + System.nanoTime(), "Park loop");
        Run run = SavedRun.save(main.get(), route, 1250, A, B, C);
        LogbookRunActivity page = open(run);

        assertEquals("Park loop", text(page, R.id.name_value));
        // 1250 m in five minutes gives 4:00 min/km.
        assertEquals("0:05:00 1.25 km 04:00 2 m 78 cal", text(page, R.id.timer) + " " + text(page, R.id.distance) + " "
                + text(page, R.id.pace) + " " + text(page, R.id.elevation) + " " + text(page, R.id.calories));
        MapFragment small = (MapFragment) page.getFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.small_map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        small.getMapAsync(map::set);
        MainLooper.idleUntil(() -> map.get() != null);
        List<?> lines = ReflectionHelpers.getField(map.get(), "polylines");
        // The path's first polyline carries all three saved points, A, B and C.
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(lines.get(0), "points")).size());
        // Save-as-route is hidden because this run already belongs to a route.
        assertEquals(View.GONE, page.findViewById(R.id.saverun).getVisibility());

        // The shared link is built from the route's id, and both the text share and the FB share
        // view must carry it.
        String link = "https://routes.runapp.example/route/" + route.id;
        page.findViewById(R.id.sharerun).performClick();
        assertEquals(link, shared(page).getStringExtra(Intent.EXTRA_TEXT));
        Object facebook = ReflectionHelpers.getField(page.findViewById(R.id.sharerunFB), "shareContent");
        assertEquals(Uri.parse(link), ReflectionHelpers.getField(facebook, "contentUrl"));

        String parseId = new RunDBHandler(page).getRun(run.id).parseId;
        page.findViewById(R.id.delete).performClick();
        // The positive button confirms the delete. The checks below show it removes the run's JSON
        // file and its local row, goes back to MainActivity and, asynchronously, removes the
        // server copy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.getFileStreamPath(run.jsonFileName).exists());
        assertNull(new RunDBHandler(page).getRun(run.id));
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The lambda cannot throw a checked exception, so a failed query becomes an
        // AssertionError.
        MainLooper.idleUntil(() -> {
            try {
                return ParseQuery.getQuery("Run").whereEqualTo("objectId", parseId).count() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void gpxExportNeedsASubscriptionAndTheStoragePermission() throws Exception {
        Run run = SavedRun.save(main.get(), null, 1250, A, B, C);
        LogbookRunActivity page = open(run);
        File gpx = new File(Environment.getExternalStorageDirectory(), "ElnoRex/FreeRun.gpx");

        // Without a subscription, export opens the purchase popup instead.
        page.findViewById(R.id.exportrun).performClick();
        View purchase = shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(purchase.findViewById(R.id.purchase_title).isShown());
        // An active yearly subscription for the user is stored on the server.
        ParseObject subscription = new ParseObject("Subscription");
        subscription.put("userId", user.getObjectId());
        subscription.put("renewInterval", "Yearly");
        subscription.put("status", "active");
        subscription.save();
        // Pausing and resuming MainActivity makes it check the subscription again, and the wait
        // ends when the static value becomes 2.
        main.pause().resume();
        MainLooper.idleUntil(() -> MainActivity.subscription == 2);
        // The server record is removed straight away; the exports below still go ahead, so the
        // cached value of 2 is what the page checks.
        subscription.delete();

        page.findViewById(R.id.exportrun).performClick();
        // Without the storage permissions, export only asks for them and writes no file.
        assertEquals(10252012, shadowOf(page).getLastRequestedPermission().requestCode);
        assertFalse(gpx.exists());
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.exportrun).performClick();
        String written = new String(Files.readAllBytes(gpx.toPath()));
        assertTrue(written.contains("<name>Free Run</name>"));
        // Each trkpt tag holds the coordinates as Java prints the doubles.
        for (LatLng p : new LatLng[]{A, B, C})
            assertTrue(written.contains("<trkpt lat=\"" + p.latitude + "\" lon=\"" + p.longitude + "\">"));
        Intent email = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // After writing, an email share is started with the file attached as EXTRA_STREAM.
        assertEquals(Uri.fromFile(gpx), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFreeRunPageSavesItsPathAsARoute() throws Exception {
        // The nanoTime suffix makes the name unique, so the query below finds this test's route
        // only.
        String name = "Logbook loop " + System.nanoTime();
        LogbookRunActivity page = open(SavedRun.save(main.get(), null, 1250, A, B, C));
        // A free run has no route, so the save button is shown here.
        page.findViewById(R.id.saverun).performClick();
        View popup = shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.logbook_route_name)).setText(name);
        popup.findViewById(R.id.popup_logbook_save).performClick();
        MainLooper.idleUntil(() -> "Route Saved".equals(ShadowToast.getTextOfLatestToast()));
        ParseObject route = ParseQuery.getQuery("Route").whereEqualTo("name", name).getFirst();
        assertEquals(user.getObjectId(), route.getString("creator"));
        // The route's encodedPath decodes back to the run's three points.
        assertEquals(3, PolyUtil.decode(route.getString("encodedPath")).size());
        route.delete();
    }

    /**
     * Header names and values, in pairs, that send the master key so the race classes can be
     * written and read directly.
     */
    private static final String[] MASTER = {"X-Parse-Application-Id", "elnorex", "X-Parse-Master-Key", "elnorex-master"};

    private static String race(String name, String routeId, String customTitle) throws Exception {
        // When customTitle is null, org.json's put drops the key, so that race has no custom
        // title.
        JSONObject race = new JSONObject().put("name", name).put("city", "Lyon").put("country", "France")
                .put("customTitle", customTitle).put("customText", "Your club").put("routeId", routeId);
        return TestHttp.send("POST", "http://127.0.0.1:1337/parse/classes/VirtualRace", race, MASTER).getString("objectId");
    }

    private static SubmitToVirtualActivity submitScreen(Intent intent, int races) throws Exception {
        SubmitToVirtualActivity submit = Robolectric.buildActivity(SubmitToVirtualActivity.class, intent).setup().visible().get();
        Spinner spinner = submit.findViewById(R.id.virtual_select_race_spinner);
        // Races load asynchronously, and races left on the server by other runs can add entries,
        // so the wait is for at least the given count.
        MainLooper.idleUntil(() -> spinner.getAdapter() != null && spinner.getCount() >= races);
        return submit;
    }

    @Test
    public void aRouteRunExportedToAVirtualRaceIsSubmittedOnceTheFormPassesItsChecks() throws Exception {
        String token = " " + System.nanoTime();
        Route route = new Route("route" + System.nanoTime(), "Park loop");
        String spring = race("Spring 10k" + token, route.id, "Club");
        // Two races use this route and one uses another; the token keeps their names unique.
        String[] races = {spring, race("Autumn 5k" + token, route.id, null), race("Elsewhere" + token, "other" + route.id, null)};
        LogbookRunActivity page = open(SavedRun.save(main.get(), route, 1250, A, B, C));
        String runId = new RunDBHandler(page).getRun(LogbookRunActivity.runID).parseId;

        page.findViewById(R.id.virtual_export).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(runId, intent.getStringExtra("runID"));
        assertEquals(route.id, intent.getStringExtra("routeID"));
        Intent fromStats = new Intent(intent);
        // Without routeID the screen lists races on all routes, including "Elsewhere".
        fromStats.removeExtra("routeID");
        Spinner all = submitScreen(fromStats, 3).findViewById(R.id.virtual_select_race_spinner);
        assertTrue(IntStream.range(0, all.getCount()).anyMatch(i -> all.getItemAtPosition(i).equals("Elsewhere" + token + " - Lyon, France")));
        SubmitToVirtualActivity submit = submitScreen(intent, 2);
        Spinner forRoute = submit.findViewById(R.id.virtual_select_race_spinner);
        // With routeID only the two races on this route are listed, each shown as name, city and
        // country.
        assertEquals(2, forRoute.getCount());
        assertEquals("Autumn 5k" + token + " - Lyon, France", forRoute.getItemAtPosition(0));
        // Position 1 is the Spring race, whose custom title "Club" then shows in the form.
        forRoute.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Club", ((TextView) submit.findViewById(R.id.virtual_customTitle)).getText().toString());

        Button button = submit.findViewById(R.id.virtual_race_button);
        EditText first = submit.findViewById(R.id.virtual_firstName), last = submit.findViewById(R.id.virtual_lastName),
                dob = submit.findViewById(R.id.virtual_dob), email = submit.findViewById(R.id.virtual_email);
        Spinner gender = submit.findViewById(R.id.virtual_gender);
        int red = submit.getColor(R.color.red);
        // Each click with a field still wrong marks the next one, in this order: first name, last
        // name, gender, then email.
        button.performClick();
        assertEquals(red, first.getCurrentHintTextColor());
        first.setText("Ada");
        button.performClick();
        assertEquals(red, last.getCurrentHintTextColor());
        last.setText("Lovelace");
        button.performClick();
        assertEquals(submit.getColor(R.color.light_red), ((ColorDrawable) gender.getBackground()).getColor());
        // Gender position 2 is stored as "Male", as the entry check below shows.
        gender.setSelection(2);
        button.performClick();
        assertEquals(red, email.getCurrentHintTextColor());
        // In the MM-dd-yyyy format this is February 30, a date that does not exist. The click
        // colours the date red and adds the try-again text to the button.
        dob.setText("02-30-2999");
        button.performClick();
        assertEquals(red, dob.getCurrentTextColor());
        assertEquals(submit.getString(R.string.submitVirtual) + " - " + submit.getString(R.string.submitTryAgain), button.getText().toString());

        dob.setText("05-17-1990");
        ((EditText) submit.findViewById(R.id.virtual_customText)).setText("Harriers");
        button.performClick();
        // On success the button text changes to the stats title.
        MainLooper.idleUntil(() -> button.getText().toString().equals(submit.getString(R.string.title_activity_stats)));
        // The entry is looked up by the run's parseId, with the where clause written as
        // URL-encoded JSON.
        JSONObject entry = TestHttp.send("GET", "http://127.0.0.1:1337/parse/classes/VirtualRaceEntry?where="
                + URLEncoder.encode(new JSONObject().put("runId", runId).toString(), "UTF-8"), null, MASTER)
                .getJSONArray("results").getJSONObject(0);
        assertEquals(spring, entry.getString("raceId"));
        assertEquals("Ada Lovelace Male Harriers", entry.getString("firstName") + " " + entry.getString("lastName") + " "
                + entry.getString("gender") + " " + entry.getString("custom"));
        // The birthdate is stored in seconds, read from MM-dd-yyyy in the default time zone.
        assertEquals(new SimpleDateFormat("MM-dd-yyyy").parse("05-17-1990").getTime() / 1000, entry.getLong("unixBirthdate"));
        // Removes the entry and all three races, so these rows do not pile up on the server.
        TestHttp.send("DELETE", "http://127.0.0.1:1337/parse/classes/VirtualRaceEntry/" + entry.getString("objectId"), null, MASTER);
        for (String race : races)
            TestHttp.send("DELETE", "http://127.0.0.1:1337/parse/classes/VirtualRace/" + race, null, MASTER);
    }
}
