/*
 * Lists the four ad formats, from banner to app open.
 */
package com.garlano.coreprovider.ads.domain

enum class PaidAdType {
    BANNER,
    INTERSTITIAL,
    NATIVE,
    APP_OPEN,
}
