/*
 * Drives the routes screen: it inflates the layout, adds a nearby and a saved tab, and builds a
 * RoutesManager inside the callback that RoutesMapManager calls with the map. Since routesManager
 * is set only in that callback, several methods check it for null before delegating to it. onStart
 * reads static flags, refresh (copied from RouteActivity.guiChanges) and shouldRedrawRoutes, to
 * decide whether to rebuild the manager or redraw routes with new units. The callback also wires
 * map and marker listeners and the GUI manager, and starts the location service when it is not
 * running. onAttach must run first, because the callback uses mActivity.
 */
package com.elnorex.route;

import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.RouteActivity;
import com.elnorex.Search;
import com.elnorex.gui.GUIManager;
import com.elnorex.location.LocManager;
import com.elnorex.map.MapListener;
import com.elnorex.map.MapManager;
import com.elnorex.map.MarkersListener;
import com.elnorex.map.RoutesMapManager;
import com.elnorex.type.Route;
import com.elnorex.utility.MapLoader;

public class RoutesFragment extends Fragment {
	/**
	 * Null until the RoutesMapManager callback runs, and replaced each time that callback builds a
	 * new manager.
	 */
	public RoutesManager routesManager;
	private MainActivity mActivity;
	/**
	 * Set to true at the end of the map callback and never reset here.
	 */
	public boolean routesIsSetup = false;
	View rootView;
	/**
	 * Static, so it is shared by all instances; onStart consumes it and clears it after redrawing.
	 */
	public static boolean shouldRedrawRoutes = false;
	public static boolean refresh = false;

	TabLayout tabLayout;
	
	public RoutesFragment(){
	}

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the main layout for this fragment
	    rootView = inflater.inflate(R.layout.fragment_main, container, false);

		// Maps are initialised with the application context before the map fragment in the
		// inflated layout is used.
		MapsInitializer.initialize(FacebookSdk.getApplicationContext());
        System.out.println("setup map loader");
        MapLoader mapLoader = new MapLoader(rootView);

		Log.d("settingsRefreshBug: ","redraw?? "+shouldRedrawRoutes);


		tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
		// Tab order matters: the listener tells the tabs apart only by position, 0 for nearby and
		// 1 for saved.
		tabLayout.addTab(tabLayout.newTab().setText(R.string.routes_nearby));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.saved_routes));

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if(tab.getPosition()==1){
					//saved
					setupInitialRoutes();
					// Before the map is ready there is no manager yet; its setup lists the saved routes.
					if (routesManager != null) routesManager.refreshList();
				}
				if(tab.getPosition()==0){
					//nearby
					setupRouteManager();
					// If the callback started by setupRouteManager has not run yet, this hands
					// LocManager the map manager of the existing routesManager.
					if (routesManager != null) LocManager.setMapManager(routesManager.getMapManager());
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

	    return rootView;
	  }

	@Override
	public void onStart() {


		// Both refresh and RouteActivity.guiChanges are cleared after the rebuild, so one change
		// in RouteActivity triggers one rebuild. The first start builds the manager below.
		refresh = RouteActivity.guiChanges;
		Log.d("settingsRefreshBug: ","onStart? "+shouldRedrawRoutes);
		// This only rebuilds an existing manager; the first start builds one at the null check
		// further down.
		if(refresh && routesManager != null){
			// Selecting tab 0 can also fire onTabSelected, which runs its own nearby setup.
			tabLayout.getTabAt(0).select();
			setupRouteManager();
			LocManager.setMapManager(routesManager.getMapManager());
			refresh = false;
			RouteActivity.guiChanges = false;
		}

		// Needs a manager to redraw; the flag stays set until one exists.
		if (shouldRedrawRoutes && routesManager!=null) {
			routesManager.redrawRoutesWithNewUnits();
			shouldRedrawRoutes = false;
		}

		if(routesManager==null){
			setupRouteManager();
		}else {
			LocManager.setMapManager(routesManager.getMapManager());
		}




		super.onStart();
	}

	public void setupRouteManager(){
		// The map is looked up in the child fragment manager by the R.id.map id from the inflated
		// layout.
		MapFragment map = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		RoutesFragment thisFragment = this;
		new RoutesMapManager(map, (MapManager mapManager) -> {
			// mActivity comes from onAttach, so the fragment must already be attached when this
			// callback runs.
			routesManager = new RoutesManager(mActivity, rootView, (RoutesMapManager) mapManager);

			MapListener mapListener = new MapListener(mapManager.getMap(), thisFragment);
			MarkersListener markersListener = new MarkersListener(mapManager.getMap(), thisFragment);

			GUIManager.setup(rootView, thisFragment);

			// Initial routes load only after units have been set on MainActivity.
			if (MainActivity.hasSetUnits) {
				setupInitialRoutes();
			}

			boolean gpsServiceRunning = false;
			//Check if the location service is running, if not start it
			ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every running service, and a service counts as the
			// location service when its class name equals LocManager's.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
				if (LocManager.class.getName().equals(service.service.getClassName())) {
					gpsServiceRunning = true;
					break;
				}
			}
			//start service if not running
			if(!gpsServiceRunning){
				// A LocManager is constructed only when no running service matched.
				new LocManager(mActivity, mapManager);
			}

			routesIsSetup = true;
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item first calls MapLoader.update(0), then falls through to the default
		// handling.
		MapLoader.update(0);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast requires the host to be a MainActivity, and the fragment registers itself on
		// it.
		mActivity = (MainActivity)activity;
		mActivity.routesFragment = this;
	}

	public void setupInitialRoutes(){
		if (routesManager != null){
			// After the downloaded routes load, the static addParseToDisplay hook runs if one is
			// set.
			routesManager.getDownloadedRoutes();
			if (RoutesManager.addParseToDisplay!=null){
				RoutesManager.addParseToDisplay.run();
			}
		}

	}

	public void displayRoutesInArea(){
		if (routesManager != null) {
			System.out.println("Display Routes in area");
			routesManager.switchDisplayType("area");
		}else{
			setupRouteManager();
			// One retry after a second; if the manager is still null by then, nothing is
			// displayed.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (routesManager != null) {
						routesManager.switchDisplayType("area");
					}
				}
			}, 1000);
		}
	}

	public void displayRoutesBySearch(String query){
		if (routesManager != null) {
			routesManager.displayRoutesBySearch(query);
		}
	}

	public void setupRouteFromFile(String filePath, Route route, boolean shouldChangeRoute) {
		routesManager.setupRouteFromFile(filePath, route, shouldChangeRoute);
	}

	public boolean checkForRoutesInArea(CameraPosition position){
		return routesManager.checkForRoutesInArea(position);
	}

	public void changeRoute(String routeID) {
		if (routeID != null) {
			// Route and marker are both looked up by the same id in the current display set; a
			// null id does nothing.
			Route route = routesManager.currentDisplayRoutes.getRoute(routeID);
			Marker marker = routesManager.currentDisplayRoutes.getMarker(routeID);
			changeRoute(route, marker);
		}
	}
	
	public void changeRoute(Marker marker) {
		// Markers that are not part of the current display set are ignored.
		if (routesManager.currentDisplayRoutes.doesMarkerExist(marker)){
			Route route = routesManager.currentDisplayRoutes.getRoute(marker);
			changeRoute(route, marker);
		}
	}

	private void changeRoute(Route route, Marker marker) {
		// The keyboard is hidden and the map restored to full weight before the manager switches
		// route.
		Search.hideKeyboard();
		showMapView();
		routesManager.changeRoute(route, marker);
	}

	public void launchRouteActivity() {
		System.out.println("LAUNCH ROUTE ACTIVITY");

		Intent routeActivity = new Intent(mActivity, RouteActivity.class);
		// Prefers the copy held in the search results, then the saved routes.
		Route passedRoute = getCurrentRoute(false);
		// A current route that neither the search nor the saved routes hold is passed as it is.
		if (passedRoute == null) passedRoute = RoutesManager.currentRoute;
		
		routeActivity.putExtra("route", passedRoute);
		System.out.println("LAUNCH ROUTE ACTIVITY "+passedRoute.name);
		mActivity.startActivity(routeActivity);
	}

	public void hideMapView(){
		changMapView(0);
	}

	public void showMapView(){
		changMapView(1f);
	}

	/**
	 * The map's height is 0 and its share comes from the weight, so ratio 0 collapses it and ratio
	 * 1 gives it its full share of the LinearLayout.
	 */
	private void changMapView(float ratio){
		FrameLayout mapView = (FrameLayout) rootView.findViewById(R.id.map_view);
		LinearLayout.LayoutParams iconsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		iconsParams.weight = ratio;
		mapView.setLayoutParams(iconsParams);
	}

	public Route getCurrentRoute(boolean shouldPulseRoute) {
		// Calling this also takes the app out of search mode.
		Search.inSearchMode = false;
		//look through search display routes to see if it can find it.
		Route route = routesManager.searchDisplayRoutes.getRoute(RoutesManager.currentRoute.id);
		if (route != null){
			return route;
		}
		//if current route isn't in search display check user saved routes
		else{
			route = routesManager.allDisplayRoutes.getRoute(RoutesManager.currentRoute.id);
			if (route != null){
				return route;
			}
		}
		// Null means neither list holds a route with the current id.
		return null;
	}

}
