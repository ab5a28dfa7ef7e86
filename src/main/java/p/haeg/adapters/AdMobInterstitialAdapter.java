/*
 * Wraps an AdMob interstitial by putting its own load callback in place of the caller's. On load
 * it keeps a weak reference to the ad, builds AdInfo and a tracker, updates the request state and
 * then calls the caller's callback. After that it swaps the ad's full-screen callback for its own
 * wrapper, which informs the verifier and tracker before forwarding each event. releaseResources
 * puts the captured callback back. The constructor must store the caller's callback before it
 * calls initialize.
 */
package p.haeg.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.appharbr.sdk.engine.AdSdk;
import com.appharbr.sdk.engine.adformat.AdFormat;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;

public class AdMobInterstitialAdapter extends FullscreenAdWrapper<InterstitialAd> {

    /**
     * The caller's load callback, taken from adLoadData. It is forwarded after internal handling
     * and cleared on release.
     */
    public InterstitialAdLoadCallback userLoadCallback;
    /**
     * The full-screen callback the ad carried right after the caller's onAdLoaded ran. It is the
     * target for forwarded events and is restored on release.
     */
    public FullScreenContentCallback userFullScreenCallback;

    /**
     * getAdLoadCallback hands out this callback, so AdMob reports the load here instead of to the
     * caller.
     */
    public final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            // Success handling is wrapped in a Runnable given to TaskRunner. Failures are
            // forwarded directly without it.
            TaskRunner.run(new Runnable() {
                @Override
                public void run() {
                    String mediationClassName;
                    resetState();
                    adRef = new WeakReference<>(interstitialAd);
                    if (interstitialAd != null) {
                        // The mediation adapter class name identifies the network that served the
                        // ad. It feeds both the ad info and the tracker parameters.
                        mediationClassName = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                    } else {
                        mediationClassName = AdSdk.ADMOB.getName();
                    }
                    AdInfo adInfo = buildAdInfo(adRef.get(), null, null);
                    AdMobResponseParser.applyResponseInfo(interstitialAd.getResponseInfo(), adInfo);
                    AdMobResponseParser.applyAdInfo(interstitialAd, adInfo, mediationClassName);
                    adTracker = AdTrackerFactory.INSTANCE.create(buildTrackerParams(adRef.get(), adInfo, mediationClassName));
                    // Once the request counts as handled, everything below is skipped, including
                    // the state advance, the tracker, the caller's onAdLoaded and the callback
                    // swap.
                    if (isAdRequestHandled(requestState, AdFormat.INTERSTITIAL)) {
                        return;
                    }
                    requestState = requestState.next();
                    if (adTracker != null) {
                        adTracker.onAdLoaded(adRef.get());
                    } else {
                        adVerifier.reportUnverifiedAd(adRef.get(), AdFormat.INTERSTITIAL, AdSdk.NONE, adUnitId, DirectMediationAdNotVerifyReason.AD_NETWORK_NOT_SUPPORTED, null, ahListener);
                    }

                    if (userLoadCallback != null) {
                        userLoadCallback.onAdLoaded(interstitialAd);
                    }

                    // Read after the caller's onAdLoaded, so a callback the caller set there is
                    // the one that gets wrapped and later restored.
                    userFullScreenCallback = interstitialAd.getFullScreenContentCallback();
                    registerFullScreenCallback();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (userLoadCallback != null) {
                userLoadCallback.onAdFailedToLoad(loadAdError);
            }
        }
    };

    @Override
    public void onReleaseHook() {

    }

    @Override
    public void releaseResources() {
        // Give the ad back its own full screen callback before letting go of it
        if (adRef != null && adRef.get() != null && adTracker != null) {
            // The condition matches the one in registerFullScreenCallback, so the callback is
            // restored only where the wrapper was installed.
            adRef.get().setFullScreenContentCallback(userFullScreenCallback);
        }
        userFullScreenCallback = null;
        // Restoring comes first, so adRef and adTracker are read before the superclass release
        // runs.
        super.releaseResources();
        userLoadCallback = null;
    }

    @Override
    public void registerFullScreenCallback() {
        // The wrapper is installed only when a tracker exists. Without one, the ad's events go
        // straight to the caller's callback.
        if (adRef != null && adRef.get() != null && adTracker != null) {
            adRef.get().setFullScreenContentCallback(fullScreenCallback);
        }
    }

    /**
     * Each event does its own bookkeeping first and then forwards to userFullScreenCallback if it
     * is set.
     */
    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // State is reset before the caller hears of the dismissal.
            resetState();
            if (userFullScreenCallback != null) {
                userFullScreenCallback.onAdDismissedFullScreenContent();
            }
            if (adRef != null && adRef.get() != null) {
                // Clearing the ad's callback after dismissal or a failed show means no later
                // events reach the wrapper. The caller's callback is not put back here.
                adRef.get().setFullScreenContentCallback(null);
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (userFullScreenCallback != null) {
                userFullScreenCallback.onAdFailedToShowFullScreenContent(adError);
            }
            if (adRef != null && adRef.get() != null) {
                adRef.get().setFullScreenContentCallback(null);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            if (userFullScreenCallback != null) {
                userFullScreenCallback.onAdImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            // The verifier is always told. The tracker is told only when it exists and the ad is
            // still reachable through the weak reference.
            adVerifier.onAdShown();
            if (adTracker != null && adRef.get() != null) {
                adTracker.onAdShown(adRef.get());
            }
            if (userFullScreenCallback != null) {
                userFullScreenCallback.onAdShowedFullScreenContent();
            }
        }
    };

    @Nullable
    @Override
    public Object getAdLoadCallback() {
        // Returns the wrapping loadCallback rather than the caller's, so the load request must be
        // made with this value.
        return loadCallback;
    }

    @NonNull
    public AdInfo buildAdInfo(InterstitialAd ad, String eventName, Object params) {
        // eventName and params are ignored. The info is always AdMob, interstitial and the ad's
        // own unit id.
        return new AdInfo(AdSdk.ADMOB, ad, AdFormat.INTERSTITIAL, ad.getAdUnitId());
    }

    public AdMobInterstitialAdapter(@NonNull AdLoadData adLoadData) {
        super(adLoadData);
        // The cast throws ClassCastException unless the stored callback is an
        // InterstitialAdLoadCallback or null.
        userLoadCallback = (InterstitialAdLoadCallback) adLoadData.getLoadCallback();
        // Runs after userLoadCallback is assigned, so the field is already set when initialization
        // runs.
        initialize();
    }
}
