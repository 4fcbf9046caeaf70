// Stand-in for Google Maps (com.google.android.gms.maps.UiSettings): kept by a stand-in GoogleMap.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
