// Stand-in for Google Mobile Ads: NativeAd. The stand-in's native ad is the placeholder: headline "Ad", a
// call to action, a solid-colour icon, no images and no video. Its impression (NativeAdView.setNativeAd)
// reports the paid value.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final Image icon = new Image(new ColorDrawable(0xFF607D8B), Uri.EMPTY);
    private final MediaContent mediaContent = new MediaContent();
    private OnPaidEventListener onPaidEventListener;
    private boolean destroyed;

    /**
     * Public and built directly here; the real NativeAd is abstract and is obtained only through
     * an ad loader.
     */
    public NativeAd(Context context) {}

    /**
     * Fixed texts here; the real ad returns the advertiser's assets, and null for any it lacks.
     */
    public String getHeadline() { return "Ad"; }
    public String getBody() { return null; }
    public String getCallToAction() { return "Open"; }
    public String getPrice() { return null; }
    public String getStore() { return null; }
    public String getAdvertiser() { return null; }
    public Double getStarRating() { return null; }
    public Image getIcon() { return icon; }
    public List<Image> getImages() { return Collections.emptyList(); }
    public MediaContent getMediaContent() { return mediaContent; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public boolean isDestroyed() { return destroyed; }
    public void destroy() { destroyed = true; }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        public Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() { return drawable; }
        public Uri getUri() { return uri; }
        public double getScale() { return 1.0; }
    }
}
