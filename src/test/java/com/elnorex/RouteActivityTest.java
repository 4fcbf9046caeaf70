/*
 * Drives the route screen against a live Parse server. Each test signs up a user, seeds Route
 * objects with JSON track files and starts the main screen so routes near a simulated fix load. It
 * then opens the route screen, clicks its buttons and checks the views, the drawn polyline, the
 * saved file, the database row and the server. Static manager state is reset before each test
 * because it outlives activities. Every saved object is deleted afterwards. Asynchronous callbacks
 * are awaited by idling the main looper until a condition holds.
 */
package com.elnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorex.data.RouteDBHandler;
import com.elnorex.location.LocManager;
import com.elnorex.map.MapManager;
import com.elnorex.purchases.PurchaseScreen;
import com.elnorex.route.RoutesManager;
import com.elnorex.run.RunActivity;
import com.elnorex.run.RunManager;
import com.elnorex.type.Route;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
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
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * RouteActivity as the app opens it: the main screen runs (routes near the fix come from the Parse
 * server of stubs/server), and the route screen gets the "route" extra the way GroupActivity puts it.
 * Routes are seeded as SaveRouteToParse saves them, at a random spot, named after this run.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {
    /**
     * Unique per test instance and appended to names and descriptions, so rows that other runs
     * left on the same server can't be mistaken for these.
     */
    private final String token = "t" + System.nanoTime();
    /**
     * Latitude in [-60, 60) and longitude in [-170, 170), so offsets of up to 1° north and 0.002°
     * east stay valid coordinates; a random spot keeps other runs' routes from being listed near
     * here.
     */
    private final LatLng here = new LatLng(Math.random() * 120 - 60, Math.random() * 340 - 170);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every object saved during a test; cleanUp deletes each one.
     */
    private final List<ParseObject> made = new ArrayList<>();
    private ParseUser user;
    private ActivityController<MainActivity> main;
    /**
     * How many track points seed writes; a test changes it before seeding to vary the track.
     */
    private int trackPoints = 3;

    @Before
    public void setUp() throws Exception {
        // a fresh process: no fix, no search place, no subscription, nothing changed yet
        LocManager.latLngLocation = null;
        MapManager.lastSearchLocation = null;
        MainActivity.subscription = -1;
        RoutesManager.currentRoute = null;
        RouteActivity.guiChanges = false;
        // The signed-up user is the creator of each seeded route and owns its ACL.
        user = TestUser.signUp();
        // Miles is stored, so a distance of 1609.344 m shows as "1.0 mi".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distance_units", "Miles").commit();
        // Fine location is granted up front, as after a user has allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void cleanUp() throws Exception {
        // The user is added last so it is deleted after everything else; an object a test already
        // deleted throws ParseException and is skipped.
        made.add(user);
        for (ParseObject object : made) {
            try {
                object.delete();
            } catch (ParseException alreadyGone) {
            }
        }
    }

    /** A route starting the given degrees of latitude north of here, with a JSON file as SaveRouteToParse writes it. */
    private ParseObject seed(String name, double north, String cost) throws Exception {
        // With 3 points the track runs east along the route's start latitude at here.longitude,
        // +0.001 and +0.002; the End waypoint's trackIndex 2 and its +0.002 longitude match that
        // third point.
        JSONArray track = new JSONArray();
        for (int i = 0; i < trackPoints; i++)
            track.put(new JSONObject().put("Lon", here.longitude + i * 0.001).put("Lat", here.latitude + north));
        JSONArray waypoints = new JSONArray()
                .put(new JSONObject().put("wLat", here.latitude + north).put("wLon", here.longitude).put("dist", 0.0).put("type", "Start").put("trackIndex", 0))
                .put(new JSONObject().put("wLat", here.latitude + north).put("wLon", here.longitude + 0.002).put("dist", 200.0).put("type", "End").put("trackIndex", 2));
        // The JSON has poi, track, waypoints and meta keys. It is stored under the route's name
        // with every run of non-alphanumerics removed, so "Hill loop" becomes "Hillloop.json".
        JSONObject file = new JSONObject().put("poi", new JSONArray()).put("track", track).put("waypoints", waypoints)
                .put("meta", new JSONObject().put("name", name).put("cost", cost));
        ParseObject route = new ParseObject("Route");
        route.put("name", name + " " + token);
        route.put("description", "Along the river " + token);
        route.put("location", "Riverside");
        // 1609.344 m is one mile.
        route.put("distance", 1609.344);
        route.put("cost", cost);
        // The start is what the distance away is measured from: 0.02° north is about 2.2 km, shown
        // as "1.4 mi".
        route.put("start", new ParseGeoPoint(here.latitude + north, here.longitude));
        route.put("jsonFile", new ParseFile(name.replaceAll("[^a-zA-Z0-9]+", "") + ".json", file.toString().getBytes()));
        route.put("creator", user.getObjectId());
        // The owner can read and write, anyone can read, and the Admin role can write.
        ParseACL acl = new ParseACL(user);
        acl.setPublicReadAccess(true);
        acl.setRoleWriteAccess("Admin", true);
        route.setACL(acl);
        // The save is synchronous, so the route has an object id before any screen looks it up.
        route.save();
        made.add(route);
        return route;
    }

    /** The main screen, with a fix at here when withFix; waits until the routes around the fix are listed. */
    private void launchMain(boolean withFix, ParseObject... listed) throws Exception {
        if (withFix) {
            // The last known GPS location, 5 m accurate, is set before the activity starts, so the
            // main screen finds a fix when it sets up.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(here.latitude);
            fix.setLongitude(here.longitude);
            fix.setAccuracy(5);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // routesManager may still be null right after setup, so wait for it before checking its
        // routes.
        MainLooper.idleUntil(() -> main.get().routesFragment.routesManager != null);
        // Waits until each given route's id is among the listed routes; routes not passed are not
        // waited for.
        for (ParseObject route : listed)
            MainLooper.idleUntil(() -> main.get().routesFragment.routesManager.allDisplayRoutes.doesRouteIDExist(route.getObjectId()));
    }

    /** The route screen with the route as GroupActivity passes it. */
    private ActivityController<RouteActivity> open(Route route) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("route", route);
        return open(new Intent(main.get(), RouteActivity.class).putExtras(bundle));
    }

    /** The route screen covers the main screen. */
    private ActivityController<RouteActivity> open(Intent intent) {
        // The main screen is paused and stopped first, as when another activity covers it; back
        // restarts it.
        main.pause().stop();
        return Robolectric.buildActivity(RouteActivity.class, intent).setup();
    }

    /** Back from the route screen to the main screen. */
    private void back(ActivityController<RouteActivity> screen) {
        screen.pause().stop().destroy();
        // Restart, start and resume bring a stopped activity back to the front; the idle runs what
        // those steps posted.
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A view id missing from the layout makes this throw a NullPointerException.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<LatLng> drawn(RouteActivity activity) {
        // Reads the private mapManager field and the private points field of its polyline by
        // reflection; null means no line has been drawn.
        MapManager map = ReflectionHelpers.getField(activity, "mapManager");
        return map.polyline == null ? null : ReflectionHelpers.getField(map.polyline, "points");
    }

    private static void download(RouteActivity activity) throws Exception {
        // Waits until the Run button shows; the tests that call this then find the file saved.
        activity.findViewById(R.id.route_download_button).performClick();
        MainLooper.idleUntil(() -> shown(activity, R.id.download_run_btn));
    }

    private static void answer(int button) {
        // Clicks a button of the newest dialog, then runs whatever the click posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheRouteAndDrawsItsPathFromTheServer() throws Exception {
        ParseObject seeded = seed("Hill loop", 0.0, "free");
        // No fix is given, so there is no route to wait for and the distance away shows "--".
        launchMain(false);
        RouteActivity screen = open(new Route(seeded)).get();
        assertEquals("Hill loop " + token, text(screen, R.id.route_name));
        assertEquals("Riverside", text(screen, R.id.route_location));
        assertEquals("Along the river " + token, text(screen, R.id.route_description));
        assertEquals("1.0 mi", text(screen, R.id.route_dist));
        assertEquals("--", text(screen, R.id.route_dist_away));
        // The path is drawn only once the track file has come down; its third point is at
        // here.longitude + 0.002.
        MainLooper.idleUntil(() -> drawn(screen) != null);
        assertEquals(3, drawn(screen).size());
        assertEquals(here.longitude + 0.002, drawn(screen).get(2).longitude, 1e-9);
        assertTrue(shown(screen, R.id.route_download_button));
        assertFalse(shown(screen, R.id.download_run_btn));

        // with no fix yet, Run starts the run at once
        download(screen);
        screen.findViewById(R.id.download_run_btn).performClick();
        assertEquals(RunActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadSavesTheFileAndTheRouteAndTheSavedTabListsIt() throws Exception {
        ParseObject seeded = seed("River run", 0.0, "free");
        launchMain(true, seeded);
        // The route goes in through putExtra rather than a Bundle; both set the same "route"
        // extra.
        ActivityController<RouteActivity> opened = open(new Intent(main.get(), RouteActivity.class).putExtra("route", new Route(seeded)));
        RouteActivity screen = opened.get();
        download(screen);
        // The downloaded file is saved in the app's files directory under the route's object id.
        String file = new String(Files.readAllBytes(app.getFileStreamPath(seeded.getObjectId()).toPath()));
        assertTrue(file.contains("\"track\""));
        assertEquals("River run " + token, new RouteDBHandler(app).getRoute(seeded.getObjectId()).name);
        Route checked = new Route(seeded);
        // A fresh Route must be marked downloaded from the saved file alone.
        RoutesManager.checkRouteFile(checked);
        assertTrue(checked.isDownloaded);
        assertTrue(shown(screen, R.id.virtual_option_button));
        assertFalse(shown(screen, R.id.route_download_button));
        // meanwhile the system ended the main screen: it starts afresh with the download pending
        main.destroy();
        launchMain(true);
        // The new main screen is stopped as well, so back can restart it as it would the first
        // one.
        main.pause().stop();

        // back on the main screen, the saved tab lists it and opens it drawn from the file
        back(opened);
        TabLayout tabs = main.get().findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.get().findViewById(R.id.list_view);
        int row = -1;
        // Finds the row whose item's string form contains the route name; with several matches the
        // last one is kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).contains("River run " + token)) row = i;
        assertTrue(row >= 0);
        // performItemClick needs a view, so getView builds one for the row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The started intent is opened as it is, so the route screen gets exactly the extras the
        // list put in.
        RouteActivity saved = open(intent).get();
        assertTrue(shown(saved, R.id.download_run_btn));
        MainLooper.idleUntil(() -> drawn(saved) != null);
        assertEquals(3, drawn(saved).size());
    }

    @Test
    public void aRouteWithoutTrackPointsIsDownloadedAndDrawsNoLine() throws Exception {
        // The seeded track array is empty, while the End waypoint still names track index 2.
        trackPoints = 0;
        ParseObject seeded = seed("Waypoints only", 0.0, "free");
        launchMain(false);
        RouteActivity screen = open(new Route(seeded)).get();
        download(screen);
        // No polyline is created for an empty track.
        assertNull(drawn(screen));
    }

    @Test
    public void aFileTheServerNoLongerHasIsNotSavedAndDownloadStaysOffered() throws Exception {
        ParseObject seeded = seed("Lost file", 0.0, "free");
        // The file is deleted on the server through its files endpoint with the master key. The
        // Route object still points at it, and the 200 status confirms the delete.
        String url = seeded.getParseFile("jsonFile").getUrl();
        HttpURLConnection delete = (HttpURLConnection) new URL(url.replace("/files/elnorex/", "/files/")).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("X-Parse-Application-Id", "elnorex");
        delete.setRequestProperty("X-Parse-Master-Key", "elnorex-master");
        assertEquals(200, delete.getResponseCode());
        launchMain(true, seeded);
        RouteActivity screen = open(new Route(seeded)).get();
        screen.findViewById(R.id.route_download_button).performClick();
        // every background task done (the download among them), and what it posted has run
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The check counts tasks rather than waiting for a view, because a failed download changes
        // none; idling continues until the completed count catches up.
        MainLooper.idleUntil(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(screen, R.id.route_download_button));
        assertFalse(shown(screen, R.id.download_run_btn));
        // A failed download leaves neither a file nor a database row.
        assertFalse(app.getFileStreamPath(seeded.getObjectId()).exists());
        assertNull(new RouteDBHandler(app).getRoute(seeded.getObjectId()));
    }

    @Test
    public void removeKeepsTheRouteOnTheServerAndDeleteRemovesItThere() throws Exception {
        ParseObject kept = seed("Park loop", 0.0, "free");
        // a route of a group, too far away to be listed near here
        ParseObject deleted = seed("Bridge loop", 1.0, "free");
        // Only kept is waited for; deleted starts 1° north (about 111 km) and is not expected in
        // the nearby list.
        launchMain(true, kept);
        // Both routes go through the same steps: kept is removed on the device only, while deleted
        // is also deleted on the server.
        for (ParseObject seeded : new ParseObject[] { kept, deleted }) {
            ActivityController<RouteActivity> opened = open(new Route(seeded));
            RouteActivity screen = opened.get();
            download(screen);
            // Expanding reveals update_button, checked here, along with the remove and delete
            // buttons clicked next.
            screen.findViewById(R.id.expand_button).performClick();
            assertTrue(shown(screen, R.id.update_button));
            screen.findViewById(seeded == kept ? R.id.remove_button : R.id.delete_button).performClick();
            assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Confirming removes the local file and the database row in both cases.
            answer(DialogInterface.BUTTON_POSITIVE);
            assertFalse(app.getFileStreamPath(seeded.getObjectId()).exists());
            assertNull(new RouteDBHandler(app).getRoute(seeded.getObjectId()));
            assertTrue(shown(screen, R.id.route_download_button));
            assertFalse(shown(screen, R.id.download_run_btn));
            if (seeded == kept) { // downloaded again, it is removed again
                download(screen);
                screen.findViewById(R.id.expand_button).performClick();
                screen.findViewById(R.id.remove_button).performClick();
                answer(DialogInterface.BUTTON_POSITIVE);
                assertFalse(app.getFileStreamPath(seeded.getObjectId()).exists());
                assertNull(new RouteDBHandler(app).getRoute(seeded.getObjectId()));
            }
            // Going back between routes means each route screen opens over a resumed main screen.
            back(opened);
        }
        // The removed route must still be on the server; count runs as a synchronous query.
        assertEquals(1, ParseQuery.getQuery("Route").whereEqualTo("objectId", kept.getObjectId()).count());
        // The server delete can finish after the screen has returned, so the query is repeated
        // while idling; a ParseException fails the test.
        MainLooper.idleUntil(() -> {
            try {
                return ParseQuery.getQuery("Route").whereEqualTo("objectId", deleted.getObjectId()).count() == 0;
            } catch (ParseException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void updateReloadsTheRouteFromTheServerAndDownloadsItAgain() throws Exception {
        ParseObject seeded = seed("Old name", 0.0, "free");
        launchMain(true, seeded);
        RouteActivity screen = open(new Route(seeded)).get();
        download(screen);
        // The server copy gets a new name and a new two-point file, so the update has to fetch
        // both.
        seeded.put("name", "New name " + token);
        seeded.put("jsonFile", new ParseFile("new.json", "{\"track\":[{\"Lat\":1,\"Lon\":2},{\"Lat\":1,\"Lon\":3}],\"waypoints\":[]}".getBytes()));
        seeded.save();

        screen.findViewById(R.id.expand_button).performClick();
        screen.findViewById(R.id.update_button).performClick();
        // the map shows the new path once the new file is down
        MainLooper.idleUntil(() -> String.valueOf(drawn(screen)).equals("[lat/lng: (1.0,2.0), lat/lng: (1.0,3.0)]"));
        assertEquals("New name " + token, text(screen, R.id.route_name));
        assertEquals("New name " + token, new RouteDBHandler(app).getRoute(seeded.getObjectId()).name);
        // The saved file is replaced byte for byte by the new one.
        assertEquals("{\"track\":[{\"Lat\":1,\"Lon\":2},{\"Lat\":1,\"Lon\":3}],\"waypoints\":[]}",
                new String(Files.readAllBytes(app.getFileStreamPath(seeded.getObjectId()).toPath())));
        assertTrue(shown(screen, R.id.download_run_btn));
    }

    @Test
    public void runStartsNearTheStartAsksFartherAwayAndTheVirtualChoiceSetsTheModes() throws Exception {
        ParseObject near = seed("Near run", 0.0, "free");
        ParseObject far = seed("Far run", 0.02, "free");
        launchMain(true, near, far);
        ActivityController<RouteActivity> opened = open(new Route(near));
        RouteActivity screen = opened.get();
        // near starts exactly at here, so the distance away is "0.0 mi".
        assertEquals("0.0 mi", text(screen, R.id.route_dist_away));
        download(screen);

        // In the virtual option dialog the positive answer sets indoor mode and the negative one
        // sets virtual mode; each starts RunActivity.
        screen.findViewById(R.id.virtual_option_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(RunManager.getInstance().indoorMode);
        assertFalse(RunManager.getInstance().virtualMode);
        assertEquals(RunActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // At the start, Run begins the run at once and clears both modes.
        screen.findViewById(R.id.download_run_btn).performClick();
        assertFalse(RunManager.getInstance().indoorMode);
        assertFalse(RunManager.getInstance().virtualMode);
        Intent run = shadowOf(screen).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        // The default of true would pass if the extra were missing, so the check proves false was
        // sent.
        assertFalse(run.getBooleanExtra("isFreeRun", true));
        assertEquals(near.getObjectId(), ((Route) run.getParcelableExtra("currentRoute")).id);
        // The routeFile extra carries the file's two waypoints and no track.
        JSONObject file = new JSONObject(run.getStringExtra("routeFile"));
        assertFalse(file.has("track"));
        assertEquals(2, file.getJSONArray("waypoints").length());

        screen.findViewById(R.id.virtual_option_button).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(RunManager.getInstance().indoorMode);
        assertTrue(RunManager.getInstance().virtualMode);
        assertEquals(RunActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        back(opened);

        screen = open(new Route(far)).get();
        assertEquals("1.4 mi", text(screen, R.id.route_dist_away));
        download(screen);
        screen.findViewById(R.id.download_run_btn).performClick();
        // Away from the start, Run first asks in a dialog; the run starts only after the positive
        // answer.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.runThisMessageTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(far.getObjectId(), ((Route) shadowOf(screen).getNextStartedActivity().getParcelableExtra("currentRoute")).id);
    }

    @Test
    public void aPaidRouteOffersThePremiumPopupAndOnlyASubscriptionUnlocksIt() throws Exception {
        ParseObject seeded = seed("Premium run", 0.0, "paid");
        launchMain(true, seeded);
        ActivityController<RouteActivity> opened = open(new Route(seeded));
        RouteActivity screen = opened.get();
        // A paid route offers buy instead of download.
        assertTrue(shown(screen, R.id.buy_button));
        assertFalse(shown(screen, R.id.route_download_button));

        screen.findViewById(R.id.buy_button).performClick();
        View popup = PurchaseScreen.window.getContentView();
        assertTrue(PurchaseScreen.window.isShowing());
        assertEquals(screen.getString(R.string.purchase_route), text(popup, R.id.purchase_title));
        assertEquals("Premium run " + token, text(popup, R.id.purchase_route_title));
        // After the monthly and yearly clicks, subscription stays -1 because no purchase completes
        // here.
        popup.findViewById(R.id.purchase_monthly).performClick();
        popup.findViewById(R.id.purchase_yearly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, MainActivity.subscription);
        // Cancelling leaves the route locked and unsaved.
        popup.findViewById(R.id.purchase_cancel).performClick();
        assertTrue(shown(screen, R.id.buy_button));
        assertNull(new RouteDBHandler(app).getRoute(seeded.getObjectId()));
        back(opened);

        // a subscription the server knows of (made here, as only test code may)
        ParseObject subscription = new ParseObject("Subscription");
        subscription.put("userId", user.getObjectId());
        subscription.put("renewInterval", "Yearly");
        subscription.put("status", "active");
        // The end date is a day ahead, so the subscription is current.
        subscription.put("endDate", new Date(System.currentTimeMillis() + 86400000L));
        subscription.save();
        made.add(subscription);
        // Pausing and resuming the main screen lets it check the subscription again; the test
        // waits until that sets subscription to 2.
        main.pause().resume();
        MainLooper.idleUntil(() -> MainActivity.subscription == 2);
        screen = open(new Route(seeded)).get();
        assertFalse(shown(screen, R.id.buy_button));
        assertTrue(shown(screen, R.id.route_download_button));
    }
}
