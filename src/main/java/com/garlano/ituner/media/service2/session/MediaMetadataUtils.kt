/*
 * Converts the app's Playable objects into MediaMetadataCompat for the media session, and reads
 * that metadata back into MediaServicePlayable or MediaServiceDisplayPlayable values. toMetadata
 * writes three groups of keys: private extras holding the playable's own title, subtitle, icon and
 * seekability; the standard song keys; and display keys that song metadata may override.
 * fromMetadataToPlayable reads the extras and song keys back, while fromMetadataToDisplayInfo
 * reads only the display keys. The media id makes the round trip through MediaServiceMediaId's
 * string form.
 */
package com.garlano.ituner.media.service2.session

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ART_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import com.garlano.ituner.media.service2.session.mapping.MediaServiceDisplayPlayable
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.media.service2.session.mapping.MediaServicePlayable
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio

internal object MediaMetadataUtils {

    /**
     * These extras keep the playable's unmodified title, subtitle and icon apart from the display
     * keys, so the originals can be recovered even when song metadata overrides what is displayed.
     */
    private const val EXTRA_PLAYABLE_TITLE = "tordato.media.metadata.PLAYABLE_TITLE"
    private const val EXTRA_PLAYABLE_SUBTITLE = "tordato.media.metadata.PLAYABLE_SUBTITLE"
    private const val EXTRA_PLAYABLE_ICON_URI = "tordato.media.metadata.PLAYABLE_ICON_URI"
    private const val EXTRA_PLAYABLE_IS_SEEKABLE = "tordato.media.metadata.PLAYABLE_IS_SEEKABLE"

    // Duration reported when it is not known (Long.MIN_VALUE + 1)
    private const val DURATION_UNSET = -9223372036854775807L

    /**
     * Returns null when the metadata is null, has no media id, or holds an id string that
     * MediaServiceMediaId cannot parse.
     */
    @JvmStatic
    fun fromMetadataToId(metadata: MediaMetadataCompat?): MediaServiceMediaId? {
        return MediaServiceMediaId.fromMediaId(metadata?.getString(METADATA_KEY_MEDIA_ID))
    }

    @JvmStatic
    fun fromMetadataToPlayable(metadata: MediaMetadataCompat?): MediaServicePlayable? {
        metadata ?: return null
        val id = fromMetadataToId(metadata)
        id ?: return null

        val title = metadata.getString(EXTRA_PLAYABLE_TITLE)
        val subtitle = metadata.getString(EXTRA_PLAYABLE_SUBTITLE)
        val iconUri = metadata.getString(EXTRA_PLAYABLE_ICON_URI)
        // Seekability is stored as a long, 1 or 0; a missing key reads as 0 and so gives false.
        val isSeekable = metadata.getLong(EXTRA_PLAYABLE_IS_SEEKABLE) != 0L
        // For radios, and whenever no duration was known, this is DURATION_UNSET rather than a
        // real length.
        val durationMs = metadata.getLong(METADATA_KEY_DURATION)

        val songTitle = metadata.getString(METADATA_KEY_TITLE)
        val artist = metadata.getString(METADATA_KEY_ARTIST)
        val albumCoverUri = metadata.getString(METADATA_KEY_ART_URI)

        // Song metadata is rebuilt only when title, artist and art URI are all present; a partial
        // set gives null.
        val musicMetadata = if (songTitle != null && artist != null && albumCoverUri != null) {
            MusicMetadata(
                artist = artist,
                song = songTitle,
                albumCoverUrl = albumCoverUri
            )
        } else null

        // Expects metadata produced by toMetadata with a non-null playable, since title, subtitle
        // and icon must be present for the non-null assertions.
        return MediaServicePlayable(
            mediaId = id,
            title = title!!,
            subtitle = subtitle!!,
            artworkUrl = iconUri!!,
            isSeekable = isSeekable,
            durationMs = durationMs,
            metadata = musicMetadata,
        )
    }

    @JvmStatic
    fun fromMetadataToDisplayInfo(metadata: MediaMetadataCompat?): MediaServiceDisplayPlayable? {
        metadata ?: return null
        // Requires a parseable media id and all three display keys; the values may come from song
        // metadata rather than from the playable itself.
        return MediaServiceDisplayPlayable(
            mediaId = fromMetadataToId(metadata)!!,
            title = metadata.getString(METADATA_KEY_DISPLAY_TITLE)!!,
            subtitle = metadata.getString(METADATA_KEY_DISPLAY_SUBTITLE)!!,
            artworkUrl = metadata.getString(METADATA_KEY_DISPLAY_ICON_URI)!!,
        )
    }

