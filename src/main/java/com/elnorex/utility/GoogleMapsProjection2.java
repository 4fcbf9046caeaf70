package com.elnorex.utility;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.type.PointF;

/**
 * The Mercator projection of Google Maps: world pixels at a zoom level, where the whole world is
 * one 256 pixel tile at zoom 0 and doubles in width at each level. x runs east from longitude
 * -180 and y runs south from the top of the map.
 */
public class GoogleMapsProjection2 {
    private static final double TILE_SIZE = 256;

    public PointF fromLatLngToPoint(double lat, double lng, int zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double sinLat = Math.sin(Math.toRadians(lat));

        double x = (lng + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * size;
        return new PointF(x, y);
    }

    public LatLng fromPointToLatLng(PointF point, int zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);

        double lng = point.x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * point.y / size))));
        return new LatLng(lat, lng);
    }
}
