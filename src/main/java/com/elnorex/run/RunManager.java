/*
 * Drives one workout session from the run screen as a single shared instance. init stores the
 * activity and map manager, and setupRun prepares a fresh or resumed run. setupRun then either
 * counts down to startRun or shows a GPS warning, and pauseRun, askStopRun and stopRun move the
 * run through the states that RunStateManager mirrors in the buttons. Location and timing code
 * pushes data in through updateTime, updateLocation and updateRunCoords, which refresh the text
 * fields, pace, calories, map line, watch and live feed. The run object, its timing fields and the
 * static runStatus are the shared state, and stopRun nulls the run so the next setupRun starts
 * fresh.
 */
package com.elnorex.run;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.ElnoRexApplication;
import com.elnorex.Search;
import com.elnorex.data.RunDBHandler;
import com.elnorex.location.LocManager;
import com.elnorex.location.VoiceManager;
import com.elnorex.map.MapManager;
import com.elnorex.map.RunMapManager;
import com.elnorex.other.BatteryPrompts;
import com.elnorex.other.LiveManager;
import com.elnorex.other.Pebble;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends Service, yet the class is reached through the static INSTANCE built by its private
 * constructor, and onBind returns null.
 */
public class RunManager extends Service {

    /**
     * Static so zoomToRoute can reach it; init sets it, so init must run before setupRun or any
     * map call.
     */
    public static RunMapManager mapManager;
    private static Activity activity;

    /**
     * Set only once startRun has started the LocManager service, and cleared by stopRun. It marks
     * the first start (start time, voice intro), and it lets askStopRun and stopRun tell a started
     * run from one never begun.
     */
    private Intent serviceIntent = null;
    /**
     * Pedometer distance set by setPedDist; indoor mode shows and stores it instead of the GPS
     * distance.
     */
    public double pedDistance = 0;
    public Run run = null;
    /**
     * Becomes true after the first location update inserts the logbook row; updatelogbook
     * autosaves only after that.
     */
    public Boolean logAdded = false;
    public Route route = null;

    private ArrayList<Marker> markers = new ArrayList<>();
    private TextView timerField = null;
    private TextView distanceField = null;
    private TextView elevationField = null;
    private TextView paceField = null;
    private TextView caloriesField = null;
    /**
     * Recent fixes used by updatePace; every startRun resets it, so pace after a resume ignores
     * fixes from before the pause.
     */
    private ArrayList<Location> paceLocations = new ArrayList<>();
    public Polyline runPolyline = null;
    /**
     * Passed to addRouteMarkers on every setup; only a fresh run resets it to 0.
     */
    public int currentWaypointIndex = 0;

    public Timer autoStartTimer = null;
    private int interval; // Auto start interval seconds

    /**
     * Static so RunStateManager can read the last state when a screen is set up again; holds one
     * of the RUN_ constants below.
     */
    public static int runStatus;
    private RunStateManager runStateManager;
    private LinearLayout countdownView;
    private TextView countdownText;

    public boolean gpsWarning;

    public static boolean inRunMode = false;
    PowerManager.WakeLock wakeLock;
    public boolean indoorMode = false;
    public boolean virtualMode = false;

    /**
     * Indoor pace window: pedometer distance at the first and latest sample, a sample count, and
     * the window's start time, which later holds its length.
     */
    private double pedPaceLastDist = 0.0;
    private double pedPaceFirstDist = 0.0;
    private int pedPaceCounter = 0;
    private double paceTime;

    /**
     * Wall-clock time of the last live push; liverunCoords collects the points added since then.
     */
    private long liveUpdateTime;
    private ArrayList<LatLng> liverunCoords = new ArrayList<>();
    private Marker runnerMarker;

    public final static int RUN_NOTSTARTED = 0;
    public final static int RUN_RUNNING = 1;
    public final static int RUN_PAUSED = 2;
    public final static int RUN_STOPPED = 3;

    /**
     * Eager single instance; every other class reaches the run through getInstance.
     */
    public static final RunManager INSTANCE = new RunManager();

    private RunManager() {
    }

    public static RunManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the screen and map manager in statics that later calls share, and creates the
     * location manager with them.
     */
    public void init(Activity act, RunMapManager manager) {
        activity = act;
        mapManager = manager;
        new LocManager(activity, mapManager);
    }

    public void setupRun(Route r) {
        System.out.println("Setup Run");

        // On Android 10 and later a partial wake lock keeps the CPU running with the screen off;
        // any lock from an earlier setup is released before it is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wakeLock != null) wakeLock.release();
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elnorex:mywakelock");
            // Held once however often the run is resumed; stopRun() releases it.
            wakeLock.setReferenceCounted(false);
        }

