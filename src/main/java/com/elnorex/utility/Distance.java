package com.elnorex.utility;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

/**
 * Distances in metres between coordinates, measured along the great circle
 *
 */
public class Distance {

    /**
     * A missing coordinate (e.g. no search made yet) counts as infinitely far, so any range check
     * on it fails.
     */
    public static double getDistanceBetweenCoords(LatLng from, LatLng to) {
        if (from == null || to == null) return Double.POSITIVE_INFINITY;
        return SphericalUtil.computeDistanceBetween(from, to);
    }

    /**
     * Cumulative distances along points: the first is 0 and the last is the whole length.
     */
    public static Double[] getDistancesArray(LatLng[] points) {
        Double[] distances = new Double[points.length];
        double total = 0;

        for (int i = 0; i < points.length; i++) {
            if (i > 0) total += getDistanceBetweenCoords(points[i - 1], points[i]);
            distances[i] = total;
        }
        return distances;
    }

    /**
     * The distance along coords from the first point to the one at trackIndex.
     */
    public static double getDistanceAtTrackpoint(int trackIndex, ArrayList<LatLng> coords) {
        double total = 0;

        for (int i = 1; i <= trackIndex; i++) {
            total += getDistanceBetweenCoords(coords.get(i - 1), coords.get(i));
        }
        return total;
    }
}
