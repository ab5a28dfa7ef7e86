package com.garlano.coreprovider.ads.natives.data

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * Holds references to the inflated views for a specific native ad layout.
 * Handles null for views that don't exist in the current layout.
 */
data class NativeAdViewBindings(
    val root: ViewGroup,
    val iconFrame: ViewGroup?,
    val iconView: ImageView?,
    val mediaViewContainer: ViewGroup?,
    val headlineView: TextView?,
    val callToActionView: View?,
    val priceView: TextView?,
)