        inRunMode = true;
        logAdded = false;
        gpsWarning = false;
        pedPaceCounter = 0;

        // Check if run already existed
        boolean restartRun = false;
        // A null run means none is in progress (first launch or after stopRun); otherwise the
        // existing run, route and waypoint index are kept and the run is restarted below.
        if (run == null) {
            setupFreshRun(r);
        } else {
            restartRun = true;
        }

        // Markers are rebuilt on every setup with the current waypoint index, and
        // changePassedWaypointIcon indexes into the returned list.
        markers = mapManager.addRouteMarkers(route, currentWaypointIndex);
        // Indoor and virtual runs drive simulated positions, so a separate runner marker starts at
        // the route's first point.
        if (route != null && LocManager.latLngLocation != null && (virtualMode || indoorMode)) {
            runnerMarker = mapManager.addRunnerMarker(route.coords.get(0));
        }
        // Cleared so redrawLine adds a new line to the map instead of updating one from an earlier
        // setup.
        runPolyline = null;

        // If no route then just centre screen to current location
        if (route == null && LocManager.latLngLocation != null) {
            mapManager.moveCameraAuto(CameraUpdateFactory.newLatLngZoom(LocManager.latLngLocation, 18));
        }

        if (autoStartTimer != null) autoStartTimer.cancel();

        setupFields();
        new Pebble(activity, activity.getApplicationContext());
        Pebble.startWatchApp();

        // The state manager lays out the buttons from the stored runStatus; its constructor itself
        // calls startRun when that status is RUN_RUNNING.
        runStateManager = new RunStateManager(activity, activity.findViewById(R.id.bottom_buttons), runStatus);
        // An existing run starts at once; the countdown or GPS warning below is still set up
        // afterwards.
        if (restartRun) {
            startRun();
        }

        // Indoor runs use the pedometer and skip the accuracy check. Outdoor runs count down only
        // with a recent, accurate fix; otherwise the warning shows and the run waits for
        // checkStartRun or autostart.
        if (indoorMode) {
            autostart();
        } else {
            if (checkAccuracy()) {
                autostart();
            } else {
                setupGPSWarning();
            }
        }

