/*
 * Static accessors over the config stored by ConfigManager. Each call rereads and parses the
 * stored JSON, so it always reflects the last saved config. Each URL getter returns null when no
 * config is stored, when it cannot be parsed or when the field is absent.
 */
package com.bradania.android.sdk.network;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.models.config.ConfigProvider;

/**
 * Gives the config the config worker last fetched from the server (kept by ConfigManager) and
 * the server addresses it overrides.
 */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /** The stored config, or null when none was fetched yet. The location is for callers' logs. */
    public static ConfigProvider loadConfig(Context context, Location location) {
        // The location is not used here. A fresh ConfigProvider is parsed on every call, so an
        // object a caller holds is not updated when the config is saved again.
        return ConfigManager.getInstance(context).getConfig();
    }

    /** Base URL of /logCI from the config, or null. */
    public static String getUrl(Context context) {
        ConfigProvider config = loadConfig(context, null);
        return config != null ? config.apiUrl : null;
    }

    /** Base URL of /logPM from the config, or null. */
    public static String getLogPmUrl(Context context) {
        ConfigProvider config = loadConfig(context, null);
        return config != null ? config.logPmUrl : null;
    }

    /** Base URL of /logs from the config, or null. */
    public static String getCustomLogsUrl(Context context) {
        ConfigProvider config = loadConfig(context, null);
        return config != null ? config.logsUrl : null;
    }

    /** Base URL of /logw from the config, or null. */
    public static String getCustomLogUrl(Context context) {
        ConfigProvider config = loadConfig(context, null);
        return config != null ? config.logwUrl : null;
    }
}
