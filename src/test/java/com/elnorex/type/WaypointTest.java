/*
 * Checks the text a waypoint gives for a turn, with and without its distance, and for a dialogue
 * ending in the POI's name.
 */
package com.elnorex.type;

import static org.junit.Assert.assertEquals;

import com.elnorex.RGPreferences;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class WaypointTest {
    @Test
    public void watchTextOfATurnAndOfADialogue() {
        // The distance in the text follows the unit setting, so kilometres are set here: 600 m
        // reads as 0.6 km.
        RGPreferences.isMiles = false;
        Waypoint turn = new Waypoint(600, new LatLng(51.505, -0.12), "Turn", 1, null);
        turn.Turn = "left";
        assertEquals("Turn left", turn.getOutputText(false));
        assertEquals("Turn left at 0.6 km", turn.getOutputText(true));

        Waypoint stop = new Waypoint(1200, new LatLng(51.51, -0.12), "Poi", 2, new POI(new LatLng(51.51, -0.12), 3, "Fountain"));
        stop.Dialogue = "Water at the";
        // A dialogue waypoint joins its Dialogue and the POI's name with a space.
        assertEquals("Water at the Fountain", stop.getOutputText(false));
    }
}
