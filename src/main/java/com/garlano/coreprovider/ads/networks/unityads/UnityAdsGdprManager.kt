/*
 * Writes the user's GDPR consent choice into Unity Ads metadata and commits it.
 */
package com.garlano.coreprovider.ads.networks.unityads

import android.content.Context
import com.unity3d.ads.metadata.MetaData

object UnityAdsGdprManager {
    @JvmStatic
    fun changeConsent(context: Context, consentGiven: Boolean) {
        val meta = MetaData(context)
        meta["gdpr.consent"] = consentGiven
        meta.commit()
    }
}
