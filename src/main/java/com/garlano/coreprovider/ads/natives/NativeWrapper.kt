package com.garlano.coreprovider.ads.natives

import android.content.Context
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import com.garlano.coreprovider.ads.natives.factory.NativeAdsFactory
import io.reactivex.Observable
import timber.log.Timber

/**
 * Networks are tried one at a time in order. concatMap subscribes to the next only after the
 * previous completes, and firstElement stops after the first ad, so later networks are never
 * requested. If all fail or the order is empty, the Maybe completes with no value.
 */
class NativeWrapper(private val nativeAdsFactory: NativeAdsFactory,
                    private val paidEventListener: AdsPaidEventListener) {

    /**
     * Initializes the first ad network of the list, and/or falls back
     * to the second in case of error (and so on).
     * @param context app context
     * @param flagNonPersonalized flag passed to the ad networks to request non-personalized ads
     * @param viewInflater the params to inflate the native view
     * @return a maybe that finishes just after the first successful native ad is returned
     * */
    fun loadAd(context: Context, flagNonPersonalized: Boolean?, viewInflater: NativeAdViewInflater) =
        Observable.fromIterable(nativeAdsFactory.currentNetworksOrder) // pick currently available native ad network
                    .concatMap { nickname ->
                        try {
                            // A load error becomes an empty result, so the next network is tried.
                            nativeAdsFactory
                                    .createNative(nickname) // create ad
                                    .load(context, flagNonPersonalized, viewInflater, paidEventListener) // load ad observable
                                    .toObservable()
                                    .onErrorResumeNext(Observable.empty()) // ad network failed during this ad request, call next network
                        } catch (e: Exception) {
                            // Exceptions thrown synchronously by createNative or load, such as an
                            // unknown nickname, fall back the same way. Only the nickname is
                            // logged, not the exception.
                            Timber.tag("NativeWrapper")
                                .w("Error while loading native from $nickname")
                            Observable.empty()
                        }
                    }
                    // Only take first ad successfully loaded
                    .firstElement()
}
