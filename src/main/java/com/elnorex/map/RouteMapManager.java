/*
 * Adds route-status colours to the drawn line. changePolylineColor recolours the current polyline
 * using getPolylineColor. That method checks downloaded before cost, so a downloaded paid route
 * shows green.
 */
package com.elnorex.map;

import com.google.android.gms.maps.MapFragment;
import com.elnorex.type.Route;

public class RouteMapManager extends MapManager {

    private final int color_green = 0xFF3CB64B;
    private final int color_gold = 0xFFD98628;



    public RouteMapManager(MapFragment mapFragment, MapCallback mapCallback) {
        super(mapFragment, mapCallback);
    }

    public void changePolylineColor(Route route){
        if (polyline!=null){//change color based on the route
            polyline.setColor(getPolylineColor(route));
        }
    }

    protected int getPolylineColor(Route route)
    {
        // Ordered cases: a null route gives blue, downloaded gives green, a cost other than "free"
        // gives gold, and anything else gives blue, including a null cost.
        if (route==null)
            return color_blue;
        else if (route.isDownloaded)
            return color_green;
        else if (route.cost != null && !route.cost.equals("free"))
            return color_gold;
        else {
            return color_blue;
        }
    }
}
