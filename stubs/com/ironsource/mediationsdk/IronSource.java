// Stand-in for the ironSource SDK (not served): initialization with the app key.
package com.ironsource.mediationsdk;

public final class IronSource {
    private static volatile String appKey;

    private IronSource() {}

    public static void init(String key) { appKey = key; }
    public static String getAppKey() { return appKey; }
}
