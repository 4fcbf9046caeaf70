/*
 * Shows the results of one stored run, looked up by the "runId" extra. On creation the run is read
 * from the database and its path, elevations and times are filled from its JSON file before stats
 * and the map are drawn. setStats then rewrites the JSON file, stores the run again and saves the
 * file online. runStatsListeners wires delete with confirmation, rerun, export, share, and close.
 * Close, back and the home arrow all leave through finishRun, which uploads the run when it has a
 * JSON file.
 */
package com.elnorex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elnorex.create.SaveRouteToParse;
import com.elnorex.data.ParseManager;
import com.elnorex.data.RunDBHandler;
import com.elnorex.logbook.LogbookManager;
import com.elnorex.run.CreateJSON;
import com.elnorex.run.RunActivity;
import com.elnorex.run.RunManager;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.Locs;
import com.elnorex.utility.Utility;

public class StatsActivity extends Activity {

    /**
     * Holds this activity so anonymous listeners and dialogs can use it as their context.
     */
    private Activity activity;
    private String runID;
    private Run run = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        Intent in = getIntent();
        runID = in.getStringExtra("runId");
        run = new RunDBHandler(activity).getRun(runID);
        // No stored run under this id (it was deleted): there is nothing to show.
        if (run == null) {
            finish();
            return;
        }

        // Appends each stored location's position, elevation and time to three lists kept
        // index-aligned; this must happen before setStats and showOnMap, which both read
        // run.coords.
        for (Locs w : LogbookManager.getLocFromFile(run.jsonFileName, this)) {
            run.coords.add(w.getLoc());
            run.elevations.add(w.getLocEle());
            run.timeAtLocation.add(w.getLocTime());
        }
        System.out.println("Run" + runID + " " + run.jsonFileName + " " + run.coords);
        System.out.println("Completed =" + run.getWaypointsHitPercentage() + " " + run.routePointsSize);

        setContentView(R.layout.activity_stats);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Needs the layout set first, since it looks up the stat views by id.
        setStats();

        Button rerun = (Button) findViewById(R.id.runstats_rerun);
        // Hidden by default; runStatsListeners shows it again only for a run that has a route id.
        rerun.setVisibility(View.GONE);

        if (run != null)
            showOnMap(run);

