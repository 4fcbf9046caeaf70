package com.elnorex.type;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Class representing all of the data of a route currently being displayed in a list
 * -listPosition refers to the position in the list view
 */
public class RouteDisplayObject {
    public Route route;
    public Marker marker;
    /**
     * Null until RouteDisplay.addView attaches the list row.
     */
    public View itemView;
    /**
     * The key this entry is stored under in RouteDisplay's position map.
     */
    public int listPosition;
    public String routeID;

    public RouteDisplayObject(Route r, Marker m, int position, String id) {
        route = r;
        marker = m;
        listPosition = position;
        routeID = id;
    }
}
