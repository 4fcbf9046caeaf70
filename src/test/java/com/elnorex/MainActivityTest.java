/*
 * Drives the main screen end to end: each test first saves routes (and sometimes groups) on the
 * Parse server around its own random spot, then opens MainActivity through Start.launch, so the
 * server already holds them when the first fix asks for nearby routes. Assertions wait on the main
 * looper until the header or the list shows the expected state, then compare list rows, visible
 * map markers and the screens the activity started. Every object a test saves goes into made and
 * is deleted after that test.
 */
package com.elnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.elnorex.data.RouteDBHandler;
import com.elnorex.map.MapManager;
import com.elnorex.route.RoutesManager;
import com.elnorex.type.Route;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The main screen through MainActivity, as Start opens it, against the Parse server of stubs/server.
 * Routes are named after this run and placed at a random spot, as the database keeps earlier runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own token and spot.
     */
    private final String token = "r" + System.nanoTime();
    /**
     * Latitude falls in [-60, 60) and longitude in [-170, 170), e.g. Math.random() of 0.5 gives 0,
     * 0; adding up to 0.6 degrees north still gives a valid latitude.
     */
    private final LatLng here = new LatLng(Math.random() * 120 - 60, Math.random() * 340 - 170);
    private final List<ParseObject> made = new ArrayList<>();

    @After
    public void deleteWhatWasMade() throws Exception {
        // Runs after failing tests too; a failed delete fails the test.
        for (ParseObject object : made) object.delete();
    }

    /** A route saved the way SaveRouteToParse saves one, starting north degrees of latitude north of here. */
    private ParseObject route(String name, double north) throws Exception {
        // A degree of latitude is about 111 km, so north 0.05 puts the start about 5.6 km from
        // here.
        double lat = here.latitude + north;
        ParseObject route = new ParseObject("Route");
        route.put("name", name);
        route.put("description", "");
        route.put("runtype", "user");
        route.put("active", true);
        // 5230 m is what the rows show as "5.2 km" or, with miles, 5230 / 1.609344 / 1000 = 3.25,
        // shown as "3.2 mi".
        route.put("distance", 5230.0);
        route.put("cost", "free");
        route.put("location", "Riverside");
        route.put("start", new ParseGeoPoint(lat, here.longitude));
        String track = "{\"Lat\":" + lat + ",\"Lon\":" + here.longitude + "}";
        // The route's file holds a two-point track, both points at the start, and no waypoints or
        // POIs.
        route.put("jsonFile", new ParseFile("route.json", ("{\"track\":[" + track + "," + track + "],\"waypoints\":[],\"poi\":[]}").getBytes()));
        // Saving blocks, so the route is on the server before the test launches the activity.
        route.save();
        made.add(route);
        return route;
    }

    /** The list's rows as "name distance unit". */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The adapter's items are maps with the keys name, distance and unit.
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            rows.add(row.get("name") + " " + row.get("distance") + " " + row.get("unit"));
        }
        return rows;
    }

    private static GoogleMap map(MainActivity activity) {
        return activity.routesFragment.routesManager.getMapManager().getMap();
    }

    /** The titles of the markers shown on the map. */
    private static TreeSet<String> markers(MainActivity activity) {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map(activity), "markers"))
            if (marker.isVisible()) titles.add(marker.getTitle());
        return titles;
    }

    /** The next screen the activity opened of that class. */
    private static Intent started(MainActivity activity, Class<?> screen) {
        Intent intent;
        // getNextStartedActivity consumes each intent, so intents for other screens are skipped
        // and lost.
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName())));
        // Fails when no started screen of that class remains.
        assertNotNull(intent);
        return intent;
    }

    private static void header(MainActivity activity, String text) throws InterruptedException {
        TextView header = activity.findViewById(R.id.routes_num);
        // idleUntil fails with an AssertionError when the header never shows the text.
        MainLooper.idleUntil(() -> header.getText().toString().equals(text));
    }

    @Test
    public void firstLaunchShowsOnboardingAndAsksForUnits() throws Exception {
        route("Hill " + token, 0.05);
        // Unit 0 picks miles in the units dialog.
        MainActivity activity = Start.launch(here, 0);
        started(activity, onboarding.class);
        assertEquals("Miles", PreferenceManager.getDefaultSharedPreferences(activity).getString("distance_units", null));
        header(activity, "1 " + activity.getString(R.string.routesFound));
        assertEquals(List.of("Hill " + token + " 3.2 mi"), rows(activity));

        // A second launch finds the units already chosen and opens no onboarding screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void nearbyRoutesAreListedAndMarkedAndMovingTheMapLoadsThoseThere() throws Exception {
        route("Hill " + token, 0.05);
        route("Lake " + token, 0.1);
        // Hill and Lake are about 5.6 and 11 km away, inside the 50 km range; Far, about 67 km
        // away, is not listed.
        route("Far " + token, 0.6);
        MainActivity activity = Start.launch(here, 1);
        header(activity, "2 " + activity.getString(R.string.routesFound));
        assertEquals(new TreeSet<>(List.of("Hill " + token + " 5.2 km", "Lake " + token + " 5.2 km")), new TreeSet<>(rows(activity)));
        assertEquals(new TreeSet<>(List.of("Hill " + token, "Lake " + token)), markers(activity));

        // From here + 0.6, Far is at the centre while Lake (0.5 degrees, about 56 km) and Hill
        // (about 61 km) fall out of range.
        map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(here.latitude + 0.6, here.longitude)));
        header(activity, "1 " + activity.getString(R.string.routesFound));
        assertEquals(List.of("Far " + token + " 5.2 km"), rows(activity));
        assertEquals(new TreeSet<>(List.of("Far " + token)), markers(activity));

        // the user walks on: the map stays where it was moved to
        Location walked = new Location(LocationManager.GPS_PROVIDER);
        walked.setLatitude(here.latitude + 0.001);
        walked.setLongitude(here.longitude);
        walked.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(walked);
        shadowOf(Looper.getMainLooper()).idle();
        // A new fix after the map was moved by hand must not move the camera back.
        assertEquals(here.latitude + 0.6, map(activity).getCameraPosition().target.latitude, 1e-9);

        // the my-location button turns following on, and the map then centres on the user
        assertFalse(MapManager.followLocation);
        if (!ReflectionHelpers.<GoogleMap.OnMyLocationButtonClickListener>getField(map(activity), "myLocationButtonClickListener").onMyLocationButtonClick())
            map(activity).moveCamera(CameraUpdateFactory.newLatLng(here));
        assertTrue(MapManager.followLocation);
    }

    /** Taps the map's view where the stand-in draws the point. */
    private static void tap(MainActivity activity, LatLng at) {
        // The map fragment is a child of the fragment tagged "routes"; MapTouch turns the
        // coordinate into a point on its view.
        View view = activity.getFragmentManager().findFragmentByTag("routes").getChildFragmentManager().findFragmentById(R.id.map).getView();
        new MapTouch(map(activity), view).tap(at);
    }

    @Test
    public void tappingAMarkerSelectsItsRouteAndTappingARowOpensIt() throws Exception {
        // on screen around here at the zoom the first fix sets
        ParseObject hill = route("Hill " + token, 0.002);
        // 0.002 and 0.004 degrees are about 220 and 440 m north, both inside the view at the first
        // fix's zoom.
        ParseObject lake = route("Lake " + token, 0.004);
        MainActivity activity = Start.launch(here, 1);
        header(activity, "2 " + activity.getString(R.string.routesFound));
        ListView list = activity.findViewById(R.id.list_view);

        tap(activity, new LatLng(here.latitude + 0.004, here.longitude));
        assertEquals(lake.getObjectId(), RoutesManager.currentRoute.id);
        int lakeRow = rows(activity).indexOf("Lake " + token + " 5.2 km");
        assertEquals(lakeRow, list.getSelectedItemPosition());
        // the list brings Lake's row into view once; bound again as the user scrolls on, it stays put
        list.getAdapter().getView(lakeRow, null, list);
        // With two rows lakeRow is 0 or 1, so 1 - lakeRow is the other row.
        list.setSelection(1 - lakeRow);
        list.getAdapter().getView(lakeRow, null, list);
        // Binding Lake's row again must not pull the selection back to it.
        assertEquals(1 - lakeRow, list.getSelectedItemPosition());
        // its line, from the route's file on the server
        MainLooper.idleUntil(() -> !ReflectionHelpers.<List<?>>getField(map(activity), "polylines").isEmpty());

        int row = rows(activity).indexOf("Hill " + token + " 5.2 km");
        // A row click opens RouteActivity with the route parcelled under "route".
        shadowOf(list).performItemClick(row);
        Route route = started(activity, RouteActivity.class).getParcelableExtra("route");
        assertEquals(hill.getObjectId(), route.id);
        assertEquals("Hill " + token, route.name);
    }

    @Test
    public void savedRoutesTabListsTheRoutesOnTheDevice() throws Exception {
        route("Hill " + token, 0.05);
        // downloaded earlier, as FileStorage keeps a route on the device
        new RouteDBHandler(RuntimeEnvironment.getApplication()).addRoute(
                new Route("local" + token, "Saved " + token, 3000.0, "Park", "", here.latitude + 1, here.longitude, null, false, ""));
        MainActivity activity = Start.launch(here, 1);
        // the device's routes show until the server's answer replaces them with the nearby ones
        MainLooper.idleUntil(() -> rows(activity).equals(List.of("Hill " + token + " 5.2 km")));

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab 1 lists the routes on the device, read without waiting for the server.
        tabs.getTabAt(1).select();
        assertEquals(List.of("Saved " + token + " 3.0 km"), rows(activity));
        tabs.getTabAt(0).select();
        // Going back to tab 0 shows the nearby routes again.
        MainLooper.idleUntil(() -> rows(activity).equals(List.of("Hill " + token + " 5.2 km")));
    }

    @Test
    public void theSavedTabChosenBeforeLocationIsAllowedListsTheRoutesOnTheDevice() throws Exception {
        new RouteDBHandler(RuntimeEnvironment.getApplication()).addRoute(
                new Route("local" + token, "Saved " + token, 3000.0, "Park", "", here.latitude, here.longitude, null, false, ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These are Start.launch's steps, with the saved tab chosen before the permission result
        // arrives.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("Saved " + token + " 3.0 km"), rows(activity));
        // The zoom button must still get its listener when location is allowed while the saved tab
        // shows.
        assertTrue(activity.findViewById(R.id.zoomRoute_button).hasOnClickListeners());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null when there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void searchListsMatchingRoutesAndGroupsAndClosingRestoresTheArea() throws Exception {
        // The apostrophe in the names checks that a query with a quote still matches.
        route("Hill d'" + token, 0.05);
        route("Lake", 0.1);
        for (String name : List.of("Runners d'" + token, "Walkers")) {
            ParseObject group = new ParseObject("Group");
            group.put("name", name);
            group.put("description", "");
            group.put("start", new ParseGeoPoint(here.latitude, here.longitude));
            group.save();
            made.add(group);
        }
        MainActivity activity = Start.launch(here, 1);
        header(activity, "2 " + activity.getString(R.string.routesFound));
        // Selects the action bar's second tab before the search starts.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.action_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        search.setQuery("d'" + token, false);
        header(activity, "1 " + activity.getString(R.string.routesFound));
        assertEquals(List.of("Hill d'" + token + " 5.2 km"), rows(activity));
        // A weight of 0 collapses the map while search results are listed.
        assertEquals(0f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.map_view).getLayoutParams()).weight, 0);
        // Waits a full second so late server answers land before the groups are counted; only the
        // matching group may remain.
        long settled = System.currentTimeMillis() + 1000; // the late answers of the server, too
        MainLooper.idleUntil(() -> System.currentTimeMillis() > settled);
        ListView groups = activity.findViewById(R.id.group_list_view);
        assertEquals(1, groups.getCount());
        assertEquals("Runners d'" + token, ((Map<?, ?>) groups.getItemAtPosition(0)).get("name"));

        // the action bar's up arrow beside the search view collapses it
        shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).collapseActionView();
        assertEquals(new TreeSet<>(List.of("Hill d'" + token + " 5.2 km", "Lake 5.2 km")), new TreeSet<>(rows(activity)));
        assertEquals(new TreeSet<>(List.of("Hill d'" + token, "Lake")), markers(activity));
        // Closing the search restores the map's weight of 1 and the nearby routes.
        assertEquals(1f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.map_view).getLayoutParams()).weight, 0);
        // Once the search is closed, both groups near here are listed again.
        MainLooper.idleUntil(() -> groups.getCount() > 1);
    }
}
