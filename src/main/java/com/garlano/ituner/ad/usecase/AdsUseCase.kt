/*
 * Gives the ad code one factory per ad format: plain, collapsible and MREC banners, interstitials,
 * natives and app-open ads. It also holds the calls that start the ad SDKs, set up AppHarbr and
 * refresh remote ad settings.
 */
package com.garlano.ituner.ad.usecase

import com.garlano.coreprovider.ads.appopen.factory.AppOpenAdsFactory
import com.garlano.coreprovider.ads.banners.factory.BannerFactory
import com.garlano.coreprovider.ads.interstitials.factory.InterstitialFactory
import com.garlano.coreprovider.ads.natives.factory.NativeAdsFactory

/**
 * Ad factories and SDK set-up that AdManager works with.
 */
interface AdsUseCase {
    val bannerFactory: BannerFactory
    val collapsibleBannerFactory: BannerFactory
    val mrecBannerFactory: BannerFactory
    val interstitialFactory: InterstitialFactory
    val nativeAdsFactory: NativeAdsFactory
    val appOpenAdsFactory: AppOpenAdsFactory

    fun initOrUpdateAppHarbr()
    fun initAdSdks()
    fun supportsCollapsibleBanners(): Boolean
    fun updateRemoteConfig()
}
