/*
 * Checks two download paths against a local HTTP server that each test starts and stops. The
 * server answers /route.json with a small JSON body, /turn_left.mp3 with the CLIP bytes, and any
 * other path with 404. setUp must run before a test builds URLs from base. ServiceHandler must
 * return the body, or null on a 404 or a refused connection. AudioDownloader must save a
 * waypoint's audio under its file name in the activity's files folder.
 */
package com.elnorex.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final byte[] CLIP = { 'I', 'D', '3', 0, (byte) 0xff, 1 };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/route.json") ? "{\"track\": []}".getBytes("UTF-8")
                    : exchange.getRequestURI().getPath().equals("/turn_left.mp3") ? CLIP : null;
            // A length of -1 tells sendResponseHeaders that no body follows, which the 404 needs.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getReturnsTheBodyOrNullOnFailure() {
        assertEquals("{\"track\": []}", new ServiceHandler().makeServiceCall(base + "/route.json", ServiceHandler.GET));
        assertNull(new ServiceHandler().makeServiceCall(base + "/missing.json", ServiceHandler.GET));
        // Port 1 on loopback normally has no listener, so this call fails to connect rather than
        // getting an HTTP error.
        assertNull(new ServiceHandler().makeServiceCall("http://127.0.0.1:1/route.json", ServiceHandler.GET));
    }

    @Test
    public void audioNamedByTheRouteIsStoredInTheAppFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A waypoint with no audio key must write nothing; the single file counted at the end
        // checks this.
        new AudioDownloader(activity).downloadAudioFiles("{\"waypoints\": [{\"type\": \"Start\"}]}");
        new AudioDownloader(activity).downloadAudioFiles("{\"waypoints\": [{\"type\": \"Turn\", \"audio\": \"" + base + "/turn_left.mp3\"}]}");

        File clip = activity.getFileStreamPath("turn_left.mp3");
        // The file may still be arriving after the call returns, so this polls up to 100 times at
        // 50 ms (about 5 seconds) until the file reaches full size.
        for (int i = 0; i < 100 && clip.length() < CLIP.length; i++) Thread.sleep(50);
        assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));
        assertEquals(1, activity.getFilesDir().list().length);
    }
}
