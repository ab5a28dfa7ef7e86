// Stand-in for the AppHarbr SDK (not served): initialization settings.
package com.appharbr.sdk.configuration;

public class AHSdkConfiguration {
    private final String apiKey;
    private final AHSdkDebug debug;
    private final boolean muteAd;
    private final int interstitialAdTimeLimit;

    private AHSdkConfiguration(Builder b) {
        apiKey = b.apiKey;
        debug = b.debug;
        muteAd = b.muteAd;
        interstitialAdTimeLimit = b.interstitialAdTimeLimit;
    }

    public String getApiKey() { return apiKey; }
    public AHSdkDebug getDebug() { return debug; }
    public boolean isMuteAd() { return muteAd; }
    public int getInterstitialAdTimeLimit() { return interstitialAdTimeLimit; }

    public static class Builder {
        private final String apiKey;
        private AHSdkDebug debug = new AHSdkDebug(false);
        private boolean muteAd;
        private int interstitialAdTimeLimit;

        public Builder(String apiKey) { this.apiKey = apiKey; }

        public Builder withDebugConfig(AHSdkDebug debug) { this.debug = debug; return this; }
        public Builder withMuteAd(boolean muteAd) { this.muteAd = muteAd; return this; }
        public Builder withInterstitialAdTimeLimit(int seconds) { this.interstitialAdTimeLimit = seconds; return this; }
        public AHSdkConfiguration build() { return new AHSdkConfiguration(this); }
    }
}
