/*
 * Bundles an inflated native ad layout with its child views; all but the root are nullable, so a
 * layout may leave any of them out.
 */
package com.garlano.coreprovider.ads.natives.data

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

data class NativeAdViewFinder(
    val inflatedView: ViewGroup,
    val iconFrame: FrameLayout?,
    val iconView: ImageView?,
    val mediaViewContainer: FrameLayout?,
    val headlineView: TextView?,
    val callToActionView: View?,
    val priceView: TextView?
)
