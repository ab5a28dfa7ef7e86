/*
 * Offers two options, OR and AND, for combining interstitial rules.
 */
package com.garlano.coreprovider.ads.interstitials

enum class InterstitialsCombinationRule {
    OR,
    AND
}
