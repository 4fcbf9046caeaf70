/*
 * Tests the run screen end to end through the RunScreen helpers. Each test sets the height and a
 * last known fix with start(), opens a route or free run, waits out the countdown and starts
 * LocManager from the intent the run sent. It then feeds GPS fixes that move the clock on. It
 * checks the figures shown, the map's markers and lines, what text-to-speech said, and the Run
 * read back from the runs database and its JSON file after stopAndConfirm. RunManager's singleton
 * and static fields carry the run between these steps, and start() clears what an earlier test
 * left there.
 */
package com.elnorex.run;

import static com.elnorex.run.RunScreen.corner;
import static com.elnorex.run.RunScreen.confirm;
import static com.elnorex.run.RunScreen.countdownToRun;
import static com.elnorex.run.RunScreen.fix;
import static com.elnorex.run.RunScreen.onMap;
import static com.elnorex.run.RunScreen.openRoute;
import static com.elnorex.run.RunScreen.pass;
import static com.elnorex.run.RunScreen.spoken;
import static com.elnorex.run.RunScreen.start;
import static com.elnorex.run.RunScreen.stopAndConfirm;
import static com.elnorex.run.RunScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.elnorex.MainActivity;
import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.StatsActivity;
import com.elnorex.location.LocManager;
import com.elnorex.type.Route;
import com.elnorex.type.Run;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Needs the servers of stubs/server (start.sh): the main screen the run is opened from asks Parse for routes.
 */
@RunWith(RobolectricTestRunner.class)
public class RunActivityTest {
    /**
     * Written to the height_options preference in the same form the settings store it.
     */
    private static final String HEIGHT = "5ft 7in - 170cm";

    /**
     * Returns the first map marker whose title begins with the prefix, and fails the test if none
     * does.
     */
    private static Marker marker(String titleStart) {
        for (Marker marker : RunScreen.<Marker>onMap("markers")) {
            if (marker.getTitle().startsWith(titleStart)) return marker;
        }
        throw new AssertionError("no marker " + titleStart);
    }

