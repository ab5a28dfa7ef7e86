/*
 * Contract for one native ad request, whose load returns an RxJava Single. The result therefore
 * arrives once, as either the filled-in view or an error.
 */
package com.garlano.coreprovider.ads.natives

import android.content.Context
import android.view.View
import com.garlano.coreprovider.ads.listeners.AdsPaidEventListener
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import io.reactivex.Single

/**
 * One native ad request of one network; it emits the filled-in ad view, or an error when no ad came.
 */
interface NativeAdRequest {
    fun load(
        context: Context,
        flagNonPersonalized: Boolean?,
        viewInflater: NativeAdViewInflater,
        paidEventListener: AdsPaidEventListener
    ): Single<View>
}
