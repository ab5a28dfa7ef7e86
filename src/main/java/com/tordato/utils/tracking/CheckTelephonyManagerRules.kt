/*
 * Flags a device only on API level 29 with a listed manufacturer, compared case-insensitively.
 */
package com.tordato.utils.tracking

import android.os.Build

internal object CheckTelephonyManagerRules {
    fun isDeviceAffectedByCrashes(): Boolean {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                && AFFECTED_MANUFACTURERS.any { it.contentEquals(Build.MANUFACTURER, true) }
    }
}
