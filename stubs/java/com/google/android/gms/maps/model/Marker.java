// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): a marker kept in the
// memory of a stand-in GoogleMap. Equal only to itself.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * setIcon, setAlpha and setAnchor only store values that no code can read back, unlike Maps, where
 * they change how the marker is drawn on the map.
 */
public final class Marker {
    private final Collection<Marker> onMap;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final float rotation;
    private float anchorU, anchorV;
    private final boolean draggable;
    private boolean visible = true;
    private float alpha = 1f;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which keeps it in onMap until it is removed. */
    public Marker(MarkerOptions options, Collection<Marker> onMap) {
        this.onMap = onMap;
        position = options.position;
        title = options.title;
        icon = options.icon;
        rotation = options.rotation;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        onMap.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        onMap.remove(this);
    }
}
