// Stand-in for Vungle / Liftoff Monetize (not served): the GDPR status the SDK would send with its requests.
package com.vungle.ads;

public final class VunglePrivacySettings {
    private static volatile Boolean gdprStatus;
    private static volatile String gdprMessageVersion;

    private VunglePrivacySettings() {}

    public static void setGDPRStatus(boolean optIn, String messageVersion) {
        gdprStatus = optIn;
        gdprMessageVersion = messageVersion;
    }

    public static Boolean getGDPRStatus() { return gdprStatus; }
    public static String getGDPRMessageVersion() { return gdprMessageVersion; }
}
