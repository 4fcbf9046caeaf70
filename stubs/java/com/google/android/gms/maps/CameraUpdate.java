// Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate): a camera move that a
// stand-in GoogleMap applies to its CameraPosition.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move. Fitting bounds takes the size of the map's view; while the view
     * has no size yet, the camera only centres on the bounds and keeps its zoom.
     */
    CameraPosition apply(CameraPosition from, View mapView) {
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? from.zoom : clamp(zoom));
        }
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double lngSpan = ne.longitude - sw.longitude;
        if (lngSpan < 0) lngSpan += 360.0;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, sw.longitude + lngSpan / 2);
        if (mapView == null || mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            return new CameraPosition(centre, from.zoom);
        }
        // Web Mercator: at zoom z the world is 256 dp * 2^z wide.
        double worldAtZoom0 = 256.0 * mapView.getResources().getDisplayMetrics().density;
        double width = Math.max(1, mapView.getWidth() - 2 * padding);
        double height = Math.max(1, mapView.getHeight() - 2 * padding);
        double latSpan = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double fit = Math.min(log2(width / worldAtZoom0 / (lngSpan / 360.0)), log2(height / worldAtZoom0 / latSpan));
        return new CameraPosition(centre, clamp((float) fit));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
