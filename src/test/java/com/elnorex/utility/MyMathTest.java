/*
 * Checks that coordToPoint puts latitude and longitude 0 at pixel (256, 256), and that
 * pointToCoord inverts it, recovering a London point to within 1e-9 degrees.
 */
package com.elnorex.utility;

import static org.junit.Assert.assertEquals;

import com.elnorex.type.PointF;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class MyMathTest {
    @Test
    public void projectionAtZoomOneAndBack() {
        // At zoom 1 the world is 512 pixels wide, with (0, 0) in its centre.
        PointF centre = MyMath.coordToPoint(new LatLng(0, 0));
        assertEquals(256, centre.x, 1e-9);
        assertEquals(256, centre.y, 1e-9);

        LatLng london = new LatLng(51.5, -0.12);
        LatLng back = MyMath.pointToCoord(MyMath.coordToPoint(london));
        assertEquals(london.latitude, back.latitude, 1e-9);
        assertEquals(london.longitude, back.longitude, 1e-9);
    }
}
