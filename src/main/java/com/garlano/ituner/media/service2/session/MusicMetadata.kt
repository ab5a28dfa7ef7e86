/*
 * Holds what a stream reports about its current track. The overloads generated for Java leave
 * rawMetadata null when it is omitted.
 */
package com.garlano.ituner.media.service2.session

/**
 * Now-playing track of a stream. displayString is the line shown under the station name.
 */
data class MusicMetadata @JvmOverloads constructor(
    val artist: String?,
    val song: String?,
    val albumCoverUrl: String?,
    val rawMetadata: String? = null,
) {
    /**
     * Null or blank parts are dropped before joining: artist "A" and song "B" give "A - B", a
     * blank artist gives "B", and both missing give an empty string.
     */
    val displayString: String
        get() = listOf(artist, song).filterNot { it.isNullOrBlank() }.joinToString(" - ")
}
