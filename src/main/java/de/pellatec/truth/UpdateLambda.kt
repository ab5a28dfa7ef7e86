package de.pellatec.truth

import android.content.Context
import android.location.Location
import de.pellatec.truth.external.GeoTruth

/**
 * Hands a location from an update to the SDK's job.
 */
class UpdateLambda(private val context: Context) {
    suspend operator fun invoke(location: Location) {
        GeoTruth.jobApi(context).handleLocation(location)
    }
}
