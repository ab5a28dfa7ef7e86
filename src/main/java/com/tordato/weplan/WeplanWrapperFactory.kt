/*
 * Chooses the Weplan wrapper for this device. On devices matched by the telephony crash rules, it
 * returns the disabled variant built from the application alone; otherwise, it returns the full
 * implementation carrying the client credentials and the consent callback.
 */
package com.tordato.weplan

import android.app.Application
import com.tordato.utils.tracking.CheckTelephonyManagerRules
import com.garlano.weplan.data.WeplanWrapper
import com.tordato.weplan.data.WeplanWrapperImpl
import com.tordato.weplan.data.WeplanWrapperImplDisabled

internal object WeplanWrapperFactory {
    fun provide(
        application: Application,
        clientId: String,
        clientSecret: String,
        getUserConsent: () -> Boolean
    ) : WeplanWrapper {

        return when (CheckTelephonyManagerRules.isDeviceAffectedByCrashes()) {
            true -> WeplanWrapperImplDisabled(application)
            else -> WeplanWrapperImpl(
                application = application,
                clientId = clientId,
                clientSecret = clientSecret,
                getUserConsent = getUserConsent
            )
        }
    }
}
