/*
 * Wraps an AdMob AdSize so callers can read the banner width and height in dp, or in pixels for a
 * given context, without using AdSize themselves.
 */
package com.garlano.coreprovider.ads.banners

import android.content.Context

import com.google.android.gms.ads.AdSize

data class AdaptiveBannerSize(private val adSize: AdSize) {
    val widthDp: Int get() = adSize.width
    val heightDp: Int get() = adSize.height

    fun getWidthInPixels(context: Context): Int = adSize.getWidthInPixels(context)
    fun getHeightInPixels(context: Context): Int = adSize.getHeightInPixels(context)
}
