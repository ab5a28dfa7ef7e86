/*
 * Answers whether the SDK may start by calling the given callback once, synchronously, on the
 * caller's thread.
 */
package com.zalrobex.weplansdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.zalrobex.sdk.profile.SdkPartnerProfile

/**
 * The SDK may run while it is enabled and its account holds credentials, and, unless the partner
 * profile allows starting without location, while the app may read the location.
 */
class ContextRepository(private val context: Context) : SdkRepository {
    override fun checkCanStart(callback: (Boolean) -> Unit) {
        // Because && short-circuits, the profile and permissions are consulted only when the
        // auto-init conditions hold. An enabled location-less init skips the permission check, and
        // otherwise fine or coarse location is enough.
        callback(AutoInitConditions.areMet(context, false) && (SdkPartnerProfile.isLocationLessInitEnabled() || hasLocationPermission()))
    }

    private fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
