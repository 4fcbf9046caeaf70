package com.elnorex.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a blocking HTTP call, so it must run off the UI thread.
 *
 */
public class ServiceHandler {
    /**
     * The only method callers use.
     */
    public static final int GET = 1;

    /**
     * Returns the response body as UTF-8 text, or null when the method is not GET, the request
     * fails or the server does not answer 2xx.
     */
    public String makeServiceCall(String url, int method) {
        if (method != GET) return null;

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
