package com.elnorex.map;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.elnorex.route.RoutesFragment;

/**
 * Listens for marker clicks on the map and passes them to the RoutesFragment.
 */


public class MarkersListener extends FragmentActivity implements GoogleMap.OnMarkerClickListener
{
    RoutesFragment routesFragment;

    /**
     * Replaces any marker click listener already set on the map.
     */
    public MarkersListener(GoogleMap googleMap, RoutesFragment routesFragment) {
        this.routesFragment = routesFragment;
        googleMap.setOnMarkerClickListener(this);

    }

    /**
     * Selects the route belonging to the clicked marker.
     */
    @Override
    public boolean onMarkerClick(final Marker marker){
        routesFragment.changeRoute(marker);
        // Returning true also skips the map's default centring on the clicked marker.
        return true; //this prevents the info window from popping up
    }
}
