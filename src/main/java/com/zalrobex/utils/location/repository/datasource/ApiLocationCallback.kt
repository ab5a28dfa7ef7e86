/*
 * Generic over the client's native result type, which ApiLocationClient.wrap turns into domain
 * results.
 */
package com.zalrobex.utils.location.repository.datasource

/** A location client's raw results and availability changes. */
interface ApiLocationCallback<T> {
    fun onLocationResult(locationResult: T)
    fun onLocationAvailabilityChange(available: Boolean)
}
