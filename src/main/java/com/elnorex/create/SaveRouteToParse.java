/*
 * Turns a recorded run into a saved route once the user presses the save button. With no current
 * Parse user the popup offers a login; otherwise it reads a name, description and active flag.
 * `save` simplifies the coordinates and builds JSON and GPX bytes plus an encoded path from the
 * simplified points. It writes the JSON locally under a timestamp id and adds the route to the
 * database and display, then uploads the JSON file and then the Route object. After the object
 * saves, the local file, display entry and database row move from the timestamp id to the Parse
 * object id.
 */
package com.elnorex.create;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.elnorex.R;
import com.elnorex.data.RouteDBHandler;
import com.elnorex.other.LoginActivity;
import com.elnorex.route.RoutesManager;
import com.elnorex.type.PointF;
import com.elnorex.type.Route;
import com.elnorex.type.Run;
import com.elnorex.utility.Distance;
import com.elnorex.utility.MyMath;
import com.elnorex.utility.RDP;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class SaveRouteToParse {
	
	/**
	 * Shared by both popup variants and read by their button listeners; each `setupPopup` call
	 * replaces it, so the buttons dismiss whichever popup was shown last.
	 */
	private static PopupWindow window;
	
	/**
	 * Only shows the button and registers the listener; the popup is built at click time and sees
	 * whatever the `coords` list holds then.
	 */
	public static void setup(Activity activity, Button saverun, Run run, ArrayList<LatLng> coords, GoogleMap mapView) {
		saverun.setVisibility(View.VISIBLE); //Displays Save Button
		saverun.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
                System.out.println("saverun ");

                System.out.println("saverun " + coords);
				
				setupPopup(activity, run, coords, mapView);
			}
		});
	}
	
	/**
	 * Does nothing if the root view is null; the popup is focusable and sized to the whole
	 * activity view, and its layout depends on whether a Parse user is logged in.
	 */
	public static void setupPopup(final Activity activity, final Run run, final ArrayList<LatLng> coords, final GoogleMap mapView) { //setup Popup Window
		View activityView = activity.getWindow().getDecorView().getRootView();  
		if(activityView != null) {
			LayoutInflater activityLayoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			
			if(ParseUser.getCurrentUser() == null) { //User is not logged in
				ViewGroup activityViewGroup = (ViewGroup)activity.findViewById(R.layout.activity_logbook_run); 
				final View activityPopupView = activityLayoutInflater.inflate(R.layout.popup_login, activityViewGroup);  
				window = new PopupWindow(activityPopupView,activityView.getWidth(), activityView.getHeight(), true);  
				window.setBackgroundDrawable(new BitmapDrawable());
				window.showAtLocation(activityView, Gravity.CENTER, 0, 0);  
				
				EditText routeName = (EditText) activityPopupView.findViewById(R.id.logbook_route_name);
				
				Button cancelButton = (Button)activityPopupView.findViewById(R.id.popup_login_cancel); 
				cancelButton.setOnClickListener(new View.OnClickListener() {  
							public void onClick(View v) {
								window.dismiss();  
							}  
				});
				
				Button loginButton = (Button)activityPopupView.findViewById(R.id.popup_login_yes); 
				loginButton.setOnClickListener(new View.OnClickListener() {  
							public void onClick(View v) {
								// The save popup is dismissed once login is requested, so after
								// logging in the user must press save again to reach the save
								// form.
								Intent i = new Intent(v.getContext(), LoginActivity.class);	//send to login page
								v.getContext().startActivity(i);
								window.dismiss();  
							}  
				});
				
			} else { //User is logged in, show the save route popup
				ViewGroup activityViewGroup = (ViewGroup)activity.findViewById(R.layout.activity_logbook_run); 
				final View activityPopupView = activityLayoutInflater.inflate(R.layout.popup_saverun, 
						activityViewGroup);  
				window = new PopupWindow(activityPopupView,activityView.getWidth(), activityView.getHeight(), true);  
				window.setBackgroundDrawable(new BitmapDrawable());
				window.showAtLocation(activityView, Gravity.CENTER, 0, 0);  
				
				EditText routeName = (EditText) activityPopupView.findViewById(R.id.logbook_route_name);
				
				Button cancelButton = (Button)activityPopupView.findViewById(R.id.popup_logbook_cancel); //Cancel Button  
				cancelButton.setOnClickListener(new View.OnClickListener() {  
							public void onClick(View v) {
								window.dismiss();  
							}  
				});
				
				Button saveRouteButton = (Button)activityPopupView.findViewById(R.id.popup_logbook_save); //Save Route Button
				saveRouteButton.setOnClickListener(new View.OnClickListener() {  
							public void onClick(View v) {
								// save reads the name, description and active toggle from this
								// popup view, so it runs before the window is dismissed. Without a
								// name the popup stays open for one.
								save(activity, activityPopupView, mapView, coords, run);
								if (routeName.getText().length() > 0)
									window.dismiss();  
							}  
				});
			}
		}
	}
	
	
	//save function
	public static void save(final Activity activity, final View saveRunView, GoogleMap mapView, ArrayList<LatLng> coords, Run run) {
		System.out.println("Save to Parse");

		// Fewer than two points are rejected before any simplification or indexing into the
		// distance array.
		if(coords.size()>1) {
			// The simplified lat/lng array feeds the distance, start point, JSON track, waypoints
			// and encoded path, and is the GPX fallback when the run has no recorded coordinates.
			PointF[] polyPoints = RDP.simplify(MyMath.coordListToPointList(coords), 2.0);
			LatLng[] polyPointsLatLng = MyMath.pointArrayToCoordArray(polyPoints);
			Double[] actualDistance = Distance.getDistancesArray(polyPointsLatLng);
			// The last entry of the distance array becomes the route's total distance, and the
			// first simplified point becomes its start.
			final Route route = createRoute(activity, saveRunView, actualDistance[actualDistance.length - 1], polyPointsLatLng[0]);
			
			final byte[] jsonFileData =  setupJSONFile(route, run, polyPoints, polyPointsLatLng, actualDistance, mapView);//converts the data to JSON format
			
			final byte[] gpxFileData = setupGPXFile(run, polyPointsLatLng);
			
			final String routePath = PolyUtil.encode(Arrays.asList(polyPointsLatLng));
			
			// Every run of characters outside letters, digits, dot and underscore is dropped, so
			// "Park Loop #2" becomes "ParkLoop2.json".
			final ParseFile file = new ParseFile(route.name.replaceAll("[^a-zA-Z0-9\\._]+", "") + ".json", jsonFileData);
			final ParseFile gpxfile = new ParseFile(route.name.replaceAll("[^a-zA-Z0-9\\._]+", "") + ".gpx", gpxFileData);

			// With an empty name nothing is saved locally or remotely, and the popup stays open
			// because of the same length check after `save` returns.
			if (route.name.length() == 0) {
				Toast.makeText(activity, "Please add a route name", Toast.LENGTH_SHORT).show();
			} else {
				// The local copy is written before any upload, so it exists even if the cloud save
				// later fails.
				saveToLocal(activity, jsonFileData, route);
				// The Route object is built only after its JSON file has uploaded; a failure here
				// ends the chain with a toast and leaves only the local copy under the timestamp
				// id.
				file.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if(e == null) {
							final ParseObject routeObject = setupParseFields(activity, file, gpxfile, route, routePath);
							
							saveToParse(activity, routeObject, route);
						}else {
							Toast.makeText(activity, "Route unable to save to cloud", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			
		}else {
			Toast.makeText(activity, "Route save failed: route too short", Toast.LENGTH_SHORT).show();
		}
	}
	
	// create the route without cloudfile information
	private static Route createRoute(Activity activity, View saveRunView, Double actualDistance, LatLng routeStart) {
		// These ids exist in the `popup_saverun` layout, so `saveRunView` must be that inflated
		// popup.
		EditText routeName = (EditText) saveRunView.findViewById(R.id.logbook_route_name);
		EditText routeDescription = (EditText) saveRunView.findViewById(R.id.logbook_route_description);
		ToggleButton activeToggle = (ToggleButton) saveRunView.findViewById(R.id.logbook_route_active_toggle);
		
		String name = routeName.getText().toString();
		
		if (!(name.length() > 0)) {
			name="";
		}
		
		Route route = new Route();
		// Temporary id from the current time in milliseconds; it names the local file and database
		// row until `saveToParse` replaces it with the Parse object id.
		route.id = "" + System.currentTimeMillis();
		route.name = name;
		route.description = routeDescription.getText().toString();
		route.distance = actualDistance;
		route.start = routeStart;
		route.active = activeToggle.isChecked();
		
		route.isDownloaded = true;
		route.isUser = true;
		
		// Relies on a logged-in user, which `setupPopup` checks before offering this save path.
		route.creator = ParseUser.getCurrentUser().getObjectId();
		
		//location
		Geocoder gcd = new Geocoder(activity);
		Address address = null;
		try {
			// Reverse-geocodes the start point for at most one address; the location becomes the
			// locality plus any sub-locality in parentheses, such as "Springfield (Downtown)", and
			// is left unset here if there is no locality or the lookup throws.
			List<Address> addresses = gcd.getFromLocation(
					route.start.latitude, route.start.longitude, 1);
			address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
			if (address != null && address.getLocality() != null) {
				route.location = address.getLocality();
				// append the sub-locality when available
				if (address.getSubLocality() != null)
					route.location += " (" + address.getSubLocality() + ")";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return route;
	}
	//parse JSON
	@SuppressWarnings("unchecked")
	private static byte[] setupJSONFile(Route route, Run run, PointF[] polyPoints, LatLng[] polyPointsLatLng, Double[] actualDistance, GoogleMap mapView) {
		// create the json file
		JSONObject runObject = new JSONObject();
		
		// The poi list stays empty but the key is still written; the top-level json-simple object
		// is a `HashMap`, so its keys have no fixed order, while the `LinkedHashMap` entries keep
		// insertion order.
		LinkedList<LinkedHashMap<String, Object>> poilist = new LinkedList<LinkedHashMap<String, Object>>();
		runObject.put("poi", poilist);
		
		// initialise the list
		LinkedList<LinkedHashMap<String, Object>> tracklist = new LinkedList<LinkedHashMap<String, Object>>();
		
		
		// add the track to the json
		for (int i = 0; i < polyPointsLatLng.length; i++) {
			LinkedHashMap<String, Object> latLon = new LinkedHashMap<>();
			// Each track point is written with Lon before Lat.
			latLon.put("Lon", polyPointsLatLng[i].longitude);
			latLon.put("Lat", polyPointsLatLng[i].latitude);
			tracklist.add(latLon);
		}
		
		
		runObject.put("track", tracklist);
		
		// Turn waypoints are computed from the simplified points in both forms together with their
		// distance array.
		runObject.put("waypoints", new FindTurns().findTurns(30.0, 40.0, polyPoints, polyPointsLatLng, actualDistance, mapView));
		
		LinkedHashMap<String, Object> metaObject = new LinkedHashMap<>();
		metaObject.put("name", route.name);
		metaObject.put("description", route.description);
		metaObject.put("runtype", "user");
		metaObject.put("active", route.active);
		metaObject.put("cost", "free");
		metaObject.put("tags", "{}");
		metaObject.put("routeAltered", true);
		metaObject.put("distance", route.distance);
		// Elevation comes from the run itself rather than from the simplified track.
		metaObject.put("elevation", run.elevation);
		runObject.put("meta", metaObject);
		
		// Encoded with the platform default charset, which is UTF-8 on Android.
		return runObject.toJSONString().getBytes();
	}
	
	private static boolean saveToLocal(Activity activity, byte[] jsonFileData, Route route) {
		try {
			// The file is named by the temporary id in app-private storage; the database and
			// display are updated only after the write succeeds, and any I/O failure returns false
			// with neither updated.
			FileOutputStream fos = activity.openFileOutput(route.id, Context.MODE_PRIVATE);
			try {
				fos.write(jsonFileData);
			} finally {
				// Closing in `finally` releases the stream even when the write throws.
				fos.close();
			}
			
			new RouteDBHandler(activity).addRoute(route);
			RoutesManager.getInstance().addUploadedRouteToDisplay(route);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private static void saveToParse(final Activity activity, final ParseObject routeObject, final Route route) {
		routeObject.saveInBackground(new SaveCallback() { //save route to Parse
			@Override
			public void done(ParseException e) {
				if (e == null) {
					final Route newRoute = route;
					final String oldId = route.id;
					// Taken off the display while it still has the id it is shown under.
					RoutesManager.getInstance().removeRouteFromDisplay(route);
					// `newRoute` is the same object as `route`, so this changes `route.id` too;
					// `oldId` keeps the timestamp for the file rename and database lookup.
					newRoute.id = routeObject.getObjectId();
					
					System.out.println("Change Name");
					// Moves the private JSON file from the timestamp name to the object-id name so
					// that it matches the route's new id.
					activity.getFileStreamPath(oldId).renameTo(activity.getFileStreamPath(newRoute.id));
					
					RoutesManager.getInstance().addUploadedRouteToDisplay(newRoute);
					
					// The row is found by the old id and rewritten from the route, which now
					// carries the Parse object id.
					new RouteDBHandler(activity).updateRoute(route, oldId);
					
					//Toast
					Toast.makeText(activity, "Route Saved", Toast.LENGTH_SHORT).show();
				} else {
					// On failure the local file, database row and display entry keep the timestamp
					// id.
					System.out.println(e);
					Toast.makeText(activity, "Route unable to save to cloud", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private static ParseObject setupParseFields(Activity activity, ParseFile file,
			ParseFile gpxfile, Route route, String routePath) {

		//new Route object
		final ParseObject routeObject = new ParseObject("Route");
		routeObject.put("name", route.name);
		routeObject.put("description", route.description);
		routeObject.put("runtype", "user");
		routeObject.put("active", route.active);
		routeObject.put("distance", route.distance);
		routeObject.put("cost", "free");
		
		// The icons field is an array holding a single string entry.
		JSONArray array = new JSONArray();
		array.put("ea");
		routeObject.put("icons", array);
		
		// run specific
		routeObject.put("location", route.location);
		// The start point is stored as a `ParseGeoPoint` so the server sees it as a location.
		routeObject.put("start", new ParseGeoPoint(route.start.latitude, route.start.longitude));
		//Store JSON File
		routeObject.put("jsonFile", file);
		
		routeObject.put("encodedPath", routePath);
		
		// set permissions
		final ParseACL acl = new ParseACL();
		// Both branches grant public read and Admin-role write; only a logged-in user is also
		// recorded as creator and given personal read and write access.
		if(ParseUser.getCurrentUser() != null) { //if logged in, also record the creator and give them access
			routeObject.put("creator", ParseUser.getCurrentUser().getObjectId());
			
			acl.setRoleWriteAccess("Admin", true);
			acl.setPublicReadAccess(true);
			
			acl.setReadAccess(ParseUser.getCurrentUser(), true);
			
			acl.setWriteAccess(ParseUser.getCurrentUser(), true);
		}
		else { //User not logged in
			acl.setRoleWriteAccess("Admin", true);
			acl.setPublicReadAccess(true);
		}
		routeObject.setACL(acl);
		
		routeObject.put("origFile", gpxfile);
	
		return routeObject;
	}
	
	/**
	 * Prefers the run's recorded points with time and elevation, reading `timeAtLocation` and
	 * `elevations` at the same index as `coords`, so those lists must be at least as long; when
	 * the run has no points, the simplified track is written without time or elevation.
	 */
	private static byte[] setupGPXFile(Run run, LatLng[] polyPointsLatLng) {
		String gpxSeg = "";
		// Has no milliseconds field; together with UTC and the appended "Z", time 0 is written as
		// "1970-01-01T00:00:00Z".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// times are written with a "Z" suffix, so format them in UTC
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		if (run.coords.size() > 0) {
			for (int i = 0; i < run.coords.size(); i++) {
				gpxSeg += "<trkpt lat=" +"\""+ run.coords.get(i).latitude + "\" "+"lon=" +"\""+ run.coords.get(i).longitude + "\">"
				+ "<time>" + sdf.format(new Date(run.timeAtLocation.get(i).longValue())) + "Z" + "</time>" 
				+ "<ele>" + run.elevations.get(i) + "</ele>" + "</trkpt>\n";
			}
		}else {
			for (int i = 0; i < polyPointsLatLng.length; i++) {
				gpxSeg += "<trkpt lat=" +"\""+ polyPointsLatLng[i].latitude + "\" "+"lon=" +"\""+ polyPointsLatLng[i].longitude + "\">"
				+ "</trkpt>\n";
			}
		}
		
		// All points go into one `trk` with a single `trkseg` in a GPX 1.1 document.
		String gpxString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>"+
				"<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"ElnoRex Android\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
				" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">"+"<trk>\n" + 
				 "<name>ElnoRex GPX</name><trkseg>\n" + gpxSeg +"</trkseg></trk>"+"</gpx>";
		
		// The XML header declares UTF-8, which matches the default charset that `getBytes` uses on
		// Android.
		return gpxString.getBytes();
	}
}
