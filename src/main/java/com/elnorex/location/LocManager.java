/*
 * Tracks the device location and turns fixes into run distance, elevation gain and a recorded
 * path. It can also build that path from simulated points. Almost all state is static, so the
 * instance built from an activity and the started service share one LocationManager, one listener
 * and one set of run lists. onStartCommand resets the run lists, goes foreground, re-registers the
 * listener and starts a one-second loop that pushes time and path to RunManager. changeLocation
 * takes each fix and either records it through runAtLocation or loads nearby routes. The simulate
 * methods step simulatedLocationIndex through simulatedLocations and report each step to
 * RunManager, NavigationManager and DialogueManager.
 */
package com.elnorex.location;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.parse.ParseObject;
import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.data.ParseInterface;
import com.elnorex.data.ParseManager;
import com.elnorex.map.MapManager;
import com.elnorex.route.RoutesManager;
import com.elnorex.run.DialogueManager;
import com.elnorex.run.RunManager;
import com.elnorex.utility.MapLoader;
import com.elnorex.utility.MyMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocManager extends Service {
    /**
     * Latest fix as a LatLng, set by changeLocation; stays null until a non-null fix arrives
     * outside indoor mode.
     */
    public static LatLng latLngLocation;

    /**
     * Sum of simulated leg lengths; reset by resetSimulateVals, and set to 0 whenever a simulate
     * step runs at index 0 or 1.
     */
    public static double simDistanceTravelled = 0;

    public static double simDistanceOffset = 0;
    /**
     * Scaled distances given to simulateDistance. Each call appends twice, so during a call the
     * last two entries are this call's value and the one stored at the end of the previous call.
     */
    private static ArrayList<Double> simDistances = new ArrayList<>();
    /**
     * Accuracy radius in metres of the latest fix; holds 200 until the first fix arrives.
     */
    public static double lastAccuracy = 200;

    /**
     * Metres counted by runAtLocation for the current run; onStartCommand sets it back to 0.
     */
    public static double distanceTravelled = 0.0;
    private static double elevationGained = 0.0;
    private static LocationManager locationManager;
    private static String provider;

    /**
     * Last fix accepted into the run path; the next fix's distance is measured from it, not from
     * the last fix received.
     */
    private static Location lastLocation;
    /**
     * Point simulateDistance offsets from once it has a previous step.
     */
    private static Location simlastLocation;

    /**
     * Baseline for elevation gain. It moves only when a fix differs from it in altitude by more
     * than that fix's accuracy, so small changes add up until they pass the threshold.
     */
    private static Location lastElevationLocation;

    private static MyLocationListener myLocationListener;

    private static MapManager mapManager;

    private static DialogueManager dialogueManager;

    private static NavigationManager navigationManager;

    /**
     * Path points, heights and run times, filled by runAtLocation and the simulate methods and
     * pushed to RunManager by the timer loop.
     */
    private static ArrayList<LatLng> runCoords = new ArrayList<>();
    private static ArrayList<Double> runElevations = new ArrayList<>();

    private static ArrayList<Double> runTimeAtLocation = new ArrayList<>();
    /**
     * Points replayed by the simulate methods; simulatedLocationIndex is the position of the next
     * one to handle.
     */
    private static ArrayList<Location> simulatedLocations = new ArrayList<>();

    private static ArrayList<LatLng> locationHistory = new ArrayList<>();

    public static int simulatedLocationIndex = 0;

    private Handler timerHandler = new Handler();

    /**
     * Size of runCoords at the last push to RunManager; onStartCommand sets it back to 0 together
     * with the lists.
     */
    private int lastLineCount = 0;

    /**
     * Reposts itself every 1000 ms only while RunManager.inRunMode holds. Once a tick finds it
     * false, the loop ends and restarts only on the next onStartCommand.
     */
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            if(RunManager.inRunMode) {
                RunManager.getInstance().updateTime(SystemClock.elapsedRealtime(), lastLocation);
                System.out.println("RunCoors vals:"+runCoords.size()+" "+lastLineCount);
                if(runCoords.size() >= lastLineCount) {
                    RunManager.getInstance().updateRunCoords(runCoords, runElevations, runTimeAtLocation);
                    lastLineCount = runCoords.size();
                }
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Static and private, and only cleared in changeLocation, so the first-fix camera zoom happens
     * once per process, not once per instance.
     */
    private static boolean isFirst = true;

    public LocManager(){
        System.out.println("New LocManager");
    }
    /**
     * Used outside the service lifecycle: stores the map manager, registers the listener through
     * the activity's location service and prepares voice output.
     */
    public LocManager(Activity activity, MapManager mapManager)
    {
        this();
        LocManager.mapManager = mapManager;
        trackLocation(activity);
        VoiceManager.setup(activity);
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("Service Started Loc");
        // These fields are static and outlive the service, so each start clears the per-run
        // points, heights, times, distance, elevation and last locations.
        runCoords = new ArrayList<>();
        runElevations = new ArrayList<>();
        runTimeAtLocation = new ArrayList<>();
        lastLineCount = 0;
        distanceTravelled = 0.0;
        elevationGained = 0.0;
        lastLocation = null;
        simlastLocation = null;
        lastElevationLocation = null;
        // Fresh managers on each start, built from the current VoiceManager and RunManager
        // singletons.
        dialogueManager = new DialogueManager(VoiceManager.getInstance());
        navigationManager = new NavigationManager(RunManager.getInstance());
        //Runs in foreground, must use notifications
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification reopens MainActivity as the launcher entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        // Title is the route name when RunManager has a run, the free-run text when there is no
        // RunManager, and empty when RunManager exists without a run.
        String textTitle = "";
        if(RunManager.getInstance() != null) {
            if(RunManager.getInstance().run != null)
                textTitle = RunManager.getInstance().run.routeName;
        } else textTitle = getString(R.string.freeRun);

        // Notification channels exist only from Android O; older versions build the notification
        // without creating one.
        String NOTIFICATION_CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel();
        }

        Notification notification =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("ElnoRex")
                        .setContentText(getString(R.string.voice_running)+" "+textTitle)
                        .setContentIntent(pendingIntent).build();

        // Makes the service foreground under notification id 888; Android rejects id 0 here.
        startForeground(888, notification);

        // The listener is static and may still be registered from trackLocation or an earlier
        // start, so it is dropped before a new one is added.
        if(locationManager!= null && myLocationListener != null)
        {
            locationManager.removeUpdates(myLocationListener);
            myLocationListener = null;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With an empty Criteria and enabledOnly false, the chosen provider may be one that is
        // currently disabled.
        provider = locationManager.getBestProvider(criteria, false);
        myLocationListener = new MyLocationListener(this);

        // Asks for updates at most every 1000 ms and after at least 1 m of movement.
        locationManager.requestLocationUpdates(provider, 1000, 1, myLocationListener);

        this.timerHandler.postDelayed(updateTimerThread, 0);

        // START_STICKY lets the system recreate the service after killing it. That calls this
        // method again and clears the run lists and totals.
        return START_STICKY;
    }
    /**
     * Static so callers without an instance can pause updates; nulling the listener is what lets
     * requestLocationUpdates see the pause.
     */
    public static void removeLocationUpdates(){
        //Remove provider
        if(locationManager!= null && myLocationListener != null)
        {
            locationManager.removeUpdates(myLocationListener);
            myLocationListener = null;
        }
    }

    /**
     * Registers again only after removeLocationUpdates, using the provider from the last
     * registration; with no LocationManager set up it does nothing.
     */
    public void requestLocationUpdates(){
        //Add provider
        if(locationManager!= null && myLocationListener == null)
        {
            myLocationListener = new MyLocationListener(this);
            locationManager.requestLocationUpdates(provider, 1000, 1, myLocationListener);
        }
    }

    public static void setMapManager(MapManager m) {
        mapManager = m;
    }

    public void changeLocation(Location location) {
        // Null fixes and every fix in indoor mode are ignored, so latLngLocation and lastAccuracy
        // keep their old values then. RunManager.getInstance() must be non-null here.
        if (location != null && !RunManager.getInstance().indoorMode) {
            lastAccuracy = location.getAccuracy();
            lastAccuracyTime = SystemClock.elapsedRealtime();
            latLngLocation = new LatLng(location.getLatitude(), location.getLongitude());

            // Before a run starts, the first fix that finds a map zooms the camera to it at level
            // 13 and sends the start location; isFirst is then cleared. In every other case the
            // map just follows the user.
            if (!RunManager.inRunMode && isFirst) {
                // Runs on each pre-run fix until isFirst clears, which needs a map manager to be
                // set.
                MapLoader.update(1);
                if (mapManager != null && latLngLocation != null) {
                    mapManager.moveCameraAuto(CameraUpdateFactory.newLatLngZoom(latLngLocation, 13));
                    ParseManager.sendStartAppLocationToParse(latLngLocation);
                    isFirst = false;
                }
            } else {
                if (mapManager != null && latLngLocation != null)
                    mapManager.followUserLocation(latLngLocation);
            }
            // Distance is recorded only while runStatus is RUN_RUNNING. Otherwise the fix is used to load
            // nearby routes, but only when no search location is set yet.
            if(RunManager.runStatus == RunManager.RUN_RUNNING && !RunManager.getInstance().indoorMode) {
                System.out.println("runAtLocation");
                // The accuracy prompt is checked before the fix is recorded.
                checkForAccuracyPrompt(location);
                runAtLocation(location);
            } else {
                System.out.println("get routes loc" +MapManager.lastSearchLocation);
                // Routes arrive asynchronously and go to RoutesManager for display.
                if(MapManager.lastSearchLocation == null) ParseManager.getParseGeoPoints(latLngLocation, new ParseInterface() {
                    @Override
                    public void onComplete(List<ParseObject> routes) {
                        RoutesManager.getInstance().displayRoutesFromParseResults(routes);
                    }
                });

                // A pending GPS warning makes any fix received while not running call autostart.
                if(RunManager.getInstance().gpsWarning) RunManager.getInstance().autostart();
            }
        }
    }

    /**
     * Same registration as onStartCommand, but through the activity. It first passes the best
     * last-known fix to changeLocation so the map can centre before live updates. Updates are
     * requested only when fine or coarse permission is granted; otherwise the listener exists but
     * is not registered.
     */
    private void trackLocation(Activity activity) {
        if(locationManager!= null && myLocationListener != null)
        {
            locationManager.removeUpdates(myLocationListener);
            myLocationListener = null;
        }
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, false);
        Location loc = getLastKnownLocation(locationManager);
        changeLocation(loc);
        myLocationListener = new MyLocationListener(this);
        //Start location listener - add update on runner move event
        if ((ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Log.v("PERMISSION", "DENIED FOR LOCATION");
        } else {
            Log.v("PERMISSION", "ACCEPTED FOR LOCATION");

            locationManager.requestLocationUpdates(provider, 1000, 1, myLocationListener);

        }

    }

    // Picks the most accurate last known location among the enabled providers
    private Location getLastKnownLocation(LocationManager locationManager) {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // A smaller getAccuracy means a tighter radius. The result is null when no enabled
            // provider has a fix, and changeLocation ignores that.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }


    /**
     * Elapsed-realtime milliseconds of the latest fix, set in changeLocation.
     */
    public static double lastAccuracyTime = 0;
    /**
     * Adds a fix to the run only when it lies further from lastLocation than its own accuracy.
     * Example: with 10 m accuracy, a fix 8 m away is dropped and lastLocation stays put, so a
     * later fix 15 m from it counts the full 15 m.
     */
    private void runAtLocation(Location location)
    {
        if (lastLocation != null)
        {
            double thisDistance = location.distanceTo(lastLocation);
            // Only count movement larger than the reported accuracy
            if(thisDistance>location.getAccuracy())
            {

                distanceTravelled += thisDistance;
                if (lastElevationLocation != null)
                {
                    // Example: baseline at 100 m altitude and accuracy 5. A fix at 106 adds 6 and
                    // moves the baseline. A fix at 94 adds nothing but still moves the baseline
                    // down.
                    double thisElevationDifference = location.getAltitude() - lastElevationLocation.getAltitude();
                    //Elevation Run Process:
                    if (Math.abs(thisElevationDifference) > location.getAccuracy())
                    {
                        //vertical accuracy is often about double the horizontal accuracy, or greater
                        if (location.getAltitude() > lastElevationLocation.getAltitude())
                            elevationGained += thisElevationDifference;
                        lastElevationLocation = location;
                    }
                }
                RunManager.getInstance().updateLocation(distanceTravelled, elevationGained, location);
                runCoords.add(MyMath.locationToLatLng(location));
                runElevations.add(location.getAltitude());
                // Times are appended only once the first-fix branch below has stored one, so the
                // time list stays empty without it.
                if(runTimeAtLocation.size()>0)
                    runTimeAtLocation.add(RunManager.getInstance().run.timeInMilliseconds);

                lastLocation = location;

                // The waypoint index and spoken updates are skipped in virtual mode.
                if(RunManager.getInstance().route != null && navigationManager != null
                    && !RunManager.getInstance().virtualMode)
                        RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(location);
                if(!RunManager.getInstance().virtualMode) dialogueManager.updateLocation(distanceTravelled, elevationGained, location, RunManager.getInstance().currentWaypointIndex, RunManager.getInstance().route, RunManager.getInstance().run);
            }

        }
        else
            if(runCoords.size() < 1)
            {
                runCoords.add(MyMath.locationToLatLng(location));
                runElevations.add(location.getAltitude());
                runTimeAtLocation.add(RunManager.getInstance().run.timeInMilliseconds);
                lastLocation = location;
                lastElevationLocation = location;

                if(RunManager.getInstance().route != null && location != null
                        && navigationManager != null && !RunManager.getInstance().virtualMode)
                    RunManager.getInstance().currentWaypointIndex =
                            navigationManager.getNavigation(location);
            }
    }

    /**
     * Appends one Location per route coordinate and rewinds the index. Points already in the list
     * are kept; stopSimulate is what empties it.
     */
    public static void startSimulateWithLocations() {
        if(RunManager.getInstance().route != null) {
            System.out.println("Started Sim"+RunManager.getInstance().route.coords.size());
            simulatedLocationIndex = 0;
            for (LatLng l : RunManager.getInstance().route.coords) {
                Location simLocation = new Location("service provider");
                simLocation.setLatitude(l.latitude);
                simLocation.setLongitude(l.longitude);
                simulatedLocations.add(simLocation);
            }
        }
    }
    public static void resetSimulateVals() { //reset distance travelled, carries between runs
        simDistanceTravelled = 0;
    }
    /**
     * Example with five points: calls at index 0 and 1 only zero simDistanceTravelled. Calls at 2
     * and 3 add legs 1–2 and 2–3. From index 4 on, each call handles the last point without
     * advancing, so leg 3–4 is never added.
     */
    public static void simulateNextLocation() {

        // At or past the last index the index is not advanced, so in indoor mode each further call
        // appends the last point to the path again.
        if(simulatedLocationIndex >= simulatedLocations.size()-1) {
            Location location = simulatedLocations.get(simulatedLocationIndex);

            if(RunManager.getInstance().route != null && navigationManager != null) {
                RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(location);
                RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(location));
            }
            dialogueManager.updateLocation(distanceTravelled, elevationGained, location, RunManager.getInstance().currentWaypointIndex, RunManager.getInstance().route, RunManager.getInstance().run);
            if(RunManager.getInstance().indoorMode) {
                RunManager.getInstance().updateLocation(simDistanceTravelled, elevationGained, location);
                runCoords.add(MyMath.locationToLatLng(location));
                runElevations.add(0.0);
            }
        } else {
            // Index 0 and 1 only reset the total, so the leg from point 0 to point 1 is never
            // counted.
            if (simulatedLocationIndex > 1) {
                Location locationThis = simulatedLocations.get(simulatedLocationIndex);
                Location locationLast = simulatedLocations.get(simulatedLocationIndex - 1);
                if (RunManager.getInstance().route != null && locationThis != null && navigationManager != null) { //virtual
                    if (locationLast != null) {
                        double dist = locationThis.distanceTo(locationLast);
                        simDistanceTravelled += dist;

                        // In indoor mode the previous point, not the current one, is recorded, so
                        // the path trails the distance by one point.
                        if (RunManager.getInstance().indoorMode) {
                            RunManager.getInstance().updateLocation(simDistanceTravelled, elevationGained, locationLast);
                            runCoords.add(MyMath.locationToLatLng(locationLast));
                            runElevations.add(0.0);
                            runTimeAtLocation.add(RunManager.getInstance().run.timeInMilliseconds);
                        }

                        simlastLocation = locationThis;
                        if (RunManager.getInstance().route != null && navigationManager != null) {
                            RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(locationLast);
                            RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(locationLast));
                        }
                        // The dialogue gets distanceTravelled from real fixes, not
                        // simDistanceTravelled.
                        dialogueManager.updateLocation(distanceTravelled, elevationGained, locationLast, RunManager.getInstance().currentWaypointIndex, RunManager.getInstance().route, RunManager.getInstance().run);

                    } else
                        //Begin the first location (show runner in map)
                        if (runCoords.size() < 1) {
                            if(RunManager.getInstance().indoorMode){
                                runCoords.add(MyMath.locationToLatLng(locationLast));
                                runElevations.add(0.0);
                                runTimeAtLocation.add(RunManager.getInstance().run.timeInMilliseconds);
                                lastElevationLocation = locationThis;
                            }
                            simlastLocation = locationThis;
                            if (RunManager.getInstance().route != null && locationThis != null && navigationManager != null) {
                                RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(locationLast);
                                RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(locationLast));
                            }
                        }
                }
            } else {
                //do nothing on the first iterations
                simDistanceTravelled = 0;
            }

            simulatedLocationIndex++;
        }
    }

    /**
     * Steps the index like simulateNextLocation and still adds leg distance. It only moves the
     * runner and waypoint, with no path recording and no dialogue.
     */
    public static void simulateNewStartDistance() {

        if(simulatedLocationIndex >= simulatedLocations.size()-1) {
            Location location = simulatedLocations.get(simulatedLocationIndex);
            if(RunManager.getInstance().route != null && navigationManager != null) {
                RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(location);
                RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(location));
            }

        } else {
            if (simulatedLocationIndex > 1) {
                System.out.println("loop2");

                Location locationThis = simulatedLocations.get(simulatedLocationIndex);
                Location locationLast = simulatedLocations.get(simulatedLocationIndex - 1);
                if (RunManager.getInstance().route != null && locationThis != null && navigationManager != null) { //virtual
                    if (locationLast != null) {
                        double dist = locationThis.distanceTo(locationLast);
                        simDistanceTravelled += dist;

                        simlastLocation = locationThis;

                        if (RunManager.getInstance().route != null && navigationManager != null) {
                            RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(locationLast);
                            RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(locationLast));
                        }

                    }
                    else
                    {
                            simlastLocation = locationThis;
                            if (RunManager.getInstance().route != null && locationThis != null && navigationManager != null) {
                                RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(locationLast);
                                RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(locationLast));
                            }
                    }
                }
            }else { simDistanceTravelled = 0; }

            simulatedLocationIndex++;
        }
    }

    /**
     * simDistanceTravelled is kept; only resetSimulateVals clears it.
     */
    public static void stopSimulate()
    {
        System.out.println("Sim Stopped");
        simulatedLocations.clear();
        simulatedLocationIndex = 0;
    }
    /**
     * Adds one simulated point per call from a running total distance. It then handles the point
     * before the newest, like a simulateNextLocation step.
     */
    public static void simulateDistance(double dist) {

            // Example: heightOption 170 and dist 1000 give 170 × 0.0043 × 1000 = 731.
            dist = RGPreferences.heightOption.intValue() * 0.0043 * dist;
            simDistances.add(dist);
            // A zero total is stored in simDistances as 0, but 1 is used for the bearing and the
            // second entry.
            if(dist == 0) dist = 1;
            //get cur Location
            //create 2nd loc
            Location nextLocation = new Location("");

            // Without a route the start is this fixed point, otherwise the route's first
            // coordinate. Once a previous step exists, simlastLocation replaces both.
            LatLng l = new LatLng(49.299577, -123.125972);
            if (RunManager.getInstance() != null && RunManager.getInstance().route != null)
                l = RunManager.getInstance().route.coords.get(0);

            double bearing;
            // Works out the bearing from where dist falls within a 400-unit cycle. num is four
            // times the fractional part, so it lies in [0, 4). Example: dist 500 gives laps 1.25
            // and num 1.0, so bearing is 500/200 * -360 = -900. dist 600 gives num 2.0, so bearing
            // is 180.
            double laps = dist / 400.0;
            // Get decimal part of a double
            // 17.048300 - 17 = 0.048300
            double decimal = laps - Math.floor(laps);
            double num = decimal * 4;

            if (num <= 1) {
                // dist / 200m laps * 360 --- x*-1 to run counterclockwise
                bearing = (dist / 200.0) * -360;
            } else if (num > 1 && num <= 2) {
                bearing = 180;
            } else if (num > 2 && num <= 3) {
                bearing = (dist / 200.0) * -360 + 180;
            } else if (num <= 4) {
                bearing = 0;
            } else {
                bearing = (dist / 400.0) * 360;
            }
                // The first step offsets the whole distance from the start point; later steps
                // offset only the change. Example: previous total 731 and now 740 move 9 m from
                // simlastLocation.
                double offsetDistance = dist;

                if (simDistances.size() > 1 && simlastLocation != null) {
                    offsetDistance = simDistances.get(simDistances.size() - 1) - simDistances.get(simDistances.size() - 2);
                    l = new LatLng(simlastLocation.getLatitude(), simlastLocation.getLongitude());
                }

                // SphericalUtil.computeOffset moves the given metres along a heading in degrees
                // clockwise from north.
                LatLng simLocation = SphericalUtil.computeOffset(l, offsetDistance, bearing);
                simDistances.add(dist);

                nextLocation.setLatitude(simLocation.latitude);
                nextLocation.setLongitude(simLocation.longitude);
                nextLocation.setTime(System.currentTimeMillis());

                simulatedLocations.add(nextLocation);




                // Trace from an empty list: the first call leaves index 0 with one point. Calls
                // two and three only zero the total and move the index to 2. From the fourth call,
                // each call adds the leg ending at index size−2, one behind the newest point.
                if (simulatedLocationIndex >= simulatedLocations.size() - 1) {
                    simulatedLocationIndex = 0;
                } else {
                    if (simulatedLocationIndex > 1) {
                        Location locationThis = simulatedLocations.get(simulatedLocationIndex);
                        Location locationLast = simulatedLocations.get(simulatedLocationIndex - 1);
                        if (locationThis != null) {
                            if (locationLast != null) {
                                double legDistance = locationThis.distanceTo(locationLast);
                                simDistanceTravelled += legDistance;

                                // Unlike simulateNextLocation, this records the point in every
                                // mode and gives the dialogue simDistanceTravelled.
                                RunManager.getInstance().updateLocation(simDistanceTravelled, elevationGained, locationThis);
                                runCoords.add(MyMath.locationToLatLng(locationThis));
                                runElevations.add(0.0);
                                runTimeAtLocation.add(RunManager.getInstance().run.timeInMilliseconds);

                                simlastLocation = locationThis;
                                if (RunManager.getInstance().route != null && navigationManager != null) {
                                    RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(locationThis);
                                    RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(locationThis));
                                }
                                dialogueManager.updateLocation(simDistanceTravelled, elevationGained, locationThis, RunManager.getInstance().currentWaypointIndex, RunManager.getInstance().route, RunManager.getInstance().run);

                            } else
                                //Begin the first location (show runner in map)
                                if (runCoords.size() < 1) {
                                    {
                                        runCoords.add(MyMath.locationToLatLng(locationThis));
                                        runElevations.add(0.0);
                                        runTimeAtLocation.add(RunManager.getInstance().run.timeInMilliseconds);
                                        simlastLocation = locationThis;
                                        lastElevationLocation = locationThis;
                                    }
                                    if (locationThis != null) {
                                        RunManager.getInstance().currentWaypointIndex = navigationManager.getNavigation(locationThis);
                                        RunManager.getInstance().updateRunnerLocation(MyMath.locationToLatLng(locationThis));
                                    }
                                }
                        }
                    } else {
                        //do nothing on the first iterations
                        simDistanceTravelled = 0;
                    }

                    simulatedLocationIndex++;
                }
    }

    /**
     * Cleared for 35 s after a prompt and set back from the Timer's own thread.
     */
    boolean canCheckAccuracyAgain = true;
    private void checkForAccuracyPrompt(Location loc) {
        // changeLocation sets lastAccuracy from this same fix just before, so both tests see one
        // value; any fix worse than 70 m prompts unless a prompt came in the last 35 s.
        if(canCheckAccuracyAgain && lastAccuracy > 70 && loc.getAccuracy() >70)
        {
            VoiceManager.badGPS();
            canCheckAccuracyAgain = false;
            // allow the prompt again after 35 seconds
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    canCheckAccuracyAgain = true;
                }
            }, 35000);

        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelId = "run_go";
        String channelName = "ElnoRex Background Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        return channelId;
    }
}
