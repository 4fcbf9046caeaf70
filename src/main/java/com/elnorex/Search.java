/*
 * Connects a SearchView to the main activity. Typing searches routes and groups in the activity's
 * fragments; focusing or expanding hides the routes map; closing or collapsing brings back the
 * area routes, the map and all groups. The view is held statically, so hideKeyboard clears focus
 * on the most recently constructed one.
 */
package com.elnorex;

import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Map;

public class Search implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, View.OnFocusChangeListener {

	public ArrayList<Map<String, String>> parseList = null;

	public static boolean inSearchMode;
	private MainActivity activity;
	private static SearchView searchView;
	BottomNavigationView bottomNavigationView;

	public Search(final MainActivity activity, SearchView searchView, MenuItem searchMenuItem) {

		this.activity = activity;
		Search.searchView = searchView;

		// isAlwaysExpanded returns false here, so the menu item collapses to an icon unless a
		// subclass overrides it.
		if (isAlwaysExpanded()) {
			Search.searchView.setIconifiedByDefault(false);
		} else {
			searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		Search.searchView.setOnQueryTextListener(this);
		Search.searchView.setOnQueryTextFocusChangeListener(this);

		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				startSearch();


				if (activity.routesFragment != null) {
					// Expanding runs a route search with this fixed literal rather than with the
					// user's text.
					activity.routesFragment.displayRoutesBySearch("LoremIpsum39");
				}

				return true; // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				closeSearch();
				return true; // Return true to collapse action view
			}
		});
	}

	protected boolean isAlwaysExpanded() {
		return false;
	}


	/**
	 * Returning false leaves the submit to SearchView's default handling.
	 */
	public boolean onQueryTextSubmit(String query) {
		return false;
	}


	public boolean onQueryTextChange(String query) {
		search(query);
		return false;
	}

	
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			startSearch();
		}
	}


	public boolean onClose() {
		closeSearch();
		return false;
	}

	/*
	 * PRIVATE METHODS
	 */

	private void startSearch() {
		if (activity.routesFragment != null) {
			activity.routesFragment.hideMapView();
		}
	}

	private void closeSearch() {
		inSearchMode = false;

		if (activity.routesFragment != null) {
			activity.routesFragment.displayRoutesInArea();
			activity.routesFragment.showMapView();
		}

		if (activity.groupsFragment != null) {
			activity.groupsFragment.getAllGroups();
		}
	}

	private void search(String query) { 
		// Null or empty text is ignored, so clearing the box keeps the previous results until the
		// search is closed.
		if (query !=null && query.length()>0) {
			// inSearchMode is set only for non-empty text.
			inSearchMode = true;

			if (activity.routesFragment != null) {
				activity.routesFragment.displayRoutesBySearch(query);
			}
			if (activity.groupsFragment != null) {
				activity.groupsFragment.displayGroupsBySearch(query);
			}
		}
	}

	public static void hideKeyboard() {
		if (searchView != null) {
			searchView.clearFocus();
		}
	}
}
