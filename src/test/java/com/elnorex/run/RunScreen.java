package com.elnorex.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.MainActivity;
import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.create.FindTurns;
import com.elnorex.data.RunDBHandler;
import com.elnorex.location.LocManager;
import com.elnorex.route.RoutesManager;
import com.elnorex.type.PointF;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.elnorex.utility.Distance;
import com.elnorex.utility.MyMath;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device around the run screen: the settings and the main screen it is opened from, GPS
 * fixes through Robolectric's location manager, the system starting LocManager, the clock.
 */
public final class RunScreen {
    /** The fixes' own (GPS) clock, which the app's pace reads; it moves on with each fix. */
    private static long gpsTime;

    private RunScreen() {
    }

    /** Kilometres and the given height set, location allowed and a last known fix; then the main screen. */
    public static MainActivity start(String height, double lat, double lng, float accuracy) {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh process: no run left over in the singleton by an earlier test that failed.
        RunManager.getInstance().run = null;
        ReflectionHelpers.setField(RunManager.getInstance(), "serviceIntent", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("distance_units", "Kilometers")
                .putString("height_options", height).commit();
        RGPreferences.load(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        gpsTime = System.currentTimeMillis() - 3600000;
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng, accuracy, 0));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** 600 m north, then 600 m east, a point every 100 m. */
    public static List<LatLng> corner() {
        List<LatLng> path = new ArrayList<>();
        for (int k = 0; k <= 6; k++) path.add(new LatLng(51.500 + k * 0.0009, -0.100));
        for (int k = 1; k <= 6; k++) path.add(new LatLng(51.5054, -0.100 + k * 0.001433));
        return path;
    }

    /** A route along the path (its line as RouteActivity reads it from the route file). */
    public static Route route(String name, List<LatLng> path) {
        Route route = new Route(name.toLowerCase(), name, Distance.getDistanceAtTrackpoint(path.size() - 1, new ArrayList<>(path)),
                "", "", path.get(0), "", "");
        route.coords = new ArrayList<>(path);
        route.points = MyMath.coordListToPointList(route.coords);
        return route;
    }

    /** The run screen with the extras RouteActivity gives it after storing the run choice; the route
     * file holds the waypoints that FindTurns writes when a route is saved. */
    @SuppressWarnings("unchecked")
    public static RunActivity openRoute(Route route, boolean treadmill, boolean virtual) {
        PointF[] points = route.points.toArray(new PointF[0]);
        LatLng[] coords = route.coords.toArray(new LatLng[0]);
        JSONObject file = new JSONObject();
        file.put("poi", new ArrayList<>());
        file.put("waypoints", new FindTurns().findTurns(30.0, 40.0, points, coords, Distance.getDistancesArray(coords), null));
        RunManager.getInstance().setVirtualModes(treadmill, virtual);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunActivity.class).putExtra("isFreeRun", false)
                .putExtra("routeFile", file.toJSONString());
        Bundle bundle = new Bundle();
        bundle.putParcelable("currentRoute", route);
        intent.putExtras(bundle);
        RoutesManager.currentRoute = route;
        return open(intent);
    }

    public static RunActivity open(Intent intent) {
        RunActivity activity = Robolectric.buildActivity(RunActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the 3-2-1 countdown to start the run, then starts the service the run asked for. */
    public static LocManager countdownToRun() throws InterruptedException {
        MainLooper.idleUntil(() -> RunManager.runStatus == RunManager.RUN_RUNNING);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(LocManager.class, service).create().startCommand(0, 1).get();
    }

    /** A GPS fix, then the given seconds pass. */
    public static void fix(double lat, double lng, float accuracy, double altitude, int seconds) {
        shadowOf(locationManager()).simulateLocation(location(lat, lng, accuracy, altitude));
        pass(seconds);
        gpsTime += seconds * 1000L;
    }

    public static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Stop, and yes to the question: the run as saved in the runs database. */
    public static Run stopAndConfirm(RunActivity screen) {
        String id = RunManager.getInstance().run.id;
        screen.findViewById(R.id.run_stop).performClick();
        confirm();
        return new RunDBHandler(RuntimeEnvironment.getApplication()).getRun(id);
    }

    /** Taps the positive button of the question shown last. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(RunActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** What the run map holds: its "markers" or its "polylines". */
    public static <T> List<T> onMap(String what) {
        return ReflectionHelpers.getField(RunManager.mapManager.getMap(), what);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location location(double lat, double lng, float accuracy, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setTime(gpsTime);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
