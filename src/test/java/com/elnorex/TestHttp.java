package com.elnorex;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Test setup and checks on the servers of stubs/server, outside the app: a request with a JSON body
 * (or none) and its JSON answer.
 */
public final class TestHttp {
    private TestHttp() {
    }

    /** headers: name, value, name, value, ... */
    public static JSONObject send(String method, String url, JSONObject body, String... headers) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
        request.setRequestMethod(method);
        request.setRequestProperty("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2)
            request.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            request.setDoOutput(true);
            try (OutputStream out = request.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(request.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