    @JvmStatic
    fun toMetadata(
        context: Context,
        playable: Playable?,
        duration: Long? = null,
        musicMetadata: MusicMetadata? = null,
    ): MediaMetadataCompat? {
        // A null playable gives null here, not a cleared metadata object as the builder overload
        // produces.
        playable ?: return null
        return toMetadata(context, MediaMetadataCompat.Builder(), playable, duration, musicMetadata)
            .build()
    }

    @JvmStatic
    fun toMetadata(
        context: Context,
        builder: MediaMetadataCompat.Builder,
        playable: Playable?,
        duration: Long? = null,
        musicMetadata: MusicMetadata? = null,
    ): MediaMetadataCompat.Builder {
        // Every key is set to null or 0 so that a reused builder carries no values left over from
        // the previous playable.
        playable ?: return builder.apply {
            putString(METADATA_KEY_MEDIA_ID, null)
            putText(EXTRA_PLAYABLE_TITLE, null)
            putText(EXTRA_PLAYABLE_SUBTITLE, null)
            putString(EXTRA_PLAYABLE_ICON_URI, null)
            putLong(EXTRA_PLAYABLE_IS_SEEKABLE, 0)
            putLong(METADATA_KEY_DURATION, 0)
            putString(METADATA_KEY_TITLE, null)
            putString(METADATA_KEY_ARTIST, null)
            putString(METADATA_KEY_ART_URI, null)
            putText(METADATA_KEY_DISPLAY_TITLE, null)
            putText(METADATA_KEY_DISPLAY_SUBTITLE, null)
            putString(METADATA_KEY_DISPLAY_ICON_URI, null)
        }

        // Radios always get DURATION_UNSET, even when a duration is passed; for other playables, a
        // passed 1800000 is kept, and a null becomes DURATION_UNSET.
        val finalDuration = if (playable is Radio) {
            DURATION_UNSET
        } else {
            duration ?: DURATION_UNSET
        }

        // The last known location is passed to getSubTitle, so the subtitle is computed from it.
        val location = GetLastLocationAny.invoke()

        val title: String = playable.title
        val subtitle: String = playable.getSubTitle(location)
        val imageUrl: String = playable.getImageURL()

        val musicMetadataTitle = musicMetadata?.song
        val musicMetadataArtist = musicMetadata?.artist
        val musicMetadataImageUrl = musicMetadata?.albumCoverUrl

        // The song's display string replaces the subtitle only when it is not blank: "  " falls
        // back to the playable subtitle.
        val displaySubtitle = musicMetadata?.displayString?.takeIf { it.isNotBlank() }
            ?: subtitle

        // The album cover replaces the playable image only when it is not blank.
        val displayImageUrl = musicMetadata?.albumCoverUrl?.takeIf { it.isNotBlank() }
            ?: imageUrl

        return builder.apply {
            // Internal player data
            putString(METADATA_KEY_MEDIA_ID, playable.mediaID)
            putText(EXTRA_PLAYABLE_TITLE, title)
            putText(EXTRA_PLAYABLE_SUBTITLE, subtitle)
            putString(EXTRA_PLAYABLE_ICON_URI, imageUrl)
            // Only podcast episodes are marked seekable.
            putLong(EXTRA_PLAYABLE_IS_SEEKABLE, if (playable is PodcastEpisode) 1L else 0L)

            // Music metadata
            putLong(METADATA_KEY_DURATION, finalDuration)
            // These three keys are null when no song metadata was given, which makes
            // fromMetadataToPlayable return null metadata.
            putString(METADATA_KEY_TITLE, musicMetadataTitle)
            putString(METADATA_KEY_ARTIST, musicMetadataArtist)
            putString(METADATA_KEY_ART_URI, musicMetadataImageUrl)

            // Display data
            putText(METADATA_KEY_DISPLAY_TITLE, title)
            putText(METADATA_KEY_DISPLAY_SUBTITLE, displaySubtitle)
            putString(METADATA_KEY_DISPLAY_ICON_URI, displayImageUrl)
        }
    }

    /**
     * Builds the same display info as the display keys of toMetadata, without a metadata bundle.
     * Unlike toMetadata, a whitespace-only display string is kept, and any non-null album cover is
     * used, even an empty one.
     */
    @JvmStatic
    fun toDisplayInfo(playable: Playable, metadata: MusicMetadata?): MediaServiceDisplayPlayable {
        return MediaServiceDisplayPlayable(
            mediaId = MediaServiceMediaId.fromMediaId(playable.mediaID)!!,
            title = playable.title,
            subtitle = metadata?.displayString.takeIf { it?.isNotEmpty() ?: false }
                ?: playable.getSubTitle(GetLastLocationAny.invoke())!!,
            artworkUrl = metadata?.albumCoverUrl ?: playable.getImageURL()!!,
        )
    }


}
