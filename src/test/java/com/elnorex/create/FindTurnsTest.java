/*
 * Checks that FindTurns finds exactly one turn on an L-shaped path and reports it on the side the
 * path bends toward. The helper projects each coordinate onto a plane with MyMath.coordToPoint and
 * passes these points, the coordinates and Distance.getDistancesArray of the path to findTurns.
 * The test then reads the waypoint maps that findTurns returns.
 */
package com.elnorex.create;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.type.PointF;
import com.elnorex.utility.Distance;
import com.elnorex.utility.MyMath;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindTurnsTest {

    // North for about 220 m, then 220 m east (eastSign 1) or west (eastSign -1).
    private List<LinkedHashMap<String, Object>> turnsOfLPath(int eastSign) {
        // Each step is about 111 m north (0.001° of latitude), then about 111 m east or west
        // (0.0016° × 111 320 m × cos 51.5° ≈ 111 m), so both legs are about 222 m long.
        LatLng[] path = { new LatLng(51.500, -0.100), new LatLng(51.501, -0.100), new LatLng(51.502, -0.100),
                new LatLng(51.502, -0.100 + eastSign * 0.0016), new LatLng(51.502, -0.100 + eastSign * 0.0032) };
        PointF[] points = new PointF[path.length];
        for (int i = 0; i < path.length; i++) points[i] = MyMath.coordToPoint(path[i]);
        return new FindTurns().findTurns(30.0, 40.0, points, path, Distance.getDistancesArray(path), null);
    }

    @Test
    public void anLShapedPathHasOneTurnAtItsCornerOnTheSideItBends() {
        for (int eastSign : new int[] { 1, -1 }) {
            List<LinkedHashMap<String, Object>> waypoints = turnsOfLPath(eastSign);
            // There are three waypoints: Start, the turn and End. End's trackIndex of 4 is the
            // last of the five points.
            assertEquals(3, waypoints.size());
            assertEquals("Start", waypoints.get(0).get("type"));
            assertEquals("End", waypoints.get(2).get("type"));
            assertEquals(4, waypoints.get(2).get("trackIndex"));

            LinkedHashMap<String, Object> turn = waypoints.get(1);
            String side = eastSign > 0 ? "right" : "left";
            // The corner is the third point, index 2, where the path reaches latitude 51.502.
            assertEquals(2, turn.get("trackIndex"));
            assertEquals(51.502, (Double) turn.get("wLat"), 1e-9);
            assertEquals(side, turn.get("Turn"));
            assertEquals("Turn " + side, turn.get("Dialogue"));
            // The angle is signed, about +90 for a right turn and −90 for a left turn, with a
            // tolerance of one degree.
            assertEquals(eastSign * 90.0, (Double) turn.get("angle"), 1.0);
        }
    }
}
