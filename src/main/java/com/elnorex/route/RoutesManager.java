/*
 * Keeps the routes list and the map markers in step for two route sets, the area set and the
 * search set, and tracks which pair is currently on screen. Routes come from the local
 * RouteDBHandler and from Parse queries. addRoutesToDisplay rebuilds a RouteDisplay plus list rows
 * for one set, and updateDisplayedRoutes makes that pair current and reselects the current route.
 * Selecting a route leads to displayRouteOnMap, which loads its points from a stored file or its
 * URL and draws it. The static activity, currentRoute and lastInstance are shared across
 * instances, and the static file helpers rely on a constructor having set activity.
 */
package com.elnorex.route;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;
import com.elnorex.MainActivity;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.Search;
import com.elnorex.data.FileStorage;
import com.elnorex.data.FileStorageInterface;
import com.elnorex.data.ParseInterface;
import com.elnorex.data.ParseManager;
import com.elnorex.data.RouteDBHandler;
import com.elnorex.groups.GroupsFragment;
import com.elnorex.gui.GUIManager;
import com.elnorex.map.MapManager;
import com.elnorex.map.RoutesMapManager;
import com.elnorex.type.Route;
import com.elnorex.type.RouteDisplay;
import com.elnorex.utility.Distance;
import com.elnorex.utility.DistanceFormatter;
import com.elnorex.utility.MyMath;
import com.elnorex.utility.RouteParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoutesManager {
	/**
	 * List rows for the area set, built by addRoutesToDisplay for any type other than 1 and
	 * appended to in place by addUploadedRouteToDisplay.
	 */
	public ArrayList<Map<String, String>> routesListArea = new ArrayList<Map<String, String>>();
	public ArrayList<Map<String, String>> routesListSearch = new ArrayList<Map<String, String>>();
	/**
	 * The rows last handed to the ListView; often the same object as routesListArea or
	 * routesListSearch, so edits made through it change that list too.
	 */
	public ArrayList<Map<String, String>> routesListCurrent = new ArrayList<Map<String, String>>();
	
	public RouteDisplay allDisplayRoutes = new RouteDisplay();
	public RouteDisplay searchDisplayRoutes = new RouteDisplay();
	/**
	 * The display pair currently shown; list positions and markers for selection and removal are
	 * looked up here.
	 */
	public RouteDisplay currentDisplayRoutes = new RouteDisplay();
	/**
	 * Routes flagged isUser in the local database, plus routes added by getMyRoutes and uploads;
	 * merged into every non-search display.
	 */
	private ArrayList<Route> userRoutes = new ArrayList<Route>();
	
	/**
	 * Set by every constructor and read by the static helpers, so the last constructed manager's
	 * activity wins.
	 */
	public static Activity activity;
	public View view;
	private RoutesMapManager mapManager;
	
	/**
	 * Returned by getInstance; null until a manager has been constructed.
	 */
	private static RoutesManager lastInstance;

	/**
	 * The selected route, static so it survives a rebuilt display; reselectRoute and changeRoute
	 * compare against it.
	 */
	public static Route currentRoute;
	public String routeFile = null;
	
	protected RoutesManager(Activity activity, View view, RoutesMapManager mapManager) {
		RoutesManager.activity = activity;
		this.view = view;
		this.mapManager = mapManager;
		lastInstance = this;
	}
	
	/**
	 * Reloads every local route, rebuilds userRoutes from the isUser flag, then shows all of them
	 * as the area set with downloaded markers.
	 */
	protected void getDownloadedRoutes() {
		System.out.println("Get Downloaded Routes");
		ArrayList<Route>allRoutes = new RouteDBHandler(activity).getAllRoutes(null);
		userRoutes = new ArrayList<Route>();
		for(int i = 0; i < allRoutes.size(); i++) {
			if(allRoutes.get(i).isUser) {
				userRoutes.add(allRoutes.get(i));
			}
		}
		// Clears the area rows now, so if addRoutesToDisplay has to defer because units are not
		// set, the area list stays empty until the retry runs.
		routesListArea = new ArrayList<Map<String, String>>();
		addRoutesToDisplay(allRoutes, true, 0);
	}

	protected void displayNearbyRoutes() {
		ArrayList<Route>allRoutes = new RouteDBHandler(activity).getAllRoutes(null);
		routesListArea = new ArrayList<Map<String, String>>();
		addRoutesToDisplay(allRoutes, true, 0);
	}
	
	/**
	 * Appends the user's Parse routes that carry a jsonFile to userRoutes without clearing it,
	 * shows them, then rebuilds the area set from local routes. That second build re-adds the user
	 * routes through the userRoutes merge loop.
	 */
	protected void getMyRoutes() {
		removeAllRoutes(searchDisplayRoutes);
		ParseManager.getMyRoutes(new ParseInterface() {
			@Override
			public void onComplete(List<ParseObject> parseObjectList) {
				for(ParseObject p : parseObjectList) {
					if(p.has("jsonFile")) {
						Route route = new Route(p);
						userRoutes.add(route);
					}
				}
				addRoutesToDisplay(userRoutes, true, 0);
				
				ArrayList<Route>allRoutes = new RouteDBHandler(activity).getAllRoutes(null);
				routesListArea = new ArrayList<Map<String, String>>();
				
				System.out.println("Get Downloaded Routes" + allRoutes.size());
				addRoutesToDisplay(allRoutes, true, 0);
			}
		});
	}
	
	protected void displayRouteOnMap(Route route, Marker marker) {
		currentRoute = route;
		if(marker != null || route != null) {
			mapManager.changeCurrentMarker(marker, route, currentDisplayRoutes);
		}
		// A downloaded route's points come from storage. The callback cancels any points task
		// still running from an earlier selection before it parses this route.
		if(route.isDownloaded) {
			FileStorage fileStorage = new FileStorage(activity);
			fileStorage.getFile(route, new FileStorageInterface() {
				@Override
				public void onComplete(Route route, String file) {
					if(RouteParser.getPointsTask != null) {
						RouteParser.getPointsTask.cancel(true);
					}
					
					routeFile = file;
					RouteParser parser = new RouteParser(mapManager);
					// With no stored file, falls back to fetching the points from the route's URL.
					if(routeFile == null && route.url != null) {
						parser.getPointsFromURL(route, route.url);
					}
					route.coords = (ArrayList) parser.getPointsFromFile(routeFile);
					route.points = MyMath.coordListToPointList(route.coords);
					
					mapManager.displayRoute(route);
				}
			});
		} else {
			// For a route not downloaded, only a URL fetch is started here; nothing is drawn
			// directly in this branch.
			RouteParser parser = new RouteParser(mapManager);
			if(route.url != null) {
				parser.getPointsFromURL(route, route.url);
			}
		}
    }
	
	/**
	 * Parses and draws only when the route is the current one, and redraws bounds only if
	 * setupBounds is set. Polyline colour and marker icon are refreshed for any route.
	 * currentRoute must be non-null here.
	 */
	protected void setupRouteFromFile(String file, Route route, boolean setupBounds) {
		if(route.id.equals(currentRoute.id)) {
			routeFile= file;
			RouteParser parser = new RouteParser(mapManager);
			currentRoute.coords = (ArrayList) parser.getPointsFromFile(routeFile);
			currentRoute.points = MyMath.coordListToPointList(currentRoute.coords);
			if(setupBounds) {
				mapManager.displayRoute(currentRoute);
			}
		}
		setPolylineColor(route);
		setMarkerIcon(route);
	}
	
	/**
	 * Holds the pending retry created while units are unset; static, so it is shared by all
	 * instances.
	 */
	static Runnable addParseToDisplay;
	/**
	 * A type of 1 builds the search set; any other value builds the area set. A route already
	 * shown in the old set keeps its previous isDownloaded value. For example, a route shown as
	 * downloaded that now arrives from Parse with downloaded false still gets a downloaded marker.
	 */
	public void addRoutesToDisplay(final ArrayList<Route> routes, final boolean downloaded, final int type) {
		System.out.println("Add Routes to Display");
		if(MainActivity.hasSetUnits) {
			if(addParseToDisplay != null) {
				addParseToDisplay = null;
			}
			
			RouteDisplay oldDisplayRoutes;
			if(type == 1) {
				oldDisplayRoutes = searchDisplayRoutes;
				// The old markers go first, but the old display is still consulted below for each
				// route's earlier download state.
				mapManager.removeAllMarkers(searchDisplayRoutes);
			} else {
				oldDisplayRoutes = allDisplayRoutes;
				mapManager.removeAllMarkers(allDisplayRoutes);
			}
			
			RouteDisplay newDisplayRoutes = new RouteDisplay();
			ArrayList<Map<String, String>> listToDisplay = new ArrayList<Map<String, String>>();
			
			for(Route route : routes) {
				if(!oldDisplayRoutes.doesRouteIDExist(route.id)) {
					newDisplayRoutes.addToDisplay(route, mapManager.addMarker(route, downloaded), GUIManager.addToList(route, listToDisplay), route.id);
				} else {
					route.isDownloaded = oldDisplayRoutes.getRoute(route.id).isDownloaded;
					newDisplayRoutes.addToDisplay(route, mapManager.addMarker(route, route.isDownloaded), GUIManager.addToList(route, listToDisplay), route.id);
				}
			}
			System.out.println("List " + listToDisplay.size());
			// Only the area set re-adds user routes missing from the incoming list, as downloaded,
			// so they stay visible after a nearby query.
			if(type != 1) {
				for(Route route : userRoutes) {
					if(!newDisplayRoutes.doesRouteIDExist(route.id)) {
						newDisplayRoutes.addToDisplay(route, mapManager.addMarker(route, true), GUIManager.addToList(route, listToDisplay), route.id);
					}
				}
			}
			
			if(type == 1) {
				searchDisplayRoutes = newDisplayRoutes;
				routesListSearch = listToDisplay;
			} else {
				allDisplayRoutes = newDisplayRoutes;
				routesListArea = listToDisplay;
			}
			
			System.out.println("List2 " + listToDisplay.size());
			
			// Whichever set was just built becomes the current display.
			updateDisplayedRoutes(listToDisplay, newDisplayRoutes);
		} else {
			// Units are not set yet, try again in a second
			addParseToDisplay = new Runnable() {
				@Override
				public void run() {
					addRoutesToDisplay(routes, downloaded, type);
				}
			};
			new Handler().postDelayed(addParseToDisplay, 1000);
		}
	}
	
	/**
	 * Makes the given rows and display current, lists them through GUIManager, then reselects
	 * currentRoute if it is in the new display.
	 */
	private void updateDisplayedRoutes(ArrayList<Map<String, String>> newListCurrent, RouteDisplay newDisplayRoutes) {
		((ListView) view.findViewById(R.id.list_view)).setVisibility(View.VISIBLE);
		routesListCurrent = newListCurrent;
		currentDisplayRoutes = newDisplayRoutes;
		ListView listView = GUIManager.displayResults(routesListCurrent, view, ((MainActivity)activity).routesFragment);
		
		reselectRoute(listView);
	}
	
	public void addUploadedRouteToDisplay(Route route) {
		// The same object as routesListArea, so the row is appended to the area list in place.
		ArrayList<Map<String, String>> listToDisplay = routesListArea;
		
		allDisplayRoutes.addToDisplay(route, mapManager.addMarker(route, true), GUIManager.addToList(route, listToDisplay), route.id);
		
		updateDisplayedRoutes(listToDisplay, allDisplayRoutes);

		currentDisplayRoutes = allDisplayRoutes;
		routesListCurrent = routesListArea;
		// The route joins userRoutes so later area rebuilds keep it.
		userRoutes.add(route);
	}
	
	public void removeRouteFromDisplay(Route route) {
		Marker marker = allDisplayRoutes.getMarker(route.id);
		// The list position is read before removal, while the route is still registered.
		allDisplayRoutes.removeFromDisplay(marker, allDisplayRoutes.getListPosition(route.id), route.id);
		// The route's own row, which need not be the last: rows may have been appended after it,
		// or the area list rebuilt, since addUploadedRouteToDisplay appended it.
		for(Map<String, String> row : routesListArea) {
			if(route.id.equals(row.get("id"))) {
				routesListArea.remove(row);
				break;
			}
		}
		if(marker != null) mapManager.removeMarker(marker);
		userRoutes.remove(route);
	}
	
	public void removeDeletedRouteFromDisplay(Route route) {
		Marker marker = currentDisplayRoutes.getMarker(route.id);
		int listPosition = currentDisplayRoutes.getListPosition(route.id);
		// Skips the list removal when the route is not on display (-1) or the stored position is
		// past the end of the current list; a route not on display has no marker either.
		if(listPosition >= 0 && listPosition < routesListCurrent.size()) {
			routesListCurrent.remove(listPosition);
			currentDisplayRoutes.removeFromDisplay(marker, currentDisplayRoutes.getListPosition(route.id), route.id);
		}
		userRoutes.remove(route);
		if(marker != null) mapManager.removeMarker(marker);
		// Redraws the list and reselects the current route against the trimmed display.
		refreshList();
	}
	
	public static void deleteRouteFile(Route route) {
		// Deletes the file named by the route id from the activity's private files.
		activity.deleteFile(route.id);
	}
	
	public static void checkRouteFile(Route route) {
		// The file named by the route id in the app's private files, where deleteRouteFile looks.
		File file = activity.getFileStreamPath(route.id);
		if(file.exists()) {
			route.isDownloaded = true;
		} else {
			route.isDownloaded = false;
		}
	}
	
	/**
	 * Redraws from the current rows and display without rebuilding them.
	 */
	public void refreshList() {
		updateDisplayedRoutes(routesListCurrent, currentDisplayRoutes);
	}
	
	private void reselectRoute(ListView listView) {
		if(currentRoute != null) {
			int position = currentDisplayRoutes.getListPosition(currentRoute.id);
			if(position >= 0) {
				GUIManager.selectItem(listView, position, currentRoute);
				// This reloads and redraws the route's points, not just the list highlight.
				displayRouteOnMap(currentRoute, currentDisplayRoutes.getMarker(currentRoute.id));
			} else {
				GUIManager.unselectItem();
			}
		}
	}
	
	/**
	 * "search" hides the area markers and shows an empty list. Any other value leaves search mode
	 * and hides the search markers. It redisplays the area set only when no new area query was
	 * started; otherwise the list stays empty until the Parse callback fills it.
	 */
	public void switchDisplayType(String type) {
		System.out.println("Switch display type");
		unselectCurrentRoute();
		if(type.equals("search")) {
			mapManager.hideAllMarkers(allDisplayRoutes);
			updateDisplayedRoutes(new ArrayList<Map<String,String>>(), new RouteDisplay());
		} else {
			mapManager.hideAllMarkers(searchDisplayRoutes);
			updateDisplayedRoutes(new ArrayList<Map<String,String>>(), new RouteDisplay());
			Search.inSearchMode = false;
			if(!checkForRoutesInArea(null)) {
				//Show/Hide Individual Routes
				showAllRoutes(allDisplayRoutes);
				updateDisplayedRoutes(routesListArea, allDisplayRoutes);
			}
		}
		mapManager.setMarkersToRegular(currentDisplayRoutes);
	}
	
	/**
	 * A null position means the map's current camera. It returns true whenever the target is at
	 * least 25000 from lastSearchLocation by Distance's measure, even in search mode, where no
	 * query is sent. lastSearchLocation moves at once, before results arrive, so later nearby
	 * moves under the threshold return false.
	 */
	public boolean checkForRoutesInArea(CameraPosition position) {
		if(position == null) {
			position = mapManager.getMap().getCameraPosition();
		}
		System.out.println("get routes area");
		if(Distance.getDistanceBetweenCoords(MapManager.lastSearchLocation, position.target) >= 25000) {
			if(!Search.inSearchMode) {
				ParseManager.getParseGeoPoints(position.target, new ParseInterface() {
					@Override
					public void onComplete(List<ParseObject> parseObjectList) {
						displayRoutesFromParseResults(parseObjectList);
					}
				});
				MapManager.lastSearchLocation = position.target;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Results are dropped in search mode; otherwise routes with a jsonFile replace the area set as
	 * not-downloaded markers and are passed to the groups list.
	 */
	public void displayRoutesFromParseResults(List<ParseObject> parseObjectList) {
		if(!Search.inSearchMode) {
			ArrayList<Route> allRoutes = new ArrayList<Route>();
			for(ParseObject p : parseObjectList) {
				if(p.has("jsonFile")) {
					Route route = new Route(p);
					allRoutes.add(route);
				}
			}
			addRoutesToDisplay(allRoutes, false, 0);
			GroupsFragment.setAllGroupsStatic(allRoutes);
		}
	}

	public void removeAllRoutes(RouteDisplay displayType) {
		unselectCurrentRoute();
		mapManager.removeAllMarkers(displayType);
	}
	
	private void showAllRoutes(RouteDisplay displayType) {
		// Clearing currentRoute first means the following list update reselects nothing.
		currentRoute = null;
		showRouteView();
		mapManager.showAllMarkers(displayType);
		GUIManager.changeActionBar(false, activity);
	}

	private void showRouteView() {
		unselectCurrentRoute();
		LinearLayout linear = (LinearLayout) view.findViewById(R.id.full_list_view);
		linear.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The marker to unselect is looked up in the search set in search mode, otherwise in the area
	 * set.
	 */
	public void unselectCurrentRoute() {
		mapManager.removeLastPolyline();
		if(Search.inSearchMode) {
			mapManager.unselectLastMarker(searchDisplayRoutes);
		} else {
			mapManager.unselectLastMarker(allDisplayRoutes);
		}
		GUIManager.unselectItem();
	}
	
	/**
	 * Rewrites each current row's distance in place for the new unit setting. The stored value
	 * must stay a plain number string, because the next switch parses it back with
	 * Double.parseDouble.
	 */
	public void redrawRoutesWithNewUnits() {
		for(Map<String, String> map : routesListCurrent) {
			if(RGPreferences.isMiles) {
				map.put("distance", ""
						+ DistanceFormatter.formatDistanceSmall(Double.parseDouble(map.get("distance")) * 1000));
			} else {
				map.put("distance",
						""
								+ DistanceFormatter
										.formatDistanceSmall(DistanceFormatter.imperialToMetric(Double.parseDouble(map
												.get("distance"))) * 1000));
			}
			map.put("unit", DistanceFormatter.getUnitSuffix());
		}

		updateDisplayedRoutes(routesListCurrent, currentDisplayRoutes);
	}

	/**
	 * Local matches are shown first as the search set. The Parse query runs only for more than two
	 * characters: "abc" queries, "ab" does not.
	 */
	public void displayRoutesBySearch(String query) {
		removeAllRoutes(searchDisplayRoutes);
		searchDisplayRoutes = new RouteDisplay();
		routesListSearch = new ArrayList<Map<String, String>>();
		
		ArrayList<Route> allResults = new RouteDBHandler(activity).getAllRoutes(query);
		System.out.println("ROUTES: " + allResults.size());
		
		GUIManager.changeRoutesFoundFeedback(true, true, allResults.size(), 0, "");
		switchDisplayType("search");
		addRoutesToDisplay(allResults, true, 1);
			
		if(query.length() > 2) {
			ParseManager.getParseResultsByQuery(query, getMapManager().getMap().getCameraPosition().target, new ParseInterface() {
				@Override
				public void onComplete(List<ParseObject> parseObjectList) {
					if(Search.inSearchMode) {
						ArrayList<Route> allRoutes = new ArrayList<Route>();
						for(ParseObject p : parseObjectList) {
							if(p.has("jsonFile")) {
								Route route = new Route(p);
								allRoutes.add(route);
							}
						}
						if(allRoutes.size() > 0) {
							// Switching again unselects and clears the list. addRoutesToDisplay
							// then replaces the local results with the remote ones, keeping
							// download state for ids already found locally.
							switchDisplayType("search");
							addRoutesToDisplay(allRoutes, false, 1);
							GroupsFragment.setAllGroupsStatic(allRoutes);
						} else {
							GUIManager.changeRoutesFoundFeedback(true, false, allRoutes.size(), 0, "");
						}
					} else {
						// The search was left before results arrived; -1 is passed as the found
						// count.
						GUIManager.changeRoutesFoundFeedback(true, false, -1, 0, "");
					}
				}
			});
		}
	}
	
	/**
	 * Acts only when a route is given and no route is current or its id field differs from the
	 * current one; selects its row, then draws it.
	 */
	public void changeRoute(Route route, Marker marker) {
		System.out.println("Change Route");
		if(route != null && (currentRoute == null || route.id != currentRoute.id)) {
			unselectCurrentRoute();
			currentRoute = route;
			GUIManager.selectItem((ListView) view.findViewById(R.id.list_view), currentDisplayRoutes.getListPosition(route.id), route);
			displayRouteOnMap(route, marker);
		}
	}
	
	public void setPolylineColor(Route route) {
		mapManager.changePolylineColor(route);
	}
	
	public void setMarkerIcon(Route route) {
		mapManager.changeMarkerIcon(route);
	}

	/**
	 * The most recently constructed manager, not necessarily one tied to the visible activity.
	 */
	public static RoutesManager getInstance() {
		return lastInstance;
	}
	
	public MapManager getMapManager() {
		return mapManager;
	}
}
