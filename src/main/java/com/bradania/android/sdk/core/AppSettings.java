/*
 * Process-wide settings object tied to the application context. It reads a private preferences
 * file for the server address and the feature switches, and it keeps static fields for the host
 * key and the client profile, which other code reads directly.
 */
package com.bradania.android.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Settings of this SDK build: the server it reports to, the features the host app may use and
 * the client profile. The server address is a setting: the system property "bradania.server.url"
 * or the "server_url" preference, else this machine (http://127.0.0.1:8470). Feature switches are
 * preferences of the SDK's settings file ("bradania_sdk_settings"), on unless a host turns them off.
 */
public final class AppSettings {
    public static final String PREFS = "bradania_sdk_settings";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8470";

    /** Key given by the host in BradaniaSDK.init(context, apiKey); sent along, never checked here. */
    public static String apiKey;
    public static final int freeType = 0;
    public static int appType = freeType;
    public static int clientId = 0;
    /** Client description sent with server requests: SDK version. */
    public static String clientInfo = "Android|4.2.226";

    private static AppSettings instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        appContext = context.getApplicationContext();
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        // A new object is made whenever a caller's application context differs from the stored
        // one, so the preferences always belong to the current application context.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    private boolean flag(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    //region server addresses
    public String getServerUrl() {
        // Precedence: a stored server_url preference wins. Otherwise the system property is used,
        // and the built-in default only when that property is unset. Both are read again on every
        // call.
        return prefs.getString("server_url", System.getProperty("bradania.server.url", DEFAULT_SERVER_URL));
    }

    /** Speed-test server list. */
    public String getServersUrl() { return getServerUrl() + "/servers"; }
    /** Base of the passive-measurement log (/logPM). */
    public String getLogServerUrl() { return getServerUrl(); }
    /** Base of the speed-test log (/logs). */
    public String getLogsUrl() { return getServerUrl(); }
    /** Base of the Wi-Fi test log (/logw). */
    public String getLogUrl() { return getServerUrl(); }
    //endregion

    //region features
    public boolean isBackgroundJobAllowed() { return flag("background_job", true); }
    /**
     * Each switch reads its preference on every call, so a value written to the settings file
     * applies at the next check.
     */
    public boolean isPassiveWorkerAllowed() { return flag("passive_worker", true); }
    public boolean isProbeConfigAllowed() { return flag("probe_config", true); }
    public boolean isVoipAllowed() { return flag("voip", true); }
    public boolean isYoutubeAllowed() { return flag("youtube", true); }
    public boolean isLogPmAllowed() { return flag("log_pm", true); }
    public boolean isLogsSendingAllowed() { return flag("log_s", true); }
    public boolean isLogAllowed() { return flag("log_w", true); }
    /**
     * These last three default to off when no preference is stored, while the switches above
     * default to on.
     */
    public boolean isBackupOverMobileAllowed() { return flag("backup_over_mobile", false); }
    public boolean isTestsWithWifiConnectionOnly() { return flag("tests_wifi_only", false); }
    public boolean isOutdoorDetectionEnabled() { return flag("outdoor_detection", false); }
    //endregion

    /** Location permission (fine or coarse) is held. */
    public boolean isPermissionGranted() {
        // Either permission is enough; both are checked against the application context.
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
