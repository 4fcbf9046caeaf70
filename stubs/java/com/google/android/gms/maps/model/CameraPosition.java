// Stand-in for Google Maps (com.google.android.gms.maps.model.CameraPosition): where the camera
// of a stand-in GoogleMap points (target) and its zoom level.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /** Made by the stand-in GoogleMap when its camera moves. */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
