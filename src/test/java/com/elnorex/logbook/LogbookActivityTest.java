/*
 * Drives LogbookActivity: its summary figures on the week, month and all-runs tabs, month paging
 * across year ends, opening a run from the list, its list adapter, and its sync with the server.
 * Runs are stored first through SavedRun.save with the bare runScreen activity as context, and
 * then a fresh LogbookActivity is built so it reads them. Each test sets the logbook field before
 * text and figures read views from it. Start times are written with fmt, which is the same format
 * the stored createdAt strings are compared in.
 */
package com.elnorex.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.TestHttp;
import com.elnorex.TestUser;
import com.elnorex.data.RunDBHandler;
import com.elnorex.run.SavedRun;
import com.elnorex.type.Run;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The sync test runs against the servers of stubs/server (start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookActivityTest {
    /**
     * Two points 0.005 degrees of latitude apart, which give every saved run in this class a
     * two-point track.
     */
    private static final LatLng A = new LatLng(52.5, 13.4), B = new LatLng(52.505, 13.4);
    private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * A plain activity, rebuilt before each test, used only as a Context for saving runs and
     * inflating views.
     */
    private Activity runScreen;
    /**
     * Set by each test before text or figures is called; both read views through it.
     */
    private LogbookActivity logbook;

    @Before
    public void setUp() {
        // RGPreferences is static and outlives a test, so kilometres are set again each time;
        // every figure below is in km.
        RGPreferences.isMiles = false;
        runScreen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String text(int id) {
        // The cast means the id must belong to a TextView.
        return ((TextView) logbook.findViewById(id)).getText().toString();
    }

    /** The run count, total distance, average distance, average time and pace that the screen shows. */
    private String figures() {
        // Joined with commas so that one assertEquals covers all five values and their order.
        return text(R.id.run_number) + ", " + text(R.id.total_dist_val) + ", " + text(R.id.avg_dist_val) + ", "
                + text(R.id.time_val) + ", " + text(R.id.pace_val);
    }

    private String at(Calendar c) {
        // Gives the start-time string that SavedRun.save takes, in fmt's pattern.
        return fmt.format(c.getTime());
    }

    @Test
    public void theTabsShowTheWeekTheMonthAndAllRunsAndMonthsTurnOverTheYears() throws Exception {
        // Sunday is made the first day of the week, so setting DAY_OF_WEEK to Sunday moves c to
        // the first day of the current week, here at 06:00.
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 0);
        SavedRun.save(runScreen, null, at(c), 0, 2000, A, B);
        // The day before that Sunday is a Saturday in the previous week, so the week tab leaves
        // this 3000 m run out.
        c.add(Calendar.DAY_OF_MONTH, -1);
        SavedRun.save(runScreen, null, at(c), 0, 3000, A, B);
        c = Calendar.getInstance();
        c.add(Calendar.YEAR, -2);
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 15);
        Run old = SavedRun.save(runScreen, null, at(c), 0, 4000, A, B);
        // This overload takes no start time; the week tab counts it, so it is treated as run now.
        SavedRun.save(runScreen, null, 1000, A, B);
        logbook = Robolectric.buildActivity(LogbookActivity.class).setup().get();

        // Week tab: the Sunday run and the run saved now, 2000 + 1000 m = 3.00 km over 2 runs,
        // averaging 1.50 km. Each run shows as five minutes, so 10 minutes over 3 km gives 3:20
        // min/km.
        assertEquals("2 runs, 3.00 km, 1.50 km, 0:05:00, 03:20 min/km", figures());
        TabLayout tabs = logbook.findViewById(R.id.logbook_tab_layout);
        // Tab 2 lists every run: 2 + 3 + 4 + 1 = 10 km over 4 runs, averaging 2.50 km, and 20
        // minutes over 10 km gives 2:00 min/km.
        tabs.getTabAt(2).select();
        assertEquals("4 runs, 10.00 km, 2.50 km, 0:05:00, 02:00 min/km", figures());

        tabs.getTabAt(1).select();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // From month index m this makes m + 13 clicks. The first m + 1 clicks reach last December
        // and 12 more reach December two years back; in March (m = 2) that is 3 + 12 = 15 clicks.
        for (int i = Calendar.getInstance().get(Calendar.MONTH); i >= -12; i--)
            logbook.findViewById(R.id.month_prev).performClick();
        assertEquals("December " + (year - 2), text(R.id.logbook_month_title) + " " + text(R.id.logbook_year_title));
        // Only the 4000 m run from two Decembers ago falls in this month, so 5 minutes over 4 km
        // gives 1:15 min/km.
        assertEquals("1 runs, 4.00 km, 4.00 km, 0:05:00, 01:15 min/km", figures());
        ListView list = logbook.findViewById(R.id.logbook_list_view);
        // The month holds that single run, so row 0 is old.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent opened = shadowOf(logbook).getNextStartedActivity();
        assertEquals(LogbookRunActivity.class.getName(), opened.getComponent().getClassName());
        // The run is opened by its local id, passed as the "runID" extra.
        assertEquals(old.id, opened.getCharSequenceExtra("runID").toString());
        // Paging forward from December crosses into January of the next year, which has no runs.
        logbook.findViewById(R.id.month_next).performClick();
        assertEquals("January " + (year - 1), text(R.id.logbook_month_title) + " " + text(R.id.logbook_year_title));
        // With no runs, every figure shows as zero instead of failing on the averages.
        assertEquals("0 runs, 0.00 km, 0.00 km, 0:00:00, 00:00 min/km", figures());
    }

    @Test
    public void theLogbookAdapterShowsItsRowsValues() {
        HashMap<String, String> row = new HashMap<>();
        row.put("name", "Park loop");
        row.put("distance", "2.40 km");
        ListView parent = new ListView(runScreen);
        // The key names and view ids pair up by position, so "name" fills log_list_name and
        // "distance" fills log_list_distance.
        View view = new LogbookSimpleAdapter(runScreen, Arrays.asList(row), R.layout.logbook_list_item, new String[]{"name", "distance"},
                new int[]{R.id.log_list_name, R.id.log_list_distance}).getView(0, null, parent);
        assertEquals("Park loop", ((TextView) view.findViewById(R.id.log_list_name)).getText().toString());
        assertEquals("2.40 km", ((TextView) view.findViewById(R.id.log_list_distance)).getText().toString());
    }

    /** A run the user logged on another device, through the tracker API; its parseId. */
    private static String loggedElsewhere(String runName, long startTime) throws Exception {
        JSONArray track = new JSONArray();
        // Three points 0.01 degrees of latitude apart, logged 60 seconds apart.
        for (int i = 0; i < 3; i++)
            track.put(new JSONObject().put("lat", 48.1 + i * 0.01).put("lon", 11.5).put("time", i * 60).put("ele", 500 + i));
        // The session token of the signed-in user ties the run to that user, so a user must be
        // signed up before this is called. startTime is in seconds.
        JSONObject run = new JSONObject().put("userSessionToken", ParseUser.getCurrentUser().getSessionToken())
                .put("runName", runName).put("totalDistance", 2200).put("elevationGained", 2).put("calories", 137)
                .put("startTime", startTime).put("runTime", 600).put("data", track);
        return TestHttp.send("POST", "https://api.tracker.example/api/logbook/run", run).getString("parseId");
    }

    /** Opens the logbook and waits for its downloads and uploads, moving the clock on. */
    private RunDBHandler openAndSync(int leftLocal) throws Exception {
        // Building the activity starts its sync with the server.
        logbook = Robolectric.buildActivity(LogbookActivity.class).setup().get();
        RunDBHandler db = new RunDBHandler(logbook);
        // Each poll moves the main looper's clock on by one second and stops once exactly
        // leftLocal runs are still listed as local.
        MainLooper.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return db.getAllLocalRuns("", "").size() == leftLocal;
        });
        // Fifteen more seconds let the callbacks still queued after the last upload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        return db;
    }

    @Test
    public void openingTheLogbookDownloadsTheUsersRunsOnceAndUploadsTheLocalOnesTenAtATime() throws Exception {
        ParseUser user = TestUser.signUp();
        // This run exists only on the server, so the logbook has to download it.
        String elsewhere = loggedElsewhere("Isar trail", 1738400000);
        Run known = SavedRun.save(runScreen, null, "2025-01-01 07:00:00", 0, 1000, A, B);
        // This local run is linked to a run that is already on the server, so the download must
        // match it to the existing row and not add a copy.
        known.parseId = loggedElsewhere("Known", 1735714800);
        new RunDBHandler(runScreen).updateRun(known.id, known);
        // Eleven local runs on consecutive days, one more than a single sync uploads.
        Run[] local = new Run[11];
        for (int i = 0; i < local.length; i++)
            local[i] = SavedRun.save(runScreen, null, String.format("2024-05-%02d 07:00:00", i + 1), 0, 1000 + i, A, B);

        // The first open uploads ten runs and leaves one local, and that one is local[0].
        RunDBHandler db = openAndSync(1);
        assertEquals(local[0].id, db.getAllLocalRuns("", "").get(0).id);
        // 11 local runs + the known run + the downloaded one = 13 rows.
        assertEquals(13, db.getAllRuns("", "").size());
        Run downloaded = db.getRun(elsewhere);
        assertEquals("Isar trail", downloaded.routeName);
        // The server's start time is in seconds; times 1000 it is in milliseconds, and formatted
        // with fmt it must equal the stored createdAt.
        assertEquals(fmt.format(1738400000000L), downloaded.createdAt);
        assertEquals(3, LogbookManager.getRunCoords(elsewhere, logbook).size());
        // The parseId still finds the existing local row, which shows no duplicate was stored.
        assertEquals(known.id, db.getRunByParseId(known.parseId).id);

        // The second open uploads the last local run. The count stays at 13, so the runs already
        // downloaded are not fetched again as new rows.
        openAndSync(0);
        assertEquals(13, db.getAllRuns("", "").size());
        for (Run r : local) {
            ParseObject online = ParseQuery.getQuery("Run").get(db.getRun(r.id).parseId);
            assertEquals(user.getObjectId(), online.getString("userId"));
            assertEquals(r.dist, online.getDouble("totalDistance"), 0);
            // The stored start time is createdAt read as local time and turned into seconds.
            assertEquals(fmt.parse(r.createdAt).getTime() / 1000, online.getLong("startTime"));
        }
    }
}
