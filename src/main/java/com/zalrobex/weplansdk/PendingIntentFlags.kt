/*
 * Builds the flag set for the SDK's pending intents from the running API level.
 */
package com.zalrobex.weplansdk

import android.app.PendingIntent
import android.content.Context
import android.os.Build

/** Flags for the SDK's pending intents: updated in place, immutable where the platform asks for it. */
object PendingIntentFlags {
    /**
     * From API 23, FLAG_IMMUTABLE is added; older levels get FLAG_UPDATE_CURRENT alone.
     */
    fun get(context: Context): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else PendingIntent.FLAG_UPDATE_CURRENT
}
