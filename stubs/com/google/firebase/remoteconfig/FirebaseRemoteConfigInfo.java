// Stand-in for Firebase Remote Config (not served): when the last fetch happened.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final long fetchTimeMillis;
    private final FirebaseRemoteConfigSettings configSettings;

    FirebaseRemoteConfigInfo(long fetchTimeMillis, FirebaseRemoteConfigSettings configSettings) {
        this.fetchTimeMillis = fetchTimeMillis;
        this.configSettings = configSettings;
    }

    public long getFetchTimeMillis() { return fetchTimeMillis; }
    public FirebaseRemoteConfigSettings getConfigSettings() { return configSettings; }
}
