/*
 * Static client for a live-tracking web service that keeps the run id, session id and update
 * interval in the Live_Prefs preferences. init must be called first, because every method reads
 * preferences or builds the shared Volley queue from the stored activity. The expected order is
 * setuplive to create a run and store its id, startLive to open a session, updateLiveRun for each
 * position, and endLive to close it. checkLive clears the stored ids when its request for the
 * stored run fails. All calls are asynchronous, and their callbacks log, store values, update the
 * link text or start the session.
 */
package com.elnorex.other;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;
import com.elnorex.location.LocManager;
import com.elnorex.run.RunManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveManager extends Activity {

	private static Activity activity;
	/**
	 * Cache of the last value read or received; the getters overwrite it from preferences on each
	 * call, so the stored value is the one that counts.
	 */
	private static String liveRunID;
	private static String liveSessionID;
	/**
	 * Starts at 60000, the same as getLiveInterval's fallback of 1000 * 60.
	 */
	private static int liveUpdateInterval = 60000;
	private static SharedPreferences sharedPref;
	/** One queue for every call: a Volley queue keeps its own dispatcher threads running. */
	private static RequestQueue requestQueue;

	
	
	
	
	public static void init(Activity a) {
		activity = a;
	}
	
	/**
	 * Creates the queue on first use from the stored activity, so init must have run; later calls
	 * reuse it.
	 */
	private static RequestQueue getRequestQueue() {
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity);
		return requestQueue;
	}
	
	public static void setuplive(final TextView livelink)
	{
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		// A stored id is only logged here; the setup request below is still sent, and its response
		// overwrites the stored id.
		if(getLiveID() != null)
		{	
			liveRunID = getLiveID();
			System.out.println("live session active: " + getLiveID());
		}
		
			 RequestQueue queue = getRequestQueue();
			 final ParseUser currentUser = ParseUser.getCurrentUser();
			 // Without a logged-in Parse user no request is made and the link text is left as it
			 // was.
			 if (currentUser == null) {
				 System.out.println("Not logged in");
				 return;
			 }
			 String name = currentUser.getString("name");
			 String facebookEmail = currentUser.getString("facebookEmail");
			 currentUser.getString("email");
			 String username = currentUser.getUsername();
			 String displayName = null;
			 
			 // Step 1: Check name
			 if (name != null) {
				 // name is non-null here, so an empty name falls back to the username text before the
				 // first '@', and displayName is never null after this step. Step 2 therefore runs
				 // only when name is null.
				 displayName = (name != null && name.length() > 0
						 ? currentUser.getString("name")
								 : username.split("@")[0]);
			 }
			 // Step 2: If null, check facebook email, else use username
			 if (displayName == null) {
				 // Reached only when name is null: takes the text before the first @ of the
				 // facebookEmail field, or the whole username when that field is missing or empty.
				 displayName = (facebookEmail != null && facebookEmail.length() > 0
						 ? facebookEmail.split("@")[0]
								 : username);
			 }
			 // Copied to a final local so the request's getParams can read it when Volley builds
			 // the body.
			 final String handle = displayName;
			 // URL
		
			 String url ="https://live-api.trackrun.example/api/run/setup";
       
			 // Request a string response from the provided URL.
			 StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
					 new Response.Listener<String>() {
				 @Override
				 public void onResponse(String response) {
					
					 System.out.println("response is:"+ response);
					 JSONObject jsonResponse;
					 try {
						 
						 jsonResponse = new JSONObject(response);
						 // Only runId is read; a response that is not JSON or lacks that field
						 // ends in the catch with nothing stored.
						 liveRunID = jsonResponse.get("runId").toString();
						 SharedPreferences.Editor liveEditor = sharedPref.edit();
						 liveEditor.putString("liveRunIdKey", liveRunID);
						 liveEditor.commit();
						 System.out.println("runId: " + liveRunID );
						 //Set the live url back in settings
						 livelink.setText("https://live.trackrun.example/" + liveRunID);
						 // When a run is already under way, the session is opened right away with
						 // the location held by LocManager, rather than waiting for a later start.
						 if(RunManager.getInstance().isRunning())
						 {
							 LiveManager.startLive(null,LocManager.latLngLocation);
						 }
						 
					 } catch (JSONException e) {
						 System.out.println("error: " + e);
						 
					 }  
					 
					 
				 }
			 }, new Response.ErrorListener() {
				 @Override
				 public void onErrorResponse(VolleyError error) {
					 System.out.println("Error setup [" + error + "]");
				 }
			 }) {
				 @Override
				 protected Map<String, String> getParams() {
					 Map<String, String> params = new HashMap<String, String>();
					 params.put("userId", currentUser.getObjectId());
					 params.put("userHandle",handle);
					 String routeId = null;
					 if(routeId != null && routeId.length() > 0)
					 {
						 params.put("routeId", routeId);
					 }
					 
					 params.put("privacyLevel", "1");
					 return params;
				 }
			 };

			 // Add the request to the RequestQueue.
			 queue.add(stringRequest);
		
	}
	
	/**
	 * Reads the id fresh from preferences on each call, so a clear made by another callback is
	 * seen at once; null means no live run.
	 */
	public static String getLiveID()
	{
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		liveRunID = sharedPref.getString("liveRunIdKey", null);

		return liveRunID;
	}
	
	public static String getSessionID()
	{
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		liveSessionID = sharedPref.getString("liveSessionID_key", null);
		return liveSessionID;
	}
	public static int getLiveInterval()
	{
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		// Falls back to 60000 when startLive has not stored an interval from the service.
		liveUpdateInterval = sharedPref.getInt("liveUpdateInterval_key", 1000 * 60);
		return liveUpdateInterval;
	}
	
	public static Boolean getLivePause()
	{
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		// False when never set, so a run is treated as unpaused until LiveActivity writes the
		// flag.
		return sharedPref.getBoolean("LivePausedKey", false);
	}
	
	/**
	 * Asks the service about the stored run. On success the response is only logged, while any
	 * error, including a network failure, clears both stored ids so the next toggle on creates a
	 * new run.
	 */
	public static void checkLive() {
		RequestQueue queue = getRequestQueue();
		if(getLiveID() == null)
		{
			 return;
		}	
		String livecheckURL = "https://live-api.trackrun.example/api/run/" + getLiveID();
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.GET, livecheckURL, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("Livecheck Response" + response.toString());
						
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("Live Check Error.Response" + error.toString());
						SharedPreferences.Editor liveEditor = sharedPref.edit();
						liveRunID = null;
						liveSessionID = null;
						// Putting null removes the key, so getLiveID and getSessionID return null
						// afterwards.
						liveEditor.putString("liveRunIdKey", liveRunID);
						liveEditor.putString("liveSessionID_key", liveSessionID);
						liveEditor.commit();
						
					}
				});

		queue.add(jsObjRequest);
	}
	
	
	public static void startLive(String routeId,LatLng location) {
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		
		if(getLiveID() == null)
		{	
			return;
		}	
		final String requestedRouteId = routeId;
		// With no route given, the route of the current run is used when there is one;
		// requestedRouteId keeps the caller's value for the log.
		if(routeId == null && RunManager.getInstance().run != null)
		{
			routeId = RunManager.getInstance().run.routeID;
		}
		
		
		RequestQueue queue = getRequestQueue(); 
		String startLiveURL = "https://live-api.trackrun.example/api/run/" + getLiveID();
		// Sent as one text field: latitude 51.5 and longitude -0.12 become "51.5,-0.12". The field
		// is left out when no location is known.
		String currentLocation = location != null ? location.latitude + "," + location.longitude : null;
		final JSONObject startjsonObject = new JSONObject();
		try {
			startjsonObject.put("updateSpeed","1");
			if(currentLocation != null)
			{
				startjsonObject.put("mapLocation", currentLocation);
			}
			if(routeId != null && routeId.length() > 0)
			{
				startjsonObject.put("routeId",routeId);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON body is sent as UTF-8 through the getBody override, with explicit JSON headers.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.POST, startLiveURL , startjsonObject, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("Response start" + response.toString());
						try {

							// All three fields must be present. A missing updateInterval throws
							// after the ids are cached in memory, and then neither the session id
							// nor the interval reaches preferences. The run id is only cached here
							// and never written back.
							liveRunID = response.get("runId").toString();
							liveSessionID = response.get("sessionId").toString();
							liveUpdateInterval = response.getInt("updateInterval");
							
							System.out.println("liveUpdateInterval value" + liveUpdateInterval);
							
							SharedPreferences.Editor liveEditor = sharedPref.edit();
							
							liveEditor.putString("liveSessionID_key", liveSessionID);
							liveEditor.putInt("liveUpdateInterval_key", liveUpdateInterval);
							liveEditor.commit();
							System.out.println("runId: " + liveRunID + " " + liveSessionID + "route " + requestedRouteId + "interval" + liveUpdateInterval );

						} catch (JSONException e) {
							System.out.println("error: " + e);

						}  
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("Error.Response start" + error.toString());
					}
				})
		{ 
			@Override 
			public Map<String, String> getHeaders() { 
				Map<String,String> headers = new HashMap<String,String>();

				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json"); 
				return headers;
			}
			@Override 
			public byte[] getBody() { 
				try { 
					System.out.println("json "+ startjsonObject.toString());
					return startjsonObject.toString().getBytes("UTF-8"); 
				} 
				catch (UnsupportedEncodingException uee) { 
					uee.printStackTrace();
					return null;
				}
			}
		};
		queue.add(jsObjRequest);
	}
	/**
	 * Sends the current position, elapsed time, distance and optional path to the live run.
	 */

	public static void updateLiveRun(LatLng latLng,double elapsedTime,double distanceMiles,String coordinatesArray) {

		RequestQueue queue = getRequestQueue();
		// Nothing is sent without a stored run id; latLng must not be null, because its fields are
		// read below.
		if(getLiveID() == null)
		{
			return;
		}	
		String updateLiveURL = "https://live-api.trackrun.example/api/run/" + getLiveID();
		System.out.println("values" + getSessionID() + " " + elapsedTime + " " + distanceMiles);
		final JSONObject jsonObject = new JSONObject();
		try {
			// A null session id, before startLive has stored one, removes the key, so the body
			// then has no sessionId.
			jsonObject.put("sessionId", getSessionID());
			jsonObject.put("lat", latLng.latitude);
			jsonObject.put("lng", latLng.longitude);
			// A NaN or infinite time or distance throws here; the catch only prints, and the
			// request is still sent with the fields put so far.
			jsonObject.put("time", elapsedTime);
			jsonObject.put("distance", distanceMiles);

			if(coordinatesArray != null && coordinatesArray.length() > 0)
			{
				// The path goes as a string value, not a JSON array, and only when it is
				// non-empty.
				jsonObject.put("path", coordinatesArray);
			}
			System.out.println("json" +getSessionID() + " " + elapsedTime + " " + distanceMiles );
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// PUT to the run's address; the response is only logged and failures are not retried.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.PUT, updateLiveURL , jsonObject, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("Response" + response.toString());
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("Error.Response update " + error.toString());
					}
				})
		{ 
			@Override 
			public Map<String, String> getHeaders() { 
				Map<String,String> headers = new HashMap<String,String>();

				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json"); 
				return headers;
			}
			@Override 
			public byte[] getBody() { 
				try { 
					System.out.println("json "+ jsonObject.toString());
					return jsonObject.toString().getBytes("UTF-8"); 
				} 
				catch (UnsupportedEncodingException uee) { 
					uee.printStackTrace();
					return null;
				}
			}
		};
		queue.add(jsObjRequest);
	}

	/**
	 * Ends the session with a PUT carrying only sessionId. The stored ids are cleared whether the
	 * request succeeds or fails, so the next setuplive creates a new run. Without a stored run id
	 * nothing is sent.
	 */
	public static void endLive() {
		
		sharedPref = activity.getSharedPreferences("Live_Prefs", Context.MODE_PRIVATE);
		if(getLiveID() == null)
		{
			return;
		}
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sessionId", getSessionID());
			System.out.println("json" +getSessionID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestQueue queue = getRequestQueue();
		String deleteURL = "https://live-api.trackrun.example/api/run/" + getLiveID();

		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
				(Request.Method.PUT, deleteURL , jsonObject, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						System.out.println("Delete Response" + response.toString());
						// Both callbacks clear the same two keys; with them removed getLiveID
						// returns null, so later updates send nothing.
						SharedPreferences.Editor liveEditor = sharedPref.edit();
						liveRunID = null;
						liveSessionID = null;
						liveEditor.putString("liveRunIdKey", liveRunID);
						liveEditor.putString("liveSessionID_key", liveSessionID);
						liveEditor.commit();
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("Error.Response delete " + error.toString());
						SharedPreferences.Editor liveEditor = sharedPref.edit();
						liveRunID = null;
						liveSessionID = null;
						liveEditor.putString("liveRunIdKey", liveRunID);
						liveEditor.putString("liveSessionID_key", liveSessionID);
						liveEditor.commit();
					}
				})
		{ 
			@Override 
			public Map<String, String> getHeaders() { 
				Map<String,String> headers = new HashMap<String,String>();

				headers.put("Content-Type", "application/json");
				headers.put("Accept", "application/json"); 
				return headers;
			}
			@Override 
			public byte[] getBody() { 
				try { 
					System.out.println("json "+ jsonObject.toString());
					return jsonObject.toString().getBytes("UTF-8"); 
				} 
				catch (UnsupportedEncodingException uee) { 
					uee.printStackTrace();
					return null;
				}
			}
		};
		queue.add(jsObjRequest);
	}

}
