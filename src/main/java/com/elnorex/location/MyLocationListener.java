package com.elnorex.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands every location fix to the LocManager that registered it.
 */
public class MyLocationListener implements LocationListener {

    private LocManager locManager;

    public MyLocationListener(LocManager locManager) {
        this.locManager = locManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        locManager.changeLocation(location);
    }

    // Below Android 11 these three are abstract, so they must be implemented; provider changes
    // need no action here.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
