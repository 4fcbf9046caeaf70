package com.elnorex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnorex.location.LocManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on this machine: launches the launcher activity under Robolectric as a user who
 * opens it for the first time, picks kilometres and allows location, on a device whose location fix
 * is -Dstart.at=lat,lng (default below). Prints what the screen shows once the routes near there
 * have come from the Parse server and writes a screenshot to target/start-screen.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Where stubs/server/add-route.js puts its route unless told otherwise. */
    public static final String AT = "47.3769,8.5417";

    @Test
    public void start() throws Exception {
        String[] at = System.getProperty("start.at", AT).split(",");
        MainActivity activity = launch(new LatLng(Double.parseDouble(at[0]), Double.parseDouble(at[1])), 1);
        // the routes come from the server a moment later
        ListView list = activity.findViewById(R.id.list_view);
        try {
            MainLooper.idleUntil(() -> list.getCount() > 0);
        } catch (AssertionError none) {
            System.out.println("== the server holds no route within 50 km of " + String.join(",", at));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        // the map stand-in draws nothing: what it holds
        GoogleMap map = activity.routesFragment.routesManager.getMapManager().getMap();
        System.out.println("map: camera at " + map.getCameraPosition().target + ", zoom " + map.getCameraPosition().zoom);
        for (Marker marker : activity.routesFragment.routesManager.currentDisplayRoutes.getAllMarkers())
            System.out.println("map marker: " + marker.getTitle() + " at " + marker.getPosition());
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Opens MainActivity on a device whose location is at, as a user who launches the app for the
     * first time: picks the unit at that position of the units dialog (0 miles, 1 kilometres) and
     * allows location when asked.
     */
    public static MainActivity launch(LatLng at, int unit) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // a fresh process, whose first fix is still to come (an earlier test in this JVM had one)
        ReflectionHelpers.setStaticField(LocManager.class, "isFirst", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(unit);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
