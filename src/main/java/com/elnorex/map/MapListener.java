package com.elnorex.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.elnorex.route.RoutesFragment;

/**
 * A class dedicated to monitoring user activity on the Google Maps view.
 *
 * Map clicks and manual camera moves stop following the user location. When a RoutesFragment
 * is given, every camera change asks it to check for routes in the visible area.
 */
public class MapListener implements  GoogleMap.OnMapClickListener,
                                     GoogleMap.OnMapLongClickListener,
                                     GoogleMap.OnCameraChangeListener,
                                     GoogleMap.OnMyLocationButtonClickListener
{
    private RoutesFragment routesFragment =null;

    /**
     * Registers this object for all four map events, replacing any listeners set before. Without a
     * RoutesFragment, camera changes only affect following.
     */
    public MapListener(GoogleMap googleMap) {
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMyLocationButtonClickListener(this);
    }

    /**
     * Same registration, but camera changes also ask routesFragment to look for routes in view.
     */
    public MapListener(GoogleMap googleMap, RoutesFragment routesFragment){
        this.routesFragment = routesFragment;
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMyLocationButtonClickListener(this);
    }

    //boolean because after animating the camera, we need to tell the Callback that the changes
    // shouldn't be treated as by user
    public static boolean nextCameraChangeIsManual = true;

    @Override
    public void onMapLongClick(LatLng point) {
        MapManager.followLocation = false;
    }

    @Override
    public void onMapClick(LatLng point) {
        MapManager.followLocation = false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Code-driven moves clear the flag before moving the camera. The first change after that
        // is consumed here and the flag is reset, so any later change counts as the user's and
        // stops following.
        if (nextCameraChangeIsManual) { //If the camera is changing then stop following user location
            MapManager.followLocation = false;
        }
        else {
            nextCameraChangeIsManual = true;
        }
        if (routesFragment!=null) {
            routesFragment.checkForRoutesInArea(cameraPosition);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Toggles following. Returning false keeps the map's default handling of this button,
        // which centres on the user; that move is not the user's, so it keeps following on.
        if (MapManager.followLocation)
            MapManager.followLocation = false;
        else {
            MapManager.followLocation = true;
            nextCameraChangeIsManual = false;
        }
        return false;
    }
}
