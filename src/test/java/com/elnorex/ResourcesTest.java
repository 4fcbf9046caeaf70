/*
 * Inflates the app's layouts, menus and preference screen under a context themed with the platform
 * action bar style, so resource errors surface without starting the screens that use them. Layouts
 * are inflated with no parent. Both menus go into one PopupMenu's menu. The preferences XML is
 * added to an otherwise empty PreferenceActivity.
 */
package com.elnorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Theme attributes in every layout and menu here are resolved against this wrapper's theme.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.AppTheme_PlatformActionBar);

    // Layouts with a MapFragment <fragment> (activity_route, activity_run, activity_stats,
    // fragment_create_route, fragment_logbook_run, fragment_main) need an activity: the tests of
    // their screens inflate them.
    @Test
    public void layoutsInflate() {
        int[] layouts = {R.layout.activity_create_route, R.layout.activity_create_route_web,
                R.layout.activity_group, R.layout.activity_live, R.layout.activity_logbook,
                R.layout.activity_logbook_run, R.layout.activity_login, R.layout.activity_main,
                R.layout.activity_onboarding, R.layout.fragment_groups, R.layout.group_list_item,
                R.layout.logbook_list_item, R.layout.popup_login, R.layout.popup_saverun,
                R.layout.popup_strava, R.layout.popup_virtual_submit, R.layout.purchase,
                R.layout.route_list_item};
        for (int layout : layouts) {
            assertNotNull(LayoutInflater.from(context).inflate(layout, null));
        }
        // The popup is inflated a second time only to read its gender spinner: 4 entries, with
        // "Select" as the first and selected one.
        Spinner gender = LayoutInflater.from(context).inflate(R.layout.popup_virtual_submit, null)
                .findViewById(R.id.virtual_gender);
        assertEquals("Select", gender.getSelectedItem().toString());
        assertEquals(4, gender.getCount());
    }

    @Test
    public void menusInflate() {
        // The PopupMenu, with no anchor, is used only for its empty Menu; both menu files are
        // inflated into it.
        Menu menu = new PopupMenu(context, null).getMenu();
        new android.view.MenuInflater(context).inflate(R.menu.main, menu);
        // The search item must build its action view as a SearchView.
        assertTrue(menu.findItem(R.id.action_search).getActionView() instanceof SearchView);
        new android.view.MenuInflater(context).inflate(R.menu.run, menu);
        assertNotNull(menu.findItem(R.id.action_live).getIcon());
    }

    /**
     * An empty PreferenceActivity, so the preferences XML can be added to an activity the runner
     * has set up.
     */
    public static class Prefs extends PreferenceActivity {
    }

    @SuppressWarnings("deprecation")
    @Test
    public void listPreferencesShowTheirEntries() {
        PreferenceActivity activity = Robolectric.buildActivity(Prefs.class).setup().get();
        activity.addPreferencesFromResource(R.xml.preferences);
        ListPreference units = (ListPreference) activity.findPreference("distance_units");
        assertArrayEquals(new CharSequence[] {"Miles", "Kilometers"}, units.getEntries());
        assertEquals("Miles", units.getValue());
        ListPreference height = (ListPreference) activity.findPreference("height_options");
        for (CharSequence value : height.getEntryValues()) {
            // Every height value must end in " - " and a three-digit centimetre number, the same
            // form as "6ft 0in - 183cm" in the preferences test.
            assertTrue(value.toString().matches(".* - \\d{3}cm"));
        }
        assertEquals("5ft 7in - 170cm", height.getValue());
    }
}
