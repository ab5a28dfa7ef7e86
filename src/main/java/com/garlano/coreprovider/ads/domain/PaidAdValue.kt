/*
 * Holds an ad amount as a Long in micros, with its currency code and precision.
 */
package com.garlano.coreprovider.ads.domain

data class PaidAdValue(
    val valueMicros: Long,
    val currencyCode: String,
    val precision: Precision,
) {
    enum class Precision {
        UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED, PRECISE
    }
}
