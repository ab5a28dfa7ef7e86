/*
 * Parses two dot-separated id lists, one consented and one disclosed, and answers membership
 * queries on them; a consented id always counts as disclosed too.
 */
package com.garlano.coreprovider.consent.tcfextensions.googleac

import kotlin.collections.emptyList

class TcfGoogleAdditionalConsentV2 private constructor(
        private val userConsentedAtpProviders: List<String>,
        private val disclosedAtpProviders: List<String>
) : TcfGoogleAdditionalConsent {

    override fun hasUserConsented(providerId: String): Boolean {
        return userConsentedAtpProviders.contains(providerId)
    }

    override fun wasDisclosed(providerId: String): Boolean {
        return disclosedAtpProviders.contains(providerId) ||
                userConsentedAtpProviders.contains(providerId)
    }

    companion object {

        fun decode(consented: String, disclosed: String): TcfGoogleAdditionalConsentV2 {
            val uIds = consented.split(".")
            // Takes everything after the first "dv." marker, or the whole string when that marker
            // is absent; for example "dv.5.9" gives ids 5 and 9, and "" gives an empty list.
            val dvDiv = disclosed.substringAfter("dv.")
            val dIds = if (dvDiv.isNotEmpty()) dvDiv.split(".") else emptyList()
            return TcfGoogleAdditionalConsentV2(uIds, dIds)
        }

    }

}
