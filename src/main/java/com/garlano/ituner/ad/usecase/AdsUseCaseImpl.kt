/*
 * Builds the app's ad factories (banner, collapsible banner, MREC, interstitial, native and
 * app-open) from ad unit IDs in a manifest metadata bundle, with Firebase Remote Config
 * controlling AppHarbr and the native load order. Each factory gets a premium and a normal AdMob
 * configuration, ranked premium first, except app-open, which gets only the normal one. All six
 * factories are built once in the constructor. The interstitial, banner and native factories
 * receive lambdas that read the mutable `canInitAppHarbr` flag and `appHarbrParams` when invoked,
 * so later calls to `initOrUpdateAppHarbr` change their behaviour without rebuilding them.
 */
package com.garlano.ituner.ad.usecase

import android.app.Application
import android.os.Bundle

import com.garlano.coreprovider.ads.DefaultAdsSdkInitializer
import com.garlano.coreprovider.ads.appharbr.AppHarbrParams
import com.garlano.coreprovider.ads.appopen.factory.AppOpenAdsFactory
import com.garlano.coreprovider.ads.appopen.factory.DefaultAppOpenAdsFactory
import com.garlano.coreprovider.ads.banners.factory.BannerFactory
import com.garlano.coreprovider.ads.banners.factory.DefaultBannerFactory
import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.BannerAdsConfiguration
import com.garlano.coreprovider.ads.domain.InterstitialAdsConfiguration
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.interstitials.factory.DefaultInterstitialFactory
import com.garlano.coreprovider.ads.interstitials.factory.InterstitialFactory
import com.garlano.coreprovider.ads.natives.factory.DefaultNativeAdsFactory
import com.garlano.coreprovider.ads.natives.factory.NativeAdsFactory
import com.garlano.coreprovider.ads.networks.amazon.AmazonAdsInitializer
import com.garlano.itunerlib.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import timber.log.Timber

/**
 * A null `metadataBundle` is accepted; every slot ID then becomes an empty string and collapsible
 * banners are reported as unsupported.
 */
