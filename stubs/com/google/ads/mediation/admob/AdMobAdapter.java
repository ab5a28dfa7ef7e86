// Stand-in for Google Mobile Ads: the AdMob mediation adapter class, used as the key of its network-extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
