// Stand-in for the AdMob AppLovin mediation adapter (not served): the adapter class, key of its extras bundle.
package com.google.ads.mediation.applovin;

public final class AppLovinMediationAdapter {
    private AppLovinMediationAdapter() {}
}
