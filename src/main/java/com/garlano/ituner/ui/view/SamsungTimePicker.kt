/*
 * Subclasses the platform TimePicker and catches and drops any Throwable raised while the
 * superclass handles a layout-direction change; all other behaviour is inherited unchanged.
 */
package com.garlano.ituner.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TimePicker

class SamsungTimePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.timePickerStyle,
    defStyleRes: Int = 0
) : TimePicker(context, attrs, defStyleAttr, defStyleRes) {
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        try {
            super.onRtlPropertiesChanged(layoutDirection)
        } catch (t: Throwable) {
            // Do nothing
        }
    }
}
