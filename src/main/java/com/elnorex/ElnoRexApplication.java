package com.elnorex;

import android.app.Application;
import android.content.res.Resources;

import com.parse.Parse;

/**
 * The application: connects Parse to the server named in res/values/settings.xml and gives static
 * code the app's resources.
 */
public class ElnoRexApplication extends Application {
    private static ElnoRexApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RGPreferences.load(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }
}
