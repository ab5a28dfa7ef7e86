/*
 * Reports every provider as neither consented nor disclosed, whatever id is asked about.
 */
package com.garlano.coreprovider.consent.tcfextensions.googleac

object TcfGoogleAdditionalConsentNoop : TcfGoogleAdditionalConsent {

    override fun hasUserConsented(providerId: String): Boolean = false

    override fun wasDisclosed(providerId: String): Boolean = false

}
