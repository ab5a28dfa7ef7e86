package com.garlano.ituner.usecases.volume

import java.util.Date

/**
 * Volume change data used internally to persist volume levels.
 */
internal data class VolumeChange(
    val startDate: Date,
    val startVolume: Float,
    val endVolume: Float,
) {
    companion object {
        /**
         * Start and end volume are equal until a later call copies in a new end volume.
         */
        fun startNow(volume: Float): VolumeChange {
            return VolumeChange(
                Date(),
                volume,
                volume
            )
        }
    }
}
