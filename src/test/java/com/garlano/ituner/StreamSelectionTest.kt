/*
 * Tests MyTunerStreamSelector with HttpPlaylistParser against a local ToneStreamServer. prepare
 * takes an ordered list of StreamWrappers. Each loadNextStream call returns the next playable URL
 * with its wrapper and reports progress to an optional listener, until a result type other than 0
 * ends the run. Playlists are fetched and expanded, a failing wrapper is passed over, and a plain
 * media URL is returned without any request.
 */
package com.garlano.ituner

import com.garlano.ituner.media.service2.dependencies.streams.MyTunerStreamSelector
import com.garlano.ituner.media.service2.dependencies.streams.StreamSelector
import com.garlano.ituner.media.service2.dependencies.streams.parser.HttpPlaylistParser
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper
import com.garlano.mytuner.dataprovider.db.objects.URLWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import server.stream.ToneStreamServer

/** Stream fallback order: playlist entries, then the next station stream, then the end. */
class StreamSelectionTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = ToneStreamServer(0)

    @After
    fun tearDown() = server.close()

    @Test
    fun streamsAreTriedPlaylistFirstThenTheNextWrapper() {
        // An M3U list with two entries, a PLS list with one entry, and a URL set to fail.
        server.setPlaylist("/list.m3u", "#EXTM3U\n${server.url("/a.wav")}\n${server.url("/b.wav")}\n")
        server.setPlaylist("/list.pls", "[playlist]\nNumberOfEntries=1\nFile1=${server.url("/c.wav")}\nTitle1=C\n")
        server.fail("/gone.m3u")
        val first = StreamWrapper(1, URLWrapper(server.url("/list.m3u")))
        val broken = StreamWrapper(2, URLWrapper(server.url("/gone.m3u")))
        val last = StreamWrapper(3, URLWrapper(server.url("/list.pls")))

        val events = mutableListOf<String>()
        val listener = object : StreamSelector.OnSelectorEvent {
            override fun onBeginSelector() { events += "begin" }
            override fun onBeginReadingWrapper(wrapper: StreamWrapper) { events += "read ${wrapper.streamId}" }
            override fun onEndReadingWrapper(wrapper: StreamWrapper) { events += "end ${wrapper.streamId}" }
        }
        val selector = MyTunerStreamSelector(HttpPlaylistParser())
        selector.prepare(listOf(first, broken, last))

        // generateSequence stops at the first null, so any result type other than 0 ends the list.
        // Each pick becomes "file name@stream id", for example "b.wav@1".
        val picked = generateSequence { selector.loadNextStream(listener).takeIf { it.resultType == 0 } }
            .map { it.selectedStream.substringAfterLast('/') + "@" + it.wrapper.streamId }.toList()

        // A playlist's direct streams come out last-listed first.
        assertEquals(listOf("b.wav@1", "a.wav@1", "c.wav@3"), picked)
        // The listener sees begin once, then a read/end pair for each wrapper in order, including
        // the failing one.
        assertEquals(listOf("begin", "read 1", "end 1", "read 2", "end 2", "read 3", "end 3"), events)
    }

    @Test
    fun aNullListenerStillGetsAStream() {
        val selector = MyTunerStreamSelector(HttpPlaylistParser())
        selector.prepare(listOf(StreamWrapper(1, URLWrapper(server.url("/radio.mp3")))))

        // With a null listener, the single plain stream is still returned unchanged.
        assertEquals(server.url("/radio.mp3"), selector.loadNextStream(null).selectedStream)
    }

    @Test
    fun aPlainStreamIsPlayedAsItIs() {
        val result = HttpPlaylistParser().parsePlaylist(server.url("/radio.mp3?x=1"))
        // Result type 1, with skippedStream equal to the URL, means a non-playlist URL used as
        // given, query string kept. The empty request list shows nothing was fetched.
        assertEquals(1, result.resultType)
        assertEquals(server.url("/radio.mp3?x=1"), result.skippedStream)
        assertEquals(listOf<String>(), server.requests())
    }
}
