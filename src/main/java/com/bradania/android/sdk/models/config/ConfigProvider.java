/*
 * The remote config as Gson fills it: every field mirrors a JSON key. A key missing from the JSON
 * leaves a boxed field or nested object null, and leaves a primitive at its initializer or at
 * zero. The getters add defaults only where shown: no data limit means unlimited mobile data, and
 * no default limit means 0 MB. Nested classes group the settings of the passive worker, location,
 * measurements, throughput, network and alarms.
 */
package com.bradania.android.sdk.models.config;

import android.content.Context;

import com.bradania.android.sdk.data.config.AlarmConfig;

import java.util.List;

/**
 * The remote config the config worker fetches (parsed from JSON with Gson): test jobs, data
 * limits, settings of the passive measurements, alarms and server addresses.
 */
public class ConfigProvider {
    public List<JobItem> jobs;
    public Long defaultMbLimit;
    public Float mobileDataLimit;
    /**
     * Null when absent; each entry gives one package its own limit.
     */
    public List<PackageOverride> packageOverrides;
    public Integer minBatteryLevel;
    public Settings settings;
    public PassiveSettings passiveSettings;
    public String serversUrl;
    public String apiUrl;
    public String logPmUrl;
    public String logsUrl;
    public String logwUrl;

    public List<JobItem> getJobs() { return jobs; }
    /**
     * A missing default limit reads as 0, so callers always get a value and never null.
     */
    public Long getDefaultMbLimit() { return defaultMbLimit != null ? defaultMbLimit : 0L; }
    /** Mobile data the tests may use, in MB; unlimited when not set. */
    public float getMobileDataLimit() { return mobileDataLimit != null ? mobileDataLimit : Float.MAX_VALUE; }
    public List<PackageOverride> getPackageOverrides() { return packageOverrides; }
    public Settings getSettings() { return settings; }
    public PassiveSettings getPassiveSettings() { return passiveSettings; }
    public String getServersUrl(Context context) { return serversUrl; }

    public static class Settings {
        public PassiveConfig passiveConfig;
        public PmModeSettings pmModeSettings;
        public LocationSettings locationSettings;
        public MeasurementSettings measurementSettings;
        public ThroughputSettings throughputSettings;
        public NetworkSettings networkSettings;
        public Alarms alarms;
        /**
         * Null when the key is absent, and the getter passes that null on to callers.
         */
        public Integer foregroundInterval;

        public PassiveConfig getPassiveConfig() { return passiveConfig; }
        public PmModeSettings getPmModeSettings() { return pmModeSettings; }
        public LocationSettings getLocationSettings() { return locationSettings; }
        public MeasurementSettings getMeasurementSettings() { return measurementSettings; }
        public ThroughputSettings getThroughputSettings() { return throughputSettings; }
        public NetworkSettings getNetworkSettings() { return networkSettings; }
        public Alarms getAlarms() { return alarms; }
        /** Sleep between foreground measurements, in ms. */
        public Integer getForegroundInterval() { return foregroundInterval; }
    }

    /** Times in seconds. */
    public static class PassiveConfig {
        /**
         * 9 * 60 = 540, kept when the config leaves the key out; every initialized field below
         * behaves the same way.
         */
        public int collectionTime = 9 * 60;
        public int serviceTime = 9 * 60;
        public int locationFallbackDelay = 10;
        public boolean wifiTestsEnabled;
        public boolean wifiOnlyTests;
        /**
         * Boxed with a default of 10, so it is null only when the JSON gives an explicit null.
         */
        public Integer sampleLimit = 10;
        public String configTag;
        public int measurementInterval = 60;

        public int getCollectionTime(Context context) { return collectionTime; }
        public int getServiceTime(Context context) { return serviceTime; }
        public int getLocationFallbackDelay(Context context) { return locationFallbackDelay; }
    }

    public static class PmModeSettings {
        /**
         * Both are boxed: null when absent, and the getters return that null unchanged.
         */
        public Long expectedCollectionTimeSec;
        public Long maxCollectionTimeSec;

        public Long getExpectedCollectionTimeSec(Context context) { return expectedCollectionTimeSec; }
        public Long getMaxCollectionTimeSec(Context context) { return maxCollectionTimeSec; }
    }

    /**
     * helperType is null when absent, and the getter returns it as is.
     */
    public static class LocationSettings {
        /** SC_MAIN, SC_PASSIVE or SC_OLD_LOCATION_MANAGER. */
        public String helperType;

        public String getHelperType(Context context) { return helperType; }
    }

    public static class MeasurementSettings {
        /**
         * Both default to 30 when the keys are absent.
         */
        public double activeMinMaxPercent = 30;
        public double passiveMinMaxPercent = 30;

        public double getActiveMinMaxPercent(Context context) { return activeMinMaxPercent; }
        public double getPassiveMinMaxPercent(Context context) { return passiveMinMaxPercent; }
    }

    public static class ThroughputSettings {
        /**
         * Zero when the config leaves it out.
         */
        public int detailedSamplesFlag;

        public int getDetailedSamplesFlag(Context context) { return detailedSamplesFlag; }
    }

    /**
     * wifiOnly stays false when the config leaves the key out.
     */
    public static class NetworkSettings {
        /** Logs are sent on Wi-Fi only. */
        public boolean wifiOnly;
    }

    public static class Alarms {
        public AlarmConfig defaultAlarm;
        public List<AlarmConfig> packages;

        /** The alarm of this package, else the default one. */
        public AlarmConfig getByPackage(String packageName) {
            // Scans packages in list order and returns the first whose packageName equals the
            // given one. With no list or no match it falls back to defaultAlarm, which is null
            // when the config has none. The argument must be non-null, because equals is called on
            // it.
            if (packages != null) {
                for (AlarmConfig alarm : packages) {
                    if (packageName.equals(alarm.packageName)) {
                        return alarm;
                    }
                }
            }
            return defaultAlarm;
        }
    }

    public static class PassiveSettings {
        /**
         * Both are null when absent from the JSON.
         */
        public DisabledApps disabledApps;
        public Timeouts timeouts;

        public DisabledApps getDisabledApps() { return disabledApps; }
        public Timeouts getTimeouts() { return timeouts; }
    }

    /** Packages in which the config or the passive worker are switched off. */
    public static class DisabledApps {
        public List<String> config;
        public List<String> passive;

        /**
         * A missing list disables nothing; matching is by exact package name.
         */
        public boolean isConfigDisabled(String packageName) { return config != null && config.contains(packageName); }
        public boolean isPassiveDisabled(String packageName) { return passive != null && passive.contains(packageName); }
    }

    /** Collection timeouts of the passive worker, in seconds. */
    public static class Timeouts {
        /**
         * Same defaults as PassiveConfig: 540 for each timeout and a sample limit of 10.
         */
        public int idleTimeoutSec = 9 * 60;
        public int chargingTimeoutSec = 9 * 60;
        public Integer sampleLimit = 10;

        public int getIdleTimeoutSec(Context context) { return idleTimeoutSec; }
        public int getChargingTimeoutSec(Context context) { return chargingTimeoutSec; }
    }
}
