/*
 * Encodes a media item's identity as a prefixed string for the media session and parses such
 * strings back. toMediaSessionId and fromMediaId are inverses for the two supported kinds.
 * RadioId(42) gives "Radio:42", and PodcastEpisodeId(7, 3) gives "PodcastEpisode:7/Podcast:3".
 */
package com.garlano.ituner.media.service2.session.mapping

sealed class MediaServiceMediaId {

    /**
     * Compares the encoded string form, so a null or differently formatted id is never equal.
     */
    fun equalsMediaId(mediaId: String?) =
        toMediaSessionId() == mediaId

    abstract fun toMediaSessionId(): String

    data class RadioId(
        val radioId: Long,
    ) : MediaServiceMediaId() {
        override fun toMediaSessionId(): String {
            return "$MEDIA_TYPE_RADIO$radioId"
        }
    }

    data class PodcastEpisodeId(
        val episodeId: Long,
        val podcastId: Long,
    ) : MediaServiceMediaId() {
        override fun toMediaSessionId(): String {
            return "$MEDIA_TYPE_PODCAST_EPISODE$episodeId/$MEDIA_TYPE_PODCAST$podcastId"
        }
    }

    companion object {
        private const val MEDIA_TYPE_PODCAST = "Podcast:"
        private const val MEDIA_TYPE_PODCAST_EPISODE = "PodcastEpisode:"
        private const val MEDIA_TYPE_RADIO = "Radio:"

        @JvmStatic
        fun fromMediaId(mediaId: String?): MediaServiceMediaId? {
            mediaId ?: return null
            return when {
                mediaId.startsWith(MEDIA_TYPE_RADIO) -> {
                    val id = mediaId.substringAfter(MEDIA_TYPE_RADIO).toLongOrNull()
                    id?.let { RadioId(it) }
                }

                mediaId.startsWith(MEDIA_TYPE_PODCAST_EPISODE) -> {
                    // "PodcastEpisode:7/Podcast:3" splits into "PodcastEpisode:7" and "Podcast:3";
                    // the first two parts are used.
                    val (episodeRaw, podcastRaw) = mediaId.split('/')
                    val episodeId =
                        episodeRaw.substringAfter(MEDIA_TYPE_PODCAST_EPISODE).toLongOrNull()
                    val podcastId =
                        podcastRaw.substringAfter(MEDIA_TYPE_PODCAST).toLongOrNull()
                    if (episodeId != null && podcastId != null)
                        PodcastEpisodeId(episodeId, podcastId)
                    else null
                }
                // Unsupported media type
                else -> null
            }
        }
    }
}
