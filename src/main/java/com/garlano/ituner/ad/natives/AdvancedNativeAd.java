/*
 * Shows a single native ad inside a FrameLayout. startLoading asks AdManager's native wrapper for
 * an ad view built from the configured layout, and show swaps it in on the main thread. The fields
 * loading and loaded together decide canReload, so a second request is refused while one is
 * pending or an ad is on screen. onDestroy cancels the request and clears both flags, so the same
 * view can load again later.
 */
package com.garlano.ituner.ad.natives;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.garlano.coreprovider.ads.natives.NativeWrapper;
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater;
import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * A list or player slot that shows one native ad, loaded through AdManager's native waterfall into
 * the layout given by {@link #setLayoutResource(int)}. Nothing shows while ads are off or no
 * network returns an ad.
 */
public class AdvancedNativeAd extends FrameLayout {

    /**
     * Stays 0 until setLayoutResource is called, and startLoading does nothing while it is 0.
     */
    private int layoutResource;
    @Nullable
    private Disposable loading;
    private boolean loaded;

    public AdvancedNativeAd(Context context) {
        this(context, null);
    }

    public AdvancedNativeAd(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    /** True while no ad is shown and none is being loaded. */
    public boolean canReload() {
        return !loaded && loading == null;
    }

    public void startLoading() {
        startLoading(null);
    }

    public void startLoading(@Nullable Boolean flagNonPersonalized) {
        NativeWrapper wrapper = AdManager.INSTANCE.getNativeWrapper();
        if (wrapper == null || layoutResource == 0 || !canReload()) {
            return;
        }
        // The layout must contain views with these ids for the icon, media, headline,
        // call-to-action and price.
        NativeAdViewInflater inflater = new NativeAdViewInflater(layoutResource,
                R.id.native_ad_icon_frame, R.id.native_ad_icon, R.id.native_ad_media,
                R.id.native_ad_headline, R.id.native_ad_call_to_action, R.id.native_ad_price);
        // An error or a completion without an ad only clears loading, so canReload is true again
        // and the caller may retry.
        loading = wrapper.loadAd(getContext(), flagNonPersonalized, inflater)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, error -> loading = null, () -> loading = null);
    }

    private void show(View adView) {
        loading = null;
        loaded = true;
        // Any previous child is removed so the frame never holds more than one ad view.
        removeAllViews();
        addView(adView);
    }

    /**
     * Cancelling the pending request stops a late result from calling show on a destroyed view.
     */
    public void onDestroy() {
        if (loading != null) {
            loading.dispose();
            loading = null;
        }
        loaded = false;
        removeAllViews();
    }
}
