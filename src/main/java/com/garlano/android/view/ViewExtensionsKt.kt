package com.garlano.android.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

private const val DEFAULT_FADE_MS: Long = 300

inline val ViewGroup.inflater: LayoutInflater
    get() = LayoutInflater.from(context)

/**
 * Set this view to be visible.
 * @see View.VISIBLE
 */
fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Set this view to be invisible, but keeping the space that it was using.
 * @see View.INVISIBLE
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Set this view to be doesn't render, so it doesn't take any space.
 * @see View.GONE
 */
fun View.gone() {
    visibility = View.GONE
}

/**
 * Animate the view alpha to 1.0f, to give a smooth effect.
 * Then run a block with the end of the animation.
 * @param durationMs length of the animation.
 * @param andThen block to call once the animation ends.
 */
fun View.fadeIn(durationMs: Long = DEFAULT_FADE_MS, andThen: Runnable? = null) {
    // Alpha is reset to 0 before showing the view, so the fade always starts from transparent even
    // if the view was half faded.
    alpha = 0f
    visible()
    animate().alpha(1f).setDuration(durationMs).withEndAction(andThen)
}

/**
 * Animate the view alpha to 0.0f.
 * After we animate the alpha we set the view as [gone].
 * Then run a block with the end of the animation.
 * @param durationMs length of the animation.
 * @param startDelayMs amount of ms to wait before the animation starts.
 * @param andThen block to call once the animation ends.
 */
fun View.fadeOut(
        durationMs: Long = DEFAULT_FADE_MS,
        startDelayMs: Long = 0,
        andThen: Runnable? = null
) {
    // Alpha is forced to 1 first, so a view that is already hidden still animates from fully
    // opaque.
    alpha = 1F
    animate()
            .alpha(0f)
            .setDuration(durationMs)
            .setStartDelay(startDelayMs)
            .withEndAction {
                gone()
                andThen?.run()
            }
}

/**
 * Crossfades between two views.
 * When we have a view that we want to completely replace it with another.
 * Checkout [`crossfadeWithGroup`][androidx.constraintlayout.widget.Group.crossfadeWithGroup] for [Groups][Group].
 */
fun View.crossfadeWith(
        otherView: View,
        durationMs: Long = DEFAULT_FADE_MS,
        andThen: Runnable? = null
) {
    // The update listener calls gone() on the first frame, so this view vanishes at once rather
    // than fading.
    animate()
            .alpha(0f)
            .setDuration(durationMs)
            .setUpdateListener {
                gone()
            }
    // Starting at alpha 0 before making it visible avoids a one-frame flash at full opacity.
    otherView.alpha = 0f
    otherView.visible()
    otherView.animate().alpha(1f)
            .setDuration(durationMs)
            .setUpdateListener {
                otherView.visible()
            }
            .withEndAction(andThen)
}


fun Group.clearAnimation(constraintLayout: ConstraintLayout) {
    referencedIds.map { constraintLayout.getViewById(it) }.forEach {
        it.clearAnimation()
    }
}

/**
 * Animate every child view of the [Group] to 1F.
 * See [fadeIn].
 *
 * The [andThen] block will be called once the last child view has ended it's animation.
 */
fun Group.fadeIn(constraintLayout: ConstraintLayout, durationMs: Long = DEFAULT_FADE_MS, andThen: Runnable? = null) {
    // With no referenced views there is no last view, so andThen would never run; returning early
    // here means andThen is skipped entirely.
    val views = referencedIds.map { constraintLayout.getViewById(it) }.ifEmpty { return@fadeIn }
    views.forEachIndexed { index, view ->
        if (index == views.lastIndex) {
            // Only the last view gets andThen; all views share one duration, so it fires once,
            // when the last fade ends.
            view.fadeIn(durationMs, andThen)
        } else {
            view.fadeIn(durationMs)
        }
    }
}

/**
 * Animate every child view of the [Group] to 0F.
 * See [fadeOut].
 *
 * The [andThen] block will be called once the last child view has ended it's animation.
 */
fun Group.fadeOut(constraintLayout: ConstraintLayout, durationMs: Long = DEFAULT_FADE_MS, startDelayMs: Long = 0, andThen: Runnable? = null) {
    val views = referencedIds.map { constraintLayout.getViewById(it) }.ifEmpty { return@fadeOut }
    views.forEachIndexed { index, view ->
        if (index == views.lastIndex) {
            view.fadeOut(durationMs, startDelayMs, andThen)
        } else {
            view.fadeOut(durationMs, startDelayMs)
        }
    }
}

/**
 * Crossfades from one [Group] of views to another.
 * Checkout [`crossfadeWith`][View.crossfadeWith] for [Views][View].
 */
fun Group.crossfadeWithGroup(
        constraintLayout: ConstraintLayout,
        otherGroup: Group,
        durationMs: Long = DEFAULT_FADE_MS,
        andThen: Runnable? = null
) {
    val views = referencedIds.map { constraintLayout.getViewById(it) }
    val otherViews = otherGroup.referencedIds.map { constraintLayout.getViewById(it) }

    // Outgoing views get no callback; andThen is tied only to the last incoming view, and it never
    // runs if otherGroup is empty.
    views.forEach { view ->
        view.fadeOut(durationMs, andThen = null)
    }
    otherViews.forEachIndexed { index, view ->
        if (index == otherViews.lastIndex) {
            view.fadeIn(durationMs, andThen)
        } else {
            view.fadeIn(durationMs)
        }
    }
}
