package com.elnorex.utility;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnorex.map.MapFromFile;
import com.elnorex.map.MapManager;
import com.elnorex.type.POI;
import com.elnorex.type.Route;
import com.elnorex.type.Waypoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteParser {
	private MapManager mapManager = null;

    /**
     * This is static, so one fetch is shared by all RouteParser instances, and starting a new one
     * cancels the last.
     */
    public static getPointsFromURLTask getPointsTask;

	public RouteParser () { }
	
	public RouteParser(MapManager map) {
		mapManager = map;
	}

	
	
	/**
	 * parse the JSON waypoint file and then obtain the waypoints and information
	 */
	public ArrayList<Waypoint> getWaypointsFromFile(String response, ArrayList<POI> allPOIs,String routeName) {
		// On a JSONException, parsing stops and the waypoints read so far are returned. A null
		// response gives an empty list.
		ArrayList<Waypoint> output = new ArrayList<Waypoint>();
		
		if (response != null) {	
			try {
				JSONObject jObject = new JSONObject(response);
				JSONArray trackParent = jObject.getJSONArray("waypoints");
				
				// Looping through all waypoints
				for (int i = 0; i < trackParent.length(); i++) {
					JSONObject c = trackParent.getJSONObject(i);
					
					Double wLat		 = Double.parseDouble(c.getString("wLat"));
					Double wLon		 = Double.parseDouble(c.getString("wLon"));
					LatLng position = new LatLng(wLat, wLon);
					double dist		 = c.getDouble("dist");
					String type		 = c.getString("type");
					int trackIndex	 = c.getInt("trackIndex");
					POI Poi = null;
					
					// Poi is linked only when it is given as an integer. The first POI with that
					// pid wins; otherwise it stays null.
					if (c.has("Poi") && c.get("Poi") instanceof Integer ) {
						final int pid = c.getInt("Poi");

						if (allPOIs != null) {
							for (int j=0; j<allPOIs.size(); j++) {
								if (pid == allPOIs.get(j).pid) {
									Poi = allPOIs.get(j);
									break;
								}
							}
						}
					}
					
					Waypoint w = new Waypoint(dist, position, type, trackIndex, Poi);
					
					if (c.has("Turn")) 		 w.Turn			 = c.getString("Turn");
					if (c.has("Street1"))	 w.Street1		 = c.getString("Street1");
					if (c.has("Street2"))	 w.Street2		 = c.getString("Street2");
					// continue may be a boolean or an integer, where any non-zero value means
					// true.
					if (c.has("continue")) 	{
						if (c.get("continue") instanceof Integer) 
							w.isContinue = c.getInt("continue") == 0 ? false : true;
						else
							w.isContinue = c.getBoolean("continue");
					}
					if (c.has("Dialogue"))	 w.Dialogue		 = c.getString("Dialogue");
					if (c.has("heading")) 	 w.heading = c.getDouble("heading");
					if (c.has("angle")) 	 w.angle = c.getDouble("angle");					
					
					output.add(w);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return output;
	}
	
	
	
	
	/**
	 * parse the JSON waypoint file and then obtain the POIs and information
	 */
	public ArrayList<POI> getPOIsFromFile(String response) {
		// Same partial-result rule as for waypoints: a JSONException stops the loop and keeps the
		// POIs already added.
		ArrayList<POI> output = new ArrayList<POI>();
		
		if (response != null) {	
			try {
				JSONObject jObject = new JSONObject(response);
				JSONArray trackParent = jObject.getJSONArray("poi");
				
				// Looping through all POIs
				for (int i = 0; i < trackParent.length(); i++) {
					JSONObject c = trackParent.getJSONObject(i);
					Double wLat		 = Double.parseDouble(c.getString("wLat"));
					Double wLon		 = Double.parseDouble(c.getString("wLon"));
					LatLng position = new LatLng(wLat, wLon);
					int   pid		 = c.getInt("pid");
					String name		 = c.getString("Poiname");
					
					POI p = new POI(position, pid, name);

					if (c.has("pType")) 		p.pType			 = c.getString("pType");
					if (c.has("Address"))		p.Address		 = c.getString("Address");
					if (c.has("Description"))	p.Description	 = c.getString("Description");
					if (c.has("occurrence"))	p.occurrence	 = c.getString("occurrence");
					
					output.add(p);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return output;
	}
	
	
	
	
	/** 
	 * Fetches the track from the URL on a background task
	 * @param url is the URL to get information from
	 */
	public void getPointsFromURL(Route rt, String url) {
        //Cancel previous if one exists
        if (getPointsTask != null) {
            // Cancelling happens even if no new fetch starts, so an invalid call still stops the
            // one running.
            getPointsTask.cancel(true);
        }

        if (rt != null && url.contains("http")) {
            // Async task to make the call on another thread
            getPointsTask = new getPointsFromURLTask(rt);
            getPointsTask.execute(new String[] { url });
        }
	}
	
	
	
	
	/**
	 * This task needs a RouteParser built with a MapManager, because onPreExecute dereferences
	 * mapManager.
	 */
	public class getPointsFromURLTask extends AsyncTask<String, Void, ArrayList<LatLng>> {						
		Route route = null;
		MapFromFile pointMapper;
		
        @Override
        protected void onPreExecute() {
        	// This runs on the UI thread and marks this task's mapper as the current one; a later
        	// task replaces it.
        	pointMapper = new MapFromFile(mapManager);
        	mapManager.pointMapper = pointMapper;
        }
	
		
		public getPointsFromURLTask(Route rt) {	
    		super();
    		
    		route = rt;
		}
		
        @Override
        protected ArrayList<LatLng> doInBackground(String... urls) {
			String jsonStr = new ServiceHandler().makeServiceCall(urls[0], ServiceHandler.GET);
			// getPointsFromFile always returns a non-null ArrayList, so this cast holds. It also
			// sets the static MapManager.bounds, here from the background thread.
			return (ArrayList<LatLng>) getPointsFromFile(jsonStr);
        }
        
        @Override
        protected void onPostExecute(ArrayList<LatLng> points) {
        	if (points.size() > 0) {
        		// If a newer task has replaced pointMapper, this stale result is dropped.
        		// A cancelled task gets onCancelled instead of this call.
        		if (pointMapper == mapManager.pointMapper) {
        			pointMapper.draw(route, points);
        		}
        	}
        }
	}

	
	/**
	 * parse the JSON file and then obtain the track points and information
	 * @return the track points in LatLng coordinates
	 */
	public Iterable<LatLng> getPointsFromFile(String response) {
		List<LatLng> output = new ArrayList<LatLng>();
		
		if (response != null && response.length() > 0) {
			try {
				JSONObject jObject = new JSONObject(response);
				JSONArray trackParent = jObject.getJSONArray("track");
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				
				// Looping through All pieces of track
				for (int i = 0; i < trackParent.length(); i++) {
					JSONObject c = trackParent.getJSONObject(i);
					
					Double Lat = Double.parseDouble(c.getString("Lat"));
					Double Lon = Double.parseDouble(c.getString("Lon"));


					LatLng position = new LatLng(Lat, Lon);
					
					output.add(position);
					builder.include(position);
				}
				// bounds is static and covers every parsed point; it is set only when a MapManager
				// was given and the track has a point.
				if (mapManager!=null && !output.isEmpty()) MapManager.bounds =  builder.build();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return output;
	}
	
	
	
	
	/**
	 * parse the JSON file and then obtain location and locations (coord,elevation and gps time)
	 * @param input JSONString
	 * @return a list of locations
	 */
	public Iterable<Locs> getLocFromFile(String input) {
		List<Locs> output = new ArrayList<Locs>();
		if (input != null  && input.length() > 0) {
			try {
				JSONObject jObject = new JSONObject(input);
				JSONArray trackParent = jObject.getJSONArray("track");
				// Looping through All pieces of track
				for (int i = 0; i < trackParent.length(); i++) {
					JSONObject c = trackParent.getJSONObject(i);
					
					Double Lat = Double.parseDouble(c.getString("Lat"));
					Double Lon = Double.parseDouble(c.getString("Lon"));

					// Ele is optional (missing or null) and defaults to 0, while Lat, Lon and Time
					// are required.
					String eleString = c.optString("Ele");
					
					if (eleString.isEmpty() || eleString.length() < 1 || c.isNull("Ele")) eleString = "0";
					Double Ele = Double.parseDouble(eleString);
					Double Time = Double.parseDouble(c.getString("Time"));
					
					output.add(new Locs(Lat, Lon, Ele, Time));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.print("RouteParseError"+e.toString());
			}
		}
		return output;
	}
}
