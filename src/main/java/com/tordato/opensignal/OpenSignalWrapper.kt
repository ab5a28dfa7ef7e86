/*
 * Stubbed integration whose lifecycle and consent calls do nothing; isCollectingData always
 * returns null, and GDPR_PURPOSES is a fixed list of three integers.
 */
package com.tordato.opensignal

import android.app.Application

@Suppress("UNUSED_PARAMETER")
object OpenSignalWrapper {

    val GDPR_PURPOSES =
        listOf(
            1,
            8,
            10)

    fun onCreateApplication(application: Application) {
        // NO-OP Operation
    }

    fun onUserConsentChanged(application: Application, consent: Boolean) {
        // NO-OP Operation
    }

    fun isCollectingData(application: Application) : Boolean? {
        return null
    }
}
