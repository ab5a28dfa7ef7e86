// Stand-in for Google Mobile Ads: NativeAdView, the container that registers a native ad's views.
// Registering the ad (setNativeAd) counts as its impression and reports the paid value.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdStandIn;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private View headlineView;
    private View callToActionView;
    private View iconView;
    private View priceView;
    private MediaView mediaView;

    public NativeAdView(Context context) { super(context); }

    public void setHeadlineView(View view) { headlineView = view; }
    public View getHeadlineView() { return headlineView; }
    public void setCallToActionView(View view) { callToActionView = view; }
    public View getCallToActionView() { return callToActionView; }
    public void setIconView(View view) { iconView = view; }
    public View getIconView() { return iconView; }
    public void setPriceView(View view) { priceView = view; }
    public View getPriceView() { return priceView; }
    public void setMediaView(MediaView view) { mediaView = view; }
    public MediaView getMediaView() { return mediaView; }

    public void setNativeAd(NativeAd ad) {
        boolean first = nativeAd != ad;
        nativeAd = ad;
        // The paid value is reported as soon as a different ad is set, whereas the real SDK counts
        // an impression only once the ad is on screen.
        if (first && ad != null) AdStandIn.reportPaid(ad.getOnPaidEventListener());
    }

    public NativeAd getNativeAd() { return nativeAd; }

    public void destroy() { nativeAd = null; }
}
