package com.tordato.countryradios.base.adapters.utils

import com.garlano.ituner.ad.AdManager
import com.garlano.ituner.ad.natives.AdvancedNativeAd

/** Injects ads for list layouts. */
internal fun <T> injectAdsOnList(
        provideNativeAd: () -> AdvancedNativeAd,
        items: List<T>,
        columns: Int,
        interval: Int
): List<ItemNativeAdUnion<T>>
= injectAdsOnGrid(provideNativeAd, items, 0, columns, interval)

/**
 * Returns content wrapped as items with ads inserted at regular steps; empty input gives an empty
 * list, and no ads are added when native ads are disabled. interval must not be 0.
 */
internal fun <T> injectAdsOnGrid(
        provideNativeAd: () -> AdvancedNativeAd,
        items: List<T>,
        wrapAt: Int,
        columns: Int,
        interval: Int
): List<ItemNativeAdUnion<T>> {
    if (items.isEmpty()) return emptyList()

    val itemsUnion = items.mapTo(ArrayList<ItemNativeAdUnion<T>>()) { ItemNativeAdUnion.Item(it) }

    if (!AdManager.getCanShowNativeAds()) return itemsUnion.toList()

    val showEveryItems = interval

    val firstAdPos = if (wrapAt > 0)
        wrapAt
    else
        1
    for (cnt in 0..itemsUnion.size / showEveryItems) {
        val ad = provideNativeAd()
        // Each earlier ad shifts later positions by one. With interval 4, no wrap: ads at 1, 6,
        // 11.
        var adPos = showEveryItems * cnt + cnt + firstAdPos

        if (wrapAt > 0) {
            // shift the ad back so it does not wrap past the end of a row
            val shiftedPos = adPos + (columns - 1) * cnt

            val startColumn = shiftedPos % wrapAt
            val endColumn = startColumn + (columns - 1)

            // Example: wrapAt 3, columns 2, shiftedPos 5 gives startColumn 2 and endColumn 3, so the
            // ad moves back 1 to fit the row.
            if (endColumn >= wrapAt) {
                // 'wrapping' at the end
                val offset = endColumn - wrapAt + 1
                adPos -= offset
            }
        }

        // Positions up to the list end are allowed, so an ad may be appended last.
        if (adPos > itemsUnion.size) break
        itemsUnion.add(adPos, ItemNativeAdUnion.NativeAd(ad))
    }

    return itemsUnion.toList()
}
