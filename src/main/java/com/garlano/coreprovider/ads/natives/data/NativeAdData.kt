/*
 * Carries a native ad's display values; the text fields are nullable, and the icon comes from a
 * sealed container.
 */
package com.garlano.coreprovider.ads.natives.data

import android.graphics.drawable.Drawable
import android.net.Uri

data class NativeAdData(
    val adIcon: AdIconContainer,
    val enableMediaView: Boolean,
    val headline: String?,
    val callToAction: String?,
    val adPrice: String?
) {

    sealed class AdIconContainer {
        data class AdIconDrawable(val drawable: Drawable) : AdIconContainer()
        data class AdIconUri(val uri: Uri) : AdIconContainer()
        /**
         * Used when the ad has no icon.
         */
        object None : AdIconContainer()
    }

}
