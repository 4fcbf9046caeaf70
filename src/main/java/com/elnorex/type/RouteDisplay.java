/*
 * Keeps one record per displayed route, reachable three ways: by its map marker, by its list
 * position and by its route id. addToDisplay files the same record under all three keys, so a
 * record found through one key carries the route, marker and position needed to reach the others.
 * Lookups by id, and getRoute by marker, return null or -1 when nothing is stored. The position
 * lookups and getListPosition(Marker) expect the key to be present. Hashtable refuses null keys
 * and values, so adding needs a non-null marker, route id and record.
 */
package com.elnorex.type;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Holds all of the route objects that are currently being displayed (e.g. main list, map list)
 * Keep in mind that not all of the routes above may be in one another (e.g. not every route in the main list will be in the map list)
 */

public class RouteDisplay {
    /**
     * The three maps share record objects, so a field changed on a record found through one map is
     * visible through the other two.
     */
    private Map<Marker, RouteDisplayObject> markerMap = new Hashtable<Marker, RouteDisplayObject>();
    private Map<Integer, RouteDisplayObject> positionMap = new Hashtable<Integer, RouteDisplayObject>();
    private Map<String, RouteDisplayObject> idMap = new Hashtable<String, RouteDisplayObject>();

    public RouteDisplay() {
        markerMap = new Hashtable<Marker, RouteDisplayObject>();
        positionMap = new Hashtable<Integer, RouteDisplayObject>();
        idMap = new Hashtable<String, RouteDisplayObject>();
    }

    // -----------------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------------
    public void addToDisplay(Route route, Marker marker, int listPosition, String routeID) {
        // Putting an existing key replaces only that key's entry. For example, adding route B at
        // position 3 when route A was there still leaves A reachable by its own marker and id.
        RouteDisplayObject current = new RouteDisplayObject(route, marker, listPosition, routeID);
        markerMap.put(marker, current);
        positionMap.put(listPosition, current);
        idMap.put(routeID, current);
    }

    public void removeFromDisplay(Marker marker, int listPosition, String routeID) {
        // A null marker and a negative position are skipped, so the -1 returned by
        // getListPosition(String) can be passed straight back. routeID must not be null.
        if (marker != null) markerMap.remove(marker);
        if (listPosition >= 0) positionMap.remove(listPosition);
        idMap.remove(routeID);
    }

    public void updateRoute(String routeID, Route route) {
        if (idMap.get(routeID) != null) {
            // This re-files the route under its old marker and position as a fresh record, so any
            // itemView set earlier is dropped. The id entry is filed under route.id, and an entry
            // left under a different routeID stays in place.
            addToDisplay(route, getMarker(routeID), getListPosition(routeID), route.id);
        }
    }

    public void addView(int position, View view) {
        // The position must already be stored; otherwise get returns null and the assignment
        // throws.
        positionMap.get(position).itemView = view;
    }

    // -----------------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------------
    public Route getRoute(int listPosition) {
        // The position must already be stored; unlike the marker and id overloads, this does not
        // return null for an unknown key.
        return positionMap.get(listPosition).route;
    }

    public Route getRoute(Marker marker) {
        if (markerMap.get(marker) != null) {
            return markerMap.get(marker).route;
        }
        return null;
    }

    public Route getRoute(String routeID) {
        if (idMap.get(routeID) != null) {
            return idMap.get(routeID).route;
        }
        return null;
    }

    public Marker getMarker(int listPosition) {
        // The position must be stored, as in getRoute(int).
        return positionMap.get(listPosition).marker;
    }

    public Marker getMarker(String routeID) {
        if (idMap.get(routeID) != null)
            return idMap.get(routeID).marker;
        return null;
    }

    public int getListPosition(Marker marker) {
        // The marker must be stored; otherwise this throws instead of returning -1 as the id
        // overload does.
        return markerMap.get(marker).listPosition;
    }

    public int getListPosition(String routeID) {
        if (idMap.get(routeID) != null)
            return idMap.get(routeID).listPosition;
        return -1;
    }

    // -----------------------------------------------------------------------------
    // Simple accessor methods
    // -----------------------------------------------------------------------------
    public boolean doesRouteIDExist(String routeID) {
        return (idMap.get(routeID) != null);
    }

    public boolean doesMarkerExist(Marker marker) {
        return (markerMap.get(marker) != null);
    }

    public Set<Marker> getAllMarkers() {
        // keySet is a live view of markerMap, so removing a marker through it also removes its
        // entry.
        return markerMap.keySet();
    }

    public Map<Integer, RouteDisplayObject> getAllPositions() {
        // The map itself is returned, so changes made by the caller affect this display.
        return positionMap;
    }
}
