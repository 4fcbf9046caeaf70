package com.elnorex.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the audio clips a route file names into the app's private files, where route files
 * are kept too. A waypoint names its clip by URL under the key "audio"; the clip is saved under
 * the last segment of that URL (e.g. ".../turn_left.mp3" as "turn_left.mp3"), so a player opens
 * it with getFileStreamPath(name).
 *
 */
public class AudioDownloader {
    private Activity activity;

    public AudioDownloader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the downloads on a background thread. A route that names no clip, or that is not
     * valid JSON, downloads nothing; so does none at all (FileStorage passes null when the route
     * file could not be fetched).
     */
    public void downloadAudioFiles(String routeString) {
        ArrayList<String> urls = new ArrayList<String>();
        if (routeString == null) return;
        try {
            JSONArray waypoints = new JSONObject(routeString).getJSONArray("waypoints");
            for (int i = 0; i < waypoints.length(); i++) {
                JSONObject w = waypoints.getJSONObject(i);
                if (w.has("audio")) urls.add(w.getString("audio"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (urls.size() > 0) new DownloadAudioTask().execute(urls.toArray(new String[urls.size()]));
    }

    private class DownloadAudioTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            // A failed clip is skipped, and the others are still downloaded.
            for (String url : urls) {
                try {
                    InputStream in = new URL(url).openStream();
                    FileOutputStream out = activity.openFileOutput(Uri.parse(url).getLastPathSegment(), Context.MODE_PRIVATE);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
