/*
 * Drives live tracking from a free run's menu. Without a subscription the menu shows the purchase
 * window, and with one it opens LiveActivity, where the toggle creates a session on the live API.
 * The test then checks the session's owner, link and share text, and watches two GPS fixes come
 * out as a point and a path. A second toggle pauses the session, and stopping the run ends it.
 * Volley dispatcher threads are counted before and after, to bound how many queues the session's
 * requests started.
 */
package com.elnorex.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elnorex.MainActivity;
import com.elnorex.MainLooper;
import com.elnorex.R;
import com.elnorex.purchases.PurchaseScreen;
import com.elnorex.run.RunActivity;
import com.elnorex.run.RunScreen;
import com.parse.ParseUser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Live tracking from the run screen's menu, against the live API of stubs/server (start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    /** The live run as the live API keeps it. */
    private static JSONObject liveRun(String id) throws Exception {
        // Reads the session's current JSON from the live API, fetched over HTTP by its live id.
        try (InputStream in = new URL("https://live-api.trackrun.example/api/run/" + id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Volley's dispatcher threads alive now. */
    private static long volleyThreads() {
        // Counts threads whose class lies in Volley's package.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley")).count();
    }

    @Test
    public void aLiveSessionIsSetUpSharedAndFedWithTheRunsPointsUntilTheRunStops() throws Exception {
        // No subscription at first, so the first live tap must show the purchase window and start
        // nothing.
        MainActivity.subscription = -1;
        MainActivity main = RunScreen.start("5ft 7in - 170cm", 51.520, -0.110, 5);
        shadowOf(main).clickMenuItem(R.id.action_free_run);
        RunActivity screen = RunScreen.open(shadowOf(main).getNextStartedActivity());
        RunScreen.countdownToRun();

        shadowOf(screen).clickMenuItem(R.id.action_live);
        assertTrue(PurchaseScreen.window.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        PurchaseScreen.window.dismiss();

        String name = "live" + System.nanoTime();
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("pw12345");
        user.signUp();
        MainActivity.subscription = 1;
        // The thread count is taken before any live request.
        long threads = volleyThreads();
        shadowOf(screen).clickMenuItem(R.id.action_live);
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView link = live.findViewById(R.id.live_link_text);
        live.findViewById(R.id.toggle_live).performClick();
        // The session id arrives asynchronously, after the toggle's request returns.
        MainLooper.idleUntil(() -> LiveManager.getSessionID() != null);
        String id = LiveManager.getLiveID();
        assertEquals("https://live.trackrun.example/" + id, link.getText().toString());
        JSONObject session = liveRun(id);
        assertEquals(user.getObjectId(), session.getString("userId"));
        assertEquals(name, session.getString("userHandle"));
        assertEquals("live", session.getString("state"));

        live.findViewById(R.id.button_live_share).performClick();
        Intent share = shadowOf(live).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text uses http, while the on-screen link uses https; both are asserted as
        // they stand.
        assertEquals("http://live.trackrun.example/" + id, share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.action_live);
        LiveActivity reopened = Robolectric.buildActivity(LiveActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // A second LiveActivity still has sharing enabled while the session exists.
        assertTrue(reopened.findViewById(R.id.button_live_share).isEnabled());

        // The run's points go out once the session's update interval (on the wall clock) has passed.
        RunScreen.fix(51.520, -0.110, 5, 0, 1);
        // 0.001 degrees of latitude north of the first fix, about 111.26 m, which is the distance
        // the first point must carry.
        RunScreen.fix(51.521, -0.110, 5, 0, 1);
        long deadline = System.currentTimeMillis() + 30000;
        // Polls the live API for up to 30 seconds of wall-clock time, moving the run on one step
        // and sleeping 250 ms each round, until a point shows up.
        while (liveRun(id).getJSONArray("points").length() == 0 && System.currentTimeMillis() < deadline) {
            RunScreen.pass(1);
            Thread.sleep(250);
        }
        JSONArray points = liveRun(id).getJSONArray("points");
        assertEquals(51.521, points.getJSONObject(0).getDouble("lat"), 1e-6);
        assertEquals(111.26, points.getJSONObject(0).getDouble("distance"), 0.01);
        // The path holds just the second fix.
        assertEquals("[[51.521,-0.11]]", liveRun(id).getJSONArray("path").toString());

        live.findViewById(R.id.toggle_live).performClick();
        // A second toggle pauses the session.
        assertTrue(LiveManager.getLivePause());
        RunScreen.stopAndConfirm(screen);
        // Stopping the run ends the session; the live id is cleared once the end request has gone
        // through, and the server then shows the state "ended".
        MainLooper.idleUntil(() -> LiveManager.getLiveID() == null);
        assertEquals("ended", liveRun(id).getString("state"));
        // setup, start, check, update and end went through one queue: its five threads at most
        assertTrue(volleyThreads() - threads <= 5);
        user.delete();
    }
}
