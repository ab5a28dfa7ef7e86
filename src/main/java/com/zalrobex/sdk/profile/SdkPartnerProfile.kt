/*
 * Fixed partner profile values: every feature flag returns false, and the default notification
 * resolves to Background through PartnerNotification.get.
 */
package com.zalrobex.sdk.profile

object SdkPartnerProfile {

    fun isLocationLessInitEnabled() = false

    fun isAnonymousLocalModeEnabled(): Boolean = false

    val profileName: String
        get() = "partnersTordato"

    val defaultNotification: PartnerNotification
        get() = PartnerNotification.get("background")

    fun isCountryIsoListEnabled(): Boolean = false

    fun getLimitedCountryIsoList(): List<String> {
        return ("").split(",")
    }
}
