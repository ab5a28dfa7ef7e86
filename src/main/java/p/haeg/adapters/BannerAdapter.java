/*
 * Lets the ad-quality engine query a banner ad through its AdSource. Unit id, source ref, cache,
 * SDK, placement and the ad view all come from that source. Payload, ad data and placement id are
 * null, and the lifecycle hooks do nothing. The SDK ad object is held only weakly, and the code
 * touches it just once, in releaseResources: there a ViewGroup ad loses its hierarchy-change
 * listener before the source is released.
 */
package p.haeg.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class BannerAdapter extends BaseBannerAdapter {

    /**
     * Weak, so the adapter never keeps the banner alive. get() can return null once the ad is
     * collected.
     */
    public final WeakReference<Object> adRef;
    public final AdSource adSource;
    public final ViewConfig viewConfig;

    public BannerAdapter(Object sdkAd, AdSource adSource, ViewConfig viewConfigRule) {
        this.adRef = new WeakReference<>(sdkAd);
        this.adSource = adSource;
        this.viewConfig = viewConfigRule;
    }

    @Override
    public void onActivityReady(Activity activity) {
    }

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        // A fixed engine identifier, while getSdk reports whatever SDK the source carries, so the
        // two can differ.
        return AdSdk.MESON;
    }

    @Nullable
    @Override
    public AdData getAdData() {
        return null;
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adSource.getAdUnitId();
    }

    @Nullable
    @Override
    public String getSourceRef() {
        return adSource.getSourceRef();
    }

    @Nullable
    @Override
    public ViewGroup getViewGroup() {
        // Uses the source's ad object, not adRef. Any object that is not a ViewGroup, including
        // null, gives null.
        return adSource.getAdObject() instanceof ViewGroup ? (ViewGroup) adSource.getAdObject() : null;
    }

    @NonNull
    @Override
    public AdCache getAdCache() {
        return adSource.getAdCache(AdFormat.BANNER);
    }

    @NonNull
    @Override
    public AdSdk getSdk() {
        return adSource.getSdk();
    }

    @Override
    public void releaseResources() {
        // Only a ViewGroup ad has its listener removed and its reference cleared; any other ad
        // stays weakly referenced. The source is released in every case.
        if (adRef.get() != null && adRef.get() instanceof ViewGroup) {
            ((ViewGroup) adRef.get()).setOnHierarchyChangeListener(null);
            adRef.clear();
        }
        adSource.release();
    }

    @Override
    public void onPause() {
    }

    @Nullable
    @Override
    public String getPlacementId() {
        return null;
    }

    @Nullable
    @Override
    public String getAdPayload() {
        return null;
    }

    @Override
    public void onClose() {
    }

    /**
     * The ad argument is ignored. The result depends only on the source and the (source SDK,
     * MESON) pair, which is looked up twice when non-empty.
     */
    @NonNull
    @Override
    public String getPlacement(@Nullable Object ad) {
        // The source placement is used when non-empty. Otherwise this returns an empty string.
        return !TextUtils.isEmpty(adSource.getPlacementFor(
                getSdk(), getAdSdk()))
                ? adSource.getPlacementFor(getSdk(), getAdSdk())
                : "";
    }

    @Override
    public void onAdLoaded(@Nullable Object ad) {

    }
}
