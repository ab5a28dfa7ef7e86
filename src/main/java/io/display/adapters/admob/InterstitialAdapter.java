/*
 * Bridges AdMob custom-event interstitial requests to the display SDK. requestInterstitialAd
 * registers a per-placement init callback with the shared DioSdkInitListener, then starts SDK
 * initialization or calls loadAd directly when the Controller is already initialized. loadAd
 * requests an ad for the placement, loads the returned AdProvider, stores the loaded ad in
 * currentAd and reports it to AdMob. showInterstitial later displays that stored ad, and ad events
 * become AdMob listener calls only for this adapter's placementId.
 */
package io.display.adapters.admob;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import io.display.sdk.AdProvider;
import io.display.sdk.AdRequest;
import io.display.sdk.Controller;
import io.display.sdk.Placement;
import io.display.sdk.ads.Ad;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.listeners.AdEventListener;
import io.display.sdk.listeners.AdLoadListener;
import io.display.sdk.listeners.AdRequestListener;
import io.display.sdk.listeners.SdkInitListener;

public class InterstitialAdapter extends DioAdapterBase implements MediationAdapter, CustomEventInterstitial {

    @Override
    public void onDestroy() {
        // Removal is by placementId, so the init callback stays registered until this runs.
        DioSdkInitListener.getInstance().removeListener(placementId);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public final void loadAd(final CustomEventInterstitialListener listener) {
        try {
            // A null placement returns without any listener call; a DioSdkException thrown in this
            // block is reported with code 0 and logged.
            final Placement placement = this.controller.getPlacement(this.placementId);
            if (placement != null) {
                final AdRequest request = placement.newAdRequest();
                request.setAdRequestListener(new AdRequestListener() {
                    @Override
                    public void onAdReceived(final AdProvider adProvider) {
                        adProvider.setAdLoadListener(new AdLoadListener() {
                            @Override
                            public void onFailedToLoad() {
                                // Load failure and onNoAds report code 3; exceptions report code
                                // 0.
                                listener.onAdFailedToLoad(3);
                            }

                            @Override
                            public void onLoaded(final Ad ad) {
                                // Unlike the banner path there is no ad type check; every loaded
                                // ad is stored in currentAd, which showInterstitial reads.
                                currentAd = ad;
                                // The event listener is attached regardless, and each of its
                                // callbacks repeats this placementId check.
                                if (ad.getPlacementId().equals(placementId)) {
                                    listener.onAdLoaded();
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
                                            // A click is reported both as a click and as leaving
                                            // the application.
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
                        // The load listener is set first so it receives the provider's callbacks;
                        // a repeated loadAd throws and ends here as code 0.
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
                request.requestAd();
            }
        } catch (DioSdkException e) {
            listener.onAdFailedToLoad(0);
            Log.e("dio.adapters.inters", e.getLocalizedMessage());
        }
    }

    @Override
    public void showInterstitial() {
        // Depends on onLoaded having stored currentAd first; the ad is shown with the Controller's
        // context.
        currentAd.showAd(this.controller.getContext());
    }

    /*
    CustomEventInterstitial
     */

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        // Runs before appId and placementId are read below.
        this.parseServerParameter(serverParameter);
        Log.d("dio.adapters.inters", "Initializing app id " + appId);
        Log.d("dio.adapters.inters", "Calling triggeringPlacementId id " + placementId);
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

        // Registered before init so the callback is in the map when initialization is reported;
        // the shared listener is installed only if the Controller has none.
        DioSdkInitListener.getInstance().addListener(sdkInitListener, this.placementId);
        if (this.controller.getSdkInitListener() == null)
            this.controller.setSdkInitListener(DioSdkInitListener.getInstance());

        // When already initialized, loading starts directly instead of through onInit.
        if (!this.controller.isInitialized())
            this.controller.init(context, this.appId);
        else loadAd(listener);
    }
}
