/*
 * attach calls SdkProvider.get only for its effect and drops the result.
 */
package com.zalrobex.weplansdk

import android.content.Context

/** Builds the SDK's repositories once for this process. */
object DependencyAttacher {
    fun attach(context: Context) {
        SdkProvider.get(context)
    }
}
