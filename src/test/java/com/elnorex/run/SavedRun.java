package com.elnorex.run;

import android.app.Activity;
import android.os.SystemClock;

import com.elnorex.data.RunDBHandler;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.google.android.gms.maps.model.LatLng;

/**
 * A run of five minutes along the points, stored as RunManager stores one: setupFreshRun makes it,
 * the first distance update writes its JSON file and adds its row with the route's waypoint count
 * (addlogbook), the run passes waypoints, askStopRun writes the file again and updates the row.
 */
public final class SavedRun {
    private SavedRun() {
    }

    public static Run save(Activity activity, Route route, double dist, LatLng... path) {
        return save(activity, route, null, 0, dist, path);
    }

    /** A run made at createdAt ("yyyy-MM-dd HH:mm:ss"), or now when it is null, passing the first waypoints. */
    public static Run save(Activity activity, Route route, String createdAt, int passed, double dist, LatLng... path) {
        Run run = new Run(route, SystemClock.elapsedRealtime(), 0, 0, 0);
        if (createdAt != null) {
            run.createdAt = createdAt;
            run.id = createdAt.replaceAll("\\D", "");
        }
        for (int i = 0; i < path.length; i++) {
            run.coords.add(path[i]);
            run.elevations.add(30.0 + i);
            run.timeAtLocation.add(i * 60000.0);
        }
        run.dist = dist;
        run.elevation = path.length - 1;
        run.calories = (int) (dist / 16.0);
        run.jsonFileName = new CreateJSON(activity, run, run.id).getFileName();
        if (route != null && route.waypoints != null)
            run.routePointsSize = route.waypoints.size();
        new RunDBHandler(activity).addRun(run);
        for (int i = 0; i < passed; i++)
            run.addPassedWaypointIndex(i);
        run.endTime = run.startTime + 300000;
        run.jsonFileName = new CreateJSON(activity, run, run.id).getFileName();
        new RunDBHandler(activity).updateRun(run.id, run);
        return run;
    }
}
