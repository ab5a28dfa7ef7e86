package com.garlano.ituner.ad.usecase

import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.PaidAdValue
import com.garlano.coreprovider.preferences.AdPreferencesUseCase
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.dependencies.crashreporter.CrashReporter

import timber.log.Timber

class ReportAnalyticsLtvUseCase(
    private val analytics: AnalyticsManager2,
    private val preferences: AdPreferencesUseCase,
    private val crashReporter: CrashReporter
) {

    operator fun invoke(type: PaidAdType, value: PaidAdValue) {
        // Zero or negative amounts are dropped, so the stored LTV never decreases.
        if (value.valueMicros <= 0L) {
            return
        }

        // Only USD values are accumulated; other currencies are reported and ignored
        if (value.currencyCode != "USD") {
            crashReporter.reportNonFatal(IgnoredCurrencyException(value.currencyCode))
            return
        }

        // Amounts are in micros, so 1500 + 2500 gives 4000, which is 0.004 USD.
        val newAnalyticsLtv = preferences.getAnalyticsLtv() + value.valueMicros
        Timber.tag("Ads").d("Invoked analytics LTV use case $type (total=$newAnalyticsLtv): $value")

        // Keep record
        preferences.setAnalyticsLtv(newAnalyticsLtv)

        // Broadcast to analytics
        analytics.setUserLtv(newAnalyticsLtv)
    }
}

/** A paid-ad value in a currency other than USD, which the LTV total does not count. */
class IgnoredCurrencyException(currencyCode: String) : Exception("Ignored ad revenue in $currencyCode")
