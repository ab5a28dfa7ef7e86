/*
 * Read-only properties that every network configuration supplies: id, numeric type and ad unit.
 */
package com.garlano.coreprovider.ads.factories

/**
 * The fields every ad network configuration has.
 */
interface AdsConfiguration {
    val adNetworkId: String
    val adNetworkType: Int
    val adUnitId: String
}
