/*
 * Moves run records between the local run database and a remote logbook server using Volley HTTP
 * requests, and brings runs back down from Parse. A single run goes up through uploadRun, which
 * builds a JSON body from the Run's fields and track and, on success, writes the returned parseId
 * back into the local database. Virtual-race runs then open SubmitToVirtualActivity, and
 * submitToVirtual posts the entrant's details for a race. Bulk upload pages through local runs:
 * batchUploadsRuns asks createBatchRunsJSON for a page of up to ten runs, posts it, stores the ids
 * from the reply and schedules the next page ten seconds later. Download goes the other way
 * through addRunData, which decodes Parse objects with decodedNumbersWithPrecision and PolyUtil
 * and inserts runs the database lacks. Both directions report progress in a settings Preference
 * summary, using static counters that every caller shares.
 */
package com.elnorex.logbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.data.ParseInterface;
import com.elnorex.data.ParseManager;
import com.elnorex.data.RunDBHandler;
import com.elnorex.run.CreateJSON;
import com.elnorex.type.Race;
import com.elnorex.type.Run;
import com.elnorex.utility.Locs;
import com.elnorex.utility.MyMath;
import com.elnorex.utility.RDP;
import com.elnorex.utility.RouteParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so callers use the class as a helper and pass their own
 * Activity as the Context for request queues, the run database and file access. Each request
 * method builds a fresh RequestQueue and returns at once; results arrive later in Volley's
 * listeners, which run on the main thread under Volley's default delivery.
 */
public class LogbookManager extends Activity {
    /**
     * Sent as the "version" field in both the single-run body and the batch body.
     */
    private static int version = 1; // logbook vs
    /**
     * Upload progress: totalbatchruns is the page-independent target, and syncedbatchRuns counts
     * server results across all pages. Because these are static, every caller shares one pair.
     */
    private static int totalbatchruns = 0;
    private static int syncedbatchRuns = 0;
    /**
     * Download progress: totalruns is set from outside through setTotalCount, and addRunData reset
     * both to 0 and counts Parse objects in syncedRuns.
     */
    private static int totalruns = 0;
    private static int syncedRuns = 0;
    private static Activity activity;