class AdsUseCaseImpl(
    private val application: Application,
    metadataBundle: Bundle?,
    private val appHarbrApiKey: String
) : AdsUseCase {

    /**
     * Nicknames link each configuration to its entry in the priority lists, so a configuration
     * whose nickname is missing from a list is left out of that ranking.
     */
    private companion object {
        @Deprecated("Inline")
        const val NICKNAME_ADMOB_PREMIUM = "admob_premium"

        @Deprecated("Inline")
        const val NICKNAME_ADMOB_NORMAL = "admob"

        /**
         * Premium is listed before normal in all three lists, so premium slots are ranked first
         * until remote config replaces the native order.
         */
        val INTERSTITIAL_PRIORITIES = listOf(
            NICKNAME_ADMOB_PREMIUM,
            NICKNAME_ADMOB_NORMAL
        )

        val BANNER_PRIORITIES = listOf(
            NICKNAME_ADMOB_PREMIUM,
            NICKNAME_ADMOB_NORMAL
        )

        val NATIVE_PRIORITIES = listOf(
            NICKNAME_ADMOB_PREMIUM,
            NICKNAME_ADMOB_NORMAL
        )
    }

    override val bannerFactory: BannerFactory
    override val collapsibleBannerFactory: BannerFactory
    /**
     * This initializer runs before the `init` block below because Kotlin runs property
     * initializers and `init` blocks in source order.
     */
    private val supportsCollapsibleBanners = checkSupportsCollapsibleBanners(metadataBundle)

    override val mrecBannerFactory: BannerFactory
    override val interstitialFactory: InterstitialFactory
    override val nativeAdsFactory: NativeAdsFactory
    override val appOpenAdsFactory: AppOpenAdsFactory

    /**
     * The factory builders run before `canInitAppHarbr` is initialized further down. This works
     * because the lambdas they pass in read the field only when a factory invokes them, not at
     * construction.
     */
    init {
        bannerFactory = buildBannerFactory(metadataBundle)
        collapsibleBannerFactory = buildCollapsibleBannerFactory(metadataBundle)
        mrecBannerFactory = buildMrecBannerFactory(metadataBundle)
        interstitialFactory = buildInterstitialFactory(metadataBundle)
        nativeAdsFactory = buildNativeAdsFactory(metadataBundle)
        appOpenAdsFactory = buildAppOpenFactory(metadataBundle)
    }

    /**
     * Captured by the factory lambdas and read live, so changing it here changes how every
     * existing factory treats AppHarbr.
     */
    private var canInitAppHarbr = false
    /**
     * It stays uninitialized until AppHarbr is first enabled. Every lambda that reads it checks
     * `canInitAppHarbr` first, and `initOrUpdateAppHarbr` assigns it in the same call that sets
     * that flag to true.
     */
    private lateinit var appHarbrParams: AppHarbrParams

    override fun initOrUpdateAppHarbr() {
        // AppHarbr is only initialized when an API key is set and Firebase Remote Config enables it;
        // it is re-initialized only when its parameters change.
        canInitAppHarbr = appHarbrApiKey.isNotBlank() && getEnableAppHarbr()

        // When disabled, the previous params and SDK state are left alone; only the flag turns
        // off, so the factory lambdas return false.
        if (canInitAppHarbr) {
            val newParams = getAppHarbrParams()
            // Params are compared with `!=` (equals), so calling this repeatedly with unchanged
            // remote values does not initialize the SDK again.
            if (!::appHarbrParams.isInitialized || appHarbrParams != newParams) {
                appHarbrParams = newParams
                DefaultAdsSdkInitializer.initAppHarbr(application, appHarbrApiKey, newParams)
            }
        }
    }

    override fun initAdSdks() {
        DefaultAdsSdkInitializer.initSdks(application)
    }

    /**
     * Returns the value computed once at construction, so bundle changes after that have no
     * effect.
     */
    override fun supportsCollapsibleBanners(): Boolean = supportsCollapsibleBanners

    /**
     * Only the native ad order is refreshed here; AppHarbr settings are re-read only through
     * `initOrUpdateAppHarbr`.
     */
    override fun updateRemoteConfig() {
        val frc = FirebaseRemoteConfig.getInstance()

        changeNetworksLoadOrder(frc)
    }

    /**
     * A missing bundle or key gives an empty slot ID rather than an error, because `?: ""` catches
     * both the null bundle and the null lookup.
     */
    private fun buildInterstitialFactory(bundle: Bundle?): InterstitialFactory {
        val availableConfigs = listOf(
            InterstitialAdsConfiguration(
                nickname = NICKNAME_ADMOB_PREMIUM,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_interstitial_premium)) ?: "",
                subPartnerId = null
            ),
            InterstitialAdsConfiguration(
                nickname = NICKNAME_ADMOB_NORMAL,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_interstitial)) ?: "",
                subPartnerId = AmazonAdsInitializer.SLOT_ID_INTERSTITIAL
            )
        )

        // The interstitial lambda checks only the global flag, unlike banners, which also check a
        // per-format AppHarbr param.
        return DefaultInterstitialFactory(
            availableConfigs,
            INTERSTITIAL_PRIORITIES,
            { canInitAppHarbr }
        )
    }

    private fun buildBannerFactory(bundle: Bundle?): BannerFactory {
        val availableConfigs = listOf(
            BannerAdsConfiguration(
                nickname = NICKNAME_ADMOB_PREMIUM,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_banner_premium)) ?: "",
                subPartnerId = "Tordato_SlotGroup_Banners_Premium"
            ),
            BannerAdsConfiguration(
                nickname = NICKNAME_ADMOB_NORMAL,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_banner)) ?: "",
                subPartnerId = "Tordato_SlotGroup_Banners"
            )
        )

        // `supportsCollapsible = false` separates this factory from the collapsible one, which
        // shares the same nicknames and sub-partner IDs but uses different slot keys.
        return DefaultBannerFactory(
            configurationItems = availableConfigs,
            prioritizedNicknames = BANNER_PRIORITIES,
            { canInitAppHarbr && appHarbrParams.checkBanners },
            supportsCollapsible = false
        )
    }

    /**
     * For example, a premium key set to a value and a normal key that is missing gives false; both
     * must be non-blank.
     */
    private fun checkSupportsCollapsibleBanners(bundle: Bundle?): Boolean {
        bundle ?: return false

        val adUnitPremium = bundle.getString(application.getString(R.string.manifest_key_pub_admob_collapsible_banner_premium))
        val adUnitNormal = bundle.getString(application.getString(R.string.manifest_key_pub_admob_collapsible_banner))

        return !adUnitPremium.isNullOrBlank() && !adUnitNormal.isNullOrBlank()
    }

    private fun buildCollapsibleBannerFactory(bundle: Bundle?): BannerFactory {
        val availableConfigs = listOf(
            BannerAdsConfiguration(
                nickname = NICKNAME_ADMOB_PREMIUM,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_collapsible_banner_premium)) ?: "",
                subPartnerId = "Tordato_SlotGroup_Banners_Premium"
            ),
            BannerAdsConfiguration(
                nickname = NICKNAME_ADMOB_NORMAL,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_collapsible_banner)) ?: "",
                subPartnerId = "Tordato_SlotGroup_Banners"
            )
        )

        // This factory is built even when `supportsCollapsibleBanners` is false, in which case its
        // slot IDs may be empty.
        return DefaultBannerFactory(
            configurationItems = availableConfigs,
            prioritizedNicknames = BANNER_PRIORITIES,
            { canInitAppHarbr && appHarbrParams.checkBanners },
            supportsCollapsible = true
        )
    }

    /**
     * Both MREC configurations request a fixed 300×250 custom size.
     */
    private fun buildMrecBannerFactory(bundle: Bundle?): BannerFactory {
        val availableConfigs = listOf(
            BannerAdsConfiguration(
                nickname = NICKNAME_ADMOB_PREMIUM,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_mrec_banner_premium)) ?: "",
                customSize = BannerAdsConfiguration.CustomSize(300, 250),
                subPartnerId = null
            ),
            BannerAdsConfiguration(
                nickname = NICKNAME_ADMOB_NORMAL,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_mrec_banner)) ?: "",
                customSize = BannerAdsConfiguration.CustomSize(300, 250),
                subPartnerId = null
            )
        )

        // MREC banners use `checkMrecBanners`, so AppHarbr can be enabled for standard banners but
        // not for MRECs, or the reverse.
        return DefaultBannerFactory(
            configurationItems = availableConfigs,
            prioritizedNicknames = BANNER_PRIORITIES,
            { canInitAppHarbr && appHarbrParams.checkMrecBanners },
            supportsCollapsible = false
        )
    }

    private fun buildNativeAdsFactory(bundle: Bundle?): NativeAdsFactory {
        val availableConfigs = listOf(
            SimpleAdsConfiguration(
                nickname = NICKNAME_ADMOB_PREMIUM,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_native_premium)) ?: ""
            ),
            SimpleAdsConfiguration(
                nickname = NICKNAME_ADMOB_NORMAL,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_native)) ?: ""
            )
        )

        return DefaultNativeAdsFactory(
            availableConfigs,
            NATIVE_PRIORITIES,
            { canInitAppHarbr }
        )
    }

    /**
     * Takes a single normal configuration, with no priority list and no AppHarbr lambda.
     */
    private fun buildAppOpenFactory(bundle: Bundle?): AppOpenAdsFactory {
        return DefaultAppOpenAdsFactory(
            SimpleAdsConfiguration(
                nickname = NICKNAME_ADMOB_NORMAL,
                type = AdSdkNetwork.ADMOB,
                slotId = bundle?.getString(application.getString(R.string.manifest_key_pub_admob_app_open)) ?: ""
            )
        )
    }

    private fun changeNetworksLoadOrder(frc: FirebaseRemoteConfig) {
        try {
            val nativePriorities = frc.getString("HUAWEI_ADS_SELECT_NATIVES_V2")
            // For example, " admob_premium , ,admob" becomes ["admob_premium", "admob"]. An empty
            // remote value becomes [""] after the split and then an empty list after the filter.
            val freshOrder = nativePriorities.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            // Assignment is the last step, so an exception thrown before it leaves the previous
            // order in place.
            nativeAdsFactory.currentNetworksOrder = freshOrder
        } catch (ex: Exception) {
            // Failures are logged and swallowed, so a bad remote value never stops
            // `updateRemoteConfig`.
            Timber.e(ex, "Error selecting natives")
        }
    }

    private fun getEnableAppHarbr(): Boolean {
        val frc = FirebaseRemoteConfig.getInstance().getValue("ENABLE_APPHARBR")
        // A value that comes from neither the remote fetch nor the in-app defaults (the static
        // fallback) counts as disabled.
        return when (frc.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT,
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> {
                frc.asBoolean()
            }
            else -> false
        }
    }

    private fun getAppHarbrParams(): AppHarbrParams {
        val frc = FirebaseRemoteConfig.getInstance().getValue("APPHARBR_PARAMS")
        return when (frc.source) {
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT,
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> {
                // An unparseable remote string falls back to `AppHarbrParams.DEFAULT`, the same as
                // when no value is present.
                AppHarbrParams.parse(frc.asString()) ?: AppHarbrParams.DEFAULT
            }
            else -> AppHarbrParams.DEFAULT
        }
    }
}
