/*
 * Adapts a Chartboost ad to the base handler. Unit id, SDK source and format come from the stored
 * AdInfo, while placement, label, version, type and a fallback id come from the
 * ChartboostSdkAdapter. When an ad loads it gives that adapter an activity reference, and on
 * release it frees the handler, the adapter and the AdInfo in that order. The ad itself is held
 * only weakly.
 */
package p.haeg.adapters;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;

public class ChartboostAdapter extends BaseAdHandler implements AdDetailsProvider {

    /**
     * Source of the unit id, the SDK source, the format name and format info, and the preferred ad
     * id.
     */
    public final AdInfo adInfo;
    public final AdStateListener adListener;
    /**
     * Source of placement, label, version, ad type and the fallback ad id. It also receives the
     * activity reference.
     */
    public final ChartboostSdkAdapter adapter;

    @Override
    public void onAdLoaded(@Nullable Object canvas) {
        // Uses canvas when it is an Activity, otherwise getActivity(). If neither is available,
        // the adapter's reference is left unchanged.
        if (canvas instanceof Activity) {
            adapter.setActivityReference(new WeakReference<>(canvas));
        } else if (getActivity() != null) {
            adapter.setActivityReference(new WeakReference<>(getActivity()));
        }
    }

    @Nullable
    @Override
    public AdStateListener getListener() {
        return adListener;
    }

    @Nullable
    @Override
    public String getAdPlacement() {
        return adapter.getAdPlacement();
    }

    @Override
    public void onAdShown() {
        adapter.onAdShown();
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        adapter.releaseResources();
        adInfo.release();
    }

    @Nullable
    @Override
    public SdkAdapter<?> getAdapter() {
        return adapter;
    }

    @Nullable
    @Override
    public String getAdLabel() {
        return adapter.getAdLabel();
    }

    @NonNull
    @Override
    public AdSdk getAdSdk() {
        return AdSdk.CHARTBOOST;
    }

    @NonNull
    @Override
    public AdSdk getAdSdkSource() {
        return adInfo.getAdSdkSource();
    }

    @NonNull
    @Override
    public AdType getAdType() {
        // A null adapter gives AdType.UNKNOWN.
        return adapter != null ? adapter.getAdType() : AdType.UNKNOWN;
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return adInfo.getAdUnitId();
    }

    @NonNull
    @Override
    public AdFormatInfo getAdFormatInfo() {
        // Format info is always requested as INTERSTITIAL, whatever the ad's actual format.
        return adInfo.getAdFormatInfo(AdFormat.INTERSTITIAL);
    }

    @Nullable
    @Override
    public String getAdFormatName() {
        return adInfo.getAdFormatName();
    }

    @Nullable
    @Override
    public String getAdVersion() {
        return adapter.getAdVersion();
    }

    @NonNull
    @Override
    public String resolveAdId(@Nullable Object ad) {
        // The ad argument is ignored. The id from adInfo, looked up by source and SDK, wins. If it
        // is null or empty, for example "", the adapter's own id is used.
        String adIdSource = adInfo.findAdId(getAdSdkSource(), getAdSdk());
        return adIdSource != null && !adIdSource.isEmpty() ? adIdSource : adapter.getAdId();
    }


    public ChartboostAdapter(Object ref, AdInfo adInfo, @Nullable AdStateListener callback, ChartboostSdkAdapter adapter) {
        // Only a weak reference to the ad is kept.
        setAdReference(new WeakReference<>(ref));
        this.adInfo = adInfo;
        this.adListener = callback;
        this.adapter = adapter;
    }
}
