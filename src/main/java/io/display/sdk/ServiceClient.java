package io.display.sdk;

import android.os.Handler;
import android.os.Looper;

import io.display.sdk.ads.tools.Utils;
import io.display.sdk.exceptions.DioSdkInternalException;
import io.display.sdk.listeners.ServiceResponseListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the ad server: each call POSTs a JSON body to serverUrl + "/" + method on a worker
 * thread and answers on the main thread. The server is set by the system property
 * "io.display.sdk.server" (default this machine).
 */
public class ServiceClient {
    public Handler handler = new Handler(Looper.getMainLooper());

    public static String getServerUrl() {
        return System.getProperty("io.display.sdk.server", "http://127.0.0.1:18080");
    }

    public void getPlacements(String appId, ServiceResponseListener listener) {
        try {
            call("getPlacements", new JSONObject().put("app", appId), listener);
        } catch (JSONException e) {
            listener.onErrorResponse(e.getMessage(), null);
        }
    }

    public void requestAds(String appId, String placementId, JSONObject params, ServiceResponseListener listener)
            throws DioSdkInternalException {
        try {
            call("getAds", new JSONObject().put("app", appId).put("placement", placementId).put("data", params), listener);
        } catch (JSONException e) {
            throw new DioSdkInternalException(e.getMessage());
        }
    }

    public void logError(String appId, String message, String trace, JSONObject args) {
        try {
            call("logError", new JSONObject().put("app", appId).put("message", message).put("trace", trace).put("args", args), null);
        } catch (JSONException ignored) {
        }
    }

    /**
     * A 200 answer with a JSON body is a success; any other status, an unreadable body or a
     * connection failure is an error response.
     */
    public void call(final String method, final JSONObject body, final ServiceResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String text = null;
                String message;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + "/" + method).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream();
                    text = Utils.getStringFromStream(in, Charset.forName("UTF-8"));
                    conn.disconnect();
                    message = "HTTP " + code;
                } catch (Exception e) {
                    message = String.valueOf(e.getMessage());
                }
                JSONObject json = null;
                try {
                    if (text != null) json = new JSONObject(text);
                } catch (JSONException e) {
                    message = e.getMessage();
                }
                final boolean ok = code == 200 && json != null;
                final JSONObject response = json;
                final String responseMessage = message;
                if (listener == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) listener.onSuccessResponse(response);
                        else listener.onErrorResponse(responseMessage, response);
                    }
                });
            }
        }).start();
    }
}
