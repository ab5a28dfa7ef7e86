/*
 * Stores the device's last known location in app preferences and runs the runtime-permission flow
 * that refreshes it. Callers start with triggerLocationUpdate. If the app lacks both location
 * permissions, it requests them. Otherwise it asks LocationProvider for the last fix, writes the
 * latitude and longitude as strings and broadcasts an update event. The host must pass permission
 * results to onRequestPermissionsResult, which records the request time and, when a permission was
 * granted, runs the same fetch. The getters read the GPS pair, a separately stored IP pair, or
 * whichever exists, preferring GPS.
 */
package com.garlano.ituner.location

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garlano.coreprovider.location.LocationProvider
import com.garlano.ituner.MyApplication
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers

object MytunerLocationManager {

    /**
     * Looked up from MyApplication.instance on every access, so each preference read or write here
     * needs that instance already set.
     */
    private val application: Application
        get() = (MyApplication.instance)

    private val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    )

    @JvmStatic
    val lastLocationAnySource: MytunerLocation? get() {
        val location = lastLocationGps ?: lastLocationIp
        return location
    }

    @JvmStatic
    val lastLocationGps: MytunerLocation? get() {
        try {
            val latString = PreferencesHelpers.getStringSetting(
                    application,
                    R.string.pref_key_location_latitude, null
            )
            val lngString = PreferencesHelpers.getStringSetting(
                    application,
                    R.string.pref_key_location_longitude, null
            )
            // Both coordinates must be present; a lone latitude or longitude gives no location
            // rather than a half-filled one.
            if (latString == null || lngString == null) return null

            val lat = latString.toDouble()
            val lng = lngString.toDouble()

            return MytunerLocation(
                lat, lng,
                MytunerLocation.Source.GPS
            )
        } catch (ex: NumberFormatException) {
            ex.printStackTrace()
            return null
        }
    }

    @JvmStatic
    val lastLocationIp: MytunerLocation? get() {
        try {
            // Same parsing as the GPS getter, but the elvis returns check for missing keys inline
            // and the result is tagged NETWORK_IP.
            val latString = PreferencesHelpers.getStringSetting(
                    application,
                    R.string.pref_key_location_ip_latitude, null
            ) ?: return null
            val lngString = PreferencesHelpers.getStringSetting(
                    application,
                    R.string.pref_key_location_ip_longitude, null
            ) ?: return null

            val lat = latString.toDouble()
            val lng = lngString.toDouble()

            return MytunerLocation(
                lat, lng,
                MytunerLocation.Source.NETWORK_IP
            )
        } catch (ex: NumberFormatException) {
            ex.printStackTrace()
            return null
        }
    }

    @JvmStatic
    fun triggerLocationUpdate(activity: Activity, requestCode: Int) {
        // Holding either permission is enough to fetch; the request always asks for both, and
        // requestCode comes back in the activity's result callback.
        if (!hasCoarseOrFinePermission(activity)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode)
        } else {
            triggerUpdatePhysicalLocation(activity)
        }
    }

    @JvmStatic
    fun triggerLocationUpdate(fragment: Fragment, requestCode: Int) {
        val ctx = fragment.requireContext()
        if (!hasCoarseOrFinePermission(ctx)) {
            // Unlike the activity variant, the result is delivered to the fragment's own
            // onRequestPermissionsResult callback.
            fragment.requestPermissions(PERMISSIONS, requestCode)
        } else {
            triggerUpdatePhysicalLocation(ctx)
        }
    }

    /**
     * grantResults is indexed in parallel with permissions, and only the two location entries are
     * examined. Example: permissions [COARSE, FINE] with results [DENIED, GRANTED] marks both
     * flags true, stores the timestamp and fetches. An array without either location permission,
     * such as an empty one, changes nothing.
     */
    fun onRequestPermissionsResult(activity: Activity, permissions: Array<String>, grantResults: IntArray) {

        var anyPermissionRequested = false
        var anyPermissionAllowed = false

        for (userPermission in PERMISSIONS) {
            val grantIndex = permissions.indexOf(userPermission)
            if (grantIndex != -1) {
                anyPermissionRequested = true
                val grantVal = grantResults[grantIndex]
                if (grantVal == PackageManager.PERMISSION_GRANTED) {
                    anyPermissionAllowed = true
                    break
                }
            }
        }

        // The timestamp is written whether the user granted or denied, as long as a location
        // permission was part of the answer.
        if (anyPermissionRequested) {
            updateLastRequestTimestamp()
            if (anyPermissionAllowed) {
                // trigger location update
                triggerUpdatePhysicalLocation(activity)
            }
        }
    }

    private fun triggerUpdatePhysicalLocation(ctx: Context) {
        // A null location ends the callback silently, so no coordinates are stored and no event is
        // sent. Both values are written in one batch edit so the pair is updated together.
        LocationProvider.getProvider(ctx).getLastLocation(
                { location ->
                    location ?: return@getLastLocation
                    (PreferencesHelpers).setBatchSettings(ctx) { editor ->
                        editor.putString(
                                ctx.getString(R.string.pref_key_location_latitude),
                                location.latitude.toString()
                        )
                        editor.putString(
                                ctx.getString(R.string.pref_key_location_longitude),
                                location.longitude.toString()
                        )
                    }

                    // Broadcast only after a non-null location was handed to the batch edit.
                    EventsHelper.sendEvent(ctx, "com.garlano.mytuner.location.LOCATION_UPDATED")
                },
                null
        )
    }

    @JvmStatic
    fun hasCoarseOrFinePermission(context: Context): Boolean {
        var hasPermission = false
        for (appPermission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, appPermission) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true
                break
            }
        }
        return hasPermission
    }

    @JvmStatic
    fun hasCoarseAndFinePermission(context: Context): Boolean {
        var hasPermission = false
        for (appPermission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, appPermission) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true
            } else {
                hasPermission = false
                break
            }
        }
        return hasPermission
    }

    @JvmStatic
    fun needsAnyPermissionRationale(activity: Activity): Boolean {
        // if has permission, it doesn't need the rationale
        if (hasCoarseOrFinePermission(activity)) return false

        var needsRationale = false
        for (appPermission in PERMISSIONS) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, appPermission)) {
                needsRationale = true
                break
            }
        }

        return needsRationale
    }

    /**
     * Same all-of check as hasCoarseAndFinePermission: true only when every entry in PERMISSIONS
     * is granted.
     */
    private fun hasAllPermissions(context: Context): Boolean {
        var hasPermission = false
        for (appPermission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, appPermission) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true
            } else {
                hasPermission = false
                break
            }
        }

        return hasPermission
    }

    private fun getLastRequestTimestamp(): Long {
        // Gives 0 when no request has been recorded yet.
        return PreferencesHelpers.getLongSetting(
                application,
                R.string.pref_key_location_last_timestamp, 0
        )
    }

    private fun updateLastRequestTimestamp() {
        // Wall-clock milliseconds, so the stored value moves if the device clock is changed.
        val now = System.currentTimeMillis()
        PreferencesHelpers.setLongSetting(
                application,
                R.string.pref_key_location_last_timestamp, now
        )
    }
}
