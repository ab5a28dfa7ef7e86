/*
 * Converts a metadata response into session MusicMetadata, keeping artist, song, cover URL and raw
 * text and dropping the other fields.
 */
@file:JvmName("MetadataResponseKt")

package com.garlano.ituner.media.service2.dependencies.metadata

import com.garlano.ituner.media.service2.session.MusicMetadata

fun MetadataResponse.toMusicMetadata(): MusicMetadata {
    return MusicMetadata(this.artist, this.song, this.albumCoverUrl, this.rawMetadata)
}
