/*
 * Computes the haversine distance between two fixes on a sphere of radius EARTH_RADIUS_METERS.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable

/** Great-circle distance between two locations, in metres. */
object LocationDistance {
    private const val EARTH_RADIUS_METERS = 6_371_008.8

    fun getDistance(from: LocationReadable, to: LocationReadable): Float {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(to.longitude - from.longitude)
        // Example: two points one degree of latitude apart give dLat 0.017453 rad and a ≈
        // 7.615e-5, so 2·atan2 ≈ 0.017453, about 111,195 m.
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        // The result is narrowed to Float, whose step near 10,000 km is one metre.
        return (2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))).toFloat()
    }
}
