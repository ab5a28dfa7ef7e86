/*
 * Bridges AdMob's custom-event banner requests to the display SDK. requestBannerAd registers a
 * per-placement init callback with the shared DioSdkInitListener, then either starts SDK
 * initialization or, if the Controller is already initialized, calls loadAd at once. loadAd asks
 * the placement for an ad request and loads the AdProvider it returns. On success it binds a fresh
 * BannerAdContainer to the SDK's ad view and hands that view to AdMob. Later ad events become
 * AdMob listener calls, filtered by placementId.
 */
package io.display.adapters.admob;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import io.display.sdk.AdProvider;
import io.display.sdk.AdRequest;
import io.display.sdk.BannerPlacement;
import io.display.sdk.Controller;
import io.display.sdk.Placement;
import io.display.sdk.ads.Ad;
import io.display.sdk.ads.BannerAdContainer;
import io.display.sdk.ads.supers.BannerAdInterface;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.listeners.AdEventListener;
import io.display.sdk.listeners.AdLoadListener;
import io.display.sdk.listeners.AdRequestListener;
import io.display.sdk.listeners.SdkInitListener;

public class BannerAdapter extends DioAdapterBase implements MediationAdapter, CustomEventBanner {

    @Override
    public void onDestroy() {
        // Removal is by placementId, so any callback stored under the same placement id by another
        // adapter goes too.
        DioSdkInitListener.getInstance().removeListener(placementId);

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public final void loadAd(final CustomEventBannerListener listener) {
        try {
            // A null placement returns without any listener call; a DioSdkException thrown
            // anywhere in this block is reported with code 0 and logged.
            final Placement placement = this.controller.getPlacement(this.placementId);
            if (placement != null) {
                final AdRequest request = placement.newAdRequest();
                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(final AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {
                            @Override
                            public void onFailedToLoad() {
                                // Both this load failure and onNoAds below report code 3, while
                                // exceptions report code 0.
                                listener.onAdFailedToLoad(3);
                            }

                            @Override
                            public void onLoaded(final Ad ad) {
                                // An ad that is not a BannerAdInterface returns here before
                                // currentAd is set, so AdMob receives neither a loaded nor a
                                // failed callback for it.
                                if (!(ad instanceof BannerAdInterface)) return;
                                currentAd = ad;
                                // The event listener below is attached even when the ad belongs to
                                // another placement; each callback repeats this placementId check
                                // before notifying AdMob.
                                if (ad.getPlacementId().equals(placementId)) {
                                    // AdMob receives the view from getAdView, after a new
                                    // container for this placement and request id has been bound
                                    // to it.
                                    RelativeLayout oldContainer = BannerAdContainer.getAdView(controller.getContext());
                                    BannerAdContainer bannerContainer = ((BannerPlacement)placement).getBannerContainer(controller.getContext(), request.getId());
                                    bannerContainer.bindTo(oldContainer);
                                    listener.onAdLoaded(oldContainer);
                                }
                                currentAd.setEventListener(new AdEventListener() {
                                    @Override
                                    public void onClosed(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId))
                                            listener.onAdClosed();
                                    }

                                    @Override
                                    public void onClicked(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            listener.onAdClicked();
                                            // A click is reported to AdMob both as a click and as
                                            // leaving the application.
                                            listener.onAdLeftApplication();
                                        }
                                    }

                                    @Override
                                    public void onFailedToShow(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId)) {
                                            // A failure to show is reported through the
                                            // load-failure callback with code 0.
                                            listener.onAdFailedToLoad(0);
                                        }
                                    }

                                    @Override
                                    public void onAdCompleted(Ad ad) {

                                    }

                                    @Override
                                    public void onShown(Ad ad) {
                                        if (ad.getPlacementId().equals(placementId))
                                            listener.onAdOpened();
                                    }
                                });
                            }
                        });
                        // The load listener is set before loadAd so it is in place for the
                        // provider's callbacks; a second loadAd on the same provider throws and is
                        // reported here as code 0.
                        try {
                            adProvider.loadAd();
                        } catch (DioSdkException e) {
                            listener.onAdFailedToLoad(0);
                        }
                    }

                    @Override
                    public void onNoAds() {
                        listener.onAdFailedToLoad(3);
                    }
                });
                // Results arrive only through the AdRequestListener set above.
                request.requestAd();
            }
        } catch (DioSdkException e) {
            listener.onAdFailedToLoad(0);
            Log.e("dio.adapters.banner", e.getLocalizedMessage());
        }
    }

    /*
    CustomEventBanner
     */

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Runs before appId and placementId are read below.
        this.parseServerParameter(serverParameter);
        Log.d("dio.adapters.banner", "Initializing app id " + appId);
        Log.d("dio.adapters.banner", "Calling triggeringPlacementId id " + placementId);
        controller = Controller.getInstance();
        final SdkInitListener sdkInitListener = new SdkInitListener() {
            @Override
            public void onInit() {
                loadAd(listener);
            }

            @Override
            public void onInitError(String errorString) {
                listener.onAdFailedToLoad(0);
            }
        };

        // Registration comes before init so the callback is already in the map when initialization
        // is reported; a later request for the same placement replaces it.
        DioSdkInitListener.getInstance().addListener(sdkInitListener, this.placementId);

        // The shared listener is installed only when the Controller has none, so an existing one
        // stays.
        if (this.controller.getSdkInitListener() == null) {
            this.controller.setSdkInitListener(DioSdkInitListener.getInstance());
        }

        // When already initialized, init is skipped and loading starts directly instead of through
        // onInit.
        if (!this.controller.isInitialized()) {
            this.controller.init(context, this.appId);
        } else loadAd(listener);
    }
}
