/*
 * Holds one song found by the search service, and rewrites the artwork URL's size segment to a
 * fixed pixel size when an instance is built.
 */
package com.garlano.mytuner.dataprovider.api.apple

import java.util.Locale

private const val SIZE_REGEX = "\\d+x\\d+b"
private const val SIZE_TARGET_FORMAT = "%1\$dx%1\$db"
/**
 * Every "<digits>x<digits>b" run becomes the given size twice, e.g. "60x60bb.jpg" with 400 gives
 * "400x400bb.jpg"; a URL without such a run comes back unchanged.
 */
private fun calculateArtworkUrl(artworkUrl: String, sizePx: Int): String =
    artworkUrl.replace(Regex(SIZE_REGEX), String.format(Locale.US, SIZE_TARGET_FORMAT, sizePx))

class AppleSongMetadata(
    val trackId: Long,
    val trackName: String,
    val artist: String,
    artworkUrl: String,
    val countryCode: String,
    val previewUrl: String
) {
    val artworkUrl: String = calculateArtworkUrl(artworkUrl, DEFAULT_ARTWORK_SIZE_PX)

    companion object {
        const val DEFAULT_ARTWORK_SIZE_PX = 400

        @JvmField
        val EMPTY: AppleSongMetadata =
            AppleSongMetadata(
                0,
                "",
                "",
                "",
                "",
                ""
            )
    }
}
