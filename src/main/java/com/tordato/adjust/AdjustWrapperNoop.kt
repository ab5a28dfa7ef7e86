/*
 * Implements AdjustWrapper with methods that ignore every argument and do nothing, so callers can
 * use the same interface when no Adjust reporting is wanted.
 */
package com.tordato.adjust

import android.app.Application

internal object AdjustWrapperNoop : AdjustWrapper {

    override fun onCreate(application: Application, appToken: String, mainProcessName: String, enableSdkLogs: Boolean, activityCrashReporter: (Throwable) -> Unit) {
        // no op
    }

    override fun reportAdmobAdsPaidEvent(micros: Long, currencyCode: String) {
        // no op
    }

    override fun reportInAppPurchased(skuId: String, priceMicros: Long, currencyCode: String) {
        // no op
    }
}
