/*
 * Runs ParseManager's queries against a live Parse server and checks their results. They cover
 * routes by area, by name and by id, groups by text, a group's routes, storing a group locally,
 * paging and counting logbook runs, and the error path when the session has died. Each test signs
 * up a new user. The route helper seeds rows at a known distance north of a random point, and
 * await turns a callback-style query into a blocking call by idling the main looper until the
 * callback has stored a result.
 */
package com.elnorex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.TestUser;
import com.elnorex.groups.GroupActivity;
import com.elnorex.groups.GroupsFragment;
import com.elnorex.gui.GUIManager;
import com.elnorex.logbook.LogbookManager;
import com.elnorex.other.LoginActivity;
import com.elnorex.type.Group;
import com.elnorex.type.Route;
import com.google.android.gms.maps.model.LatLng;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Against the Parse server of stubs/server (start.sh). Rows are named after this run and placed
 * at a random spot, as the database keeps the rows of earlier runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {
    /**
     * Makes this run's names distinct from rows that earlier runs left in the database.
     */
    private final String token = "t" + System.nanoTime();
    /**
     * A random start point keeps the area queries from finding routes that earlier runs seeded.
     */
    private final LatLng here = new LatLng(Math.random() * 120 - 60, Math.random() * 340 - 170);
    private ParseUser user;

    @Before
    public void signUp() throws ParseException {
        // the reset of TestElnoRexApplication: each test has a fresh Parse on its own Application
        assertSame(RuntimeEnvironment.getApplication(), Parse.getApplicationContext());
        user = TestUser.signUp();
    }

    /** A route that starts the given degrees of latitude north of here (0.1 is about 11 km). */
    private ParseObject route(String name, double north, String... groups) throws ParseException {
        // The seeded route has a distance, a start point, a placeholder jsonFile, the given group
        // names (an empty list when none are given) and this user as creator.
        ParseObject route = new ParseObject("Route");
        route.put("name", name);
        route.put("distance", 1000.0);
        route.put("start", new ParseGeoPoint(here.latitude + north, here.longitude));
        route.put("jsonFile", new ParseFile("route.json", "{}".getBytes()));
        route.put("group", Arrays.asList(groups));
        route.put("creator", user.getObjectId());
        route.save();
        return route;
    }

    /**
     * Passes result::set to the query as its callback, then idles until something is stored. A
     * callback that delivered null would not end this wait.
     */
    private static List<ParseObject> await(Consumer<ParseInterface> query) throws InterruptedException {
        AtomicReference<List<ParseObject>> result = new AtomicReference<>();
        query.accept(result::set);
        MainLooper.idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static List<String> ids(List<ParseObject> objects) {
        List<String> ids = new ArrayList<>();
        for (ParseObject o : objects)
            ids.add(o.getObjectId());
        return ids;
    }

    @Test
    public void routesInTheAreaAndRoutesByNameComeNearestFirst() throws Exception {
        // The routes start about 22 km, 11 km and 56 km north of here.
        ParseObject loop = route("Riverside (Loop) " + token, 0.2);
        ParseObject hill = route("Hill run " + token, 0.1);
        ParseObject farLoop = route("Far riverside (loop) " + token, 0.5);

        // The area query returns hill (11 km) before loop (22 km) and leaves out farLoop at about
        // 56 km.
        assertEquals(ids(Arrays.asList(hill, loop)), ids(await(cb -> ParseManager.getParseGeoPoints(here, cb))));
        // "(LOOP) T…" matches both "(Loop)" and "(loop)", so the name search ignores case and
        // takes the parentheses literally. The results come nearest first, and hill, which lacks
        // the text, is not returned.
        assertEquals(ids(Arrays.asList(loop, farLoop)),
                ids(await(cb -> ParseManager.getParseResultsByQuery("(LOOP) " + token.toUpperCase(), here, cb))));
        assertEquals(ids(Arrays.asList(hill)), ids(await(cb -> ParseManager.getParseRouteById(hill.getObjectId(), cb))));
    }

    @Test
    public void groupsAreFoundFollowedAndListTheirRoutes() throws Exception {
        String name = "Runners " + token;
        ParseObject group = new ParseObject("Group");
        group.put("name", name);
        group.put("description", "Sunday club " + token);
        group.put("start", new ParseGeoPoint(here.latitude, here.longitude));
        // Group fields as ParseManager reads them back; officialStatus 1 is checked on the found
        // group.
        group.put("officialStatus", 1);
        group.put("isPublic", true);
        group.save();
        // inGroup lists "Other" and this group. The second route has no group, so only inGroup
        // should come back for the group.
        ParseObject inGroup = route("Group route " + token, 0.1, "Other", name);
        route("No group " + token, 0.1);

        AtomicReference<ArrayList<Group>> groups = new AtomicReference<>();
        // The group's name has no "club", so this upper-case query can only match the description
        // "Sunday club t…", ignoring case.
        ParseManager.getParseGroupsFromQuery("CLUB " + token.toUpperCase(), new GroupsFragment() {
            @Override
            public void displayResults(ArrayList<Group> found, boolean overwrite) {
                // The search results reach the fragment with overwrite false.
                assertFalse(overwrite);
                groups.set(found);
            }
        });
        MainLooper.idleUntil(() -> groups.get() != null);
        assertEquals(1, groups.get().size());
        assertEquals(name, groups.get().get(0).name);
        assertEquals(1, groups.get().get(0).officialStatus);

        AtomicReference<ArrayList<Route>> routes = new AtomicReference<>();
        ParseManager.getParseRoutesForGroup(name, new GroupActivity() {
            @Override
            public void displayRoutes(ArrayList<Route> found) {
                routes.set(found);
            }
        });
        MainLooper.idleUntil(() -> routes.get() != null);
        assertEquals(1, routes.get().size());
        assertEquals(inGroup.getObjectId(), routes.get().get(0).id);

        GroupDBHandler local = new GroupDBHandler(RuntimeEnvironment.getApplication());
        // Fetches the group by name and stores it in the local GroupDBHandler. The test waits
        // until the group is there and then compares its start point.
        ParseManager.addParseGroupFromNameList(name);
        MainLooper.idleUntil(() -> local.getGroup(name) != null);
        assertEquals(here.latitude, local.getGroup(name).start.latitude, 1e-9);
    }

    @Test
    public void logbookRunsOfAUserComeNewestFirstAndTheirCountGoesToLogbookManager() throws Exception {
        // Three runs with start times 1000, 2000 and 3000.
        for (int startTime = 1000; startTime <= 3000; startTime += 1000) {
            ParseObject run = new ParseObject("Run");
            run.put("userId", user.getObjectId());
            run.put("runName", token);
            run.put("startTime", startTime);
            run.save();
        }

        // Two runs come back, newest start time first, and the third run is not in the list.
        List<ParseObject> runs = await(cb -> ParseManager.getParseRunsById(user.getObjectId(), 2, 10, cb));
        assertEquals(2, runs.size());
        assertEquals(3000, runs.get(0).getInt("startTime"));
        assertEquals(2000, runs.get(1).getInt("startTime"));

        Preference progress = new Preference(RuntimeEnvironment.getApplication());
        // The expected summary "downloading 0 of 2 runs" depends on this counter being 0.
        ReflectionHelpers.setStaticField(LogbookManager.class, "syncedRuns", 0); // as addRunData starts
        ParseManager.queryRunsCount(user.getObjectId(), 2);
        // The progress summary is rebuilt on each poll, so the wait ends once the count has
        // reached LogbookManager.
        MainLooper.idleUntil(() -> {
            LogbookManager.addRunDataProgress(progress);
            return "downloading 0 of 2 runs".equals(String.valueOf(progress.getSummary()));
        });
    }

    @Test
    public void aRouteQueryWithADeadSessionOffersToLogInAgain() throws Exception {
        // A bare activity with a routes_num header stands in for the routes screen, and it is
        // placed into GUIManager's static fields by reflection.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout view = new FrameLayout(activity);
        TextView header = new TextView(activity);
        header.setId(R.id.routes_num);
        view.addView(header);
        // what GUIManager.setup keeps of the routes screen
        ReflectionHelpers.setStaticField(GUIManager.class, "view", view);
        ReflectionHelpers.setStaticField(GUIManager.class, "activity", activity);
        // end the session on the server behind the SDK's back
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "elnorex");
        logout.setRequestProperty("X-Parse-Client-Key", "elnorex-client");
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        assertEquals(200, logout.getResponseCode());

        // The query must fail, so its callback must never run.
        ParseManager.getParseGeoPoints(here, objects -> {
            throw new AssertionError("no routes expected");
        });
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The failure sets the serverError text in the header and shows a dialog whose message
        // starts with Parse error 209.
        assertTrue(header.getText().toString().contains(activity.getString(R.string.serverError)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Error:209 Invalid session token"));

        // The positive answer logs the user out and starts LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idleUntil(() -> ParseUser.getCurrentUser() == null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Clears the static view so it no longer points at this test's screen after the test.
        ReflectionHelpers.setStaticField(GUIManager.class, "view", null);
    }
}
