/*
 * Builds Balloon tooltips anchored below a view and checks whether a named tooltip may still
 * appear. Both showTooltip overloads only choose the context and lifecycle owner, then delegate to
 * showTooltipHelper. The helper sets up a blocking overlay with every built-in dismissal turned
 * off. It then reattaches dismissal to overlay clicks and, optionally, to taps on the balloon or
 * on the anchor area. Anchor taps are found by hit-testing overlay touches against the anchor's
 * visible rect and passing them to a GestureDetector.
 */
package com.tordato.countryradios.screens.common.tooltips

import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.garlano.fullstory.FSWrapper
import com.tordato.countryradios.R
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAlign
import com.skydoves.balloon.BalloonHighlightAnimation
import com.skydoves.balloon.BalloonPersistence
import com.skydoves.balloon.BalloonSizeSpec
import com.skydoves.balloon.overlay.BalloonOverlayRoundRect

object TooltipUtils {

    // Verifica si el tooltip debería mostrarse de nuevo basado en las preferencias compartidas.
    fun shouldShowTooltip(
        context: Context,
        preferenceName: String
    ): Boolean {
        val shared = BalloonPersistence.getInstance(context.applicationContext)
        // This limit of 1 matches the setShowCounts(1) used in showTooltipHelper, so this check
        // agrees with the balloon's own persistence for the same preference name.
        val showCountsInPoint = 1
        return shared.shouldShowUp(preferenceName, showCountsInPoint)
    }

    fun showTooltip(
        activity: AppCompatActivity,
        message: String,
        @DrawableRes icon: Int,
        target: View,
        preferenceName: String,
        onTargetClicked: ((View) -> Unit)? = null
    ) {
        showTooltipHelper(
            context = activity,
            lifecycleOwner = activity,
            message = message,
            icon = icon,
            anchor = target,
            preferenceName = preferenceName,
            onTargetClicked = onTargetClicked
        )
    }

    fun showTooltip(
        fragment: Fragment,
        message: String,
        @DrawableRes icon: Int,
        target: View,
        preferenceName: String,
        onTargetClicked: ((View) -> Unit)? = null
    ) {
        // requireContext throws if the fragment is not attached, so call this only while the
        // fragment is attached.
        showTooltipHelper(
            context = fragment.requireContext(),
            lifecycleOwner = fragment,
            message = message,
            icon = icon,
            anchor = target,
            preferenceName = preferenceName,
            onTargetClicked = onTargetClicked
        )
    }

    /**
     * dismissOnOverlayClick defaults to true, and neither showTooltip overload overrides it, so
     * only direct callers can keep the overlay open when it is tapped.
     */
    fun showTooltipHelper(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        message: String,
        icon: Int,
        anchor: View,
        preferenceName: String,
        dismissOnOverlayClick: Boolean = true,
        onTargetClicked: ((View) -> Unit)? = null
    ) {
        val builder = Balloon.Builder(context).apply {
            setLifecycleOwner(lifecycleOwner)

            // make wrap content
            setWidth(BalloonSizeSpec.WRAP)
            setHeight(BalloonSizeSpec.WRAP)

            setPadding(10)

            setText(message)
            setTextColorResource(R.color.v_best_color_dark)

            setBackgroundColorResource(R.color.v_best_color_light)

            setIconDrawableResource(icon)
            setIconSize(35)

            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)

            // config animation
            setBalloonHighlightAnimation(BalloonHighlightAnimation.SHAKE)

            // config blocking overlay of Balloon
            setIsVisibleOverlay(true)
            setOverlayColorResource(R.color.very_black_overlay)
            setOverlayShape(BalloonOverlayRoundRect(12f, 12f))
            setOverlayPaddingColorResource(R.color.v_advanced_color_highlight)
            setOverlayPadding(3f)

            // A blank name skips persistence entirely, so that balloon is not count-limited and
            // shows on every call.
            if (preferenceName.isNotBlank()) {
                setPreferenceName(preferenceName)
                setShowCounts(1)
            }

            // All three flags are off so that only the listeners added below can close the
            // balloon; otherwise an outside touch would close it even when dismissOnOverlayClick
            // is false.
            setDismissWhenOverlayClicked(false)
            setDismissWhenTouchOutside(false)
            setDismissWhenClicked(false)
        }
        val balloon = builder.build()
        if (dismissOnOverlayClick)
            balloon.setOnBalloonOverlayClickListener { balloon.dismiss() }
        if (onTargetClicked != null) {
            balloon.setOnBalloonClickListener {
                onTargetClicked.invoke(it)
                balloon.dismiss()
            }
            // The visible overlay covers the anchor, so taps on the anchor are caught here from
            // overlay touches and run the same handler as a balloon click.
            balloon.setExtensionAnchorClickListener(anchor) {
                onTargetClicked.invoke(it)
                balloon.dismiss()
            }
        }
        balloon.showAlign(BalloonAlign.BOTTOM, anchor)
        FSWrapper.unmask(balloon.getContentView())
        balloon.overlayWindow.getContentView()?.let { FSWrapper.unmask(it) }


    }

    // Forwards taps on the anchor area of the overlay to the given click handler
    private fun Balloon.setExtensionAnchorClickListener(
        view: View,
        function: (View) -> Unit
    ) {
        val gestureDetector = view.context.clickTargetGesture(view, function)
        val viewCoordinates = Rect()

        this.setOnBalloonOverlayTouchListener { _, event ->
            view.getGlobalVisibleRect(viewCoordinates)
            // Example: with the anchor at (100,200)-(300,260), a touch at raw (150,230) goes to
            // the detector and is consumed. A touch at (50,230) returns false and is left to the
            // overlay's normal handling.
            if (viewCoordinates.contains(event.rawX.toInt(), event.rawY.toInt())) {
                gestureDetector.onTouchEvent(event)
                true
            } else {
                false
            }
        }
    }

    private fun Context.clickTargetGesture(
        view: View,
        function: (View) -> Unit
    ): GestureDetector {
        val simpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep tracking the gesture, so that
            // onSingleTapUp is reported afterwards.
            override fun onDown(event: MotionEvent): Boolean {
                return true
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                function(view)
                return true
            }
        }

        return GestureDetector(this, simpleOnGestureListener)
    }
}
