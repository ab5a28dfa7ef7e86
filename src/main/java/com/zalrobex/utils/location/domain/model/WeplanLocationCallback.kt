/*
 * Single-method callback used by the callback variant of getLastLocation.
 */
package com.zalrobex.utils.location.domain.model

/** Gets the last known location, or null when there is none. */
interface WeplanLocationCallback {
    fun onLatestLocationAvailable(location: WeplanLocation?)
}
