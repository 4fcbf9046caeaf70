package com.elnorex.location;

import android.location.Location;

import com.elnorex.other.Pebble;
import com.elnorex.run.RunManager;
import com.elnorex.type.PointF;
import com.elnorex.type.Route;
import com.elnorex.type.Waypoint;
import com.elnorex.utility.Distance;
import com.elnorex.utility.MyMath;

import java.util.Map;

/**
 * Follows the runner along the route's waypoints. The index it gives is the last waypoint passed,
 * whose leg the runner is on (as DialogueManager reads it), and it equals the waypoint count once
 * the last one is passed. Each waypoint is passed once: its marker changes icon and its dialogue is
 * spoken.
 */
public class NavigationManager {

    /**
     * The distance in metres along the route where this run joined it. It stays null until the
     * first fix of the run.
     */
    public static Double startingTrackDistance;

    // A waypoint counts as reached within this many metres of it.
    private static final double WAYPOINT_RADIUS = 20;

    private RunManager runManager;

    public NavigationManager(RunManager runManager) {
        this.runManager = runManager;
        startingTrackDistance = null;
    }

    public int getNavigation(Location location) {
        Route route = runManager.route;
        // The next waypoint to check is the one after the last passed; at the first fix none is passed.
        int index = runManager.currentWaypointIndex;

        if (startingTrackDistance == null) {
            // A run started near the route start joins it there, even when the route ends at its
            // start. Otherwise it joins at the closest point of the path, and the waypoints behind
            // that point are skipped.
            if (location.distanceTo(MyMath.latLngToLocation(route.coords.get(0))) <= WAYPOINT_RADIUS) {
                startingTrackDistance = 0.0;
            } else {
                Map<String, Object> info = MyMath.getLocationOnPath(location, route.points, 0, route.points.size() - 1);
                int closestIndex = (Integer) info.get("closestIndex");
                startingTrackDistance = Distance.getDistanceAtTrackpoint(closestIndex - 1, route.coords)
                        + Distance.getDistanceBetweenCoords(route.coords.get(closestIndex - 1), MyMath.pointToCoord((PointF) info.get("point")));
                while (index < route.waypoints.size() && route.waypoints.get(index).trackIndex < closestIndex) {
                    index++;
                }
            }
        } else if (index < route.waypoints.size()) {
            index++;
        }

        while (index < route.waypoints.size() && isPassed(location, route, index)) {
            Waypoint waypoint = route.waypoints.get(index);
            runManager.changePassedWaypointIcon(index);
            if (!waypoint.Dialogue.isEmpty()) {
                VoiceManager.speakOut(waypoint.Dialogue);
            }
            Pebble.displayTurn(waypoint);
            index++;
        }
        return index < route.waypoints.size() ? index - 1 : index;
    }

    /**
     * A waypoint is passed when the runner is within WAYPOINT_RADIUS of it, or when the closest
     * part of the path between the waypoints either side of it lies beyond it.
     */
    private boolean isPassed(Location location, Route route, int index) {
        Waypoint waypoint = route.waypoints.get(index);
        if (location.distanceTo(MyMath.latLngToLocation(waypoint.pos)) <= WAYPOINT_RADIUS) {
            return true;
        }
        int startIndex = index > 0 ? route.waypoints.get(index - 1).trackIndex : 0;
        int finishIndex = index + 1 < route.waypoints.size() ? route.waypoints.get(index + 1).trackIndex : route.points.size() - 1;
        Map<String, Object> info = MyMath.getLocationOnPath(location, route.points, startIndex, finishIndex);
        return (Integer) info.get("closestIndex") > waypoint.trackIndex;
    }
}
