/*
 * Turns map coordinates into view pixels and sends them to the map's view as touch events, so
 * tests can tap and drag on the map. Each point is projected at zoom 0 and offset from the camera
 * target's projection. The offset is scaled by screen density times 2^zoom and shifted to the
 * view's centre. A tap is a down and an up 50 ms apart. A drag holds the down past the long-press
 * timeout before moving and lifting.
 */
package com.elnorex;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elnorex.type.PointF;
import com.elnorex.utility.GoogleMapsProjection2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A finger on the map's view, where a point of the map is drawn (Web Mercator, camera at the view's centre). */
public final class MapTouch {
    private final GoogleMap map;
    private final View view;

    public MapTouch(GoogleMap map, View view) {
        this.map = map;
        this.view = view;
    }

    private float[] screen(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        GoogleMapsProjection2 projection = new GoogleMapsProjection2();
        PointF p = projection.fromLatLngToPoint(point.latitude, point.longitude, 0);
        PointF c = projection.fromLatLngToPoint(camera.target.latitude, camera.target.longitude, 0);
        // Example: at zoom 15 and density 2 the scale is 2 × 32768 = 65536, so a zoom-0 offset of
        // 0.001 becomes about 65.5 pixels.
        double scale = view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        return new float[]{(float) ((p.x - c.x) * scale + view.getWidth() / 2.0), (float) ((p.y - c.y) * scale + view.getHeight() / 2.0)};
    }

    private void touch(long down, long at, int action, LatLng point) {
        float[] xy = screen(point);
        // Every event of one gesture shares the same down time, which ties them together for the
        // view; the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(down, at, action, xy[0], xy[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(LatLng point) {
        long now = SystemClock.uptimeMillis();
        touch(now, now, MotionEvent.ACTION_DOWN, point);
        touch(now, now + 50, MotionEvent.ACTION_UP, point);
    }

    /** A long press on from, then the finger moves to to and lifts. */
    public void drag(LatLng from, LatLng to) {
        // The move is stamped 100 ms after the long-press timeout, so the press already counts as
        // long when the finger moves.
        long now = SystemClock.uptimeMillis(), later = now + ViewConfiguration.getLongPressTimeout() + 100;
        touch(now, now, MotionEvent.ACTION_DOWN, from);
        touch(now, later, MotionEvent.ACTION_MOVE, to);
        touch(now, later + 50, MotionEvent.ACTION_UP, to);
    }
}
