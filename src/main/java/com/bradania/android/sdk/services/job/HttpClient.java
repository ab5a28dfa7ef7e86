/*
 * Posts JSON over HttpURLConnection and wraps the status and body in an HttpResponse. The Wi-Fi
 * lookup is one such post, sent to the configured server URL plus /mls. The client keeps no state,
 * so every caller shares the one instance.
 */
package com.bradania.android.sdk.services.job;

import android.content.Context;

import com.bradania.android.sdk.core.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP calls. The Wi-Fi geolocation lookup goes to the SDK's server (/mls, see
 * AppSettings.getServerUrl).
 */
public final class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /** Looks up the location of the Wi-Fi networks in json; null when the call fails. */
    public HttpResponse requestMLSLocation(Context context, String json) {
        String base = AppSettings.getInstance(context).getServerUrl();
        // The path is appended directly, so a server URL that ends in a slash yields a double
        // slash.
        return post(base + "/mls", json);
    }

    public HttpResponse post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Connecting and reading may each take at most 10 seconds; a timeout is caught below
            // and gives the null return.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Error statuses don't throw: 4xx and 5xx bodies come from the error stream, which may
            // be null, and then the body is an empty string.
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                is.close();
            }
            return new HttpResponse(code, out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnect runs on every path, including after a successful return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
