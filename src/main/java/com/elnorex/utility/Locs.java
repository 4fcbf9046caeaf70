package com.elnorex.utility;

import com.google.android.gms.maps.model.LatLng;

/**
 * One recorded point of a run: position in degrees, elevation in metres and the GPS time in
 * milliseconds
 *
 */
public class Locs {
    public double lat, lng, ele, locTime;

    public Locs(double lat, double lng, double ele, double locTime) {
        this.lat = lat;
        this.lng = lng;
        this.ele = ele;
        this.locTime = locTime;
    }

    public LatLng getLoc() {
        return new LatLng(lat, lng);
    }

    public double getLocEle() {
        return ele;
    }

    public double getLocTime() {
        return locTime;
    }
}
