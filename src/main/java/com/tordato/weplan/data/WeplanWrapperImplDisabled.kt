package com.tordato.weplan.data

import android.app.Application
import com.zalrobex.weplansdk.WeplanSdk

/**
 * Used when the SDK must stay off.
 */
class WeplanWrapperImplDisabled(private val application: Application) : WeplanWrapper {
    override fun isSdkProcess(): Boolean = WeplanSdk.isSdkProcess(application)

    override fun tryInit() {
        // Turns the SDK off each time initialization is attempted.
        WeplanSdk.disable(application)
    }
}
