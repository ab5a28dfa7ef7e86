package de.pellatec.truth

/**
 * A value the SDK stores or sends as JSON (see [JsonMapper]).
 */
interface TrackedEvent

/**
 * The last report the backend accepted.
 */
data class GeoResult(val id: String, val sentAt: Long) : TrackedEvent
