/*
 * Adapts an android.location.Location to WeplanLocation by copying its values once, at
 * construction. Values only available from API 26 fall back to 0 and report as absent on older
 * devices. time is computed when the object is built, so an instance that is kept around does not
 * age, and neither does isValid.
 */
package com.zalrobex.utils.location.repository

import android.location.Location
import android.os.Build
import android.os.SystemClock
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.utils.location.domain.model.WeplanLocation
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.weplansdk.NetworkClient

/** An Android location fix from the named client; time is the fix's age in ms. */
class WrappedLocation(private val location: Location, clientTag: String) : WeplanLocation {
    override val client: NetworkClient = NetworkClient.fromValue(clientTag)
    override val date: WeplanDate = WeplanDate(location.time)
    override val provider: String? = location.provider
    override val accuracy: Float = location.accuracy
    override val verticalAccuracy: Float = if (Build.VERSION.SDK_INT >= 26) location.verticalAccuracyMeters else 0f
    override val bearing: Float = location.bearing
    override val bearingAccuracyDegrees: Float = if (Build.VERSION.SDK_INT >= 26) location.bearingAccuracyDegrees else 0f
    override val latitude: Double = location.latitude
    override val longitude: Double = location.longitude
    override val altitude: Double = location.altitude
    override val speedInMetersPerSecond: Float = location.speed
    /**
     * Uses elapsed realtime on both sides. For example, now at 5000000000 ns and the fix at
     * 2000000000 ns gives 3000 ms.
     */
    override val time: Long = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000

    /**
     * Valid while the fix is younger than 120000 ms, the default maxElapsedTime.
     */
    override fun isValid(): Boolean = time < WeplanLocationSettings.Default.maxElapsedTime
    override fun hasAccuracy(): Boolean = location.hasAccuracy()
    override fun hasAltitude(): Boolean = location.hasAltitude()
    override fun hasBearing(): Boolean = location.hasBearing()
    override fun hasBearingAccuracy(): Boolean = Build.VERSION.SDK_INT >= 26 && location.hasBearingAccuracy()
    override fun hasSpeed(): Boolean = location.hasSpeed()
    override fun hasVerticalAccuracy(): Boolean = Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()
}
