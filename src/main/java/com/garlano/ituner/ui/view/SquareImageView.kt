/*
 * Makes an image view square by measuring its height with the same constraints as its width.
 */
package com.garlano.ituner.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Image view whose height always equals its width. */
class SquareImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec as the height spec gives the height the same size and mode as the
        // width, so a 120 px wide slot yields a 120 px tall image.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
