// Stand-in for the HyBid (Verve) SDK (not served): initialization with the app token.
package net.pubnative.lite.sdk;

import android.app.Application;

public final class HyBid {
    private static volatile String appToken;

    private HyBid() {}

    public static void initialize(String token, Application application) { appToken = token; }

    public static boolean isInitialized() { return appToken != null; }

    public static String getAppToken() { return appToken; }
}
