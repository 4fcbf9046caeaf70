/*
 * Saves a free run as a route from its stats screen and checks where the route ends up: on the
 * Parse server, in a local file, in the saved-routes list and as markers on the map. Before each
 * test, a user is signed up, location permission is granted, units are set to kilometres,
 * MainActivity is started, a three-point run is stored with SavedRun.save, and StatsActivity is
 * opened for that run's id. Every test goes through the popup helper and waits for the save's
 * toast with MainLooper.idleUntil. Each test that saves deletes its server rows at the end.
 */
package com.elnorex.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnorex.MainActivity;
import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.StatsActivity;
import com.elnorex.TestUser;
import com.elnorex.data.ParseManager;
import com.elnorex.data.RouteDBHandler;
import com.elnorex.other.LoginActivity;
import com.elnorex.run.SavedRun;
import com.elnorex.type.Run;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.PolyUtil;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A free run saved as a route from its stats screen, over the main screen. Against the Parse
 * server of stubs/server (start.sh); each route starts at a random spot, as the database keeps
 * the rows of earlier runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveRouteToParseTest {
    /**
     * nanoTime makes the names of this run's routes unlikely to clash with rows left by earlier
     * runs.
     */
    private final String token = "r" + System.nanoTime();
    /**
     * Latitude falls in [-60, 60) and longitude in [-170, 170). With these ranges, the later
     * points at +0.005° latitude and +0.01° longitude stay valid coordinates.
     */
    private final LatLng start = new LatLng(Math.random() * 120 - 60, Math.random() * 340 - 170);
    private ParseUser user;
    private MainActivity main;
    private StatsActivity stats;

    @Before
    public void openTheStatsOfAFreeRun() throws Exception {
        user = TestUser.signUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes synchronously, so the unit setting is in place before MainActivity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("distance_units", "Kilometers").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The points go north and then east, which is a right turn. The "Turn right" check on the
        // uploaded JSON depends on this.
        Run run = SavedRun.save(main, null, 1250, start, new LatLng(start.latitude + 0.005, start.longitude),
                new LatLng(start.latitude + 0.005, start.longitude + 0.01));
        Intent intent = new Intent(main, StatsActivity.class).putExtra("runId", run.id);
        stats = Robolectric.buildActivity(StatsActivity.class, intent).setup().visible().get();
        // Runs the main-looper work that the activity setup posted, before any test clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the save popup from the stats screen. With a name, it fills in the name and
     * description and presses save; an empty name still presses save. With null, it only opens the
     * popup so the caller can use whatever the popup shows.
     */
    private View popup(String name) {
        stats.findViewById(R.id.saverun_stats).performClick();
        View popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        if (name != null) {
            ((EditText) popup.findViewById(R.id.logbook_route_name)).setText(name);
            ((EditText) popup.findViewById(R.id.logbook_route_description)).setText("Round the block");
            popup.findViewById(R.id.popup_logbook_save).performClick();
        }
        return popup;
    }

    @Test
    public void aFreeRunSavedAsARouteIsOnTheServerNearItsStartAndInTheSavedRoutes() throws Exception {
        popup("Loop " + token);
        // The upload is asynchronous, so the test waits for the success toast before querying the
        // server.
        MainLooper.idleUntil(() -> "Route Saved".equals(ShadowToast.getTextOfLatestToast()));

        ParseObject online = ParseQuery.getQuery("Route").whereEqualTo("name", "Loop " + token).getFirst();
        assertEquals(user.getObjectId(), online.getString("creator"));
        assertEquals("Round the block", online.getString("description"));
        String file = new String(online.getParseFile("jsonFile").getData());
        assertTrue(file.contains("\"Dialogue\":\"Turn right\""));
        // Splitting a file with three track points on "<trkpt " gives four pieces: the text before
        // the first point and one piece after each point.
        assertEquals(4, new String(online.getParseFile("origFile").getData()).split("<trkpt ").length);
        assertEquals(3, PolyUtil.decode(online.getString("encodedPath")).size());
        AtomicReference<List<ParseObject>> near = new AtomicReference<>();
        // A nearby-routes query around the start point must include the new route. The random
        // start keeps routes from earlier runs out of this area.
        ParseManager.getParseGeoPoints(start, near::set);
        MainLooper.idleUntil(() -> near.get() != null);
        assertTrue(near.get().stream().anyMatch(r -> r.getObjectId().equals(online.getObjectId())));

        // The local copy is stored under the server's object id and holds the same JSON as the
        // uploaded jsonFile.
        assertEquals(file, new String(Files.readAllBytes(main.getFileStreamPath(online.getObjectId()).toPath())));
        stats.findViewById(R.id.runstats_close).performClick();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ListView saved = main.findViewById(R.id.list_view);
        // The second tab lists saved routes, and the newest route is the last row.
        assertEquals("Loop " + token, ((Map<?, ?>) saved.getAdapter().getItem(saved.getCount() - 1)).get("name"));
        online.delete();
    }

    @Test
    public void twoRoutesSavedOneAfterTheOtherAreListedAndMarkedOnceEachUnderTheirServerIds() throws Exception {
        // The two saves are not awaited one by one; only the count of two toasts shows that both
        // have finished.
        popup("Loop " + token);
        popup("Lane " + token);
        MainLooper.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        TreeSet<String> online = new TreeSet<>();
        // Every route of this user is deleted before the checks, so a failed assertion still
        // leaves no rows on the server.
        for (ParseObject route : ParseQuery.getQuery("Route").whereEqualTo("creator", user.getObjectId()).find()) {
            online.add(route.getObjectId());
            route.delete();
        }
        ListView list = main.findViewById(R.id.list_view);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(((Map<?, ?>) list.getItemAtPosition(i)).get("name")).endsWith(token)) listed.add(((Map<?, ?>) list.getItemAtPosition(i)).get("id"));
        assertEquals(2, listed.size());
        assertEquals(online, new TreeSet<>(listed));
        int marked = 0;
        // Reads the map's private "markers" list by reflection. Exactly two matching titles means
        // each route was marked once, with no duplicate.
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(main.routesFragment.routesManager.getMapManager().getMap(), "markers"))
            if (marker.getTitle().endsWith(token)) marked++;
        assertEquals(2, marked);
    }

    /** A device without a geocoding backend: the lookup answers null. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutBackend {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = GeocoderWithoutBackend.class)
    public void aRouteIsSavedOnADeviceWhoseGeocoderAnswersNothing() throws Exception {
        popup("Loop " + token);
        MainLooper.idleUntil(() -> "Route Saved".equals(ShadowToast.getTextOfLatestToast()));
        ParseQuery.getQuery("Route").whereEqualTo("name", "Loop " + token).getFirst().delete();
    }

    @Test
    public void anEmptyNameIsRefusedAndWithoutAUserTheLoginIsOffered() throws Exception {
        // An empty name gives a toast and keeps the popup open. After idling, neither the server
        // nor RouteDBHandler holds a route.
        popup("");
        assertEquals("Please add a route name", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ParseQuery.getQuery("Route").whereEqualTo("creator", user.getObjectId()).count());
        assertEquals(0, new RouteDBHandler(main).getRoutesCount());

        // After logout, the same popup offers a login, and its yes button starts LoginActivity.
        ParseUser.logOut();
        popup(null).findViewById(R.id.popup_login_yes).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
