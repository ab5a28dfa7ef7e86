/*
 * Registers the Amazon ad SDK under an app id. Logging and testing are on only for debuggable
 * builds, geolocation is enabled, and AdMob is declared as the ad network. It then adds a 320x50
 * banner slot group for each non-empty premium or normal slot id. It also stores the interstitial
 * slot id for later readers. With an empty appId nothing is registered or stored.
 */
package com.garlano.coreprovider.ads.networks.amazon

import android.app.Application
import android.content.pm.ApplicationInfo
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.AdRegistration.SlotGroup
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdSize

public object AmazonAdsInitializer {

    const val SLOT_GROUP_BANNER = "Tordato_SlotGroup_Banners"
    const val SLOT_GROUP_BANNER_PREMIUM = "Tordato_SlotGroup_Banners_Premium"
    /**
     * Empty until init runs with a non-empty appId; readers must handle the empty value.
     */
    var SLOT_ID_INTERSTITIAL = ""
        private set

    public fun init(application: Application,
                    appId: String,
                    amazonBannerPremiumSlot: String,
                    amazonBannerSlot: String,
                    amazonInterstitialSlot: String) {
        // If no AppKey provided, return without initializing
        if (appId.isEmpty()) return

        // The same flag drives both logging and testing, so release builds get neither.
        val isDebuggable = isDebuggable(application)

        AdRegistration.enableLogging(isDebuggable)
        AdRegistration.enableTesting(isDebuggable)
        AdRegistration.getInstance(appId, application)
        AdRegistration.useGeoLocation(true)

        AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.ADMOB))

        initBannerSlotGroups(amazonBannerPremiumSlot, amazonBannerSlot)
        initInterstitialSlot(amazonInterstitialSlot)
    }

    public fun updateGdprConsent() {
    }

    @Suppress("UNUSED_PARAMETER")
    public fun updateLegacyConsent(allowPersonalized: Boolean) {
    }

    /**
     * The flags value is a bitmask. A nonzero AND with FLAG_DEBUGGABLE means the installed app is
     * marked debuggable.
     */
    private fun isDebuggable(application: Application) =
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private fun initBannerSlotGroups(premiumSlotId : String, normalSlotId : String){
        // An empty slot id skips its group entirely rather than registering a slot without an id.
        if(premiumSlotId.isNotEmpty()) {
            val bannerSlotGroupPremium = listOf(SlotInfo(320,50, premiumSlotId))
            AdRegistration.addSlotGroup(createSlotGroup(SLOT_GROUP_BANNER_PREMIUM, bannerSlotGroupPremium))
        }

        if (normalSlotId.isNotEmpty()) {
            val bannerSlotGroupNormal = listOf(SlotInfo(320, 50, normalSlotId))
            AdRegistration.addSlotGroup(createSlotGroup(SLOT_GROUP_BANNER, bannerSlotGroupNormal))
        }
    }

    /**
     * Builds one named group, adding each SlotInfo as a DTBAdSize in list order.
     */
    private fun createSlotGroup(name: String, slots: List<SlotInfo>): SlotGroup {
        val slotGroup = SlotGroup(name)
        for (slotInfo in slots) {
            slotGroup.addSlot(DTBAdSize(slotInfo.width, slotInfo.height, slotInfo.slotId))
        }
        return slotGroup
    }

    private fun initInterstitialSlot(interstitialSlotId: String) {
        // The id is stored even when it is empty, replacing any value set by an earlier init call.
        SLOT_ID_INTERSTITIAL = interstitialSlotId
    }

    data class SlotInfo(val width: Int, val height: Int, val slotId: String)
}
