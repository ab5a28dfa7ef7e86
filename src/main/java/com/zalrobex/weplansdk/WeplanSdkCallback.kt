package com.zalrobex.weplansdk

import com.zalrobex.weplansdk.init.WeplanSdkException

/** Told once how WeplanSdk's enable() ended. */
interface WeplanSdkCallback {
    fun onSdkInit()
    fun onSdkError(ex: WeplanSdkException)
}
