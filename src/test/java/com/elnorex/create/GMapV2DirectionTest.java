/*
 * Feeds GMapV2Direction.getDirection a hand-built Directions XML document with two walking steps
 * in one leg and checks the path it reads from it.
 */
package com.elnorex.create;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class GMapV2DirectionTest {

    /**
     * Builds one step element from its start and end points. The doubles are joined as Java prints
     * them, so 51.501 becomes "51.501".
     */
    private static String step(double lat1, double lng1, double lat2, double lng2) {
        return "<step><travel_mode>WALKING</travel_mode><start_location><lat>" + lat1 + "</lat><lng>" + lng1
                + "</lng></start_location><end_location><lat>" + lat2 + "</lat><lng>" + lng2 + "</lng></end_location></step>";
    }

    @Test
    public void thePathIsTheStartOfEveryStepThenTheEndOfTheLast() throws Exception {
        String xml = "<DirectionsResponse><status>OK</status><route><leg>" + step(51.5, -0.1, 51.501, -0.1)
                + step(51.501, -0.1, 51.501, -0.099) + "</leg></route></DirectionsResponse>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        ArrayList<LatLng> path = new GMapV2Direction().getDirection(doc);

        // The two steps share the point 51.501, -0.1, and it appears only once: the start of each
        // step plus the end of the last step gives three points.
        assertEquals(3, path.size());
        assertEquals(51.5, path.get(0).latitude, 0);
        assertEquals(51.501, path.get(1).latitude, 0);
        assertEquals(-0.1, path.get(1).longitude, 0);
        assertEquals(-0.099, path.get(2).longitude, 0);
    }
}
