// Stand-in for the AppLovin SDK (not on the build's class path): one SDK instance with its mute setting.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static AppLovinSdk instance;
    private boolean initialized;
    private boolean muted;

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public synchronized void initializeSdk() { initialized = true; }
    public synchronized boolean isInitialized() { return initialized; }
    public synchronized void setMuted(boolean muted) { this.muted = muted; }
    public synchronized boolean isMuted() { return muted; }
}
