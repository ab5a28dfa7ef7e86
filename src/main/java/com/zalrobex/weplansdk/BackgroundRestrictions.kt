/*
 * Reports the user's background restriction for the app. Below Android P, or when no
 * ActivityManager is returned, it answers false.
 */
package com.zalrobex.weplansdk

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/** Whether the user restricted the app's background work (Android P and later). */
object BackgroundRestrictions {
    fun isRestricted(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?)?.isBackgroundRestricted == true
}
