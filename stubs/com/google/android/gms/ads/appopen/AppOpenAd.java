// Stand-in for Google Mobile Ads: AppOpenAd, loaded from the stand-in ad server (see AdStandIn).
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public abstract class AppOpenAd extends FullScreenAd {
    protected AppOpenAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, final AppOpenAdLoadCallback callback) {
        // The context argument is unused in this stub, while the real load uses it to make the
        // request.
        final AppOpenAd ad = new AppOpenAd(adUnitId) {};
        load(adUnitId, request, () -> callback.onAdLoaded(ad), callback::onAdFailedToLoad);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
