/*
 * Passes a consent decision to the Unity Ads SDK by writing a boolean under the gdpr.consent
 * metadata key.
 */
package com.garlano.coreprovider.ads.networks.unityads

import android.content.Context
import com.garlano.coreprovider.consent.tcfextensions.googleac.TcfGoogleAdditionalConsent
import com.unity3d.ads.metadata.MetaData

internal object UnityAdsInitializer {

    private const val GOOGLE_AC_PROVIDER_ID = "3234"

    fun changeGdprConsent(context: Context, additionalConsent: TcfGoogleAdditionalConsent) {
        // The value comes from the TCF additional-consent choice for the fixed provider id, while
        // changeLegacyConsent takes the boolean directly.
        val hasUserConsented = additionalConsent.hasUserConsented(GOOGLE_AC_PROVIDER_ID)
        MetaData(context).apply {
            set("gdpr.consent", hasUserConsented)
            // MetaData values are only applied once committed.
            commit()
        }
    }

    fun changeLegacyConsent(context: Context, allowPersonalized: Boolean) {
        MetaData(context).apply {
            set("gdpr.consent", allowPersonalized)
            commit()
        }
    }
}
