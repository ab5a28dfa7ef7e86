/*
 * Sizes a RelativeLayout so that its height always follows its width times a ratio, whatever
 * height the parent offers.
 */
package com.garlano.ituner.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

/**
 * Relative layout whose height is its width times [setRatio] (1 by default, a square); a grid row
 * spanning n cells uses 1/n to stay as tall as one cell.
 */
class SquareRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var ratio = 1f

    fun setRatio(ratio: Float) {
        // Skipping an equal ratio avoids a needless layout pass; a new ratio triggers
        // requestLayout so the height is measured again.
        if (this.ratio == ratio) return
        this.ratio = ratio
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the size of the width spec is used: width 300 with ratio 0.5 gives 150, toInt
        // truncates any fraction, and a width spec of size 0 gives height 0.
        val height = (View.MeasureSpec.getSize(widthMeasureSpec) * ratio).toInt()
        // EXACTLY makes the children lay out in exactly that height, whatever the parent's height
        // spec said.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    }
}
