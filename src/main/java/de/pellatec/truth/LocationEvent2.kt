package de.pellatec.truth

data class LocationEvent2(
    override val source: String?,
    override val label: String?,
    override val detail: String?,
    override val title: String?,
    override val count: Int?,
    override val timestamp: Long,
) : TrackedEvent {
    /**
     * Uses Any.toString, so field values are left out of the string form.
     */
    override fun toString(): String = super.toString()
}
