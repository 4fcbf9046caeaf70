// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptorFactory): decodes
// marker icons from the app's resources. As with the real library, Maps must be initialized
// first: MapsInitializer.initialize, which every MapFragment calls when it is attached, hands the
// application context over through initialize(Context).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    /** Called by the stand-in MapsInitializer only. */
    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    /** Decodes the resource as a bitmap; throws when Maps is not initialized or it is no bitmap. */
    public static BitmapDescriptor fromResource(int resourceId) {
        if (context == null) {
            throw new IllegalStateException("Maps is not initialized: attach a MapFragment or call MapsInitializer.initialize first");
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("not a bitmap resource: " + context.getResources().getResourceName(resourceId));
        }
        return new BitmapDescriptor(bitmap);
    }
}
