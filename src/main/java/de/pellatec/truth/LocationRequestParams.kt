package de.pellatec.truth

/**
 * Holds location request parameters, which a client turns into a `LocationRequest`.
 */
data class LocationRequestParams(
    val interval: Long,
    val smallestDisplacement: Float,
    val priority: Int,
    val fastestInterval: Long,
    val maxWaitTime: Long,
    val numUpdates: Int?,
    val expirationDuration: Long?,
) {
    /**
     * Delegating to Any.toString drops the generated data-class text, so field values do not
     * appear in logs.
     */
    override fun toString(): String = super.toString()
}
