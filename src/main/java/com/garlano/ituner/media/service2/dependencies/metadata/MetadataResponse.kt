/*
 * Holds one song metadata lookup result. Equality and hashing use only artist and song, so two
 * responses that differ in cover, ids, country or request date still compare equal and hash alike.
 */
package com.garlano.ituner.media.service2.dependencies.metadata

import java.util.Date

class MetadataResponse(
    val artist: String,
    val song: String,
    val albumCoverUrl: String,
    val rawMetadata: String,
    val itunesSongId: Long,
    val itunesPreviewStream: String,
    val countryCode: String,
    val requestDate: Date,
    val debugSource: String
) {
    val isEmpty: Boolean
        get() {
            // Either field being empty is enough, so a response with an artist but no song counts
            // as empty.
            return artist.isEmpty() || song.isEmpty()
        }

    override fun equals(other: Any?): Boolean {
        if (other !is MetadataResponse) return false
        return artist == other.artist && song == other.song
    }

    override fun hashCode(): Int {
        return artist.hashCode() * 31 + song.hashCode()
    }

    companion object {
        @JvmStatic
        fun emptyResponse(
            countryCode: String,
            requestDate: Date,
            debugSource: String
        ): MetadataResponse {
            return MetadataResponse(
                "",
                "",
                "",
                "",
                0,
                "",
                countryCode,
                requestDate,
                debugSource
            )
        }
    }
}
