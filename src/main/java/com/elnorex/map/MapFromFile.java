/*
 * Draws a Route's coordinates on a MapManager's map as a single replaceable polyline. The route
 * constructor draws at once when coordinates exist; the other constructor waits for draw.
 */
package com.elnorex.map;

import com.google.android.gms.maps.model.LatLng;
import com.elnorex.type.Route;

import java.util.ArrayList;

public class MapFromFile {

    private MapManager mapManager;

    public MapFromFile(MapManager mapManager, Route route) {
        this.mapManager = mapManager;
        if (route != null && route.coords != null) {
            draw(route, route.coords);
        }
    }

    public MapFromFile(MapManager mapManager) {
        this.mapManager = mapManager;
    }

    // Replaces the previous polyline with one drawn from the given coordinates
    public void draw(Route route, ArrayList<LatLng> coords) {
        // Clearing first also resets the static bounds, so setPolyline fits the camera to the new
        // coordinates rather than the old ones.
        mapManager.removeLastPolyline();
        mapManager.setPolyline(route, coords);
    }
}
