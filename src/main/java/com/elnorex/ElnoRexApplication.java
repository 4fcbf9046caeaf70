package com.elnorex;

import android.app.Application;
import android.content.res.Resources;

/**
 * The application: gives static code the app's resources.
 */
public class ElnoRexApplication extends Application {
    private static ElnoRexApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RGPreferences.load(this);
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }
}
