package com.tordato.countryradios.base.adapters.utils

import com.garlano.ituner.ad.natives.AdvancedNativeAd

/** A common super type exists between [AdvancedNativeAd] and [java.lang.Object] */
sealed interface ItemNativeAdUnion<T> {
    /**
     * Wraps one content value.
     */
    data class Item<T>(val value: T) : ItemNativeAdUnion<T>
    /**
     * Holds one native ad view; T only matches the list type.
     */
    data class NativeAd<T>(val nativeAd: AdvancedNativeAd) : ItemNativeAdUnion<T>
}
