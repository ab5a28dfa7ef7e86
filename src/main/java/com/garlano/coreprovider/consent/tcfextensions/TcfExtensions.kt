/*
 * Decodes a Google Additional Consent string by reading the version before the first '~' and
 * passing the remaining pieces to the matching decoder. Any failure is logged, recorded to
 * Crashlytics and replaced by TcfGoogleAdditionalConsentNoop, so callers never get an exception.
 */
package com.garlano.coreprovider.consent.tcfextensions

import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentNoop
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentV1
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsentV2
import com.google.firebase.crashlytics.FirebaseCrashlytics

import timber.log.Timber

object TcfExtensions {
    fun decodeGoogleAdditionalConsent(value: String): TcfGoogleAdditionalConsent {
        try {
            // The first part is the version, followed by the version-specific provider lists
            val parts = value.split('~')
            return when (parts[0]) {
                "1" -> {
                    TcfGoogleAdditionalConsentV1.decode(parts[1])
                }
                "2" -> {
                    // Version 2 needs at least three pieces; a missing parts[2] throws and ends in
                    // the catch below.
                    TcfGoogleAdditionalConsentV2.decode(parts[1], parts[2])
                }
                else -> {
                    throw RuntimeException("Unrecognized version ${parts[0]} for Google Additional Consent Mode")
                }
            }
        } catch (e: Throwable) {
            Timber.d(e, "Error parsing Additional Consent data")
            FirebaseCrashlytics.getInstance().recordException(e)
            // An empty input splits into one empty piece, takes the unrecognized-version branch
            // and ends here.
            return TcfGoogleAdditionalConsentNoop
        }
    }
}
