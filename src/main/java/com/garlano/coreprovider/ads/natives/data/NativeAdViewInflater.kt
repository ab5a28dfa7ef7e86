package com.garlano.coreprovider.ads.natives.data

import android.view.LayoutInflater
import android.view.ViewGroup

data class NativeAdViewInflater(
    val layoutRes: Int,
    val iconFrameId: Int,
    val iconViewId: Int,
    val mediaViewId: Int,
    val headlineViewId: Int,
    val callToActionViewId: Int,
    val priceViewId: Int,
) {
    /**
     * Inflates the layout and extracts the view references.
     *
     * @param inflater The LayoutInflater.
     * @param root The parent view that the inflated view will be attached to (or null).
     * @param attachToRoot If true, the inflated view will be attached to the root.
     * @return NativeAdViewBindings containing the root view and references to all found views (null if missing).
     */
    fun inflate(inflater: LayoutInflater, root: ViewGroup?, attachToRoot: Boolean): NativeAdViewBindings {
        // The cast throws if the result isn't a ViewGroup. With attachToRoot true and a non-null
        // root, inflate returns root, so the lookups below search the whole parent.
        val view = inflater.inflate(layoutRes, root, attachToRoot) as ViewGroup
        // findViewById gives null for ids not found, so every binding but root may be null.
        return NativeAdViewBindings(
            root = view,
            iconFrame = view.findViewById(iconFrameId),
            iconView = view.findViewById(iconViewId),
            mediaViewContainer = view.findViewById(mediaViewId),
            headlineView = view.findViewById(headlineViewId),
            callToActionView = view.findViewById(callToActionViewId),
            priceView = view.findViewById(priceViewId)
        )
    }
}
