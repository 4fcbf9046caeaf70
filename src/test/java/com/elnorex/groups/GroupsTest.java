/*
 * Drives MainActivity's groups tab and a group's page against a live Parse server. The seed helper
 * saves objects built from alternating key/value pairs and records them so @After can delete them.
 * The names, row and following helpers read the group list by position. The first test covers
 * listing, icon loading on a recycled row, following and unfollowing, the "My Groups" filter and
 * search. The second test opens a group page from an intent that has gone through a Parcel, then
 * checks its fields, its routes, opening a route and the follow button.
 */
package com.elnorex.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.elnorex.MainActivity;
import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.RouteActivity;
import com.elnorex.data.GroupDBHandler;
import com.elnorex.type.Route;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The groups tab of MainActivity and a group's page, against the Parse server of stubs/server.
 * Groups are named after this run; the test deletes what it seeded.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * nanoTime makes this run's group and route names unique, and the search test uses it as a
     * query.
     */
    private final String token = "g" + System.nanoTime();
    private final List<ParseObject> seeded = new ArrayList<>();

    /**
     * Fields alternate key then value, so ("name", club, "isPublic", true) makes two puts. An odd
     * count fails at fields[i + 1], and a key that is not a String fails the cast.
     */
    private ParseObject seed(String className, Object... fields) throws ParseException {
        ParseObject object = new ParseObject(className);
        for (int i = 0; i < fields.length; i += 2) object.put((String) fields[i], fields[i + 1]);
        object.save();
        seeded.add(object);
        return object;
    }

    @After
    public void deleteSeeded() throws ParseException {
        // Deletes in seeding order. If one delete throws, the rows after it stay on the server.
        for (ParseObject object : seeded) object.delete();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
        return names;
    }

    /** Opens MainActivity's groups tab; its list. */
    private static ListView groupsTab(MainActivity main) {
        // Idling lets the tab's fragment transaction run, so the fragment has a view before its
        // list is read.
        main.getActionBar().getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return main.groupsFragment.getView().findViewById(R.id.group_list_view);
    }

    /** The row of the named group, scrolled into view; null while it is not listed. */
    private static View row(ListView list, String name) {
        // Children exist only for visible rows, so the row is scrolled to and laid out first. For
        // example, position 12 with first visible position 9 is child 3.
        int position = names(list).indexOf(name);
        if (position < 0) return null;
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static boolean following(ListView list, String name) {
        // Following is read from the unfollow button's visibility. This throws if the group is not
        // listed, because row returns null.
        return row(list, name).findViewById(R.id.unfollow_btn).getVisibility() == View.VISIBLE;
    }

    @Test
    public void groupsTabListsSearchesFollowsAndOpensAGroup() throws Exception {
        // A drawable from the project is uploaded, and its URL becomes the group's icon.
        ParseFile icon = new ParseFile("icon.png", Files.readAllBytes(Paths.get("src/main/res/drawable/marker_route_start.png")));
        icon.save();
        String club = "Club " + token, park = "Park " + token;
        seed("Group", "name", club, "description", "Sunday run " + token, "iconURL", icon.getUrl(),
                "start", new ParseGeoPoint(51.5, -0.1), "isPublic", true);
        seed("Group", "name", park, "description", "Trail", "start", new ParseGeoPoint(51.6, -0.2), "isPublic", true);
        GroupDBHandler followed = new GroupDBHandler(RuntimeEnvironment.getApplication());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = groupsTab(main);
        MainLooper.idleUntil(() -> names(list).contains(park));

        // the server's groups, with their icons
        assertEquals("Sunday run " + token, ((TextView) row(list, club).findViewById(R.id.group_list_desc)).getText().toString());
        // The icon arrives through an asynchronous download, so the test waits until the row's
        // image is a bitmap.
        MainLooper.idleUntil(() -> ((ImageView) row(list, club).findViewById(R.id.group_list_icon)).getDrawable() instanceof BitmapDrawable);
        assertFalse(following(list, club));

        // a row rebound to a group without an icon keeps the default one when its earlier download ends
        List<Runnable> downloads = new ArrayList<>();
        // AsyncTask work is collected instead of run. Binding club's row starts its icon download,
        // and the same view is then rebound to park, which has no icon.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        View recycled = main.groupsFragment.adapter.getView(names(list).indexOf(club), null, list);
        main.groupsFragment.adapter.getView(names(list).indexOf(park), recycled, list);
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        // The serial executor is restored, then the held downloads are run and their results
        // delivered. The recycled row must not take the club's bitmap.
        downloads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((ImageView) recycled.findViewById(R.id.group_list_icon)).getDrawable() instanceof BitmapDrawable);

        // follow from the list: stored locally, the list comes back with the group followed
        row(list, club).findViewById(R.id.follow_btn).performClick();
        MainLooper.idleUntil(() -> followed.getGroup(club) != null);
        // Moves the looper clock forward so the delayed list refresh after a follow can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ListView refreshed = main.groupsFragment.getView().findViewById(R.id.group_list_view);
        // The refresh replaces the fragment's view without adding a back-stack entry.
        assertNotSame(list, refreshed);
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount()); // back leaves the screen
        MainLooper.idleUntil(() -> names(refreshed).contains(park));
        assertTrue(following(refreshed, club));
        assertFalse(following(refreshed, park));

        // "My Groups": the followed ones only
        TabLayout tabs = main.groupsFragment.getView().findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        // The second inner tab shows only followed groups, which here is just club.
        assertEquals(List.of(club), names(refreshed));
        tabs.getTabAt(0).select();
        MainLooper.idleUntil(() -> names(refreshed).contains(park));

        // search: one letter looks in the local database only, more letters ask the server too
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // The local database holds only followed groups, so a one-letter query shows club alone.
        searchView.setQuery("S", false);
        assertEquals(List.of(club), names(refreshed));
        // The full token is long enough to query the server as well, so park shows up too.
        searchView.setQuery(token, false);
        MainLooper.idleUntil(() -> names(refreshed).contains(park));
        assertEquals(List.of(club, park), names(refreshed));

        // closing the search lists every group again; unfollow from that list
        search.collapseActionView();
        MainLooper.idleUntil(() -> names(refreshed).contains(park));
        row(refreshed, club).findViewById(R.id.unfollow_btn).performClick();
        // Unfollowing removes the group locally at once, before any idling.
        assertNull(followed.getGroup(club));
        shadowOf(Looper.getMainLooper()).idle();
        // The view is replaced again, so the list is looked up afresh.
        ListView all = main.groupsFragment.getView().findViewById(R.id.group_list_view);
        MainLooper.idleUntil(() -> names(all).contains(club));
        assertFalse(following(all, club));
    }

    @Test
    public void aGroupsPageShowsItsFieldsItsRoutesNewestFirstAndFollows() throws Exception {
        ParseFile banner = new ParseFile("banner.png", Files.readAllBytes(Paths.get("src/main/res/drawable/marker_route_start.png")));
        banner.save();
        String club = "Club " + token;
        // officialStatus 1 and a website should make both the official badge and the website line
        // visible on the page.
        seed("Group", "name", club, "description", "Sunday run", "imageURL", banner.getUrl(), "website", "https://club.example",
                "officialStatus", 1, "start", new ParseGeoPoint(51.5, -0.1), "isPublic", true);
        ParseFile json = new ParseFile("route.json", "{}".getBytes());
        String[] routes = {"Older " + token, "Other " + token, "Newer " + token};
        for (String name : routes) {
            seed("Route", "name", name, "distance", 5000.0, "start", new ParseGeoPoint(51.5, -0.1), "jsonFile", json,
                    "group", List.of(name.startsWith("Other") ? "Other" : club));
            // updatedAt is compared to the second, so this pause gives each route a distinct
            // updatedAt for ordering newest first.
            Thread.sleep(1100); // updatedAt is compared to the second
        }

        // the row of the groups tab builds the intent, which reaches the page through a Parcel
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = groupsTab(main);
        MainLooper.idleUntil(() -> names(list).contains(club));
        // The click's intent is written to a Parcel and read back, so the page sees only extras
        // that survive parcelling.
        list.performItemClick(row(list, club), names(list).indexOf(club), 0);
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GroupActivity page = Robolectric.buildActivity(GroupActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().visible().get();

        assertEquals(club, text(page, R.id.group_name));
        assertEquals("Sunday run", text(page, R.id.group_description));
        assertEquals("https://club.example", text(page, R.id.group_website));
        assertEquals(View.VISIBLE, page.findViewById(R.id.group_website).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.group_official).getVisibility());
        MainLooper.idleUntil(() -> ((ImageView) page.findViewById(R.id.group_banner)).getDrawable() instanceof BitmapDrawable);

        ListView routeList = page.findViewById(R.id.group_routes_list);
        // The page lists the club's two routes, Newer before Older.
        MainLooper.idleUntil(() -> routeList.getCount() == 2);
        assertEquals(routes[2], ((Map<?, ?>) routeList.getItemAtPosition(0)).get("name"));
        assertEquals(routes[0], ((Map<?, ?>) routeList.getItemAtPosition(1)).get("name"));
        // Clicking the first row starts RouteActivity with the Newer route as its "route" extra.
        routeList.performItemClick(routeList.getAdapter().getView(0, null, routeList), 0, 0);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(routes[2], ((Route) open.getParcelableExtra("route")).name);

        GroupDBHandler followed = new GroupDBHandler(page);
        Button follow = page.findViewById(R.id.group_follow_btn);
        // Following changes the button text, stores the group locally with its website and sets
        // GroupsFragment.refresh. A second click undoes the follow.
        follow.performClick();
        assertEquals(page.getString(R.string.group_unfollow), follow.getText().toString());
        assertEquals("https://club.example", followed.getGroup(club).website);
        assertTrue(GroupsFragment.refresh);
        follow.performClick();
        assertEquals(page.getString(R.string.group_follow), follow.getText().toString());
        assertNull(followed.getGroup(club));
    }

    /**
     * Reads a text view of the group page as a string.
     */
    private static String text(GroupActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
