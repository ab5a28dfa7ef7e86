/*
 * Shows or hides both clock views together and, in clock mode, derives realClock's text from
 * invisibleClock's text through a TextWatcher. The flow runs one way only: each change to
 * invisibleClock is copied and restyled into realClock.
 */
package com.tordato.countryradios.screens.player

import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan

import androidx.core.view.isVisible

import com.tordato.countryradios.databinding.IncludeClockModeBinding

fun IncludeClockModeBinding.applyClockModeElements(isClock: Boolean) {
    // With isClock false both views are hidden and no watcher is attached.
    invisibleClock.isVisible = isClock
    realClock.isVisible = isClock
    if (isClock) {
        // A zero relative size keeps the character in the text but gives it no width.
        val hiddenSpaceSpan = RelativeSizeSpan(0f)
        // For "10:45 PM" the suffix "PM" is drawn at 35% of the view's text size.
        val amPmSpan = RelativeSizeSpan(0.35f)
        val amPmMarkers = listOf("AM", "PM")
        // Mirrors the hidden clock's text, hiding the char before AM/PM and shrinking the suffix
        invisibleClock.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // A null Editable clears realClock.
                    realClock.text = if (s != null) {
                        // indexOfAny returns the first position of either marker; -1 (no AM/PM,
                        // e.g. "22:45") copies the text unchanged.
                        val amPmStart = s.indexOfAny(amPmMarkers)
                        if (amPmStart != -1) {
                            // The spans go on a copy, so invisibleClock's own text is left
                            // unstyled.
                            SpannableString(s).apply {
                                // For "10:45 PM", amPmStart is 6: the space at index 5 is hidden
                                // and indices 6 to 8 are shrunk.
                                setSpan(
                                    hiddenSpaceSpan,
                                    amPmStart - 1,
                                    amPmStart,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                setSpan(
                                    amPmSpan,
                                    amPmStart,
                                    length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        } else {
                            s
                        }
                    } else {
                        null
                    }
                }
            }
        )
    }
}
