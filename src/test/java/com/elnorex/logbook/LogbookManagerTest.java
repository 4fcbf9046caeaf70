/*
 * Uploads one hand-built Run through LogbookManager.uploadRun with a signed-up user. The parseId
 * is filled in asynchronously, so the test polls on it before it reads the stored Parse Run object
 * back and compares its owner, name and encoded track.
 */
package com.elnorex.logbook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elnorex.MainLooper;
import com.elnorex.RGPreferences;
import com.elnorex.TestUser;
import com.elnorex.type.Run;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Against the servers of stubs/server (start.sh): the tracker API's stand-in keeps the run in the
 * Parse class Run.
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookManagerTest {
    @Test
    public void anUploadedRunReachesTheServerAndComesBackWithItsParseId() throws Exception {
        ParseUser user = TestUser.signUp();
        // A static preference that nothing here resets, so it stays on for any later test in the
        // same process.
        RGPreferences.savetoOnlineLogbook = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Run run = new Run();
        run.id = "1";
        run.createdAt = "2026-01-02 03:04:05";
        run.routeName = "Morning run";
        run.dist = 150;
        run.endTime = 60000;
        // coords, timeAtLocation and elevations are parallel lists with one entry per point: two
        // points 60000 ms apart, ending at endTime.
        run.coords.add(new LatLng(52.5, 13.4));
        run.coords.add(new LatLng(52.501, 13.401));
        run.timeAtLocation.add(0.0);
        run.timeAtLocation.add(60000.0);
        run.elevations.add(30.0);
        run.elevations.add(31.5);
        LogbookManager.uploadRun(run, activity, false, false, null, null);
        // Counts as uploaded only once parseId is longer than one character.
        MainLooper.idleUntil(() -> run.parseId.length() > 1);

        ParseObject stored = ParseQuery.getQuery("Run").get(run.parseId);
        assertEquals(user.getObjectId(), stored.getString("userId"));
        assertEquals("Morning run", stored.getString("runName"));
        // The track is stored as an encoded polyline; decoding it gives back the two points.
        assertEquals(2, PolyUtil.decode(stored.getString("track")).size());
    }
}
