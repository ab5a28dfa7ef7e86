// Stand-in for the PremiumAds AdMob adapter (not served): the adapter class, used as the key of its extras bundle.
package net.premiumads.sdk.admob;

public final class PremiumBannerAd {
    private PremiumBannerAd() {}
}
