// Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline): a line kept in the memory
// of a stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> onMap;
    private List<LatLng> points;
    private final float width;
    private int color;

    /** Made by GoogleMap.addPolyline, which keeps it in onMap until it is removed. */
    public Polyline(PolylineOptions options, Collection<Polyline> onMap) {
        this.onMap = onMap;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        onMap.add(this);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void remove() {
        onMap.remove(this);
    }
}
