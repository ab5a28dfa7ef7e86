/*
 * Exposes a rewarded ad to the engine under the fixed CHARTBOOST SDK id. AdSource provides unit
 * id, source ref, cache, SDK and release. AdProvider provides placement, placement and source id,
 * payload, ad type and the ad data itself. onAdLoaded attaches either the given Activity or the
 * stored ad reference to the provider. onPause releases the provider, and releaseResources
 * releases the base holder and then the source.
 */
package p.haeg.adapters;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class RewardedAdapter extends BaseAdHolder implements AdAdapter {

    public final AdSource adSource;
    public final AdMarkupType adType;
    public final AdProvider adProvider;

    public RewardedAdapter(Object ad, AdSource adSource, @Nullable AdMarkupType adType, AdProvider adProvider) {
        setAdRef(new WeakReference<>(ad));
        this.adSource = adSource;
        this.adType = adType;
        this.adProvider = adProvider;
    }

    @NonNull
    @Override
    public String getPlacement(@Nullable Object ad) {
        // The ad argument is ignored, and the placement comes from the provider.
        return adProvider.getPlacement();
    }

    @Override
    public void onPause() {
        adProvider.release();
    }

    @Nullable
    @Override
    public AdMarkupType getAdMarkupType() {
        return adType;
    }

    @Nullable
    @Override
    public String getPlacementId() {
        // Placement id and source id both return the provider id.
        return adProvider.getProviderId();
    }

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.CHARTBOOST;
    }

    @Nullable
    @Override
    public String getAdPayload() {
        return adProvider.getAdPayload();
    }

    @NonNull
    @Override
    public AdType getAdType() {
        // A null provider gives AdType.UNKNOWN here.
        return adProvider != null ? adProvider.getAdType() : AdType.UNKNOWN;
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
    public String getSourceId() {
        return adProvider.getProviderId();
    }

    @NonNull
    @Override
    public AdCache getAdCache() {
        return adSource.getAdCache(AdFormat.REWARDED);
    }

    @NonNull
    @Override
    public AdSdk getSdk() {
        return adSource.getSdk();
    }

    @Override
    public void onAdLoaded(@Nullable Object ad) {
        // An Activity is attached directly. Any other value, including null, falls back to the
        // holder's ad reference, and nothing is attached when that is null as well.
        if (ad instanceof Activity) {
            adProvider.attach(new WeakReference<>(ad));
        } else {
            if (getAdRef() != null) {
                adProvider.attach(new WeakReference<>(getAdRef()));
            }
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        adSource.release();
    }

    @Nullable
    @Override
    public AdData<?> getAdData() {
        return adProvider;
    }
}
