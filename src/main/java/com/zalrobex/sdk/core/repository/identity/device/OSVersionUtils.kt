/*
 * Compares the device's API level, Build.VERSION.SDK_INT, with fixed release codes. Each check is
 * true on that release and on every later one.
 */
package com.zalrobex.sdk.core.repository.identity.device

import android.os.Build

/** The device's Android version against the releases the SDK checks for. */
object OSVersionUtils {
    private fun atLeast(version: Int): Boolean = Build.VERSION.SDK_INT >= version

    fun isGreaterOrEqualThanLollipop() = atLeast(Build.VERSION_CODES.LOLLIPOP)
    fun isGreaterOrEqualThanMarshmallow() = atLeast(Build.VERSION_CODES.M)
    fun isGreaterOrEqualThanNougat() = atLeast(Build.VERSION_CODES.N)
    fun isGreaterOrEqualThanPie() = atLeast(Build.VERSION_CODES.P)
    fun isGreaterOrEqualThanQ() = atLeast(Build.VERSION_CODES.Q)
    fun isGreaterOrEqualThanT() = atLeast(Build.VERSION_CODES.TIRAMISU)
}
