// Stand-in for the AppHarbr SDK (not served): the ad SDKs it knows.
package com.appharbr.sdk.engine;

public enum AdSdk {
    NONE("none"), ADMOB("admob"), APPLOVIN("applovin"), BIGO_ADS("bigo_ads"), CHARTBOOST("chartboost"),
    FACEBOOK("facebook"), MESON("meson"), MYTARGET("mytarget"), PREBID("prebid"), YANDEX("yandex");

    private final String name;

    AdSdk(String name) { this.name = name; }

    public String getName() { return name; }
}
