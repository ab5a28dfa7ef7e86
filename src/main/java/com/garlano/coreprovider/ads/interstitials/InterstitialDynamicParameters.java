/*
 * Four getters of remote values: the times are in milliseconds, the click threshold is a count,
 * and one getter returns an InterstitialsCombinationRule.
 */
package com.garlano.coreprovider.ads.interstitials;

/**
 * Interstitial rules that may change while the app runs (remote values), read on every use.
 */
public interface InterstitialDynamicParameters {
    long getTimeToFirstInterstitialMillis();

    int getClicksNeededForZappingInterstitial();

    InterstitialsCombinationRule getClicksAndTimeCombination();

    long getFixedTimeBetweenInterstitialsMillis();
}
