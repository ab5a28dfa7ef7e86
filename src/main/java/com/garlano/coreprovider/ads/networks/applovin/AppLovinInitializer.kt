/*
 * Static helpers for the AppLovin SDK. They start it muted, pass the personalised-ads choice as
 * its user consent, and mute AppLovin ads requested through AdMob mediation.
 */
package com.garlano.coreprovider.ads.networks.applovin

import android.app.Application
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.ads.mediation.applovin.AppLovinExtras
import com.google.ads.mediation.applovin.AppLovinMediationAdapter
import com.google.android.gms.ads.AdRequest

object AppLovinInitializer {

    fun init(application: Application) {
        // Muting is set on the shared SDK instance before initializeSdk runs.
        AppLovinSdk.getInstance(application).apply {
            setMuted(true)
            initializeSdk()
        }
    }

    /**
     * Outside the consent region the single personalised-ads choice is the AppLovin user consent.
     */
    fun updateLegacyConsent(application: Application, allowPersonalizedAds: Boolean) {
        AppLovinPrivacySettings.setHasUserConsent(allowPersonalizedAds, application)
    }

    /**
     * AppLovin ads served through AdMob mediation play without sound.
     */
    fun muteAudio(builder: AdRequest.Builder) {
        // The extras bundle is keyed by the adapter class, so only the AppLovin adapter reads it,
        // and it must be added before the builder builds the request.
        builder.addNetworkExtrasBundle(
            AppLovinMediationAdapter::class.java,
            AppLovinExtras.Builder().setMuteAudio(true).build()
        )
    }
}
