// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): keeps the application context it is
// initialized with. getApplicationContext() is null until sdkInitialize has run.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
