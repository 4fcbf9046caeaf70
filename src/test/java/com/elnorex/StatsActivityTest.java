/*
 * Checks the run summary screen against the Parse server. Each test saves a run through SavedRun
 * with a bare activity as context, opens StatsActivity for it by run id, presses its buttons and
 * then reads its texts, its map, the local database and the server. setUp signs a new user in and
 * forces kilometres. After each test, RunManager's shared route is cleared. close presses the
 * close button and waits until the local row gets a server id, then fetches the uploaded run.
 */
package com.elnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnorex.data.RunDBHandler;
import com.elnorex.logbook.SubmitToVirtualActivity;
import com.elnorex.run.RunActivity;
import com.elnorex.run.RunManager;
import com.elnorex.run.SavedRun;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.elnorex.type.Waypoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Against the servers of stubs/server (start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {
    /**
     * The track points of every saved run; the map check expects one line through all three.
     */
    private static final LatLng A = new LatLng(52.5, 13.4), B = new LatLng(52.505, 13.4), C = new LatLng(52.505, 13.41);
    /**
     * A bare activity that serves as the context for saving runs and as the sender of the stats
     * intent.
     */
    private Activity runScreen;
    private ParseUser user;

    @Before
    public void setUp() throws Exception {
        user = TestUser.signUp();
        // RGPreferences is static and can keep a value from another test; forcing kilometres makes
        // the km texts below hold.
        RGPreferences.isMiles = false;
        runScreen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void forgetTheRoute() {
        // RunManager is a singleton, so a route set in one test would otherwise still be there
        // when StatsActivity opens in the next.
        RunManager.getInstance().route = null;
    }

    /** Opened as PopupBasic opens it when the run ends. */
    private StatsActivity stats(Run run) {
        Intent intent = new Intent(runScreen, StatsActivity.class);
        // The screen finds its run only through this id; an id with no row makes it finish, as the
        // end of the export test shows.
        intent.putExtra("runId", run.id);
        return Robolectric.buildActivity(StatsActivity.class, intent).setup().visible().get();
    }

    static GoogleMap map(Activity activity) throws Exception {
        // getMapAsync hands over the map in a callback. The AtomicReference holds it, and the loop
        // idles until it arrives.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.small_map)).getMapAsync(map::set);
        MainLooper.idleUntil(() -> map.get() != null);
        return map.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Closes the screen; the run as the server keeps it once its parseId is stored. */
    private static ParseObject close(StatsActivity stats, Run run) throws Exception {
        stats.findViewById(R.id.runstats_close).performClick();
        // Closing finishes the screen at once, while the upload finishes later, so the wait below
        // polls the local row.
        assertTrue(stats.isFinishing());
        RunDBHandler db = new RunDBHandler(stats);
        MainLooper.idleUntil(() -> db.getRun(run.id).parseId.length() > 0);
        return ParseQuery.getQuery("Run").get(db.getRun(run.id).parseId);
    }

    @Test
    public void statsShowTheRunAndClosingUploadsItWithThePrivacyToggleAndCompletion() throws Exception {
        // nanoTime makes the route id unique, so server rows left from earlier runs never match
        // it.
        Route route = new Route("route" + System.nanoTime(), "Park loop");
        route.waypoints = new ArrayList<>(Collections.nCopies(3, new Waypoint(0, A, "Turn", 0, null)));
        Run run = SavedRun.save(runScreen, route, null, 3, 1250, A, B, C);
        StatsActivity stats = stats(run);

        // 0:05:00 over 1.25 km gives 300 / 1.25 = 240 seconds per kilometre, shown as 04:00.
        assertEquals("0:05:00", text(stats, R.id.timer));
        assertEquals(String.format("%.2f km", 1.25), text(stats, R.id.distance));
        assertEquals("04:00", text(stats, R.id.pace));
        assertEquals("2 m", text(stats, R.id.elevation));
        assertEquals("78 cal", text(stats, R.id.calories));
        // The map's polylines are read by reflection: exactly one line, holding all three points.
        List<?> lines = ReflectionHelpers.getField(map(stats), "polylines");
        assertEquals(1, lines.size());
        assertEquals(3, ((List<?>) ReflectionHelpers.getField(lines.get(0), "points")).size());

        // One press of the private toggle makes this run upload with isPrivate false; the next
        // run, left untouched, uploads with it true.
        stats.findViewById(R.id.private_toggleButton).performClick();
        ParseObject online = close(stats, run);
        assertEquals(user.getObjectId(), online.getString("userId"));
        assertEquals(route.id, online.getString("routeId"));
        assertEquals(1250, online.getInt("totalDistance"));
        assertFalse(online.getBoolean("isPrivate"));
        assertTrue(online.getBoolean("isCompleted"));
        // two of three waypoints (67 %) do not complete the route; privacy stays as set
        Run partly = SavedRun.save(runScreen, route, "2020-01-01 10:00:00", 2, 1250, A, B, C);
        online = close(stats(partly), partly);
        assertTrue(online.getBoolean("isPrivate"));
        assertFalse(online.getBoolean("isCompleted"));
    }

    @Test
    public void aRunExportedToAVirtualRaceAndDeletedLeavesNoFileRowOrOnlineEntry() throws Exception {
        Run run = SavedRun.save(runScreen, null, 1250, A, B, C);
        StatsActivity stats = stats(run);
        RunDBHandler db = new RunDBHandler(stats);

        // The export uploads the run marked virtual and starts SubmitToVirtualActivity with the
        // new server id as "runID".
        stats.findViewById(R.id.virtual_export).performClick();
        MainLooper.idleUntil(() -> db.getRun(run.id).parseId.length() > 0);
        String parseId = db.getRun(run.id).parseId;
        assertTrue(ParseQuery.getQuery("Run").get(parseId).getBoolean("virtual"));
        Intent submit = shadowOf(stats).getNextStartedActivity();
        assertEquals(SubmitToVirtualActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals(parseId, submit.getStringExtra("runID"));

        // Deleting asks for confirmation. The positive button removes the run's file and local
        // row, starts MainActivity and finishes. The server entry goes later, so its count is
        // polled until it reaches zero.
        stats.findViewById(R.id.delete_stats).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stats.getFileStreamPath(run.jsonFileName).exists());
        assertNull(db.getRun(run.id));
        assertEquals(MainActivity.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stats.isFinishing());
        MainLooper.idleUntil(() -> count(parseId) == 0);
        // opened again for the deleted run, the screen closes
        assertTrue(stats(run).isFinishing());
    }

    /**
     * Turns a ParseException into an AssertionError so the query fits inside the lambda given to
     * idleUntil.
     */
    private static int count(String runId) {
        try {
            return ParseQuery.getQuery("Run").whereEqualTo("objectId", runId).count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRouteRunIsRerunAndSharesItsRouteAFreeRunSharesTheSite() throws Exception {
        Route route = new Route("route" + System.nanoTime(), "Park loop");
        // The shared route is set as it would be after a route run; the assertion shows the save
        // button hidden for such a run.
        RunManager.getInstance().route = route;
        StatsActivity stats = stats(SavedRun.save(runScreen, route, 1250, A, B, C));
        assertEquals(View.GONE, stats.findViewById(R.id.saverun_stats).getVisibility());

        // Sharing starts a wrapper intent whose EXTRA_INTENT holds the real share. For a route run
        // its text is the route's page, ending in the route id.
        stats.findViewById(R.id.sharerun).performClick();
        Intent share = shadowOf(stats).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://routes.jogtracker.example/route/" + route.id, share.getStringExtra(Intent.EXTRA_TEXT));
        // Rerun starts RunActivity with the same route and isFreeRun false, then closes the
        // summary.
        stats.findViewById(R.id.runstats_rerun).performClick();
        Intent rerun = shadowOf(stats).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), rerun.getComponent().getClassName());
        assertEquals(route.id, ((Route) rerun.getParcelableExtra("currentRoute")).id);
        assertFalse(rerun.getBooleanExtra("isFreeRun", true));
        assertTrue(stats.isFinishing());

        // A run without a route hides rerun and shares the site's home address instead.
        StatsActivity free = stats(SavedRun.save(runScreen, null, 1250, A, B, C));
        assertEquals(View.GONE, free.findViewById(R.id.runstats_rerun).getVisibility());
        free.findViewById(R.id.sharerun).performClick();
        share = shadowOf(free).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://jogtracker.example", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