        runStatsListeners();
    }

    private void setStats() {
        // A run with zero distance keeps the stats panel as the layout defines it and skips the
        // rewrite, store and upload steps below.
        if (run != null && run.dist > 0) {

            LinearLayout layout = (LinearLayout) findViewById(R.id.runstats_info);
            layout.setVisibility(View.VISIBLE);

            TextView timeTakenView = (TextView) findViewById(R.id.timer);
            TextView distanceTakenView = (TextView) findViewById(R.id.distance);
            TextView paceView = (TextView) findViewById(R.id.pace);
            TextView elevationTakenView = (TextView) findViewById(R.id.elevation);
            TextView caloriesView = (TextView) findViewById(R.id.calories);
            ToggleButton privateView = (ToggleButton) findViewById(R.id.private_toggleButton);

            timeTakenView.setText(Utility.getTime(run.getTotalTime()));
            distanceTakenView.setText(DistanceFormatter.formatDistance(run.dist));
            paceView.setText(run.getPace());
            elevationTakenView.setText(run.getFinalElevation());
            caloriesView.setText(run.getFinalCalories());
            privateView.setChecked(RGPreferences.onlineLogbookprivate);

            // Rewrites the run's JSON file and records its name; on failure the exception is only
            // printed and the previous file name stays.
            try {
                CreateJSON json = new CreateJSON(activity, run, run.id);
                run.jsonFileName = json.getFileName();
            } catch (Exception e) {
                System.err.println("Caught Exception: " + e.getMessage());
            }

            // Stores the run again with its possibly new file name before the online save, so the
            // database and the upload agree.
            new RunDBHandler(activity).updateRun(run.id, run);
            if (run.jsonFileName != null) {
                ParseManager.saveJSONFile(run);
                System.out.println("Run id:" + run.id);
            }
        }
    }

    /**
     * Show the run on the small map. Draws the path in magenta and fits the camera to it
     * once the map has loaded.
     * @param run the Run to be shown
     */
    private void showOnMap(Run run) {

        // load and draw the path
        final GoogleMap[] map = new GoogleMap[1];
        MapFragment mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.small_map);
        // The single-element array lets the lambda and the inner load callback share the map
        // reference, since captured locals must be effectively final.
        mMapFragment.getMapAsync(googleMap -> {
            map[0] = googleMap;
            // With no coordinates nothing is drawn and the camera is left alone; building bounds
            // from zero points would throw.
            if (run.coords.size() > 0) {
                map[0].addPolyline(new PolylineOptions().addAll(run.coords)
                        .width(8)
                        .color(Color.MAGENTA));

                // include path in the viewport
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < run.coords.size(); i++)
                    builder.include(run.coords.get(i));

                // The camera moves only once the map has loaded, because newLatLngBounds needs the
                // map view to have a size.
                map[0].setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Fits every path point inside the view with 50 pixels of padding on each
                        // side.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                        map[0].moveCamera(cu);
                    }
                });
            }
        });
    }

    /**
     * Must run after onCreate has set the layout and the run, because it looks up buttons and
     * reads run fields.
     */
    public void runStatsListeners() {
        Button rerunButton = (Button) findViewById(R.id.runstats_rerun);
        Button closeButton = (Button) findViewById(R.id.runstats_close);
        Button deleteButton = (Button) findViewById(R.id.delete_stats);

        // A run without a route id gets the save-route setup once the map is ready; any other run
        // shows the rerun button instead.
        if (run.routeID == null || run.routeID.equals("")) {
            MapFragment mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.small_map);
            mMapFragment.getMapAsync(map -> SaveRouteToParse.setup(StatsActivity.this, (Button) findViewById(R.id.saverun_stats),
                    run, run.coords, map));
        } else if (run.routeID.length() > 0)
            rerunButton.setVisibility(View.VISIBLE);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteDialog(v);
            }
        });

        rerunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent i;
                // Reruns the route that RunManager currently holds, not one looked up from
                // run.routeID, as a route run rather than a free run.
                Route route = RunManager.getInstance().route;
                i = new Intent(activity, RunActivity.class);
                i.putExtra("isFreeRun", false);
                Bundle extras = new Bundle();
                extras.putParcelable("currentRoute", route);
                i.putExtras(extras);
                startActivity(i);
            }
        });

        Button exportButton = (Button) findViewById(R.id.virtual_export);
        exportButton.setVisibility(View.VISIBLE);

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export passes fixed flags plus the tapped view to the logbook upload, separate
                // from the upload done on close.
                LogbookManager.uploadRun(run, activity, true, true, null, v);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishRun();
            }
        });

        String shareUrl = "";
        // Runs whose route name differs from the free-run label share a link built from routeID;
        // free runs share the site's home page.
        if (!getString(R.string.freeRun).equals(run.routeName)) {
            shareUrl = "https://routes.jogtracker.example/route/" + run.routeID;
        } else {
            shareUrl = "http://jogtracker.example";
        }
        final String routeURL = shareUrl;
        ((Button) findViewById(R.id.sharerun)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, routeURL);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });
    }

    /**
     * Single exit used by close, back and home; the upload uses the private toggle's current
     * state, which setStats preset from the saved preference.
     */
    private void finishRun() {
        // A run with no JSON file name is not uploaded, but the screen still closes.
        if (run.jsonFileName != null) {
            ToggleButton isPrivateButton = (ToggleButton) findViewById(R.id.private_toggleButton);
            System.out.print("is Private" + isPrivateButton.isChecked());
            LogbookManager.uploadRun(run, activity, isPrivateButton.isChecked(), false, null, null);
        }
        finish();
    }

    private void confirmDeleteDialog(View v) {

        new android.app.AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(activity.getString(R.string.areYouSure))
                .setPositiveButton("Yes, delete this run", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        RunDBHandler runDBHandler = new RunDBHandler(StatsActivity.this);
                        // Reloads the run by id from the database rather than using the field; if
                        // it no longer exists, the confirm does nothing and the dialog simply
                        // closes.
                        Run run = runDBHandler.getRun(runID);

                        if (run != null) {
                            //delete file
                            deleteFile(run.jsonFileName);
                            //Delete from DB
                            runDBHandler.deleteRun(run);
                            //Delete from the online logbook
                            LogbookManager.deleteOnlineLogbookItem(run, StatsActivity.this);

                            // Opens the main screen and closes this one, whose run is gone.
                            Intent i = new Intent(activity, MainActivity.class);
                            activity.startActivity(i);
                            finish();
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.no_popup), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }


    @Override
    public void onBackPressed() {
        // Back goes through the same upload-then-close path as the close button.
        finishRun();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stats, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home arrow uploads and closes via finishRun, then still passes the item to
                // the superclass because the case has no return.
                finishRun();
        }
        return super.onOptionsItemSelected(item);
    }

}
