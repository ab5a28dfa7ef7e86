/*
 * One SharedPreferences file holds all the SDK state: plain values under fixed keys, and
 * locations, maps and the config as Gson JSON strings. Writes go through apply, which updates
 * memory at once and writes to disk in the background; only the unique id and the config use
 * commit, which finishes the write before returning. Map-valued entries are read, changed and
 * written back whole on each call. Readers give defaults when a key is missing, and JSON that is
 * absent or fails to parse reads as null or as an empty map.
 */
package com.bradania.android.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.models.CommandResult;
import com.bradania.android.sdk.models.StoredLocation;
import com.bradania.android.sdk.models.config.ConfigProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's stored settings and state (host settings, run times, stored locations, the config
 * fetched from the server), kept in the SDK's own SharedPreferences.
 */
public class ConfigManager {
    /**
     * The name of the preferences file; changing it leaves all stored state behind in the old
     * file.
     */
    private static final String PREFS = "bradania_sdk_config";
    private static ConfigManager instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private ConfigManager(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ConfigManager getInstance(Context context) {
        // A new instance is made when the caller's application context differs from the one held;
        // otherwise the first instance is kept.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    private String getString(String key) {
        return prefs.getString(key, null);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    //region host settings
    public void setClientName(String name) { put("client_name", name); }
    public String getClientName() { return getString("client_name"); }
    public void setMsisdn(String msisdn) { put("msisdn", msisdn); }
    public String getMsisdn() { return getString("msisdn"); }
    public void setUserId(String userId) { put("user_id", userId); }
    public String getUserId() { return getString("user_id"); }
    public void setCustomerTag(String tag) { put("customer_tag", tag); }
    public String getCustomerTag() { return getString("customer_tag"); }
    public void setCustomerId(String customerId) { put("customer_id", customerId); }
    public String getCustomerId() { return getString("customer_id"); }
    public void setShareLocation(boolean enabled) { put("share_location", enabled); }
    /**
     * Sharing is on until the host turns it off.
     */
    public boolean isShareLocation() { return prefs.getBoolean("share_location", true); }
    /** Location may be used while the host shares it. */
    public boolean isUseLocationEnabled() { return isShareLocation(); }
    public void setBackgroundNetworkTesting(boolean enabled) { put("background_testing", enabled); }
    /**
     * Background testing also defaults to on.
     */
    public boolean isBackgroundNetworkTesting() { return prefs.getBoolean("background_testing", true); }
    public void setGdprConsent(boolean consent) { put("gdpr_consent", consent); }
    /** Without the user's consent the unique id is held back in GDPR countries. */
    public boolean isGdprCheckEnabled() { return !prefs.getBoolean("gdpr_consent", false); }

    /** A random id made on first use and kept. */
    public synchronized String getUniqueId() {
        // The method is synchronized and the id is written with commit, so two calls on this
        // instance cannot make two ids and the id is on disk before it is handed out. Once the key
        // is cleared, a new id is made.
        String id = getString("unique_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("unique_id", id).commit();
        }
        return id;
    }
    //endregion

    //region run times and counters
    public long getLastPassiveWorkerLaunch() { return prefs.getLong("last_passive", 0); }
    public void setLastPassiveWorkerLaunch(long time) { put("last_passive", time); }
    public long getLastConfigWorkerLaunch() { return prefs.getLong("last_config", 0); }
    public void setLastConfigWorkerLaunch(long time) { put("last_config", time); }
    public long getLastBackupRun() { return prefs.getLong("last_backup", 0); }
    public void setLastBackupRun(long time) { put("last_backup", time); }
    public int getConfigWorkerLaunchCount() { return prefs.getInt("config_launch_count", 0); }
    public void setConfigWorkerLaunchCount(int count) { prefs.edit().putInt("config_launch_count", count).apply(); }
    public long getLastConfigSpeedTestTimestamp() { return prefs.getLong("last_config_speed_test", 0); }
    public void setLastConfigSpeedTestTimestamp(long time) { put("last_config_speed_test", time); }
    public int getCounter() { return prefs.getInt("geofence_counter", 0); }
    public void setCounter(int counter) { prefs.edit().putInt("geofence_counter", counter).apply(); }
    public float getUsedMb() { return prefs.getFloat("used_mb", 0f); }
    public void setUsedMb(float usedMb) { prefs.edit().putFloat("used_mb", usedMb).apply(); }
    /** Mobile data used by the SDK's tests since the last reset, in MB. */
    public float getMobileDataUsage() { return getUsedMb(); }
    public long getMobileResetTime() { return prefs.getLong("mobile_reset_time", 0); }
    public void setMobileResetTime(long time) { put("mobile_reset_time", time); }
    //endregion

    //region location limits
    public int getMinAccuracy() { return prefs.getInt("min_accuracy", 200); }
    public long getMaxLocationAge() { return prefs.getLong("max_location_age", 5 * 60 * 1000L); }
    public int getLocationMinDistance() { return prefs.getInt("location_min_distance", 200); }
    public long getLocationMinTime() { return prefs.getLong("location_min_time", 10 * 60 * 1000L); }
    public int getWifiLocationMaxAccuracy() { return prefs.getInt("wifi_location_max_accuracy", 100); }
    //endregion

    //region stored locations
    public Location getLastLocation() {
        String json = getString("last_location");
        // Null when nothing is stored; otherwise the stored fields are rebuilt into a new
        // Location.
        return json != null ? gson.fromJson(json, StoredLocation.class).toLocation() : null;
    }

    public void setLastLocation(Location location) {
        // Passing null stores null, after which getLastLocation returns null.
        put("last_location", location != null ? gson.toJson(StoredLocation.fromLocation(location)) : null);
    }

    public String getLastMLSLocationJson() { return getString("last_mls_location"); }
    public void setLastMLSLocationJson(String json) { put("last_mls_location", json); }
    public String getOriginLocationJson() { return getString("origin_location"); }
    public void setOriginLocationJson(String json) { put("origin_location", json); }
    public String getMainAreaLocationJson() { return getString("main_area_location"); }
    public void setMainAreaLocationJson(String json) { put("main_area_location", json); }
    public String getBigAreaLocationJson() { return getString("big_area_location"); }
    public void setBigAreaLocationJson(String json) { put("big_area_location", json); }
    /** JSON array of the locations the geofence receiver saw. */
    public String getStoredLocationsJson() { return getString("geofence_locations"); }
    public void saveStoredLocationsJson(String json) { put("geofence_locations", json); }

    /** Start locations of the config jobs, by job name. */
    public HashMap<String, StoredLocation> getStoredLocations() {
        // Keyed by job name. A missing or unreadable entry gives an empty map, so callers can
        // always add to it.
        HashMap<String, StoredLocation> map = fromJson(getString("job_locations"), new TypeToken<HashMap<String, StoredLocation>>() {});
        return map != null ? map : new HashMap<>();
    }

    public void saveLocation(String jobName, Location location) {
        HashMap<String, StoredLocation> map = getStoredLocations();
        // Rereads the whole map, replaces this job's entry and writes the map back, so other jobs'
        // entries are kept; an existing entry for this job is overwritten.
        map.put(jobName, StoredLocation.fromLocation(location));
        put("job_locations", gson.toJson(map));
    }

    public void clearLocation(String jobName) {
        HashMap<String, StoredLocation> map = getStoredLocations();
        // Removing a job that has no entry still rewrites the map unchanged.
        map.remove(jobName);
        put("job_locations", gson.toJson(map));
    }

    /** Last position of each job as "lat|lon". */
    public HashMap<String, String> getSavedPositions() {
        HashMap<String, String> map = fromJson(getString("job_positions"), new TypeToken<HashMap<String, String>>() {});
        return map != null ? map : new HashMap<>();
    }

    public void savePositions(HashMap<String, String> map) {
        // Replaces all saved positions with the given map.
        put("job_positions", gson.toJson(map));
    }

    /** {lat, lon} of the job's last position, or null. */
    public Double[] getLastPosition(String jobName) {
        String value = getSavedPositions().get(jobName);
        if (value == null) {
            return null;
        }
        try {
            // split takes a regex, so the pipe is escaped; "47.5|19.04" gives {47.5, 19.04}. Too
            // few parts, or a part that is not a number, throws, and the catch turns that into
            // null.
            String[] parts = value.split("\\|");
            return new Double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }
    //endregion

    //region config jobs
    public void markJobRun(String jobName) { put("job_run_" + jobName, System.currentTimeMillis()); }
    /**
     * 0 when the job has never run.
     */
    public long getJobLastRunTime(String jobName) { return prefs.getLong("job_run_" + jobName, 0); }

    public Map<String, List<CommandResult>> getActionHistory() {
        // Maps each stored key to the list of CommandResults recorded under it; empty when nothing
        // is stored.
        Map<String, List<CommandResult>> map = fromJson(getString("action_history"), new TypeToken<Map<String, List<CommandResult>>>() {});
        return map != null ? map : new HashMap<>();
    }

    public void saveActionHistory(Map<String, List<CommandResult>> map) {
        put("action_history", gson.toJson(map));
    }

    /** The config last fetched from the server, as JSON. */
    public String getConfigJson() { return getString("config_json"); }

    /**
     * commit writes to disk before returning, so a config saved just before the process ends is
     * not lost.
     */
    public void setConfigJson(String json) { prefs.edit().putString("config_json", json).commit(); }

    public ConfigProvider getConfig() {
        // Parses the stored JSON anew on each call; null when none is stored or it does not parse.
        return fromJson(getConfigJson(), new TypeToken<ConfigProvider>() {});
    }
    //endregion

    private <T> T fromJson(String json, TypeToken<T> type) {
        // Null for a missing value. Parse errors are logged and also give null, so callers cannot
        // tell the two cases apart.
        if (json == null) {
            return null;
        }
        try {
            // The TypeToken carries the full generic type, such as HashMap<String,
            // StoredLocation>, which a plain class literal would lose.
            return gson.fromJson(json, type.getType());
        } catch (Exception e) {
            EDebug.l(e);
            return null;
        }
    }
}
