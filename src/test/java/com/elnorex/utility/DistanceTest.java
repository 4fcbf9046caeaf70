/*
 * Checks the distance helpers on three points near London: one 0.01° latitude step, a null point,
 * and running totals along a three-point track. The array routine and the per-index routine must
 * give the same totals.
 */
package com.elnorex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DistanceTest {
    /**
     * b is 0.01° north of a and c is 0.02° east of b, so each leg runs along a single axis.
     */
    private final LatLng a = new LatLng(51.5, -0.12), b = new LatLng(51.51, -0.12), c = new LatLng(51.51, -0.1);

    @Test
    public void metresBetweenCoordsAndNoSearchYetIsOutOfRange() {
        // 0.01 degree of latitude is about 1112 m
        assertEquals(1112, Distance.getDistanceBetweenCoords(a, b), 1);
        // A null first point must come out at 25 km or more.
        assertTrue(Distance.getDistanceBetweenCoords(null, a) >= 25000);
    }

    @Test
    public void cumulativeDistancesAlongTheTrack() {
        Double[] d = Distance.getDistancesArray(new LatLng[] { a, b, c });
        double ab = Distance.getDistanceBetweenCoords(a, b), bc = Distance.getDistanceBetweenCoords(b, c);
        assertEquals(0, d[0], 0);
        assertEquals(ab + bc, d[2], 1e-6);

        ArrayList<LatLng> coords = new ArrayList<LatLng>(Arrays.asList(a, b, c));
        assertEquals(0, Distance.getDistanceAtTrackpoint(0, coords), 0);
        assertEquals(d[1], Distance.getDistanceAtTrackpoint(1, coords), 1e-6);
        assertEquals(d[2], Distance.getDistanceAtTrackpoint(2, coords), 1e-6);
    }
}
