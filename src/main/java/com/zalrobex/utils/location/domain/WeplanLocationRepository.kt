/*
 * Contract for a location source that notifies registered listeners under its current settings.
 * The last location comes either synchronously or through a callback. transferTo takes another
 * repository as its target.
 */
package com.zalrobex.utils.location.domain

import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationCallback
import com.zalrobex.utils.location.domain.model.WeplanLocationResultListener
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings

/** Location updates and last location from one location client, under the current settings. */
interface WeplanLocationRepository {
    fun updateSettings(settings: WeplanLocationSettings)
    fun getCurrentSettings(): WeplanLocationSettings
    fun addLocationListener(listener: WeplanLocationResultListener)
    fun removeListener(listener: WeplanLocationResultListener)
    fun isLocationAvailable(): Boolean
    fun getLastLocation(): WeplanLocation?
    fun getLastLocation(callback: WeplanLocationCallback)
    fun getClientTag(): String
    fun transferTo(locationRepository: WeplanLocationRepository)
}
