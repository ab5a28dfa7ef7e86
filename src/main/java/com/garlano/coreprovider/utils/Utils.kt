/*
 * Two stateless screen helpers that read the context's resources.
 */
package com.garlano.coreprovider.utils

import android.content.Context
import android.content.res.Configuration

object Utils {
    @JvmStatic
    fun isLandscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Integer conversion truncates: 300 px at density 2.75 gives 109 dp, not 109.09.
     */
    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).toInt()
}
