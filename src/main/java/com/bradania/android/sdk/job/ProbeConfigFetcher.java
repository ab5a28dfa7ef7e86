/*
 * Asks the server for a configuration and stores the reply through ConfigManager. The request
 * carries the app's package, the device id, the SDK version, the host key and, when known, the
 * device's coordinates.
 */
package com.bradania.android.sdk.job;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.core.AppSettings;
import com.bradania.android.sdk.network.ConfigManager;
import com.bradania.android.sdk.services.job.HttpClient;
import com.bradania.android.sdk.services.job.HttpResponse;

import org.json.JSONObject;

/**
 * Fetches the config from the server (/config) for this app, device and location and keeps it
 * (ConfigManager) for ConfigLoader.
 */
public class ProbeConfigFetcher {
    private final Context context;

    public ProbeConfigFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /** True when a config was fetched and stored; the stored one stays on failure. */
    public boolean fetch(Location location) {
        try {
            ConfigManager configManager = ConfigManager.getInstance(context);
            JSONObject request = new JSONObject();
            request.put("PackageName", context.getPackageName());
            request.put("UniqueID", configManager.getUniqueId());
            request.put("Version", "4.2.226");
            request.put("ApiKey", AppSettings.apiKey);
            if (location != null) {
                request.put("Latitude", location.getLatitude());
                request.put("Longitude", location.getLongitude());
            }
            // Posts to the configured server address with /config appended. Any reply other than
            // 200, or an empty body, counts as no config.
            HttpResponse response = HttpClient.getInstance().post(AppSettings.getInstance(context).getServerUrl() + "/config", request.toString());
            if (response == null || response.getCode() != 200 || response.getBody() == null || response.getBody().isEmpty()) {
                EDebug.l("ProbeConfigFetcher::fetch(): no config");
                return false;
            }
            // Parsed only as a check: a body that is not a JSON object throws, so nothing is
            // stored and the method returns false.
            new JSONObject(response.getBody());
            configManager.setConfigJson(response.getBody());
            return true;
        } catch (Exception e) {
            EDebug.l(e);
            return false;
        }
    }
}
