// Stand-in for the AppHarbr SDK (not served): the handle under which one AdMob interstitial is watched.
package com.appharbr.sdk.engine.mediators.admob.interstitial;

import com.appharbr.sdk.engine.AdResult;

public class AHAdMobInterstitialAd {
    public final AdResult result = new AdResult();
}
