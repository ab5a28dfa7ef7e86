package com.tordato.adjust

import android.app.Application

interface AdjustWrapper {

    fun onCreate(
        application: Application,
        appToken: String,
        mainProcessName: String,
        enableSdkLogs: Boolean,
        activityCrashReporter: (Throwable) -> Unit
    )

    /**
     * Reports ad revenue in micros, as amount times 1,000,000 in the given currency.
     */
    fun reportAdmobAdsPaidEvent(micros: Long, currencyCode: String)

    /**
     * @param priceMicros [micros] Monetary value of the purchase. The decimal point
     *     for the amount is derived from the currency used; e.g. For Euro, USD the
     *             last 6 digits are considered decimal places.
     * @param currencyCode [ISO 4217](https://en.wikipedia.org/wiki/ISO_4217) currency code.
     */
    fun reportInAppPurchased(skuId: String, priceMicros: Long, currencyCode: String)
}
