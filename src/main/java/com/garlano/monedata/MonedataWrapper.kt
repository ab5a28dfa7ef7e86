/*
 * Gates every use of the Monedata SDK. init stores the application and asset key, and a blank key
 * makes each method do nothing. On devices matched by the crash check, each method stops the SDK
 * instead of using it. init must run first, because the update methods read lateinit fields and
 * would throw otherwise.
 */
package com.garlano.monedata

import android.app.Application

import com.tordato.utils.tracking.CheckTelephonyManagerRules

import io.monedata.Monedata

import timber.log.Timber

/**
 * Wraps the Monedata library, stopping it on devices affected by crashes.
 */
object MonedataWrapper {

    private lateinit var application: Application
    private lateinit var assetKey: String

    fun init(application: Application, assetKey: String) {
        this.application = application
        this.assetKey = assetKey

        if (assetKey.isBlank()) return

        if (CheckTelephonyManagerRules.isDeviceAffectedByCrashes()) {
            Monedata.stop(application)
            return
        }

        Monedata.initialize(application, assetKey, true) { state ->
            Timber.d("Monedata.init() isReady=$state")
        }
        // Background location collection is switched off right after initializing.
        Monedata.enableBackgroundLocation(application, false)
    }

    fun updateNonGdprConsent(hasConsented: Boolean) {
        if (assetKey.isBlank()) return

        if (CheckTelephonyManagerRules.isDeviceAffectedByCrashes()) {
            Monedata.stop(application)
            return
        }

        Monedata.Consent.`set`(application, hasConsented)
    }

    fun updateGdprConsent(tcString: String) {
        if (assetKey.isBlank()) return

        if (CheckTelephonyManagerRules.isDeviceAffectedByCrashes()) {
            Monedata.stop(application)
            return
        }
    }

}
