/*
 * Builds a walking route by touching the map of CreateRouteActivity, then checks what the screen
 * draws and saves. MapTouch turns coordinates into taps and drags on the map view, and each tap
 * adds an anchor. The directions replacement answers each segment with its start, a corner and its
 * end, and corner rebuilds that point. line and anchor read the fragment's polyline points and
 * anchor coordinates. A single test adds, moves, removes and clears anchors, holds back background
 * fetches to test ordering, and finally checks the saved Parse object, its route file and the
 * local copy.
 */
package com.elnorex.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnorex.MainLooper;
import com.elnorex.MainMenu;
import com.elnorex.MapTouch;
import com.elnorex.R;
import com.elnorex.TestUser;
import com.elnorex.data.RouteDBHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CreateRouteActivity as MainActivity's menu opens it, with the directions service and the Parse
 * server of stubs/server; the directions replacement walks around a block: origin, corner, destination.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateRouteActivityTest {
    /**
     * The route fragment inside the activity, set once the activity is up; every helper reads it.
     */
    private CreateRouteActivity.MapFragmentActivity screen;

    private List<LatLng> line() {
        // Before the first tap there is no polyline, so an empty list stands for no line.
        return screen.polyline == null ? List.of() : ReflectionHelpers.getField(screen.polyline, "points");
    }

    private LatLng anchor(int i) {
        return screen.anchors.get(i).anchorCoord;
    }

    private static LatLng corner(LatLng from, LatLng to) {
        // The corner keeps the start's latitude and the end's longitude. For example, (51.4995,
        // -0.1215) to (51.5005, -0.1200) turns at (51.4995, -0.1200).
        return new LatLng(from.latitude, to.longitude);
    }

    private void save(String name) {
        // Save opens a popup asking for the route's name; the helper fills the name in and presses
        // the popup's save button.
        screen.getView().findViewById(R.id.create_save).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.logbook_route_name)).setText(name);
        popup.findViewById(R.id.popup_logbook_save).performClick();
    }

    @Test
    public void tapsMakeAWalkingRouteThatIsEditedClearedAndSavedToTheServer() throws Exception {
        // A token unique to this run finds its routes among everything stored on the shared
        // server.
        String token = "c" + System.nanoTime();
        ParseUser user = TestUser.signUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CreateRouteActivity activity = Robolectric.buildActivity(CreateRouteActivity.class,
                MainMenu.open(R.id.action_create_route, "Kilometers")).setup().visible().get();
        screen = (CreateRouteActivity.MapFragmentActivity) activity.getFragmentManager().findFragmentById(R.id.container);
        MainLooper.idleUntil(() -> screen.mMap != null);
        screen.mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5, -0.12), 16)); // the user zooms in
        MapTouch finger = new MapTouch(screen.mMap, screen.mapFragment.getView());
        // the satellite button switches the map to satellite view
        screen.mapFragment.getView().findViewById(R.id.satellite_button).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(screen.mMap, "mapType"));

        // three taps: walking segments between them
        finger.tap(new LatLng(51.4995, -0.1215));
        finger.tap(new LatLng(51.5005, -0.1200));
        finger.tap(new LatLng(51.4990, -0.1185));
        // Three anchors give 7 points: the first anchor alone, then 3 for each of the two segments
        // (start, corner, end).
        MainLooper.idleUntil(() -> line().size() == 7);
        assertEquals(Arrays.asList(anchor(0), anchor(0), corner(anchor(0), anchor(1)), anchor(1),
                anchor(1), corner(anchor(1), anchor(2)), anchor(2)), line());

        // drag the middle marker: both of its segments follow
        LatLng end = anchor(2);
        // end was read before the drag, so the expected line shows that only anchor 1 moves and
        // both segments touching it are fetched again.
        finger.drag(anchor(1), new LatLng(51.5008, -0.1205));
        MainLooper.idleUntil(() -> line().equals(Arrays.asList(anchor(0), anchor(0), corner(anchor(0), anchor(1)), anchor(1),
                anchor(1), corner(anchor(1), end), end)));
        assertEquals(51.5008, anchor(1).latitude, 1e-4);

        // the middle marker's info window removes it: a walking segment joins its neighbours
        finger.tap(anchor(1));
        // The first tap opens the marker's info window and the second removes the marker; the line
        // falls back to 1 + 3 = 4 points.
        finger.tap(anchor(1));
        assertEquals(2, screen.anchors.size());
        MainLooper.idleUntil(() -> line().equals(Arrays.asList(anchor(0), anchor(0), corner(anchor(0), end), end)));

        // the distance in the chosen units
        assertEquals(String.format("%.2f km", SphericalUtil.computeLength(line()) / 1000),
                ((TextView) screen.mapFragment.getView().findViewById(R.id.create_distance)).getText().toString());

        // clear empties the map, though the segment of a moved marker is still on its way
        List<Runnable> fetches = new ArrayList<>();
        // From here AsyncTask work is collected in fetches instead of being run, so the segment
        // fetch from this drag is still waiting while clear runs.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        finger.drag(end, new LatLng(51.4990, -0.1180));
        screen.getView().findViewById(R.id.create_clear).performClick();
        assertTrue(((List<?>) ReflectionHelpers.getField(screen.mMap, "markers")).isEmpty());
        assertTrue(((List<?>) ReflectionHelpers.getField(screen.mMap, "polylines")).isEmpty());

        // one point is refused; two are saved on the server and on the device
        finger.tap(new LatLng(51.4995, -0.1215));
        save("Short " + token);
        // A route of one anchor is refused with this toast.
        assertEquals("Route save failed: route too short", ShadowToast.getTextOfLatestToast());
        finger.tap(new LatLng(51.5005, -0.1200));
        // the cleared route's segment answers first, and is not drawn on the new route
        fetches.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(anchor(0), anchor(1)), line());
        // Restoring the serial executor lets the new segment's fetch and every later task run
        // normally, so the line reaches 4 points.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        fetches.remove(0).run();
        MainLooper.idleUntil(() -> line().size() == 4);
        save("Route " + token);
        MainLooper.idleUntil(() -> "Route Saved".equals(ShadowToast.getTextOfLatestToast()));

        // Matching the token finds only this test's routes; the refused short route must not be
        // among them, so exactly one is found.
        List<ParseObject> saved = ParseQuery.getQuery("Route").whereContains("name", token).find();
        assertEquals(1, saved.size());
        ParseObject route = saved.get(0);
        assertEquals("Route " + token, route.getString("name"));
        assertEquals(user.getObjectId(), route.getString("creator"));
        assertEquals(anchor(0).latitude, route.getParseGeoPoint("start").getLatitude(), 1e-9);
        // The stored distance must lie within 1 metre of the length of the stored encoded path.
        assertEquals(SphericalUtil.computeLength(PolyUtil.decode(route.getString("encodedPath"))), route.getDouble("distance"), 1);
        // east to the corner, then north: the route file's waypoints turn left there (FindTurns)
        JSONArray waypoints = new JSONObject(new String(route.getParseFile("jsonFile").getData())).getJSONArray("waypoints");
        assertEquals(3, waypoints.length());
        assertEquals("left", waypoints.getJSONObject(1).getString("Turn"));
        assertEquals("Route " + token, new RouteDBHandler(activity).getRoute(route.getObjectId()).name);
        // The local copy is keyed by the server's object id, both in the route database and as a
        // file name; deleting the server route at the end keeps later tests' queries clear.
        assertTrue(activity.getFileStreamPath(route.getObjectId()).exists());
        route.delete();
    }
}
