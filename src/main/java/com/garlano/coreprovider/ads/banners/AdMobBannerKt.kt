/*
 * Converts a configured custom banner size to an AdMob AdSize and computes an anchored adaptive
 * banner size from the activity's full display width.
 */
@file:JvmName("AdMobBannerKt")

package com.garlano.coreprovider.ads.banners

import android.app.Activity
import android.util.DisplayMetrics

import com.garlano.coreprovider.ads.domain.BannerAdsConfiguration
import com.garlano.coreprovider.utils.Utils
import com.google.android.gms.ads.AdSize

internal fun BannerAdsConfiguration.CustomSize?.toAdmob(): AdSize? = when {
    this == null -> null
    else -> AdSize(width, height)
}

fun Activity.getAdaptiveBannerSize() = AdaptiveBannerSize(calculateAdaptiveBannerSize(this))

internal fun calculateAdaptiveBannerSize(activity: Activity): AdSize {
    val display = activity.windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density = outMetrics.density

    // Converts pixels to dp. For example, 1080 px at density 2.75 gives 392 dp, which is the width
    // passed to the adaptive size call.
    val adWidth = (outMetrics.widthPixels / density).toInt()
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
}

/**
 * In landscape, the given pixel width is converted to dp and gets a leaderboard only if it is at
 * least the leaderboard's width, otherwise a standard banner. Portrait always gets the smart
 * banner size.
 */
private fun calculateSmartBannerSize(activity: Activity, width: Int): AdSize {
    val context = activity.applicationContext
    return when {
        Utils.isLandscape(context) -> {
            val leaderboardWidth = Utils.pxToDp(context, width)
            when {
                leaderboardWidth >= AdSize.LEADERBOARD.width -> AdSize.LEADERBOARD
                else -> AdSize.BANNER
            }
        }

        else -> AdSize.SMART_BANNER
    }
}
