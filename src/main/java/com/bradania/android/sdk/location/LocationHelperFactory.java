/*
 * Picks which LocationHelper implementation to build from the helper type string in the loaded
 * config. getConfiguredType reads that type and falls back to "SC_MAIN" when the config or any
 * nested part is missing or loading throws. createByType maps the string to a class, and unknown
 * strings give the fused helper. createFallback gives a second helper only when the configured one
 * is passive.
 */
package com.bradania.android.sdk.location;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.models.config.ConfigProvider;
import com.bradania.android.sdk.network.ConfigLoader;

public class LocationHelperFactory {

    public static LocationHelper createHelper(Context context) {
        String configuredType = getConfiguredType(context);
        return createByType(context, configuredType);
    }

    /**
     * Only "SC_PASSIVE" has a fallback, "SC_MAIN"; for any other type fallbackType stays equal to
     * configuredType and null is returned. For example, "SC_OLD_LOCATION_MANAGER" gives null, so
     * callers must handle null.
     */
    public static LocationHelper createFallback(Context context) {
        String configuredType = getConfiguredType(context);
        String fallbackType = configuredType;
        if (configuredType.contentEquals("SC_PASSIVE")) {
            fallbackType = "SC_MAIN";
        }
        if (configuredType.contentEquals(fallbackType)) {
            return null;
        }
        EDebug.l("LocationHelperFactory:createFallback: " + configuredType + " -> " + fallbackType);
        return createByType(context, fallbackType);
    }

    public static LocationHelper createByType(Context context, String helperType) {
        EDebug.l("LocationHelperFactory:createByType: " + helperType);
        // helperType must be non-null because a String switch dereferences it; getConfiguredType
        // never returns null.
        switch (helperType) {
            case "SC_OLD_LOCATION_MANAGER":
                return new LocationManagerHelper(context);
            case "SC_PASSIVE":
                return new PassiveLocationHelper(context);
            default:
                return new FusedLocationHelper(context);
        }
    }

    public static String getConfiguredType(Context context) {
        String currentType = "SC_MAIN";
        try {
            ConfigProvider configProvider = ConfigLoader.loadConfig(context, null);
            // Each link of the chain is null-checked, so a partial config keeps the "SC_MAIN"
            // default.
            if (configProvider != null && configProvider.getSettings() != null && configProvider.getSettings().getLocationSettings() != null && configProvider.getSettings().getLocationSettings().getHelperType(context) != null) {
                currentType = configProvider.getSettings().getLocationSettings().getHelperType(context);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return currentType;
    }

}
