/*
 * Builds a JSON document from a Run and writes it to the app's private storage. The document has a
 * "meta" map and a "track" list. The "meta" map holds the route name, distance and elevation plus
 * fixed default values. The "track" list has one map per coordinate. The file is named after the
 * requested name, or the run id when none is given, and getFileName reports the name that was
 * used.
 */
package com.elnorex.run;

import android.app.Activity;

import com.elnorex.type.Run;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.simple.JSONObject;

public class CreateJSON {

	private String fileName = "";

	@SuppressWarnings("unchecked")
	public CreateJSON(Activity activity, Run run, String requestedFileName) {

		System.out.println("Create JSON File");
		JSONObject obj = new JSONObject();
		// A LinkedHashMap keeps keys in insertion order, so json-simple writes them out in the
		// order they are put.
		LinkedHashMap meta = new LinkedHashMap();


		meta.put("name", run.routeName);
		meta.put("description", "");
		meta.put("runtype", "user");
		meta.put("active", "false");
		meta.put("cost", "free");
		meta.put("tags", "{}");

		meta.put("routeAltered", true);
		meta.put("distance", run.dist);
		meta.put("elevation", run.elevation);

		LinkedList track = new LinkedList();
		for (int i = 0; i < run.coords.size(); i++) {

			LinkedHashMap trackpoint = new LinkedHashMap();

			trackpoint.put("Lon", run.coords.get(i).longitude);
			trackpoint.put("Lat", run.coords.get(i).latitude);

			// Elevation and time lists may be shorter than coords; for 5 coords and 3 elevations,
			// points 3 and 4 simply have no "Ele" key.
			if (i < run.elevations.size()) {
				trackpoint.put("Ele", run.elevations.get(i));
			}

			if (i < run.timeAtLocation.size()) {
				trackpoint.put("Time", run.timeAtLocation.get(i));
			}
			track.add(trackpoint);
		}

		obj.put("meta", meta);
		obj.put("track", track);

		// Check to see if required name has been passed through
		if (requestedFileName != null) {
			// A passed file name takes precedence. Otherwise the file is named after the run id.
			fileName = requestedFileName;
		} else {
			fileName = run.id;
		}

		// MODE_PRIVATE replaces any earlier file of the same name. An IOException is only printed,
		// and fileName stays set either way.
		try (FileOutputStream output = activity.openFileOutput(fileName, Activity.MODE_PRIVATE)) {
			output.write(obj.toJSONString().getBytes());
		} catch (IOException e) {
		
			e.printStackTrace();
		}

	}

	public String getFileName() {
		return fileName;
	}

}