    @Test
    public void aRouteIsRunAlongItsLineWithFiguresVoiceAndPauseAndIsSavedWhenStopped() throws Exception {
        // Accuracy 5 makes the last known fix good enough for the countdown to begin without
        // waiting for GPS.
        start(HEIGHT, 51.500, -0.100, 5);
        Route route = RunScreen.route("Corner Loop", corner());
        RunActivity screen = openRoute(route, false, false);

        List<Polyline> lines = onMap("polylines");
        assertEquals(route.coords, ReflectionHelpers.getField(lines.get(0), "points"));
        HashSet<String> titles = new HashSet<>();
        for (Marker marker : RunScreen.<Marker>onMap("markers")) titles.add(marker.getTitle());
        // The corner route gives three markers: its start, the turn where north becomes east at
        // 0.60 km, and its end at 1195 m.
        assertEquals(new HashSet<>(Arrays.asList("Waypoint 1 - 0m", "Turn right at 0.60 km", "Waypoint 3 - 1195m")), titles);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_starting).getVisibility());
        MainLooper.idleUntil(() -> !text(screen, R.id.app_starting_text).isEmpty());
        assertEquals("3...", text(screen, R.id.app_starting_text));

        // The first countdown step has passed once the run is running, so "3..." has become
        // "2...".
        LocManager service = countdownToRun();
        assertEquals("2...", text(screen, R.id.app_starting_text));
        assertEquals("Running Corner Loop", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // One fix on each of the 13 route points, 10 s apart, with altitude rising 10 m per point.
        for (int k = 0; k < route.coords.size(); k++) fix(route.coords.get(k).latitude, route.coords.get(k).longitude, 5, 10 * k, 10);

        // 12 legs of about 100 m give 1.20 km; 13 fixes of 10 s give 0:02:10 on the timer; 120 s
        // of GPS time over about 1.2 km gives a pace of 1:40 per km; the last altitude, 10 × 12,
        // gives 120 m.
        assertEquals("1.20 km", text(screen, R.id.distance));
        assertEquals("0:02:10", text(screen, R.id.timer));
        assertEquals("1:40", text(screen, R.id.pace));
        assertEquals("120 m", text(screen, R.id.elevation));
        assertEquals("78 cal", text(screen, R.id.calories));
        assertEquals(route.coords, ReflectionHelpers.getField(RunManager.getInstance().runPolyline, "points"));
        Bitmap passedIcon = ReflectionHelpers.getField(BitmapDescriptorFactory.fromResource(R.drawable.dot_turned_right), "bitmap");
        // Once the runner has passed it, the turn marker's icon is the turned-right drawable.
        assertTrue(ReflectionHelpers.<Bitmap>getField(ReflectionHelpers.getField(marker("Turn"), "icon"), "bitmap").sameAs(passedIcon));
        assertTrue(spoken().containsAll(Arrays.asList("Starting Corner Loop", "Turn right", "1 kilometre completed ")));

        // A minute's pause, standing still: no fix comes, so resuming asks about the GPS first.
        screen.findViewById(R.id.run_pause).performClick();
        // The paused minute must not reach the timer, which then goes from 0:02:10 to 0:02:20
        // after 10 s of running.
        pass(60);
        screen.findViewById(R.id.run_start).performClick();
        // Accepts the GPS question that resuming without a fresh fix raises.
        confirm();
        pass(10);
        assertEquals("0:02:20", text(screen, R.id.timer));

        Run saved = stopAndConfirm(screen);
        Intent stats = shadowOf(screen).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals(saved.id, stats.getStringExtra("runId"));
        assertEquals("Corner Loop", saved.routeName);
        // 1197.8 m is the summed length of the 12 legs, and 140000 ms matches the 2:20 on the
        // timer.
        assertEquals(1197.8, saved.dist, 0.1);
        assertEquals(140000, saved.getTotalTime(), 1000);
        File json = new File(RuntimeEnvironment.getApplication().getFilesDir(), saved.jsonFileName);
        JSONObject file = new JSONObject(new String(Files.readAllBytes(json.toPath())));
        assertEquals("Corner Loop", file.getJSONObject("meta").getString("name"));
        // The saved track has one entry per fix, 13 here.
        assertEquals(route.coords.size(), file.getJSONArray("track").length());
        assertTrue(screen.isFinishing());
        // Stopping releases the wake lock held during the run.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aFreeRunFromTheMainMenuIsSavedUnderTheFreeRunName() throws Exception {
        MainActivity main = start(HEIGHT, 51.510, -0.120, 5);
        shadowOf(main).clickMenuItem(R.id.action_free_run);
        RunActivity screen = RunScreen.open(shadowOf(main).getNextStartedActivity());
        LocManager service = countdownToRun();
        assertEquals("Running Free Run", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // Three fixes 0.0009° of latitude apart, about 100 m each, give 0.20 km, saved as 200.3 m.
        for (int k = 0; k < 3; k++) fix(51.510 + k * 0.0009, -0.120, 5, 0, 10);

        // A free run has no route, so the map has no markers.
        assertEquals(Collections.emptyList(), onMap("markers"));
        assertEquals("0.20 km", text(screen, R.id.distance));
        Run saved = stopAndConfirm(screen);
        assertEquals("Free Run", saved.routeName);
        assertEquals(200.3, saved.dist, 0.1);

        // a second run keeps none of the first one's heights
        shadowOf(main).clickMenuItem(R.id.action_free_run);
        screen = RunScreen.open(shadowOf(main).getNextStartedActivity());
        countdownToRun();
        // All fixes of the second run are at altitude 40, so the first track point must show 40
        // and no height from the first run.
        for (int k = 0; k < 3; k++) fix(51.510 + k * 0.0009, -0.120, 5, 40, 10);
        File json = new File(RuntimeEnvironment.getApplication().getFilesDir(), stopAndConfirm(screen).jsonFileName);
        JSONObject first = new JSONObject(new String(Files.readAllBytes(json.toPath()))).getJSONArray("track").getJSONObject(0);
        assertEquals(40, first.getDouble("Ele"), 0);
    }

    @Test
    public void aTreadmillRunTurnsTheStepCountIntoDistanceByTheRunnersHeight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A taller runner than HEIGHT: 183 cm sets the length each step is counted as.
        start("6ft 0in - 183cm", 51.500, -0.100, 5);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A step-counter sensor and the system feature are both registered so the treadmill run
        // can listen for steps.
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        RunActivity screen = openRoute(RunScreen.route("Corner Loop", corner()), true, false);
        countdownToRun();

        // The two counter readings are 1000 steps apart; 0.79 km over them works out to about
        // 0.787 m per step at 183 cm.
        for (float count : new float[] { 52000, 53000 }) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[] { count }).build());
        }
        pass(15);
        assertEquals("0.79 km", text(screen, R.id.distance));
        screen.recreate(); // turned while running: a new screen goes on with the run, the old one is gone
        shadowOf(Looper.getMainLooper()).idle();
        // The screen torn down by recreate no longer listens to the step counter.
        assertFalse(shadowOf(sensors).hasListener(screen));
        // The screen that carries on with the run is the one RunManager holds in its static field.
        screen = ReflectionHelpers.getStaticField(RunManager.class, "activity");
        assertEquals(786.9, stopAndConfirm(screen).dist, 0.1);
        assertFalse(shadowOf(sensors).hasListener(screen));
    }

    @Test
    public void aVirtualRunMovesTheRunnerAlongTheRouteAsTheDistanceGrows() throws Exception {
        // The runner starts in Paris while the route lies in London, so the runner's marker cannot
        // follow the GPS position.
        start(HEIGHT, 48.850, 2.350, 5);
        Route route = RunScreen.route("Corner Loop", corner());
        RunActivity screen = openRoute(route, false, true);
        countdownToRun();
        Marker runner = marker(screen.getString(R.string.runnerLoc));
        // Before any distance is covered, the runner's marker sits at the route's first point.
        assertEquals(route.coords.get(0), runner.getPosition());

        // Four fixes 0.001° of latitude apart give three legs of about 111.2 m, 333.6 m in all,
        // and the marker then stands on route point 4.
        for (int k = 0; k < 4; k++) fix(48.850 + k * 0.001, 2.350, 5, 0, 5);
        assertEquals(route.coords.get(4), runner.getPosition());
        assertEquals(333.6, stopAndConfirm(screen).dist, 0.1);
    }

    @Test
    public void withoutAnAccurateFixTheCountdownWaitsAndAPoorFixInTheRunIsSpokenOf() throws Exception {
        // Accuracy 100 is too poor to start on, so after 5 s the GPS warning shows, the countdown
        // stays hidden and the run has not started.
        start(HEIGHT, 51.500, -0.100, 100);
        RunActivity screen = openRoute(RunScreen.route("Corner Loop", corner()), false, false);
        pass(5);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gps_warning_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_starting).getVisibility());
        assertEquals(RunManager.RUN_NOTSTARTED, RunManager.runStatus);

        // One fix with accuracy 5 hides the warning and lets the countdown show.
        fix(51.500, -0.1001, 5, 0, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.gps_warning_text).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_starting).getVisibility());
        countdownToRun();
        // A 100 m fix during the run makes the app say that the GPS signal is weak.
        fix(51.5005, -0.1001, 100, 0, 1);
        assertTrue(spoken().contains("GPS signal is weak"));
        stopAndConfirm(screen);
    }

    @Test
    public void aLowBatteryIsSpokenOncePerBandAndNothingGoesToTheAbsentWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(HEIGHT, 51.500, -0.100, 5);
        Route route = RunScreen.route("Corner Loop", corner());
        RunActivity screen = openRoute(route, false, false);
        countdownToRun();
        // Each level is sent as a battery broadcast out of 100 and delivered by idling the looper.
        // The falls through 14, 12, 8, 7 and 5, the rise to 30 and the fall to 10 give exactly
        // three warnings.
        for (int level : new int[] { 50, 14, 12, 8, 7, 5, 30, 10 }) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, Collections.frequency(spoken(), "Battery is low"));

        // The first 8 route points reach 700 m, past the turn at 0.60 km, so the turn is spoken.
        for (LatLng point : route.coords.subList(0, 8)) fix(point.latitude, point.longitude, 5, 0, 5);
        assertTrue(spoken().contains("Turn right"));
        // No broadcast went out with the watch's intent prefix.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) assertFalse(sent.getAction().startsWith("com.getpebble"));
        stopAndConfirm(screen);
    }
}
