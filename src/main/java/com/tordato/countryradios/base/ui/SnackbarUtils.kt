/*
 * Builds and shows colored snackbars with one or two action buttons. Both public methods go
 * through make, which applies the highlight background, white text and a swipe-only dismiss
 * callback. showTwoActions then moves a second action button into the first snackbar's content
 * layout.
 */
package com.tordato.countryradios.base.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tordato.countryradios.R.color
import com.google.android.material.R
import com.google.android.material.snackbar.BaseTransientBottomBar.Duration
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout

abstract class SnackbarUtils {
    companion object {
        fun showAction(view: View,
                       message: CharSequence,
                       @Duration duration: Int,
                       actionText: CharSequence,
                       onActionClicked: () -> Unit,
                       onDismissed: (() -> Unit)? = null
        ): Snackbar {
            val snackbar = make(view, message, duration, actionText, onActionClicked, onDismissed)
            snackbar.show()
            return snackbar
        }

        fun showTwoActions(view: View,
                           message: CharSequence,
                           @Duration duration: Int,
                           action1Text: CharSequence,
                           action2Text: CharSequence,
                           onAction1Clicked: () -> Unit,
                           onAction2Clicked: () -> Unit,
                           onDismissed: (() -> Unit)? = null
        ) {
            val snackbar = make(view, message, duration, action1Text, onAction1Clicked, onDismissed)
            val button1 = snackbar.view.findViewById<Button>(R.id.snackbar_action)

            // Borrow the action button of a second snackbar and move it next to the first one
            val tmpSnackbarForContent = make(view, message, duration, action2Text, onAction1Clicked)
            // The temporary snackbar is never shown and only supplies a styled button. That button
            // must be detached from its parent before addView accepts it.
            val button2 = tmpSnackbarForContent.view.findViewById<Button>(R.id.snackbar_action)
            (button2.parent as SnackbarContentLayout).removeView(button2)
            (button1.parent as SnackbarContentLayout).addView(button2)
            // Replacing the click listener drops the snackbar's own auto-dismiss, so the first
            // snackbar is dismissed by hand. That manual dismissal does not trigger onDismissed,
            // which fires only on swipe.
            button2.setOnClickListener {
                snackbar.dismiss()
                onAction2Clicked()
            }

            val messageView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            // Raises the message's current line limit by one.
            messageView.maxLines += 1
            snackbar.show()
        }

        private fun make(view: View,
                         message: CharSequence,
                         @Duration duration: Int,
                         actionText: CharSequence,
                         onActionClicked: () -> Unit,
                         onDismissed: (() -> Unit)? = null
        ): Snackbar {
            val highlightColor = ContextCompat.getColor(view.context, color.v_best_color_highlight)

            val snackbar = Snackbar.make(view, message, duration)
            snackbar.view.setBackgroundColor(highlightColor)
            // -0x1 is the color int 0xFFFFFFFF, opaque white, and is used for both the message and
            // the action text.
            snackbar.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(-0x1)

            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Only a swipe calls onDismissed; timeouts, action taps and dismiss() calls do
                    // not.
                    if (event == DISMISS_EVENT_SWIPE) {
                        onDismissed?.invoke()
                    }
                }
            })
            // The library's action handling dismisses the bar after the callback and reports it as
            // an action event, so onDismissed is not called.
            snackbar.setAction(actionText, { onActionClicked() })
            snackbar.setActionTextColor(-0x1)
            return snackbar
        }
    }
}
