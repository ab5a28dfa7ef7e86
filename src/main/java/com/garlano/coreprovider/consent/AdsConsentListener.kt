/*
 * Callbacks that AdsConsentModule invokes on each registered listener when consent is accepted or
 * rejected.
 */
package com.garlano.coreprovider.consent

interface AdsConsentListener {
    fun onConsentAccepted()
    fun onConsentRejected()
}
