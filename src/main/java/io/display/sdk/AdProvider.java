/*
 * Loads the first ad that preloads successfully from a queue of candidate AdUnits. loadAd allows
 * one call per provider; it polls the queue and preloads the head unit. On error or no fill it
 * moves to the next unit, reporting onFailedToLoad once the queue is empty and onLoaded with the
 * successful unit otherwise.
 */
package io.display.sdk;

import io.display.sdk.ads.AdUnit;
import io.display.sdk.exceptions.DioSdkException;
import io.display.sdk.exceptions.DioSdkInternalException;
import io.display.sdk.listeners.AdLoadListener;

import java.util.LinkedList;
import java.util.Queue;

public class AdProvider {
    public Queue<AdUnit> pendingAds;
    public AdUnit currentAd;
    public boolean loadRequested = false;
    public AdLoadListener loadListener;

    public AdProvider(LinkedList<AdUnit> pendingAds) {
        this.pendingAds = pendingAds;
    }

    public void setAdLoadListener(AdLoadListener l){
        this.loadListener = l;
    }

    public final void loadNextAd() {
        currentAd = pendingAds.poll();
        if (currentAd != null) {
                currentAd.addPreloadListener(new AdUnit.OnPreloadListener() {
                @Override
                public void onError() {
                    // Example: with three queued units where the first two report no fill,
                    // onLoaded fires for the third; if all three fail, onFailedToLoad fires after
                    // the third and currentAd still holds it.
                    if (pendingAds.isEmpty()) {
                        if (loadListener != null) loadListener.onFailedToLoad();
                    } else loadNextAd();
                }

                @Override
                public void onNoFill() {
                    if (pendingAds.isEmpty()) {
                        if (loadListener != null) loadListener.onFailedToLoad();
                    } else loadNextAd();
                }

                @Override
                public void onLoaded() {
                    if (loadListener != null) loadListener.onLoaded(currentAd);
                }
            });
            try {
                currentAd.preload();
            } catch (DioSdkInternalException e) {
                if (loadListener != null) loadListener.onFailedToLoad();
            }
        } else if (loadListener != null) loadListener.onFailedToLoad();
    }

    public void loadAd() throws DioSdkException {
        if (loadRequested)
            throw new DioSdkException("Loading an AdProvider more than once is not allowed");
        loadRequested = true;
        loadNextAd();
    }

    public AdUnit getAd() {
        return currentAd;
    }
}
