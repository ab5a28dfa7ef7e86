// Stand-in for the AppLovin SDK (not on the build's class path): the user's consent, kept as the SDK keeps it
// (SharedPreferences "com.applovin.sdk.preferences.privacy").
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static final String FILE = "com.applovin.sdk.preferences.privacy";

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("has_user_consent", hasUserConsent).apply();
    }

    public static boolean hasUserConsent(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("has_user_consent", false);
    }

    public static boolean isUserConsentSet(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).contains("has_user_consent");
    }
}
