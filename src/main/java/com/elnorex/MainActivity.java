/*
 * Sets up the two tabs and billing on create, then on a first launch stores the chosen distance
 * unit under the key RGPreferences.load reads and updates isMiles so the running app matches
 * without a reload. Location permission is asked here, and a grant wakes every MapManager waiting
 * for it. MyPurchases resumes billing and runs checkParseSubs on every resume, not only at
 * creation. The options menu builds the search view and starts the other screens.
 */
package com.elnorex;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.parse.ParseUser;
import com.elnorex.create.CreateRouteActivity;
import com.elnorex.create.CreateRouteWebActivity;
import com.elnorex.groups.GroupsFragment;
import com.elnorex.location.LocManager;
import com.elnorex.logbook.LogbookActivity;
import com.elnorex.map.MapManager;
import com.elnorex.other.LoginActivity;
import com.elnorex.purchases.MyPurchases;
import com.elnorex.route.RoutesFragment;
import com.elnorex.run.RunActivity;
import com.elnorex.run.RunManager;
import com.elnorex.utility.TabListener;

/**
 * The launcher: routes and groups as action-bar tabs, the search view and the screens only it opens.
 * The first launch shows the onboarding screen and asks for the distance units.
 */
public class MainActivity extends Activity {
	/** -1 none, 0 unlimited, 1 monthly, 2 yearly, as MyPurchases stores it. */
	public static int subscription = -1;
	/**
	 * True once a distance unit is stored, either from an earlier launch or from the choice dialog
	 * below.
	 */
	public static boolean hasSetUnits;
	public static LocManager mlocService = new LocManager();
	public RoutesFragment routesFragment;
	public GroupsFragment groupsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_routes)
				.setTabListener(new TabListener<>(this, "routes", RoutesFragment.class)));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_groups)
				.setTabListener(new TabListener<>(this, "groups", GroupsFragment.class)));

		MyPurchases.setup(this);
		MyPurchases.getSubscriptionPrefs();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the key's presence matters; until it is set, RGPreferences.load has already used
		// its default "Miles", so isMiles is true.
		hasSetUnits = prefs.contains("distance_units");
		if (!hasSetUnits) {
			startActivity(new Intent(this, onboarding.class));
			final String[] units = getResources().getStringArray(R.array.distance_units);
			// The dialog cannot be cancelled, so it closes only when an entry is picked and
			// stored.
			new AlertDialog.Builder(this).setTitle(R.string.choose_units).setCancelable(false)
					.setItems(units, (dialog, which) -> {
						prefs.edit().putString("distance_units", units[which]).apply();
						// Same rule as RGPreferences.load: only the exact entry "Miles" sets
						// isMiles, and any other entry means kilometres.
						RGPreferences.isMiles = units[which].equals("Miles");
						hasSetUnits = true;
					}).show();
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// The result handler does not check this request code, so any permission result with a
			// first grant wakes the waiting maps.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyPurchases.resumeBilling();
		MyPurchases.checkParseSubs();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The grant array is empty when the request is interrupted, so the length check comes
		// before reading the first element.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			for (MapManager mapManager : MapManager.waitingForPermission) {
				mapManager.onSuccessPermissions();
			}
			// Emptying the queue stops a later grant from waking the same maps again.
			MapManager.waitingForPermission.clear();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// A new Search is built each time the menu is created, bound to the action view of the
		// search item.
		new Search(this, (SearchView) searchItem.getActionView(), searchItem);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_logbook) {
			startActivity(new Intent(this, LogbookActivity.class));
		} else if (id == R.id.action_create_route) {
			startActivity(new Intent(this, CreateRouteActivity.class));
		} else if (id == R.id.action_create_route_web) {
			// the web page needs the user's session, so a logged-out user logs in first
			startActivity(new Intent(this, ParseUser.getCurrentUser() == null ? LoginActivity.class : CreateRouteWebActivity.class));
		} else if (id == R.id.action_free_run) {
			// RunManager is a shared instance, so a free run turns both virtual modes off before
			// RunActivity starts.
			RunManager.getInstance().setVirtualModes(false, false);
			startActivity(new Intent(this, RunActivity.class).putExtra("isFreeRun", true));
		} else if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (id == R.id.action_login) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
