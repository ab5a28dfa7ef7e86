package de.pellatec.truth

data class LocationEvent(
    val latitude: Double,
    val longitude: Double,
    val priority: Int,
    val networkState: Int,
    val id: String,
    val timestamp: Long = System.currentTimeMillis(),
) : TrackedEvent {
    /**
     * Uses Any.toString, so field values are left out of the string form.
     */
    override fun toString(): String = super.toString()
}