    /**
     * Uploads a single run and returns without waiting for the reply. The online-logbook
     * preference gates it unless it is a virtual race. A virtual-race run that already has a
     * server id skips the upload and goes straight to the submission screen. v supplies the
     * Context for that screen. The locations list is only used for virtual races, and only when it
     * is non-empty.
     */
    public static void uploadRun(Run run, Activity activity, boolean onlineLogbookprivate, boolean isVirtualRace, ArrayList<Locs> locations, View v) {

        // A virtual race is uploaded even when saving to the online logbook is switched off,
        // because the race submission needs the server id.
        if (!RGPreferences.savetoOnlineLogbook && !isVirtualRace) {
            return;
        }
        Boolean isPrivate = onlineLogbookprivate;

        // When nobody is logged in, the token stays null and is simply left out of the body, so
        // the request still goes out without it.
        String userSessionToken = null;
        if (ParseUser.getCurrentUser() == null) {
            System.out.println("Not logged in");
        } else {
            userSessionToken = ParseUser.getCurrentUser().getSessionToken();
        }

        String dateStr = run.createdAt;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date runDate = new Date();

        // Wall-clock time minus time since boot gives the boot instant in epoch milliseconds. For
        // example, 1,700,000,000,000 minus an elapsed 3,600,000 gives 1,699,996,400,000.
        long bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime(); //  to initiate relative time to absolute

        try {
            runDate = fmt.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A parseId longer than one character means this run was already stored on the server. For
        // a virtual race, no second upload is made, and the stored id (plus the route id, when it
        // has one) is handed to the submission screen.
        if (run.parseId != null && isVirtualRace && run.parseId.length() > 1) {

            System.out.println("run dist:" + run.dist + run.parseId.length());
            Intent intent = new Intent(v.getContext(), SubmitToVirtualActivity.class);
            intent.putExtra("runID", run.parseId);
            if (run.routeID != null) {
                if (run.routeID.length() > 1) {
                    intent.putExtra("routeID", run.routeID);
                }
            }
            (v.getContext()).startActivity(intent);
            return;
        }

        String routeName = run.routeName;
        double totalDistance = run.getDistance();

        // Adding the boot instant turns a since-boot time into epoch milliseconds. With the boot
        // instant above, a startTime of 600,000 becomes 1,699,997,000,000, which is later sent as
        // 1,699,997,000 seconds.
        double startTime = run.startTime + bootTimeMillis;
        double runTime = run.getTotalTime();
        double elevationGained = run.elevation;
        int calories = run.calories;
        double endTime = run.endTime + bootTimeMillis;

        String routeId = run.routeID;

        boolean isCompleted = false;
        // A run counts as completed only above 80% of waypoints hit; exactly 80 does not.
        if (run.getWaypointsHitPercentage() > 80) {
            isCompleted = true;
        }

        RunDBHandler dbHand = new RunDBHandler(activity); // access local DB and update metadata for savings state and server parse id

        RequestQueue queue = Volley.newRequestQueue(activity);
        String url;
        // Virtual-race runs and ordinary logbook runs go to different endpoints. The body layout
        // is the same for both.
        if (isVirtualRace) {
            url = "https://api.tracker.example/api/run/run"; //Run Virtual route route
        } else {
            url = "https://api.tracker.example/api/logbook/run"; // Run Regular Route
        }

        final JSONObject jsonBody = new JSONObject();
        // create json object and send to server
        try {
            jsonBody.put("version", version);
            // has.
            if (userSessionToken != null) {
                jsonBody.put("userSessionToken", userSessionToken);
            }
            jsonBody.put("runName", routeName); // add `runName` field
            jsonBody.put("totalDistance", totalDistance);
            jsonBody.put("elevationGained", elevationGained);
            jsonBody.put("calories", calories);
            // All three times are divided by 1000, so the server receives seconds as doubles
            // rather than milliseconds.
            jsonBody.put("startTime", startTime / 1000);
            jsonBody.put("endTime", endTime / 1000);
            jsonBody.put("runTime", runTime / 1000);
            jsonBody.put("isCompleted", isCompleted);
            jsonBody.put("isPrivate", isPrivate);
            jsonBody.put("device", "Android");
            // routeID is read with length() here, so it must be non-null at this point. Both
            // routeId and routeName are sent only when the id has more than one character.
            if (routeId.length() > 1) {
                jsonBody.put("routeId", routeId);
            }
            if (routeId.length() > 1) {
                jsonBody.put("routeName", routeName);
            }
            String runNoteText = "";
            if (runNoteText.length() > 1) {
                jsonBody.put("note", runNoteText);
            }
            JSONArray track = new JSONArray();
            // For a virtual race, the caller's Locs list becomes the track. Each point's time is
            // seconds since the first point, so the first point is always 0.
            if(isVirtualRace&&locations!=null&&locations.size()>0){
                for (int i = 0; i < locations.size(); i++) {
                    JSONObject trackPoint = new JSONObject();
                    try {
                        trackPoint.put("lat", locations.get(i).lat);
                        trackPoint.put("lon", locations.get(i).lng);
                        // Dividing by 1000.0 keeps fractions. For example, a point 2,500 ms after
                        // the first gives 2.5.
                        trackPoint.put("time", (locations.get(i).locTime - locations.get(0).locTime) / 1000.0);
                        trackPoint.put("ele", locations.get(i).ele);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    track.put(trackPoint);
                }
            }else {
                // Otherwise the track comes from the Run's own lists. coords, timeAtLocation and
                // elevations are read at the same index, so each must have at least as many
                // entries as coords.
                for (int i = 0; i < run.coords.size(); i++) {
                    JSONObject trackPoint = new JSONObject();
                    try {
                        trackPoint.put("lat", run.coords.get(i).latitude);
                        trackPoint.put("lon", run.coords.get(i).longitude);
                        // Times are made relative to the first recorded location and converted
                        // from milliseconds to seconds.
                        trackPoint.put("time", (run.timeAtLocation.get(i) - run.timeAtLocation.get(0)) / 1000);
                        trackPoint.put("ele", run.elevations.get(i));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    track.put(trackPoint);
                }
            }
            jsonBody.put("data", track);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Run finalLocalRun = run;

        final RunDBHandler finalDbHand = dbHand;
        final boolean finalIsVirtualRace = isVirtualRace;
        // The body is passed to the constructor, but the override of getBody below is what
        // supplies the bytes actually sent.
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                System.out.println("Response sucess" + response.toString());
                try {
                    // The server's reply must carry "parseId". Storing it on the Run and saving
                    // the Run by its local id is what later lets the virtual-race shortcut above,
                    // and deleteOnlineLogbookItem, find this run on the server.
                    String prsId = response.get("parseId").toString();
                    finalLocalRun.parseId = prsId;
                    finalDbHand.updateRun(finalLocalRun.id, finalLocalRun); // update id here
                    // Only after a virtual-race upload succeeds does the submission screen open,
                    // using the freshly returned id. Unlike the early shortcut, no route id is
                    // passed here.
                    if (finalIsVirtualRace) {
                        Intent intent = new Intent(v.getContext(), SubmitToVirtualActivity.class);
                        intent.putExtra("runID", finalLocalRun.parseId);
                        (v.getContext()).startActivity(intent);
                    }
                } catch (JSONException ex) {
                    System.out.println("error: " + ex);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Error.Response upload run string 1 " + error.toString());
                // networkResponse is null for failures such as timeouts or no connection, so the
                // body is printed only when the server actually answered.
                if (error.networkResponse != null) {
                    System.out.print("Error.Response upload run data 1 " + new String(error.networkResponse.data));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }


        };
        queue.add(jsonObjReq);
    }

    /**
     * Fetches virtual races, either for one route or for all routes. Each race is appended to the
     * caller's races list, and the spinner is filled with matching labels. Spinner position n maps
     * to races.get(n) only when the list was empty before the call.
     */
    public static void getVirtualRaces(Activity activity, Spinner spinner, ArrayList<Race> races, String routeID) {
        JSONArray jsonBody = new JSONArray();
        ArrayList<Race> finalRaces = races;
        RequestQueue queue = Volley.newRequestQueue(activity);
        String url;
        // A null routeID requests every race. Any other value, including an empty string, is
        // appended to the per-route path.
        if (routeID != null) {
            url = "https://api.tracker.example/api/virtual/raceforroute/" + routeID; //get races for route
        } else
            url = "https://api.tracker.example/api/virtual/race";// get all races from server


        // The empty JSONArray is the body argument that this JsonArrayRequest constructor
        // requires.
        final JsonArrayRequest jsonObjReq = new JsonArrayRequest(Request.Method.GET,
                url, jsonBody, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                try {
                    ArrayList<String> raceStrings = new ArrayList();
                    for (int i = 0; i < response.length(); i++) {
                        // The placeholder values are overwritten field by field from the i-th JSON
                        // element.
                        Race race = new Race("", "", "", "", "", "");
                        JSONObject object = response.getJSONObject(i);
                        race.raceId = response.getJSONObject(i).getString("id");
                        race.raceName = response.getJSONObject(i).getString("name");
                        race.city = response.getJSONObject(i).getString("city");
                        race.country = response.getJSONObject(i).getString("country");

                        // customTitle and customText may be JSON null, and are then turned into
                        // empty strings so the label concatenation below never meets a null.
                        race.customTitle = (response.getJSONObject(i).isNull("customTitle")) ? "" : response.getJSONObject(i).getString("customTitle");
                        race.customText = (response.getJSONObject(i).isNull("customText")) ? "" : response.getJSONObject(i).getString("customText");

                        // The caller's list is mutated in place. If a later element lacks id,
                        // name, city or country, the JSONException stops the loop, so the races
                        // added so far stay in the list while the spinner is never updated.
                        finalRaces.add(race);
                        // customTitle is appended with no separator. For example, "Spring 10K",
                        // "Oslo", "Norway" with an empty title gives "Spring 10K - Oslo, Norway".
                        raceStrings.add(race.raceName.toString() + " - " + race.city.toString() + ", " + race.country.toString() + race.customTitle.toString());

                    }

                    // The adapter is set only after every element has parsed, replacing whatever
                    // the spinner showed before.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,
                            android.R.layout.simple_spinner_item, raceStrings);

                    spinner.setAdapter(dataAdapter);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Error.connect " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };

        queue.add(jsonObjReq);
    }

    /**
     * Returns true only for a strictly valid MM-dd-yyyy date from 01-01-1800 up to the present
     * moment, both ends included. Strings that are null, or six characters or shorter, are
     * rejected before parsing.
     */
    public static boolean isdateValid(String dateToValidate) {


        if (dateToValidate == null || dateToValidate.length() <= 6) {
            return false;
        }

        // Strict parsing, so out-of-range fields such as month 13 fail instead of rolling over.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        sdf.setLenient(false);

        try {
            sdf.parse(dateToValidate);
            Date date = sdf.parse(dateToValidate);
            // The lower bound is parsed with the same strict format. For example, "12-31-1799"
            // falls before it and is rejected, while "01-01-1800" passes.
            Date minDate = sdf.parse("01-01-1800"); // early enough date
            Date currDate = new Date();

            // Both checks are negated, so a date equal to either bound counts as valid. A date
            // later than now, such as a year far ahead, returns false.
            if (!date.after(currDate) && !date.before(minDate)) {
                return true;
            }


        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return false;


    }

    /**
     * Posts one entrant's details for a virtual race. runID is the server id of an uploaded run,
     * and race is sent as raceID. When the request finishes, the submit button's text and colour
     * are changed to show success or failure.
     */
    public static void submitToVirtual(Activity activity, Button submit, String firstname, String lastname, String race, String gender, String birthdate, String email, String bibNumber, String custom, String runID) {
        RequestQueue queue = Volley.newRequestQueue(activity);

        final JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("firstName", firstname);
            jsonBody.put("lastName", lastname);
            jsonBody.put("gender", gender);
            jsonBody.put("raceID", race);
            jsonBody.put("runID", runID);
            // custom and email are read with length(), so both must be non-null. Values of one
            // character or less are left out of the body.
            if (custom.length() > 1)
                jsonBody.put("custom", custom);
            if (email.length() > 1)
                jsonBody.put("email", email);
            if (birthdate != null && birthdate.length() > 6) {

                // This formatter is lenient, unlike the one in isdateValid, so out-of-range fields
                // roll over. For example, "13-01-1990" becomes January 1991.
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
                Date date = null;
                date = sdf.parse(birthdate);

                // Epoch seconds at local midnight in the device's default time zone. A
                // ParseException here ends the try block, so bibNumber is then not added either.
                long epoch = date.getTime() / 1000;

                jsonBody.put("unixBirthdate", epoch);
            }

            if (bibNumber != null)
                jsonBody.put("bibNumber", bibNumber);
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }


        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://api.tracker.example/api/virtual/run", jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                System.out.println("Response" + response.toString());
                // Success is decided only by Volley's listener choice. The response body is
                // printed but not examined.
                submit.setText(activity.getString(R.string.title_activity_stats));
                submit.setBackgroundColor(activity.getColor(R.color.green));

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Error.Response upload run string 2 " + error.toString());
                if (error.networkResponse != null) {
                    System.out.print("Error.Response upload run data " + new String(error.networkResponse.data));
                }
                // On any failure, including a timeout, the button is marked red with the failure
                // text, so the user can see that the submission did not go through.
                submit.setText(activity.getString(R.string.submitFail));
                submit.setBackgroundColor(activity.getColor(R.color.red));

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() {
                try {
                    System.out.println("json:: " + jsonBody.toString());
                    return jsonBody.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }

        };
        queue.add(jsonObjReq);

    }

    /**
     * Uploads local runs in pages, starting at index first. Each page is built by
     * createBatchRunsJSON from first to first + 10. After each reply, the method schedules itself
     * with first advanced by ten, until maxruns is reached. last only decides whether another page
     * follows. Every recursive call checks login and the preference again.
     */
    public static void batchUploadsRuns(Activity activity, Preference onlineLogbookPrefence, int first, int last, int maxruns) {

        if (ParseUser.getCurrentUser() == null) {
            System.out.println("Not logged in");
            return;
        }
        if (!RGPreferences.savetoOnlineLogbook) {
            return;
        }
        // Instantiate the RequestQueue.
        System.out.println("Batch upload runs");
        RunDBHandler dbHand = new RunDBHandler(activity);
        // maxruns is clamped to the number of local runs. For example, asking for 50 with 25
        // stored uploads at most 25.
        int numRunsOffline = dbHand.getAllLocalRuns("", "").size();

        if (maxruns > numRunsOffline) {
            maxruns = numRunsOffline;
        }

        // Only the first page of a sync (first 0) sets the total and restarts the count. Later
        // pages keep them, so the summary shows progress against the original count.
        if (first == 0 && maxruns > 0) {
            totalbatchruns = maxruns;
            syncedbatchRuns = 0;
        }

        RequestQueue queue = Volley.newRequestQueue(activity);

        // Only first is used to choose the page. The end passed is always first + 10, whatever
        // last is.
        JSONObject jsonObject = createBatchRunsJSON(activity, first, first + 10);

        JSONArray jsonBody = new JSONArray();
        try {
            // The request below sends jsonObject through its own override of getBody, so this
            // array does not decide the bytes on the wire.
            jsonBody = new JSONArray(jsonObject);
        } catch (JSONException e) {
            System.out.println("error create runsarray: " + e);
        }

        // These copies exist because the anonymous listeners can only capture variables that are
        // effectively final.
        int finalMaxruns = maxruns;
        final RunDBHandler finaldbHand = dbHand;

        final JsonArrayRequest jsonObjReq = new JsonArrayRequest(Request.Method.POST,
                "https://api.tracker.example/api/logbook/runs", jsonBody, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                System.out.println("Response" + response);

                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject result = response.getJSONObject(i);
                        // Every element of the reply counts as one synced run, whether or not a
                        // matching local run is found.
                        syncedbatchRuns += 1;
                        batchRunDataProgress(onlineLogbookPrefence, totalbatchruns);
                        // The server's startTime is used as the key to find the local run. A
                        // result with no match is counted but otherwise skipped.
                        Run localRun = finaldbHand.getRunByStartTime(result.getLong("startTime"));
                        if (localRun == null) {
                            continue;
                        } else {
                            localRun.parseId = result.getString("parseId");
                            finaldbHand.updateRun(localRun.id, localRun);
                        }

                    }
                    //get next set of runs
                    android.os.Handler handler = new android.os.Handler();
                    // With maxruns 25 and a first call of (0, 10): 20 ≤ 25 schedules (10, 20).
                    // Then 30 > 25 but 20 < 25, so the last page (20, 25) is scheduled. Then 35 >
                    // 25 and 30 ≥ 25, so the chain stops.
                    if (last + 10 <= finalMaxruns) {
                        // The Handler is created inside a Volley callback, so it posts to the main
                        // thread. Each page waits ten seconds after the previous reply.
                        handler.postDelayed(new Runnable() { // wait before sending the next batch
                            public void run() {
                                batchUploadsRuns(activity, onlineLogbookPrefence, first + 10, last + 10, finalMaxruns);
                            }
                        }, 10000);
                    } else if (first + 10 < finalMaxruns) {
                        handler.postDelayed(new Runnable() { // wait before sending the next batch
                            public void run() {
                                batchUploadsRuns(activity, onlineLogbookPrefence, first + 10, finalMaxruns, finalMaxruns);
                            }
                        }, 10000);
                    }
                } catch (JSONException ex) {
                    System.out.println("error: " + ex);
                }


            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Error.Response batch upload run string 3 " + error.toString());
                // Without a network response, the error path stops the chain. With one, the body
                // is treated as the same JSON array of results, so pages the server answered with
                // an error status can still record ids and advance.
                if (error.networkResponse != null) {
                    String errorBody = new String(error.networkResponse.data);
                    System.out.println("Error.Response batchupload run data " + errorBody);
                    try {
                        // If the error body is not a JSON array, the JSONException stops the chain
                        // without scheduling another page.
                        JSONArray results = new JSONArray(errorBody);

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            syncedbatchRuns += 1;
                            batchRunDataProgress(onlineLogbookPrefence, totalbatchruns);
                            Run localRun = finaldbHand.getRunByStartTime(result.getLong("startTime"));
                            if (localRun == null) {
                                continue;
                            } else {
                                localRun.parseId = result.getString("parseId");
                                finaldbHand.updateRun(localRun.id, localRun);
                            }

                        }
                        //get next set of runs
                        android.os.Handler handler = new android.os.Handler();
                        // Same page-advance rule as the success path, so both outcomes move
                        // through the runs the same way.
                        if (last + 10 <= finalMaxruns) {
                            handler.postDelayed(new Runnable() { // wait before sending the next batch
                                public void run() {
                                    batchUploadsRuns(activity, onlineLogbookPrefence, first + 10, last + 10, finalMaxruns);
                                }
                            }, 10000);
                        } else if (first + 10 < finalMaxruns) {
                            handler.postDelayed(new Runnable() { // wait before sending the next batch
                                public void run() {
                                    batchUploadsRuns(activity, onlineLogbookPrefence, first + 10, finalMaxruns, finalMaxruns);
                                }
                            }, 10000);
                        }
                    } catch (JSONException ex) {
                        System.out.println("error: " + ex);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() {
                try {
                    // Sends the page object built by createBatchRunsJSON, with version, token,
                    // device and, when non-empty, runsArray, as the request body.
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }

        };
        queue.add(jsonObjReq);
        return;
    }

    /**
     * Shows upload progress in the preference's summary while syncedbatchRuns is below maxruns.
     * Otherwise it shows the fixed settings string. A null preference means no screen to update.
     */
    public static void batchRunDataProgress(Preference onlineLogbookPrefence, int maxruns) {
        System.out.println("set prefs");
        if (onlineLogbookPrefence == null) {
            return;
        }
        // For example, with 25 total and 7 synced, the summary reads "syncing 7 of 25 runs".
        if (maxruns > 0 && syncedbatchRuns < maxruns) {
            onlineLogbookPrefence.setSummary("syncing " + syncedbatchRuns + " of " + maxruns + " runs");
        } else {
            // The count is reset once it reaches the total, so a later sync starts from zero. With
            // maxruns 0, this branch also sets a count of 0 to 0.
            if(syncedbatchRuns >= maxruns){
                syncedbatchRuns=0;
            }
                onlineLogbookPrefence.setSummary(R.string.settings_logbook_wifi_rec);

        }
    }

    /**
     * Deletes a run from the online logbook when it has a server id. The local database is left as
     * it is. The outcome is only printed, and nothing is reported to the caller.
     */
    public static void deleteOnlineLogbookItem(Run run, Activity activity) {
        if (run.parseId == null) {
            System.out.println("route not online");
            return;
        }

        RequestQueue queue = Volley.newRequestQueue(activity);
        // The server id goes into the path. A run without one has already returned above.
        String url = "https://api.tracker.example/api/logbook/run/" + run.parseId;
        final StringRequest jsonObjReq = new StringRequest(Request.Method.DELETE,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                System.out.println("Delete Response" + response);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("Error.delete " + error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }

        };
        queue.add(jsonObjReq);


    }

    /**
     * Asks the server for an authorization link for the logged-in user's Parse objectId and hands
     * the response text to callback. Nothing happens when nobody is logged in.
     */
    public static void connectToStrava(VolleyCallback callback, Activity activity) {

        if (ParseUser.getCurrentUser() == null) {
            System.out.println("not logged in");
            return;
        }

        RequestQueue queue = Volley.newRequestQueue(activity);
        // The redirect_uri query parameter tells the server which app scheme the link should
        // return to.
        String authUrl = "https://api.tracker.example/api/strava/get-auth-url/" + ParseUser.getCurrentUser().getObjectId() + "?redirect_uri=trackerapp://";// get strava link
        final StringRequest dataRequest = new StringRequest(
                Request.Method.GET,
                authUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("Connect Response" + response);
                        // The raw response string is passed on unchanged, with no parsing.
                        callback.onSuccess(response); //returns the strava auth link
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only printed, and callback is not invoked, so a caller
                        // waiting on onSuccess gets no signal on failure.
                        System.out.println("Error.connect " + error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };

        queue.add(dataRequest);
    }

    /**
     * Sets the preference title according to whether the server reports the user as connected.
     * Nothing happens when nobody is logged in.
     */
    public static void getStravaStatus(Preference connectStravaPref, Activity activity) {
        if (ParseUser.getCurrentUser() == null) {
            System.out.println("not logged in");
            return;
        }

        RequestQueue queue = Volley.newRequestQueue(activity);
        String authUrl = "https://api.tracker.example/api/strava/is-auth/" + ParseUser.getCurrentUser().getObjectId();// check strava connection
        final StringRequest dataRequest = new StringRequest(
                Request.Method.GET,
                authUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("Connect Response" + response);
                        // Any successful HTTP reply counts as connected, whatever the body says.
                        // Only an error response, including a network failure, shows the connect
                        // title.
                        connectStravaPref.setTitle("Connected to Strava");
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("Error.connect " + error.toString());
                        connectStravaPref.setTitle("Connect to Strava");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                params.put("Accept", "application/json");
                return params;
            }
        };

        queue.add(dataRequest);
    }

    /**
     * Downloads the user's runs from Parse and adds any that are missing from the local database.
     * The counters are reset first. first and last are passed to ParseManager to choose the range.
     * When nobody is logged in, nothing happens.
     */
    public static void addRunData(Activity activity, Preference logbookRecoverPrefence, int first, int last) {
        syncedRuns = 0;
        totalruns = 0;
        if (ParseUser.getCurrentUser() != null) {

            // The count query goes first. setTotalCount is the setter for totalruns, and the
            // progress text shows numbers only once totalruns is above zero.
            ParseManager.queryRunsCount(ParseUser.getCurrentUser().getObjectId(), last);
            ParseManager.getParseRunsById(ParseUser.getCurrentUser().getObjectId(), first, last, new ParseInterface() {
                @Override
                public void onComplete(List<ParseObject> parseRuns) {
                    // One Handler spreads the inserts out over time, one per second, instead of
                    // writing them all in the callback.
                    Handler handler = new Handler();
                    int wait = 0;
                    addRunDataProgress(logbookRecoverPrefence);
                    for (ParseObject obj : parseRuns) {
                        // The k-th object is inserted k seconds after the callback. For example,
                        // three runs are written at 1 s, 2 s and 3 s.
                        wait++;
                        // Progress is counted as each insert is scheduled, so the summary can
                        // reach the total before the last insert has run.
                        syncedRuns += 1;
                        addRunDataProgress(logbookRecoverPrefence);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                RunDBHandler dbHand = new RunDBHandler(activity);
                                // Checking the Parse objectId first keeps a repeated download from
                                // adding the same run twice.
                                Run existingRun = dbHand.getRunByParseId(obj.getObjectId());
                                if (existingRun == null) {
                                    ArrayList<LatLng> coords = new ArrayList<>();
                                    ArrayList<Double> elevations = new ArrayList<>();
                                    ArrayList<Double> times = new ArrayList<>();
                                    ArrayList<Double> timesInMilli = new ArrayList<>();

                                    if (obj.get("times") != null) {
                                        // times use precision 0 (whole seconds) and elevations use
                                        // precision 1 (tenths). The track is a standard encoded
                                        // polyline decoded by PolyUtil.
                                        times = decodedNumbersWithPrecision(obj.get("times").toString(), 0);
                                    }
                                    if (obj.get("elevations") != null) {
                                        elevations = decodedNumbersWithPrecision(obj.get("elevations").toString(), 1);
                                    }
                                    if (obj.get("track") != null) {
                                        coords = (ArrayList<LatLng>) PolyUtil.decode(obj.get("track").toString());
                                    }

                                    if (times.size() > 0) {
                                        for (Double seconds : times) {
                                            // Offsets in seconds become absolute epoch
                                            // milliseconds. For example, a startTime of
                                            // 1,700,000,000 and an offset of 12 give
                                            // 1,700,000,012,000.
                                            timesInMilli.add((seconds * 1000) + obj.getDouble("startTime") * 1000);
                                        }
                                    }
                                    Run localRun = new Run();
                                    localRun.timeAtLocation = timesInMilli;
                                    localRun.coords = coords;
                                    localRun.elevations = elevations;
                                    localRun.routeName = obj.get("runName").toString();
                                    localRun.elevation = obj.getDouble("elevationGained");
                                    localRun.parseId = obj.getObjectId();
                                    // The Parse objectId doubles as the local id, so later lookups
                                    // by either id reach the same run.
                                    localRun.id = obj.getObjectId();
                                    localRun.calories = obj.getInt("calories");
                                    // getInt truncates the server's distance to a whole number.
                                    localRun.dist = obj.getInt("totalDistance");
                                    // Start and end are rebuilt as epoch milliseconds from the
                                    // server's startTime and runTime, which are in seconds.
                                    localRun.endTime = (obj.getDouble("startTime") + obj.getDouble("runTime")) * 1000;
                                    localRun.startTime = obj.getDouble("startTime") * 1000;
                                    if (obj.get("routeId") != null) {
                                        localRun.routeID = obj.get("routeId").toString();
                                    }

                                    localRun.timeInMilliseconds = obj.getDouble("runTime") * 1000;

                                    // The file name from CreateJSON is stored on the run.
                                    // createBatchRunsJSON and getRunCoords later read that name to
                                    // open the run's track file.
                                    CreateJSON json = new CreateJSON(activity, localRun, localRun.id);
                                    String filename = json.getFileName();
                                    localRun.jsonFileName = filename;
                                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // The epoch-millisecond Double is formatted in the device's
                                    // default time zone, matching the pattern that uploadRun and
                                    // createBatchRunsJSON parse back.
                                    localRun.createdAt = fmt.format((obj.getDouble("startTime") * 1000));
                                    dbHand.addRun(localRun);
                                }
                            }
                        }, wait * 1000);
                    }
                }
            });
        } else {
            return;
        }
    }

    /**
     * Shows download progress as "downloading x of y runs" while syncedRuns is below totalruns,
     * and otherwise the fixed settings string. Unlike the upload version, it does not reset the
     * counter.
     */
    public static void addRunDataProgress(Preference logbookRecoverPrefence) {
        if (logbookRecoverPrefence == null) {
            return;
        }
        if (totalruns > 0 && syncedRuns < totalruns) {
            logbookRecoverPrefence.setSummary("downloading " + syncedRuns + " of " + totalruns + " runs");
        } else {
                logbookRecoverPrefence.setSummary(R.string.settings_logbook_wifi_rec);
            }
    }

    /**
     * Supplies the download total that addRunDataProgress compares against.
     */
    public static void setTotalCount(int runcount) {
        totalruns = runcount;

    }

    // decodes a polyline-encoded list of numbers with the given decimal precision
    public static ArrayList decodedNumbersWithPrecision(String encodedString, Integer precision) {
        // Decodes numbers with the encoded-polyline scheme. Each character minus 63 gives five
        // data bits plus a continuation bit. The low bit of the assembled value marks a negative
        // number, and each value is a difference added to a running total. An empty string gives
        // an empty list.
        ArrayList numbers = new ArrayList();
        int len = encodedString.length();

        // Precision 0 gives a divisor of 1, and precision 1 gives 10, so 125 decodes to 12.5.
        double divisor = Math.pow(10d, precision);

        int index = 0, result = 0;
        while (index < len) {
            char b;
            int value = 0;
            int shift = 0;

            do {
                // A string that ends while the continuation bit (0x20) is still set makes charAt
                // run past the end and throw.
                b = (char) (encodedString.charAt(index++) - 63);
                value |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);

            // For example, "A" is 65 - 63 = 2; the low bit is 0, so the value is 2 >> 1 = 1. "@"
            // is 1; the low bit is 1, so ~(1 >> 1) = -1.
            result += ((value & 1) != 0) ? ~(value >> 1) : (value >> 1);

            // result carries over between numbers, so "AA" decodes to 1 then 2 rather than 1 then
            // 1.
            numbers.add((double) result / divisor);


        }

        return numbers;
    }

    /**
     * Builds one batch-upload page holding local runs start to last-1, each with its track
     * simplified from its JSON file. The page carries the user's session token and the privacy
     * preference. runsArray is left out when no run was added.
     */
    public static JSONObject createBatchRunsJSON(Activity activity, int start, int last) {

        Boolean isPrivate = RGPreferences.onlineLogbookprivate;

        // getCurrentUser must be non-null here. batchUploadsRuns checks that before it calls this
        // method.
        String userSessionToken = ParseUser.getCurrentUser().getSessionToken();

        RunDBHandler dbHand = new RunDBHandler(activity);

        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("version", version);
            mainObject.put("userSessionToken", userSessionToken);
            mainObject.put("device", "Android");
            JSONArray runsarray = new JSONArray();
            // last is clamped to the number of local runs. For example, with 25 stored, (20, 30)
            // covers indexes 20 to 24.
            int maxruns = dbHand.getAllLocalRuns("","").size();
            if(maxruns < last){
                last = maxruns;
            }
            for (int i = start; i < last; i++) {
                // Indexes of 100 and above are never sent. A page starting at 100 or later gets no
                // runsArray.
                if (i < 100) {


                    // The list is read again on each pass, so each index is taken from the
                    // database's current order.
                    ArrayList<Run> localruns = dbHand.getAllLocalRuns("", "");

                    JSONObject jsonBody = new JSONObject();

                    if (localruns.isEmpty()) {
                        return mainObject;
                    }

                    Run localRun = localruns.get(i);

                    String dateStr = localRun.createdAt;
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date startTime = new Date();

                    // If createdAt fails to parse, startTime stays at the current time, so the
                    // server receives the moment of upload instead of the run's start.
                    try {
                        startTime = fmt.parse(dateStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    String routeName = localRun.routeName;
                    double totalDistance = localRun.getDistance();

                    double elevationGained = localRun.elevation;
                    int calories = localRun.calories;
                    // The end is the parsed start plus the run's total time. Both are in
                    // milliseconds and are divided by 1000 below.
                    double endTime = (startTime.getTime() + localRun.getTotalTime());

                    String routeId = localRun.routeID;

                    boolean isCompleted = false;
                    if (localRun.getWaypointsHitPercentage() > 80) {
                        isCompleted = true;
                    }

                    try {
                        jsonBody.put("runName", routeName.toString()); // add `runName` field
                        jsonBody.put("totalDistance", totalDistance);
                        jsonBody.put("elevationGained", elevationGained);
                        jsonBody.put("calories", calories);
                        jsonBody.put("startTime", startTime.getTime() / 1000);
                        jsonBody.put("endTime", endTime / 1000);
                        jsonBody.put("runTime", localRun.getTotalTime() / 1000);
                        jsonBody.put("isCompleted", isCompleted);
                        jsonBody.put("isPrivate", isPrivate);
                        if (routeId.length() > 1) {
                            jsonBody.put("routeId", routeId);
                        }
                        if (routeId.length() > 1) {
                            jsonBody.put("routeName", routeName);
                        }
                        String runNoteText = "";
                        if (runNoteText.length() > 1) {
                            jsonBody.put("note", runNoteText);
                        }
                        JSONArray track = new JSONArray();
                        ArrayList<Locs> locs = new ArrayList<>();
                        // Runs with no stored file name are sent with an empty track.
                        if (localRun.jsonFileName != null) {
                            locs = getLocFromFile(localRun.jsonFileName, activity);
                        }

                        for (int j = 0; j < locs.size(); j++) {
                            JSONObject trackPoint = new JSONObject();
                            trackPoint.put("lat", locs.get(j).lat);
                            trackPoint.put("lon", locs.get(j).lng);
                            // Seconds since the run's first point, kept fractional. For example,
                            // 1,500 ms gives 1.5.
                            trackPoint.put("time", (locs.get(j).locTime - locs.get(0).locTime) / 1000.0);
                            trackPoint.put("ele", locs.get(j).ele);
                            track.put(trackPoint);
                        }
                        jsonBody.put("data", track);
                        runsarray.put(jsonBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // An empty page keeps only version, token and device.
            if (runsarray.length() > 0) {

                mainObject.put("runsArray", runsarray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainObject;
    }

    /**
     * Reads a stored run file from app-private storage and returns its locations, simplified with
     * RDP.simplifyLocations at tolerance 2. A missing or unreadable file gives an empty list.
     */
    public static ArrayList<Locs> getLocFromFile(String fn, Activity activity) {
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<LatLng> pts = new ArrayList<>();
        ArrayList<Locs> locs = new ArrayList<>();
        ArrayList<Locs> simplifiedRoute = new ArrayList<>();

        try {
            FileInputStream fis = activity.openFileInput(fn);

            BufferedReader reader = null;

            reader = new BufferedReader(
                    new InputStreamReader(fis));

            // do reading, usually loop until end of file reading
            String mLine;
            // Lines are joined without newlines, so RouteParser receives the file content as one
            // line.
            while ((mLine = reader.readLine()) != null) {
                stringBuilder.append(mLine);
            }


            fis.close();

            RouteParser parser = new RouteParser();
            // Both parser calls work on the same text. locs holds the timed points that are
            // simplified and returned.
            locs = (ArrayList) parser.getLocFromFile(stringBuilder.toString());

            pts = (ArrayList) parser.getPointsFromFile(stringBuilder.toString());
            MyMath.pointArrayToCoordArray(RDP.simplify(MyMath.coordListToPointList(pts), 2));
            // Simplification thins out nearly straight stretches, so the batch body carries fewer
            // track points than the file.
            simplifiedRoute = new ArrayList<Locs>(Arrays.asList(RDP.simplifyLocations(locs, 2)));
            return simplifiedRoute;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so callers get an empty list and never null.
        return new ArrayList<Locs>();
    }

    /**
     * Returns the unsimplified coordinates from a local run's stored file. It returns null when no
     * run has that id, and an empty list when the file cannot be read.
     */
    public static ArrayList<LatLng> getRunCoords(String id, Activity activity) {

        RunDBHandler dbHand = new RunDBHandler(activity);
        Run localRun = dbHand.getRun(id);
        ArrayList<LatLng> pts = new ArrayList<>();
        if (localRun == null) {
            return null;
        }
        try {
            FileInputStream fis = activity.openFileInput(localRun.jsonFileName);

            BufferedReader reader = null;
            reader = new BufferedReader(
                    new InputStreamReader(fis));
            StringBuilder stringBuilder = new StringBuilder();


            // do reading, usually loop until end of file reading
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                stringBuilder.append(mLine);
            }


            fis.close();

            RouteParser parser = new RouteParser();


            // Points are returned as parsed. Unlike getLocFromFile, this method applies no
            // simplification.
            pts = (ArrayList) parser.getPointsFromFile(stringBuilder.toString());


        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return pts;
    }

    /**
     * Passes a string result back from an asynchronous request. connectToStrava invokes it only on
     * success.
     */
    public interface VolleyCallback {
        void onSuccess(String result);
    }


}
