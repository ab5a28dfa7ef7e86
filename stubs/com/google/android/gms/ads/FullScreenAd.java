// Stand-in for Google Mobile Ads: what interstitial and app-open ads share. show() opens AdActivity, which shows
// the placeholder; its appearance reports shown, impression and the paid value, and closing it reports dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FullScreenAd {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    static final Map<Integer, FullScreenAd> SHOWING = new ConcurrentHashMap<>();

    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        // The response id is built locally from the ad unit and a counter, whereas the real SDK
        // takes it from the ad server's response.
        this.responseInfo = new ResponseInfo(adUnitId + "#" + NEXT_ID.incrementAndGet());
    }

    /** Asks the stand-in ad server for an ad of this unit; answers on the main looper. */
    protected static void load(String adUnitId, AdRequest request, final Runnable onLoaded, final java.util.function.Consumer<LoadAdError> onFailed) {
        AdStandIn.request(adUnitId, request, new AdStandIn.Answer() {
            @Override public void onLoaded() { onLoaded.run(); }
            @Override public void onFailed(LoadAdError error) { onFailed.accept(error); }
        });
    }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.fullScreenContentCallback = callback; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    public void show(Activity activity) {
        if (shown) {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", MobileAds.ERROR_DOMAIN));
            }
            return;
        }
        shown = true;
        int id = NEXT_ID.incrementAndGet();
        SHOWING.put(id, this);
        activity.startActivity(new Intent(activity, AdActivity.class).putExtra(AdActivity.EXTRA_AD, id));
    }

    void onActivityShown() {
        if (fullScreenContentCallback != null) {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            fullScreenContentCallback.onAdImpression();
        }
        AdStandIn.reportPaid(onPaidEventListener);
    }

    void onActivityClosed() {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
