/*
 * Two per-provider queries keyed by a string id, answering consent and disclosure separately.
 */
package com.garlano.coreprovider.consent.tcfextensions.googleac

/**
 * Google's additional consent (ad technology providers outside the TCF vendor list).
 */
interface TcfGoogleAdditionalConsent {
    fun hasUserConsented(providerId: String): Boolean

    fun wasDisclosed(providerId: String): Boolean
}