        MapManager.followLocation = true;
    }

    /**
     * Timing starts on elapsedRealtime, the clock that updateTime subtracts startTime from;
     * startRun replaces this start time on the first start.
     */
    private void setupFreshRun(Route r){
        runStatus = RUN_NOTSTARTED;
        route = r;
        run = new Run(route, SystemClock.elapsedRealtime(), 0, 0, 0);
        currentWaypointIndex = 0;
        liverunCoords = new ArrayList<>();
    }

    /**
     * Looked up again on every setup; updateTimeField, updateLocation and updatePaceField skip
     * their work while their field is null.
     */
    private void setupFields(){
        timerField = activity.findViewById(R.id.timer);
        distanceField = activity.findViewById(R.id.distance);
        elevationField = activity.findViewById(R.id.elevation);
        paceField = activity.findViewById(R.id.pace);
        caloriesField = activity.findViewById(R.id.calories);
    }

    // Restart the 3, 2, 1 countdown
    public void autostart() {
        // The timer first fires after 1 s and then every second, so the first tick shows "3...",
        // the second "2...", and the third, about 3 s in, starts the run.
        interval = 3;

        // Hide gps warning if visible
        if (gpsWarning) {
            activity.findViewById(R.id.gps_warning_text).setVisibility(View.GONE);
        }
        gpsWarning = false;

        // Display text over map and start timer
        countdownView = activity.findViewById(R.id.app_starting);
        countdownView.setVisibility(View.VISIBLE);
        countdownText = activity.findViewById(R.id.app_starting_text);
        // Cancelling first keeps two countdowns from running at once when autostart is called
        // again.
        if (autoStartTimer != null) {
            autoStartTimer.cancel();
        }

        autoStartTimer = new Timer();

        // The TimerTask runs on a background thread, so each view change and startRun is posted to
        // the UI thread.
        autoStartTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (interval <= 1) {
                    autoStartTimer.cancel();
                    final Runnable runnableUpdate = new Runnable() {
                        public void run() {
                            // Skips starting if stopRun cleared the run during the countdown.
                            if (RunManager.this.run != null) {
                                startRun();
                            }
                        }
                    };
                    activity.runOnUiThread(runnableUpdate);
                } else {
                    // Copies the value because interval is decremented below before the posted
                    // runnable runs.
                    final int shown = interval;
                    final Runnable runnableUpdate = new Runnable() {
                        public void run() {
                            countdownText.setText(shown + "...");
                        }
                    };

                    activity.runOnUiThread(runnableUpdate);
                }
                interval -= 1;
            }
        }, 1000, 1000);

        // Tapping the overlay cancels the countdown and hides it, leaving the run not started
        // until a start button is pressed.
        activity.findViewById(R.id.app_starting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoStartTimer != null) {
                    autoStartTimer.cancel();
                }

                hideMiddleText();
            }
        });
    }

    /**
     * Start-button path: with a poor fix a popup tagged bad_gps asks the user, and with a good fix
     * the run starts at once.
     */
    public void checkStartRun() {
        if (!checkAccuracy()) {
            new PopupBasic(activity, activity.getResources().getString(R.string.bad_gps_question), "Start", "Wait", "bad_gps");
        } else {
            startRun();
        }
    }

    // Start run and activate GPS
    public void startRun() {
        runStatus = RUN_RUNNING;

        // Acquires the lock created in setupRun on each start or resume; on these versions
        // setupRun must have run first, since wakeLock is null until then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wakeLock.acquire();
        }

        System.out.println("Service Started");

        // Location updates are requested on every start; stopRun is what removes them.
        MainActivity.mlocService.requestLocationUpdates();

        if (LiveManager.getLiveID() != null){
            LiveManager.startLive(run.routeID, LocManager.latLngLocation);
        }

        // Pace starts from an empty window after every start or resume, so fixes from before a
        // pause are not mixed in.
        paceLocations = new ArrayList<>();

        Pebble.changeUnitsOnWatch();

        hideMiddleText();
        runStateManager.enterStartMode();

        // Only the first start sets startTime, reads out the route name and starts the LocManager
        // service; resumes skip this because serviceIntent stays set until stopRun.
        if (serviceIntent == null) {
            run.startTime = SystemClock.elapsedRealtime();  // Initialize start time
            VoiceManager.readOutRouteName(run.routeName);
            new BatteryPrompts(activity);

            serviceIntent = new Intent(activity, LocManager.class);
            activity.startService(serviceIntent);
        }

        // Indoor and virtual runs simulate their positions, following the route when there is one,
        // and the simulation values are reset on every start.
        if (indoorMode || virtualMode) {
            if (route != null) {
                LocManager.startSimulateWithLocations();
            }
            LocManager.resetSimulateVals();
        }

        // Closes the pause opened by pauseRun by adding the time since it to timePaused. For
        // example, paused at 60,000 ms and resumed when timeInMilliseconds reads 90,000 adds
        // 30,000, so the timer shows 60,000 again.
        if (run.timePausedStart > 0) {
            run.timePaused = run.timePaused + (run.timeInMilliseconds - run.timePausedStart);
        }

        run.timePausedStart = 0;

        // The shown time is elapsed time minus all pauses.
        updateTimeField(run.timeInMilliseconds - run.timePaused);
        gpsWarning = false;
        liveUpdateTime = System.currentTimeMillis();
    }

    // Pause run
    public void pauseRun(boolean slient) {

        VoiceManager.speakOut(activity.getString(R.string.run_paused));
        runStatus = RUN_PAUSED;
        if (run == null) {
            return;
        }

        // A pause already open (pausing twice without a resume) is first folded into timePaused,
        // so restarting timePausedStart below loses none of it.
        if (run.timePausedStart > 0) {
            run.timePaused = run.timePaused + (run.timeInMilliseconds - run.timePausedStart);
        }

        run.timePausedStart = run.timeInMilliseconds;
        run.endTime = SystemClock.elapsedRealtime();

        runStateManager.enterPausedMode();

    }

    // Ask if the user wants to end the run
    public void askStopRun() {
        // Pausing first freezes the timer and opens a pause while the user decides.
        if (runStatus == RUN_RUNNING) {
            pauseRun(false);
        }

        // Only a started run is saved: its JSON file and database row are written before the
        // confirmation popup, and a failed save is only logged, so the popup still appears.
        if (serviceIntent != null) {

            try {
                CreateJSON createJSONFile = new CreateJSON(activity, run, run.id);
                run.jsonFileName = createJSONFile.getFileName();

                RunDBHandler db = new RunDBHandler(activity);
                db.updateRun(run.id, run);
            } catch (Exception e) {
                System.err.println("Caught Exception: " + e.getMessage());
            }

            new PopupBasic(activity, activity.getResources().getString(R.string.end_run_question), activity.getString(R.string.run_stopped), activity.getString(R.string.run_dont_stop), "end_run");
        }

        runStateManager.enterPausedMode(); // Show paused buttons
    }

    // Click stop run button, also unmap GPS locations (set run to null for GC)
    public void stopRun() {
        // Pausing first records endTime and the pause start before the run is torn down.
        if (runStatus == RUN_RUNNING) {
            pauseRun(false);
        }

        inRunMode = false;
        VoiceManager.speakOut(ElnoRexApplication.getAppResources().getString(R.string.run_stopped));

        runStatus = RUN_STOPPED;
        runStateManager.enterStopMode();

        // Stopping the service and clearing serviceIntent makes the next run's first start do its
        // full setup again.
        if (serviceIntent != null) {
            activity.stopService(serviceIntent);
            serviceIntent = null;
        }

        MainActivity.mlocService.removeLocationUpdates();
        if (wakeLock != null) wakeLock.release();
        Pebble.stopWatchApp();

        if (route != null) {
            LocManager.stopSimulate();
        }

        if (LiveManager.getLiveID() != null){
            LiveManager.endLive();
        }

        // Turn off sensor listener
        ((RunActivity) activity).unRegisterSensors();

        // A null run makes the next setupRun build a fresh one instead of resuming.
        run = null; // Destroy values for GC
        Search.inSearchMode = false;
        activity.finish();
    }

    // Called when time is updated
    public void updateTime(long time, Location loc) {

        // Called per tick; time must be on the elapsedRealtime clock like startTime, and run must
        // be non-null. Indoors the pedometer leads: once it passes the simulated distance, the
        // simulation advances one route point or, with no route, moves to that distance.
        if (indoorMode){
            System.out.println("Ped Dist:" + pedDistance);
            distanceField.setText(DistanceFormatter.formatDistance(pedDistance));
            if (pedDistance > LocManager.simDistanceTravelled && route != null){
                System.out.println("On Route Ped:" + pedDistance);
                LocManager.simulateNextLocation();
            } else if (pedDistance > LocManager.simDistanceTravelled && route == null){
                System.out.println("Just run Ped:" + pedDistance);
                LocManager.simulateDistance(pedDistance);
            }
        } else if (virtualMode){
            System.out.println("Virt Dist:" + run.dist);
            if (LocManager.distanceTravelled > LocManager.simDistanceTravelled && route != null){
                LocManager.simulateNextLocation();
            }
        }

        run.timeInMilliseconds = time - run.startTime;
        updateTimeField(run.timeInMilliseconds - run.timePaused);

        // Pace uses wall-clock time because it is compared with Location.getTime, which is also
        // wall-clock milliseconds.
        updatePace(System.currentTimeMillis(), loc);

    }

    // Update the timer display, autosave the logbook and send live updates
    private void updateTimeField(double time) {
        // Does nothing unless running, so the timer and autosave stop while paused.
        if (timerField != null && runStatus == RUN_RUNNING) {
            String timeText = Utility.getTime(time);
            timerField.setText(timeText);
            updatelogbook();

            Pebble.updateTime(time);

            // Live pushes send the points gathered since the last push as an encoded polyline,
            // then start a new list, so each push carries only the new stretch.
            if (LiveManager.getLiveID() != null && !LiveManager.getLivePause() && System.currentTimeMillis() - liveUpdateTime >= LiveManager.getLiveInterval()){
                liveUpdateTime = System.currentTimeMillis();
                LatLng[] locArray = new LatLng[liverunCoords.size()];
                String encodedString = PolyUtil.encode(Arrays.asList(liverunCoords.toArray(locArray)));

                LiveManager.updateLiveRun(LocManager.latLngLocation, run.getCurrentTime(), run.getDistance(), encodedString);
                liverunCoords = new ArrayList<>();

            }
        }
    }

    // Update current pace using Location.distanceTo() data and time between
    private void updatePace(long timeNow, Location loc) {
        if (loc != null) {
            Location lastLocation = null;

            if (paceLocations.size() > 0) { // If exists then get most recent location time
                lastLocation = paceLocations.get(paceLocations.size() - 1);
            }
            else { //If doesn't exist then add the first location
                paceLocations.add(loc);
            }
            if (lastLocation != null) {
                double timeDifference = timeNow - lastLocation.getTime();
                boolean locationChanged = !loc.equals(lastLocation);

                // The first fix only seeds the list. A later fix is appended if it differs from
                // the last one and over a second has passed, or after 10 s regardless, which lets
                // pace react to standing still.
                if ((locationChanged && timeDifference > 1000) || timeDifference > 10000) { //Add on a location change after a second, otherwise after 10 seconds
                    paceLocations.add(loc); //Only add new on change or if last pace change greater than 10 seconds i.e. stopped moving
                    // With at least four points, walk back from the newest pair, summing segment
                    // distances, until the window reaches 10 s after a move, or the oldest point
                    // is reached after a 10 s stall. For example, fixes at 0, 4, 8, 12 and 16 s
                    // stop at the 4 s point, giving pace over 12 s and three segments, and the
                    // list is trimmed to start there.
                    if (paceLocations.size() > 3){
                        double time = 0;
                        double distance = 0;
                        for (int i = paceLocations.size() - 2; i >= 0; i--) { //Only do changes at the decision point (being on a location change)
                            time = loc.getTime() - paceLocations.get(i).getTime();
                            distance = distance + (paceLocations.get(i + 1).distanceTo(paceLocations.get(i)));
                            if ((locationChanged && time >= 10000) || (i == 0 && (timeDifference) > 10000)) { //Updates every 10 seconds if walking for any length of time or else if you've stopped moving for ten seconds i.e. paused the pace
                                if (time > 0 && distance > 0) {
                                    String pace = Utility.getPaceSimple(time, distance);

                                    updatePaceField(pace);
                                }
                                // After a 10 s stall only the newest fix is kept, so the next pace
                                // starts from where the runner stood.
                                if (i == 0 && timeDifference > 10000){ //Removes old locations if pace has been the same for more than 10 seconds (but still keeps as current for future speed calc)
                                    paceLocations = new ArrayList<Location>(paceLocations.subList(paceLocations.size() - 1, paceLocations.size()));
                                } else { //Gets rid of old locations and only keeps those used in last speed calc
                                    paceLocations = new ArrayList<Location>(paceLocations.subList(i, paceLocations.size()));
                                }

                                break;
                            }
                        }
                    }
                }

            }
        }

        // Indoor pace spans six calls. The first records the start distance and time, calls two to
        // five record the latest distance, and the sixth computes pace from the elapsed time and
        // the distance between the first and fifth samples, then starts over.
        if (indoorMode){
            if (pedPaceCounter == 0){
                pedPaceFirstDist = pedDistance;
                paceTime = System.currentTimeMillis();
                pedPaceCounter++;
            } else if (pedPaceCounter < 5){
                pedPaceCounter++;
                pedPaceLastDist = pedDistance;
            } else {
                paceTime = System.currentTimeMillis() - paceTime;
                pedPaceCounter = 0;
                updatePaceField(Utility.getPaceSimple(paceTime, pedPaceLastDist - pedPaceFirstDist));
            }
        }
    }

    /**
     * Updates the screen and the watch together, but only once setupFields has bound the view.
     */
    private void updatePaceField(String pace){
        if (paceField != null ){
            paceField.setText(pace);

            Pebble.updatePace(pace);
        }
    }

    // Called when location object updated
    public void updateLocation(double dist, double elev, Location loc) {
        System.out.println("dist update");
        // Ignored before setupFields binds the views or after stopRun clears the run.
        if (distanceField != null && run != null) {
            run.dist = (indoorMode) ? pedDistance : dist;
            run.elevation = elev;

            String distText = DistanceFormatter.formatDistance((indoorMode) ? pedDistance : dist);
            distanceField.setText(distText);
            elevationField.setText(DistanceFormatter.formatElevation(elev));

            // Rough estimate - however, largely dependant on your speed (higher speed = higher cal burn)
            int calories = (int) ((run.dist/16.0) + ((run.timeInMilliseconds/10.0/60.0/60.0)));
            // Calories are dist/16 plus elapsed ms/36,000; 3,200 distance units after 30 minutes
            // (1,800,000 ms) give 200 + 50 = 250.
            caloriesField.setText(calories + " cal");
            run.calories = calories;

            // The first update after each setup adds the run to the logbook.
            if (!logAdded) {
                addlogbook();
                logAdded = true;
            }

            Pebble.updateDistance(run.dist);

            // Queues the current position for the next live push.
            liverunCoords.add(LocManager.latLngLocation);
        }
    }

    /**
     * waypointMarkID indexes both the run's passed-waypoint record and the marker list from
     * setupRun, so both must use the same numbering.
     */
    public void changePassedWaypointIcon(int waypointMarkID) {
        run.addPassedWaypointIndex(waypointMarkID);
        mapManager.changeRouteMarkerIconToPassed(markers.get(waypointMarkID));
    }

    /**
     * The run keeps the caller's list references as given, and the line is redrawn from the same
     * coordinates.
     */
    public void updateRunCoords(ArrayList<LatLng> coords, ArrayList<Double> eleList, ArrayList<Double> timeList) {

        run.coords = coords;
        run.elevations = eleList;
        run.timeAtLocation = timeList;

        redrawLine(coords);
    }

    public void updateRunnerLocation(LatLng loc){
        System.out.println("Update run marker:" + loc);
        if (runnerMarker != null){
            System.out.println("Update run marker" + loc + runnerMarker.getTitle());
            mapManager.updateRunnerLocation(runnerMarker, loc);
        }
    }

    /**
     * The first call after setup adds a red line of width 8; later calls only replace its points.
     */
    private void redrawLine(ArrayList<LatLng> pntlst) {
        if (runPolyline != null) {
            runPolyline.setPoints(pntlst);
        } else {
            PolylineOptions runPolyOpt = new PolylineOptions().addAll(pntlst).width(8f).color(Color.RED);
            runPolyline = mapManager.getMap().addPolyline(runPolyOpt);
        }
    }

    /**
     * Writes the JSON file and records the route's waypoint count, then inserts a row only if none
     * exists for run.id, so a resumed run gets no second row.
     */
    private void addlogbook() {

        CreateJSON createJSONFile = new CreateJSON(activity, run, run.id);
        run.jsonFileName = createJSONFile.getFileName();
        if (run.route != null) {
            run.routePointsSize = run.route.waypoints.size();
        }
        RunDBHandler db = new RunDBHandler(activity);

        if (db.getRun(run.id) == null) {
            db.addRun(run);
        }
    }

    // Update the logbook if true and session isn't saved yet
    private void updatelogbook() {
        if (RGPreferences.autosaveLogbook && logAdded) {
            run.endTime = SystemClock.elapsedRealtime();
            // Runs each tick, so it saves in any tick whose whole seconds are a multiple of 60;
            // for example, 120,400 ms becomes 120, and 120 % 60 is 0. A failed save is only
            // logged.
            if ((int)(run.getTotalTime() / 1000.0) % 60 == 0) { // Only every 60 seconds when previous mins whole
                try {
                    CreateJSON createJSONFile = new CreateJSON(activity, run, run.id);
                    run.jsonFileName = createJSONFile.getFileName();
                    RunDBHandler db = new RunDBHandler(activity);
                    db.updateRun(run.id, run);
                } catch (Exception e) {
                    System.err.println("Caught Exception: " + e.getMessage());
                }
            }
        }
    }

    // Return if running or paused
    public boolean isRunning() {
        return runStatus == RUN_RUNNING || runStatus == RUN_PAUSED;
    }

    // Show the no GPS detected warning and set gpsWarning to true
    private void setupGPSWarning() {
        // Show text in middle of screen
        activity.findViewById(R.id.gps_warning_text).setVisibility(View.VISIBLE);

        gpsWarning = true;
    }

    /**
     * A fix counts as good when it arrived within the last 8 s and its accuracy value is under 35.
     */
    private boolean checkAccuracy() {
        return ((SystemClock.elapsedRealtime() - LocManager.lastAccuracyTime) < 8000 && LocManager.lastAccuracy < 35);
    }

    public void setPedDist(double steps) {
        System.out.println("ped in val" + steps);

        // Step length is heightOption × 0.0043; for example, heightOption 180 gives 0.774 per
        // step, so 1,000 steps give 774.
        double userDefStepSize = RGPreferences.heightOption * 0.0043; //Gets the standardised step size for the height

        pedDistance = steps * (userDefStepSize);
    }

    public void setVirtualModes(boolean indoor, boolean virtual){
        indoorMode = indoor;
        virtualMode = virtual;
    }

    // Remove all messages in middle of screen
    private void hideMiddleText() {
        activity.findViewById(R.id.gps_warning_text).setVisibility(View.GONE);
        // Looked up here as well, so hiding works even if autostart never ran.
        countdownView = activity.findViewById(R.id.app_starting);
        countdownView.setVisibility(View.GONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not bound
    }

    /**
     * Static helper that relies on the static mapManager set by init.
     */
    public static void zoomToRoute(){
        mapManager.zoomToRoute();
    }
}
