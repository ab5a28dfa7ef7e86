/*
 * Holds the provider ids split from a dot-separated payload; consent is a plain membership check,
 * and disclosure is never reported.
 */
package com.garlano.coreprovider.consent.tcfextensions.googleac

class TcfGoogleAdditionalConsentV1 private constructor(
        private val atpProviders: List<String>
): TcfGoogleAdditionalConsent {
    override fun hasUserConsented(providerId: String): Boolean = atpProviders.contains(providerId)

    override fun wasDisclosed(providerId: String): Boolean = false

    companion object {

        /**
         * An empty payload yields a single empty id.
         */
        fun decode(payload: String): TcfGoogleAdditionalConsentV1 {
            return TcfGoogleAdditionalConsentV1(
                payload.split(".")
            )
        }

    }
}
