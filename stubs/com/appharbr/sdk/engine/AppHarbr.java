// Stand-in for the AppHarbr SDK (not served): ad verification. The stand-in has no verification service:
// initialization succeeds when an API key is given, watched ads are kept so they can be removed, and every
// watched interstitial's verdict is VERIFIED (load callbacks pass straight through).
package com.appharbr.sdk.engine;

import android.content.Context;
import android.view.View;

import com.appharbr.sdk.configuration.AHSdkConfiguration;
import com.appharbr.sdk.engine.listeners.AHListener;
import com.appharbr.sdk.engine.listeners.OnAppHarbrInitializationCompleteListener;
import com.appharbr.sdk.engine.mediators.admob.interstitial.AHAdMobInterstitialAd;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class AppHarbr {
    private static volatile AHSdkConfiguration configuration;
    private static final Map<Object, AHListener> WATCHED = Collections.synchronizedMap(new WeakHashMap<Object, AHListener>());

    private AppHarbr() {}

    public static void initialize(Context context, AHSdkConfiguration config, OnAppHarbrInitializationCompleteListener listener) {
        if (config.getApiKey() == null || config.getApiKey().isEmpty()) {
            if (listener != null) listener.onFailure(new InitializationFailureReason("Missing API key"));
            return;
        }
        configuration = config;
        if (listener != null) listener.onSuccess();
    }

    public static boolean isInitialized() { return configuration != null; }

    public static void addBannerView(AdSdk adSdk, View view, AHListener listener) { WATCHED.put(view, listener); }

    public static void removeBannerView(View view) { WATCHED.remove(view); }

    public static <T> T addInterstitial(AdSdk adSdk, AHAdMobInterstitialAd ad, T loadCallback, AHListener listener) {
        WATCHED.put(ad, listener);
        ad.result.changeAdStateIfNeeded(AdStateResult.VERIFIED);
        return loadCallback;
    }

    public static void removeInterstitial(AHAdMobInterstitialAd ad) { WATCHED.remove(ad); }

    public static AdResult getInterstitialResult(AHAdMobInterstitialAd ad) { return ad.result; }

    public static boolean isWatched(Object ad) { return WATCHED.containsKey(ad); }
}
