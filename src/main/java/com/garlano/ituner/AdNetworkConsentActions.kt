/*
 * Wraps each ad network's consent update as a CrashlyticsAction whose execute makes one SDK call,
 * alongside listeners and callbacks that do nothing. CMP actions read allowPersonalizedAds from a
 * CmpConsentResult, while the actions outside the consent region take the flag directly. The Unity
 * functions forward either kind to the same changeConsent call.
 */
package com.garlano.ituner

import android.app.Application
import android.content.Context
import com.garlano.coreprovider.ads.networks.amazon.AmazonAdsInitializer
import com.garlano.coreprovider.ads.networks.applovin.AppLovinInitializer
import com.garlano.coreprovider.ads.networks.inmobi.InMobiInitializer
import com.garlano.coreprovider.ads.networks.tappx.TappxInitializer
import com.garlano.coreprovider.ads.networks.unityads.UnityAdsGdprManager
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.model.CmpConsentResult
import com.garlano.ituner.application.DefaultActivityLifecycleCallbacks

/*
 * Consent steps of the ad networks that MyApplication starts. Each network gets the user's choice
 * from the CMP (inside the consent region) or from the non-GDPR screen. Networks whose SDK is not
 * part of this build (DT Exchange, Pubmatic, Mintegral, HyBid, IronSource, Criteo, Vungle) have
 * nothing to pass it to: their steps only keep MyApplication's start-up order.
 */

/** Reports the user's data-tracking consent to analytics (consent mode). */
class ReportUserAnalyticsConsentAction(private val application: MyApplication) : CrashlyticsAction {
    /**
     * One tracking decision fills all four consent-mode flags, so analytics storage, ad storage,
     * ad user data and ad personalisation are always granted or denied together.
     */
    override fun execute() {
        val granted = application.adsConsent.hasUserConsentedToDataTracking()
        application.analyticsManager.setUserAnalyticsConsent(granted, granted, granted, granted)
    }
}

class TappxConsentChangedAction(
    private val application: Application,
    private val result: CmpConsentResult,
) : CrashlyticsAction {
    override fun execute() = TappxInitializer.updateLegacyConsent(application, result.allowPersonalizedAds)
}

class AppLovinConsentChangedAction(
    private val application: Application,
    private val result: CmpConsentResult,
) : CrashlyticsAction {
    override fun execute() = AppLovinInitializer.updateLegacyConsent(application, result.allowPersonalizedAds)
}

class InMobiConsentChangedAction(private val result: CmpConsentResult) : CrashlyticsAction {
    /**
     * insideGdpr is fixed to true because this action only follows a CMP result, so InMobi always
     * receives "1" from it.
     */
    override fun execute() = InMobiInitializer.updateLegacyConsent(insideGdpr = true, result.allowPersonalizedAds)
}

class MintegralConsentChangedAction(
    private val application: Application,
    private val allowPersonalizedAds: Boolean,
) : CrashlyticsAction {
    override fun execute() = Unit
}

class MintegralLegacyConsentAction(
    private val application: Application,
    private val allowPersonalizedAds: Boolean,
) : CrashlyticsAction {
    override fun execute() = Unit
}

/** Amazon APS reads the CMP's TCF data itself; it is only told that it changed. */
object CmpConsentChangedAction : CrashlyticsAction {
    override fun execute() = AmazonAdsInitializer.updateGdprConsent()
}

class ConsentOutsideGdprAction(private val allowPersonalizedAds: Boolean) : CrashlyticsAction {
    /**
     * Outside the consent region the personalised-ads flag is passed as a plain Boolean.
     */
    override fun execute() = AmazonAdsInitializer.updateLegacyConsent(allowPersonalizedAds)
}

/**
 * Inside and outside the region Unity gets the same call, and only where the flag comes from
 * differs.
 */
fun onUnityCmpConsentChanged(context: Context, result: CmpConsentResult) =
    UnityAdsGdprManager.changeConsent(context, result.allowPersonalizedAds)

fun onUnityConsentChangedOutsideGdpr(context: Context, allowPersonalizedAds: Boolean) =
    UnityAdsGdprManager.changeConsent(context, allowPersonalizedAds)

/** Consent listener of a network without an SDK in this build. */
open class NoSdkConsentListener : AdsConsentListener {
    // Both change callbacks ignore their arguments, and the popup callback keeps
    // AdsConsentListener's empty default.
    override fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult) = Unit
    override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) = Unit
}

/**
 * Each network gets its own subclass type while sharing the same empty behaviour.
 */
class HyBidConsentListener : NoSdkConsentListener()
class IronSourceConsentListener : NoSdkConsentListener()
class DtExchangeConsentListener : NoSdkConsentListener()
class CriteoConsentListener : NoSdkConsentListener()
class PubmaticConsentListener : NoSdkConsentListener()
class VungleConsentListener : NoSdkConsentListener()

/** IronSource follows the activities' resume and pause; there is no IronSource SDK in this build. */
class IronSourceActivityCallbacks : DefaultActivityLifecycleCallbacks
