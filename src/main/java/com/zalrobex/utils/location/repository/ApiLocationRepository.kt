/*
 * Adapts a location client to the repository interface. Listeners register here, and one shared
 * callback wraps each raw client result with the current settings and passes it to all of them.
 * Client updates start when the first listener is added and stop when the last one is removed.
 * Settings are stored through the data source and cached in memory, and permission checks go to
 * the injected checker.
 */
package com.zalrobex.utils.location.repository

import com.zalrobex.utils.async.doAsync
import com.zalrobex.utils.async.uiThread
import com.zalrobex.utils.location.domain.WeplanLocationRepository
import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationCallback
import com.zalrobex.utils.location.domain.model.WeplanLocationResultListener
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.utils.location.repository.datasource.ApiLocationCallback
import com.zalrobex.utils.location.repository.datasource.ApiLocationClient
import com.zalrobex.utils.location.repository.datasource.ClientPermissionChecker
import com.zalrobex.utils.location.repository.datasource.LocationSettingsDataSource
import com.zalrobex.utils.logger.Logger
import java.util.concurrent.ExecutionException

class ApiLocationRepository<T>(permissionChecker: ClientPermissionChecker,
                               internal val client: ApiLocationClient<T>,
                               private val locationSettingsDataSource: LocationSettingsDataSource<WeplanLocationSettings>
) : WeplanLocationRepository, ClientPermissionChecker by permissionChecker {

    /**
     * Filled by updateSettings or by the first getCurrentSettings call, after which the data
     * source is no longer read.
     */
    private var cached: WeplanLocationSettings? = null
    internal val listeners by lazy { mutableListOf<WeplanLocationResultListener>() }

    // Forwards every client location event to all registered listeners
    internal val locationCallback by lazy {
        object : ApiLocationCallback<T> {
            override fun onLocationResult(locationResult: T) {
                // Results are converted with the settings current at delivery, so a settings
                // change applies without re-registering listeners.
                val readableLocation = client.wrap(locationResult, getCurrentSettings())
                for (it in listeners) {
                    it?.apply {
                        onLocationResult(readableLocation)
                    }
                }
            }

            override fun onLocationAvailabilityChange(available: Boolean) {
                listeners.forEach {
                    it?.apply {
                        onLocationAvailabilityChange(available)
                    }
                }
            }
        }
    }

    override fun updateSettings(settings: WeplanLocationSettings) {
        locationSettingsDataSource.update(settings)
        cached = settings
        // Without permission the new settings are still stored, and the next first-listener
        // request picks them up.
        if (hasLocationPermission()) {
            // Removing the callback first keeps the shared callback from being registered twice
            // when it is requested again.
            client.removeLocationUpdates(locationCallback)
            Logger.tag("ProfiledLocation").info("Requesting Location updates (settings)")
            Logger.tag("ProfiledLocation").info("Setting $settings")
            // The request runs later on the UI thread, and getCurrentSettings then returns the
            // settings just cached.
            doAsync {
                uiThread {
                    client.requestLocationUpdates(getCurrentSettings(), locationCallback)
                }
            }
        }
        Logger.info("Updating LocationSettings to: ${settings.toJsonString()}")
    }

    /**
     * Synchronized because it is called from background blocks, from the UI thread and from the
     * location callback.
     */
    @Synchronized
    override fun getCurrentSettings(): WeplanLocationSettings {
        val currConfig = cached ?: locationSettingsDataSource.get()
        cached = currConfig
        return currConfig
    }

    override fun addLocationListener(listener: WeplanLocationResultListener) {
        if (hasLocationPermission()) {
            listeners.add(listener)
            // Only the change from zero to one listener starts client updates. The list allows
            // duplicates, so a listener added twice gets each result twice.
            if (listeners.size == 1) {
                doAsync {
                    val config = getCurrentSettings()
                    Logger.tag("ProfiledLocation").info("Requesting Location updates (first)")
                    uiThread {
                        client.requestLocationUpdates(config, locationCallback)
                    }
                }
            }
        }
    }

    override fun removeListener(listener: WeplanLocationResultListener) {
        listeners.remove(listener)
        // Client updates stop once the list is empty, even if the removed listener was never
        // registered.
        if (listeners.isEmpty()) {
            client.removeLocationUpdates(locationCallback)
        }
    }

    override fun isLocationAvailable(): Boolean {
        return if (hasLocationPermission()) client.isLocationAvailable() else false
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun getLastLocation(): WeplanLocation? {
        return if (hasLocationPermission()) client.getLastLocation() else null
    }

    override fun getLastLocation(callback: WeplanLocationCallback) {
        if (hasLocationPermission()) {
            client.getLastLocation(callback)
        } else {
            // The callback is always answered, with null when permission is missing.
            callback.onLatestLocationAvailable(null)
        }
    }

    override fun getClientTag(): String {
        return client.getClientTag()
    }

    override fun transferTo(locationRepository: WeplanLocationRepository) {
        for(it in listeners) {
            locationRepository.addLocationListener(it)
        }
        // The local list is emptied after the handover, so this repository stops forwarding
        // results.
        listeners.clear()
    }
}
