package com.elnorex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.create.FindTurns;
import com.elnorex.other.LiveManager;
import com.elnorex.route.RoutesManager;
import com.elnorex.run.RunActivity;
import com.elnorex.run.RunManager;
import com.elnorex.type.PointF;
import com.elnorex.type.Route;
import com.elnorex.utility.Distance;
import com.elnorex.utility.MyMath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationManagerTest {

    private static Location fix(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void eachWaypointIsPassedOnceWithItsIconChangedAndItsDialogueSpoken() {
        // North 222 m to a corner, then 222 m east; FindTurns writes the route file as it does on save.
        LatLng[] path = { new LatLng(51.500, -0.100), new LatLng(51.501, -0.100), new LatLng(51.502, -0.100),
                new LatLng(51.502, -0.0984), new LatLng(51.502, -0.0968) };
        PointF[] points = new PointF[path.length];
        for (int i = 0; i < path.length; i++) points[i] = MyMath.coordToPoint(path[i]);
        Double[] distances = Distance.getDistancesArray(path);
        JSONObject file = new JSONObject();
        file.put("poi", new LinkedList<LinkedHashMap<String, Object>>());
        file.put("waypoints", new FindTurns().findTurns(30.0, 40.0, points, path, distances, null));

        Route route = new Route("corner", "Corner", distances[path.length - 1], "", "", path[0], "", "");
        route.coords = new ArrayList<LatLng>(Arrays.asList(path));
        route.points = MyMath.coordListToPointList(route.coords);
        RoutesManager.currentRoute = route;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Nothing in the app calls LiveManager.init yet, and the run screen's menu reads the live state.
        LiveManager.init(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunActivity.class)
                .putExtra("routeFile", file.toJSONString()).putExtra("isFreeRun", false);
        Robolectric.buildActivity(RunActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RGPreferences.allSpeechOn = true;

        RunManager runManager = RunManager.getInstance();
        NavigationManager navigation = new NavigationManager(runManager);
        int[] indexes = new int[6];
        Location[] fixes = { fix(51.50002, -0.1), fix(51.5010, -0.1), fix(51.5019, -0.1), fix(51.5019, -0.1),
                fix(51.5020, -0.0990), fix(51.5020, -0.0969) };
        for (int i = 0; i < fixes.length; i++) {
            indexes[i] = runManager.currentWaypointIndex = navigation.getNavigation(fixes[i]);
        }

        assertEquals("[1, 1, 2, 2, 2, 3]", Arrays.toString(indexes));
        assertEquals(0.0, NavigationManager.startingTrackDistance, 0);
        assertEquals("0,1,2,", runManager.run.pointsCompleted);
        assertEquals(Arrays.asList("Turn right", "End of route"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        ArrayList<Marker> markers = ReflectionHelpers.getField(runManager, "markers");
        Bitmap turnIcon = ReflectionHelpers.getField(ReflectionHelpers.getField(markers.get(1), "icon"), "bitmap");
        Bitmap passedIcon = ReflectionHelpers.getField(BitmapDescriptorFactory.fromResource(R.drawable.dot_turned_right), "bitmap");
        assertTrue(turnIcon.sameAs(passedIcon));
    }
}
