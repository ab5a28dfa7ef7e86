// Stand-in for Google Mobile Ads: AdView (banner). A loaded banner is the placeholder view (a solid colour
// with the word "Ad") at the requested size; it reports loaded, then its impression's paid value.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private AdSize adSize;
    private String adUnitId;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public AdListener getAdListener() { return adListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdSize getAdSize() { return adSize; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }

    public void loadAd(AdRequest request) {
        // Only the size is checked; Google Mobile Ads also throws when the ad unit id is missing,
        // which here fails later with error 1.
        if (adSize == null) throw new IllegalStateException("The ad size must be set before loadAd is called.");
        AdStandIn.request(adUnitId, request, new AdStandIn.Answer() {
            @Override public void onLoaded() {
                if (destroyed) return;
                removeAllViews();
                addView(AdStandIn.placeholder(getContext()), new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext())));
                if (adListener != null) {
                    adListener.onAdLoaded();
                    adListener.onAdImpression();
                }
                AdStandIn.reportPaid(onPaidEventListener);
            }

            @Override public void onFailed(LoadAdError error) {
                if (!destroyed && adListener != null) adListener.onAdFailedToLoad(error);
            }
        });
    }

    /**
     * Both do nothing here, unlike Google Mobile Ads.
     */
    public void pause() {}
    public void resume() {}

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
