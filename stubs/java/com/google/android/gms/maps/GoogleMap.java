// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap). Draws nothing: it keeps in
// memory what the app gives it (markers, lines, camera, map type, UI settings, my-location flag,
// listeners). A camera move updates the camera, then calls the camera-change listener; the
// map-loaded callback runs once the map's view is attached and laid out. Touches on the map's view
// act as on a real map: a tap on a marker clicks it (or, with its info window shown, the window), a
// tap elsewhere clicks the map, a long press long-clicks it, and a long press on a draggable marker
// drags it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final MapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker touched;
    private boolean dragging;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * This stub only stores the flag; the real map throws SecurityException when the app holds no
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, fragment.getView());
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /** Lands at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * Stored but never called in this stub; the real map calls it when its my-location button is
     * tapped.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** The callback runs on the main looper once the map's view is attached and laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback == null) return;
        View view = fragment.getView();
        if (view != null) view.post(callback::onMapLoaded);
        else new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    boolean onTouch(MotionEvent event) {
        LatLng at = fromScreen(event.getX(), event.getY());
        boolean longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = markerAt(event.getX(), event.getY());
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts here only on a move after the long-press timeout; the real map
                // starts it as soon as the long press is detected, even without a move.
                if (touched != null && touched.isDraggable() && longPress) {
                    if (!dragging && markerDragListener != null) markerDragListener.onMarkerDragStart(touched);
                    dragging = true;
                    touched.setPosition(at);
                    if (markerDragListener != null) markerDragListener.onMarkerDrag(touched);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    touched.setPosition(at);
                    if (markerDragListener != null) markerDragListener.onMarkerDragEnd(touched);
                } else if (touched != null && !longPress) {
                    if (touched.isInfoWindowShown()) {
                        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(touched);
                    } else if (markerClickListener == null || !markerClickListener.onMarkerClick(touched)) {
                        // When there is no listener, or the listener returns false, only the info
                        // window opens here; the real map also moves the camera to centre the
                        // marker.
                        touched.showInfoWindow();
                    }
                } else {
                    for (Marker marker : markers) marker.hideInfoWindow();
                    if (longPress && mapLongClickListener != null) mapLongClickListener.onMapLongClick(at);
                    if (!longPress && mapClickListener != null) mapClickListener.onMapClick(at);
                }
                touched = null;
                break;
        }
        return true;
    }

    /** The visible marker drawn nearest to a point of the view, within 24 dp, or null. */
    private Marker markerAt(float x, float y) {
        Marker nearest = null;
        double best = 24 * fragment.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            double[] p = toScreen(marker.getPosition());
            double d = Math.hypot(p[0] - x, p[1] - y);
            if (marker.isVisible() && d <= best) {
                nearest = marker;
                best = d;
            }
        }
        return nearest;
    }

    // Web Mercator: at zoom z the world is 256 dp * 2^z wide; the camera's target is the view's centre.
    private double worldSize() {
        return 256.0 * fragment.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private double[] world(LatLng point, double size) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.latitude)));
        return new double[]{(point.longitude + 180) / 360 * size, (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * size};
    }

    private double[] toScreen(LatLng point) {
        double size = worldSize();
        double[] p = world(point, size), c = world(camera.target, size);
        View view = fragment.getView();
        return new double[]{p[0] - c[0] + view.getWidth() / 2.0, p[1] - c[1] + view.getHeight() / 2.0};
    }

    private LatLng fromScreen(double x, double y) {
        double size = worldSize();
        double[] c = world(camera.target, size);
        View view = fragment.getView();
        double wx = x - view.getWidth() / 2.0 + c[0], wy = y - view.getHeight() / 2.0 + c[1];
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / size) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, wx / size * 360 - 180);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
