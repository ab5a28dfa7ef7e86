package com.tordato.weplan.data

import android.app.Application
import com.garlano.weplan.data.WeplanWrapper
import com.zalrobex.weplansdk.WeplanSdk

/**
 * Used when the SDK must stay off.
 */
class WeplanWrapperImplDisabled(private val application: Application) : WeplanWrapper {
    override fun isSdkProcess(): Boolean = WeplanSdk.isSdkProcess(application)

    /** The SDK stays off, so it never waits for the location permission. */
    override val hasLocationPermission: Boolean = false

    override fun disable() = WeplanSdk.disable(application)

    override fun tryInit() {
        // Turns the SDK off each time initialization is attempted.
        WeplanSdk.disable(application)
    }
}
