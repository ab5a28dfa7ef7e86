/*
 * Latitude and longitude plus whether they came from GPS or from a network IP lookup.
 */
package com.garlano.ituner.location

/** A stored user position and where it came from. */
data class MytunerLocation(
    val latitude: Double,
    val longitude: Double,
    val source: Source,
) {
    enum class Source { GPS, NETWORK_IP }
}
