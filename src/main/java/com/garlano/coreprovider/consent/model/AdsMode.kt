/*
 * Ad serving levels that getAdsMode picks from, most to least permissive.
 */
package com.garlano.coreprovider.consent.model

enum class AdsMode {
    PERSONALIZED,
    NON_PERSONALIZED,
    LIMITED_ADS,
    NONE
}
