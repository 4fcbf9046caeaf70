/*
 * Runs the live run screen. onCreate sets up step counting in indoor mode and asks for background
 * location on Android 10 and later. Once the map is ready, it hands RunManager the map and sets up
 * either a free run or the current route. For a route it first parses POIs and waypoints from a
 * route file when one is passed. Step counter events become steps since the first reading, passed
 * to RunManager.setPedDist. The home button and back both go through finishRun, which asks before
 * stopping a running run or stops it directly.
 */
package com.elnorex.run;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapFragment;
import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.map.MapCallback;
import com.elnorex.map.MapListener;
import com.elnorex.map.MapManager;
import com.elnorex.map.RunMapManager;
import com.elnorex.other.LiveActivity;
import com.elnorex.other.LiveManager;
import com.elnorex.purchases.PurchaseScreen;
import com.elnorex.route.RoutesManager;
import com.elnorex.type.Route;
import com.elnorex.utility.RouteParser;

/**
 * A running activity, in which the individual runs on via this activity, which
 * is drawn with the location, how far has run etc.
 * 
 * 
 */
public class RunActivity extends Activity implements
    SensorEventListener {
  public static final RunActivity INSTANCE = new RunActivity();

  MapManager mapManager;

  private SensorManager sensorManager;
  private Sensor senAccelerometer;
  private Sensor senStepCounter;
  private Sensor senStepDetector;

  /**
   * Baseline taken from the first step counter reading; static, so it is reset in onCreate.
   */
  private static int reportedSteps = 0;

  /**
   * Steps counted since the baseline, the value passed to RunManager.
   */
  private int stepsTaken = 0;
  private int stepDetector = 0;

  private boolean indoorMode = false;
  private Context context;

  /**
   * Stays null for a free run; otherwise set from RoutesManager.currentRoute once the map is
   * ready.
   */
  Route route = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_run);

    getActionBar().setDisplayHomeAsUpEnabled(true);

    // Resetting the baseline makes the first sensor event of this screen the new starting count.
    reportedSteps = 0;
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC); // Sets the
                                                       // default
                                                       // sound to be
                                                       // music.
    indoorMode = RunManager.INSTANCE.indoorMode;

    context = this;
    LiveManager.init(this);

    // Indoor mode resets the pedometer distance to 0 and requests activity recognition. It then
    // registers the step counter right away, since the permission request does not block.
    if (indoorMode) {
      RunManager.getInstance().setPedDist(0);

      System.out.println("indoor mode on");
      sensorManager = (SensorManager) context
          .getSystemService(Context.SENSOR_SERVICE);
      if (ContextCompat.checkSelfPermission(getApplicationContext(),
          Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.ACTIVITY_RECOGNITION },
            130);
      }

      senStepCounter = sensorManager
          .getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
      registerSensors();
    } else {
      // sensorManager is only assigned in the indoor branch, so on a fresh instance this call
      // finds null and does nothing.
      unRegisterSensors();
    }
    // Add dialog to check for background location permission
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On Android 10 and later background location is a separate permission; the dialog explains
      // why and requests it when OK is tapped.
      if (ContextCompat.checkSelfPermission(getApplicationContext(),
          Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        System.out.println("check background");
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.backgroundRequired))
            .setMessage(
                getString(R.string.requiresLocation))
            // Specifying a listener allows you to take an action
            // before dismissing the dialog.
            // The dialog is automatically dismissed when a dialog
            // button is clicked.
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                      int which) {
                    System.out.println("Background location off");
                    ActivityCompat.requestPermissions(
                        RunActivity.this,
                        new String[] {
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                        124);
                  }
                })
            .setIcon(android.R.drawable.ic_dialog_alert).show();
      }
    }

    // RunManager is set up inside the map callback, so it always receives an initialized
    // RunMapManager.
    mapManager = new RunMapManager(
        (MapFragment) getFragmentManager()
            .findFragmentById(R.id.map),
        new MapCallback() {

          @Override
          public void mapInitialized(MapManager mapManager) {
            new MapListener(mapManager.getMap());
            MapManager.followLocation = true;

            RunManager.getInstance()
                .init(RunActivity.this,
                    (RunMapManager) mapManager);

            // routeFile is optional; getBoolean returns false when isFreeRun is absent, so a
            // missing flag means a route run.
            Bundle extras = getIntent().getExtras();
            String routeFile = extras.getString("routeFile"); // Route
                                                              // file

            boolean isFreeRun = extras.getBoolean("isFreeRun"); // Free
                                                                // run
                                                                // selected?

            if (isFreeRun) {
              System.out.println("Free Run");
              RunManager.getInstance().setupRun(null);

            } else {

              // POIs are parsed before waypoints because waypoint parsing takes the POI list.
              route = RoutesManager.currentRoute;
              mapManager.displayRoute(route);
              if (routeFile != null) {
                RouteParser routeParser = new RouteParser(
                    mapManager);

                route.pois = routeParser
                    .getPOIsFromFile(routeFile);

                route.waypoints = routeParser
                    .getWaypointsFromFile(
                        routeFile, route.pois,
                        route.name);
              }

              RunManager.getInstance().setupRun(route);
            }

          }
        });
  }

  @Override
  public void onDestroy() {
    // Stops step events from reaching the activity after it is destroyed.
    unRegisterSensors();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.run, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // The up arrow ends the run the same way as back.
      finishRun();

    } else if (id == R.id.action_live) {

      // Only allow the live features if the user has a subscription.
      if (MainActivity.subscription >= 0) {
        Intent liveIntent = new Intent(this,
            LiveActivity.class);
        startActivity(liveIntent);

        LiveActivity.setRunactivity(this);
      } else {
        new PurchaseScreen(this, null);
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Change the live icon on the menu if we are running a live
    // session
    MenuItem menuItem = menu.findItem(R.id.action_live);

    // The "on" icon shows only when a live ID exists and the live session is not paused.
    boolean running = true;

    if (LiveManager.getLiveID() == null
        || LiveManager.getLivePause() == true) {
      running = false;
    }

    if (running) { // We are running a live session.
      menuItem.setIcon(R.drawable.ic_menu_live_on);
    } else {
      menuItem.setIcon(R.drawable.ic_menu_live);
    }

    return true;
  }

  @Override
  public void onBackPressed() {

    System.out.println("Back press");

    // super.onBackPressed is not called, so back never closes the screen directly; finishRun
    // decides what happens.
    if (PopupBasic.window != null) { // If the popup window is showing,
                                     // then close
      PopupBasic.closePopup();
    }
    finishRun();
  }

  private void finishRun() {
    // A pending auto-start is cancelled so the run cannot start after the user leaves.
    if (RunManager.getInstance().autoStartTimer != null) { // The
                                                           // auto-start
                                                           // timer is
                                                           // pending.
      RunManager.getInstance().autoStartTimer.cancel(); // Cancel
                                                        // the
                                                        // timer
      unRegisterSensors();
    }

    // A running run gets a confirmation through askStopRun; otherwise it is stopped at once.
    if (RunManager.getInstance().isRunning()) { // If the run is still
                                                // running
      // then need to ask if OK
      RunManager.getInstance().askStopRun();

    } else { // Otherwise just end the run.
      RunManager.getInstance().stopRun();
      unRegisterSensors();
    }
  }

  public void registerSensors() {
    // Without a step counter the user gets a toast and nothing is registered, so the pedometer
    // count stays at the 0 set in onCreate.
    if (!HasGotSensorCaps()) {

      showToast(
          getString(R.string.requiredSensorsNotSupported));
      return;
    }

    sensorManager.registerListener(this, senStepCounter,
        SensorManager.SENSOR_DELAY_NORMAL);

  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    Sensor sensor = event.sensor;

    System.out.println("Sensor values:" + (int) event.values[0]);

    if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
      // TYPE_STEP_COUNTER reports a cumulative count. A first reading of 5000 becomes the
      // baseline, giving 0 steps, and a later 5120 gives 120. A first reading of 0 leaves the
      // baseline below 1, so the next event becomes the baseline.
      if (reportedSteps < 1) {
        // initial value
        reportedSteps = (int) event.values[0];
        System.out.println("repStep: " + reportedSteps);
      }

      System.out.println("repStep2: " + reportedSteps);

      stepsTaken = (int) event.values[0] - reportedSteps;

      System.out.println("Cnt: " + stepsTaken);
      RunManager.getInstance().setPedDist(stepsTaken);

    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int i) {
    // Not used
  }

  public void unRegisterSensors() {
    // Null unless indoor mode created it, so outdoor runs have nothing to unregister.
    if (sensorManager != null) {
      sensorManager.unregisterListener(this,
          sensorManager
              .getDefaultSensor(Sensor.TYPE_STEP_COUNTER));
    }
  }

  /**
   * Sensors stay registered while paused; they are removed only by finishRun or onDestroy.
   */
  @Override
  public void onPause() {

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The step counter feature needs API 19 or later; older versions always report false.
   */
  public boolean HasGotSensorCaps() {
    PackageManager PM = context.getPackageManager();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (PM.hasSystemFeature(
          PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public void showToast(final String toast) {
    // Posting to the UI thread lets this be called from any thread.
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT)
            .show();
      }
    });
  }

}
