// Stand-in for Google Maps (com.google.android.gms.maps.MapsInitializer): makes
// BitmapDescriptorFactory usable. A null context (FacebookSdk.getApplicationContext() before
// sdkInitialize) changes nothing: every MapFragment initializes Maps when it is attached.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        if (context != null) BitmapDescriptorFactory.initialize(context.getApplicationContext());
    }
}
