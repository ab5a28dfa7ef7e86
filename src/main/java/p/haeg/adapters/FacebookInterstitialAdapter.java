/*
 * Reports a loaded interstitial to the engine. It pairs the AdSource, used for unit id, source
 * ref, cache and SDK, with an AdHelper built for the source's SDK, the INTERSTITIAL format and the
 * FACEBOOK_INTERSTITIAL_JSON markup key. onAdLoaded hands the loaded ad to the helper, which then
 * supplies markup, ad type, fallback placement and the ad data itself. onPause releases the
 * helper. releaseResources releases the base holder, clears the helper and then releases the
 * source.
 */
package p.haeg.adapters;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class FacebookInterstitialAdapter extends BaseAdHolder implements AdAdapter {

    public final AdSource adSource;
    public final AdHelper adHelper;

    public FacebookInterstitialAdapter(Object sdkAd, AdSource adSource) {
        // The SDK ad is kept weakly in the base holder rather than in a field of this class.
        setAdRef(new WeakReference<>(sdkAd));
        this.adSource = adSource;
        adHelper = new AdHelper(adSource.getSdk(), AdFormat.INTERSTITIAL, AdMarkupKey.FACEBOOK_INTERSTITIAL_JSON);
    }

    @Nullable
    @Override
    public String getPlacementId() {
        return null;
    }

    @NonNull
    @Override
    public String getPlacement(@Nullable Object ad) {
        // A non-empty source placement wins. Otherwise the placement comes from the helper, which
        // only receives an ad through onAdLoaded.
        return !TextUtils.isEmpty(adSource.getPlacementFor(
                getSdk(), getAdSdk()))
                ? adSource.getPlacementFor(getSdk(), getAdSdk())
                : adHelper.getPlacement();
    }

    @Nullable
    @Override
    public String getSourceId() {
        return null;
    }

    @Override
    public void onPause() {
        adHelper.release();
    }

    @Nullable
    @Override
    public AdMarkupType getAdMarkupType() {
        return AdMarkupType.INTERSTITIAL_AD_JSON;
    }

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.FACEBOOK;
    }

    @Nullable
    @Override
    public String getAdPayload() {
        return adHelper.getMarkup();
    }

    @Override
    public AdType getAdType() {
        return adHelper.getAdType();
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

    @NonNull
    @Override
    public AdSdk getSdk() {
        return adSource.getSdk();
    }

    @Override
    public @NonNull AdCache getAdCache() {
        return adSource.getAdCache(AdFormat.INTERSTITIAL);
    }

    @Override
    public void onAdLoaded(@Nullable Object ad) {
        // Each load wraps the given ad, even a null one, in a new weak reference for the helper.
        adHelper.attach(new WeakReference<>(ad));
    }

    @Override
    public void releaseResources() {
        // The base holder is released first, then the helper is cleared, then the source is
        // released.
        super.releaseResources();
        adHelper.clear();
        adSource.release();
    }

    @Nullable
    @Override
    public AdData getAdData() {
        // The helper serves as the ad data, so callers see the same object that holds the attached
        // ad.
        return adHelper;
    }
}
