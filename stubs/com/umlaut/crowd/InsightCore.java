// Stand-in for the InsightCore crowd-measurement SDK (com.umlaut.crowd, not served): it keeps which of its
// services the app switched on or off; no measurement runs.
package com.umlaut.crowd;

public final class InsightCore {
    private static boolean connectivityTest, coverageMapper, voiceService, trafficAnalyzer, wifiScan, backgroundTest;

    private InsightCore() {}

    public static void setConnectivityTestEnabled(boolean enabled) { connectivityTest = enabled; }
    public static void setCoverageMapperServiceEnabled(boolean enabled) { coverageMapper = enabled; }
    public static void setVoiceServiceEnabled(boolean enabled) { voiceService = enabled; }
    public static void setTrafficAnalyzerEnabled(boolean enabled) { trafficAnalyzer = enabled; }
    public static void setWifiScanServiceEnabled(boolean enabled) { wifiScan = enabled; }
    public static void setBackgroundTestServiceEnabled(boolean enabled) { backgroundTest = enabled; }

    public static boolean isConnectivityTestEnabled() { return connectivityTest; }
    public static boolean isCoverageMapperServiceEnabled() { return coverageMapper; }
    public static boolean isVoiceServiceEnabled() { return voiceService; }
    public static boolean isTrafficAnalyzerEnabled() { return trafficAnalyzer; }
    public static boolean isWifiScanServiceEnabled() { return wifiScan; }
    public static boolean isBackgroundTestServiceEnabled() { return backgroundTest; }
}
