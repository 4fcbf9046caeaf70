/*
 * Tests that a Route and a Group survive being written to an Android Parcel and read back. The
 * route test sets points and waypoints with all their fields, one of them tied to a POI, and
 * checks each value after the round trip. The group test checks that a null start comes back as
 * null, and that reading uses exactly the bytes that writing produced.
 */
package com.elnorex.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteParcelTest {
    @Test
    public void pointsAndWaypointsComeBackFromAParcel() {
        Route route = new Route("r1", "Park loop", 1200.0, "Town", "Two laps", new LatLng(51.5, -0.12), "http://x/r1.json", "today");
        route.points = new ArrayList<PointF>(Arrays.asList(new PointF(1.5, 2.5), new PointF(3.5, 4.5)));
        Waypoint turn = new Waypoint(600, new LatLng(51.505, -0.12), "Turn", 1, null);
        turn.Turn = "left";
        turn.Dialogue = "Turn left";
        turn.isContinue = true;
        turn.heading = 45;
        turn.angle = -80;
        Waypoint atPoi = new Waypoint(1200, new LatLng(51.51, -0.12), "End", 2, new POI(new LatLng(51.51, -0.12), 3, "Fountain"));
        route.waypoints = new ArrayList<Waypoint>(Arrays.asList(turn, atPoi));

        // The parcel must be rewound to position 0 after writing, or createFromParcel would read
        // past the data just written.
        Parcel parcel = Parcel.obtain();
        route.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Route back = Route.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, back.points.size());
        assertEquals(3.5, back.points.get(1).x, 0);
        assertEquals(4.5, back.points.get(1).y, 0);

        Waypoint w = back.waypoints.get(0);
        assertEquals(600, w.dist, 0);
        assertEquals(new LatLng(51.505, -0.12), w.pos);
        assertEquals("Turn", w.type);
        assertEquals(1, w.trackIndex);
        // The first waypoint was made without a POI and must come back with none, while the second
        // keeps its POI's name.
        assertNull(w.poi);
        assertEquals("left", w.Turn);
        assertEquals("Turn left", w.Dialogue);
        assertEquals(true, w.isContinue);
        assertEquals(45, w.heading, 0);
        assertEquals(-80, w.angle, 0);
        assertEquals("Fountain", back.waypoints.get(1).poi.Poiname);
        // The second waypoint never had its Turn set, so it must come back null.
        assertNull(back.waypoints.get(1).Turn);
    }

    @Test
    public void aGroupWithoutAStartComesBackWithoutOneAndLeavesWhatFollows() {
        Parcel parcel = Parcel.obtain();
        new Group("Club", "Sunday run", null, null, null, null, null, 0, true).writeToParcel(parcel, 0);
        // A string written after the group serves as a marker: it reads back intact only if the
        // group's reader took exactly what its writer wrote, null start included.
        parcel.writeString("next");
        parcel.setDataPosition(0);
        assertNull(Group.CREATOR.createFromParcel(parcel).start);
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }
}
