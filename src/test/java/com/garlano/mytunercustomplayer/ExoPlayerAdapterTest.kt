/*
 * Tests two top-level helpers of the exoplayer package. buildMediaSourceFromUri picks the Media3
 * source type from the URL's path, and getIcyMetadataString takes the stream title from ICY
 * metadata.
 */
package com.garlano.mytunercustomplayer

import androidx.media3.common.Metadata
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.metadata.icy.IcyInfo
import com.garlano.mytunercustomplayer.exoplayer.buildMediaSourceFromUri
import com.garlano.mytunercustomplayer.exoplayer.getIcyMetadataString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoPlayerAdapterTest {

    @Test
    fun mediaSourceFollowsTheStreamTypeEvenWithAQuery() {
        assertTrue(buildMediaSourceFromUri("http://127.0.0.1/live/manifest.mpd") is DashMediaSource)
        // The path ends in .m3u8 while the query ends in .mp3, and HLS is chosen, so only the path
        // is matched, not the query.
        assertTrue(buildMediaSourceFromUri("http://127.0.0.1/live/index.m3u8?token=a.mp3") is HlsMediaSource)
        // An .ism path segment followed by Manifest selects SmoothStreaming; any other path, such
        // as a plain .mp3, is played as a progressive stream.
        assertTrue(buildMediaSourceFromUri("http://127.0.0.1/live.ism/Manifest") is SsMediaSource)
        assertTrue(buildMediaSourceFromUri("http://127.0.0.1/radio.mp3") is ProgressiveMediaSource)
    }

    @Test
    fun lastIcyTitleWinsAndNoneGivesEmpty() {
        // With two ICY entries the later entry's title is returned, and metadata with no entries
        // gives an empty string rather than null.
        val two = Metadata(IcyInfo(byteArrayOf(), "First - Song", null), IcyInfo(byteArrayOf(), "Artist - Title", null))
        assertEquals("Artist - Title", getIcyMetadataString(two))
        assertEquals("", getIcyMetadataString(Metadata()))
    }
}
