// Stand-in for Google Mobile Ads: InterstitialAd, loaded from the stand-in ad server (see AdStandIn).
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public abstract class InterstitialAd extends com.google.android.gms.ads.FullScreenAd {
    protected InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        // The context argument is unused in this stub, while the real load uses it to make the
        // request.
        final InterstitialAd ad = new InterstitialAd(adUnitId) {};
        load(adUnitId, request, () -> callback.onAdLoaded(ad), callback::onAdFailedToLoad);
    }
}
