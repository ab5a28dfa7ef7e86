/*
 * Implemented by callers registered through addLocationListener and removed through
 * removeListener.
 */
package com.zalrobex.utils.location.domain.model

/** Gets location updates and availability changes. */
interface WeplanLocationResultListener {
    fun onLocationResult(locationResult: WeplanLocationResultReadable)
    fun onLocationAvailabilityChange(available: Boolean)
}
