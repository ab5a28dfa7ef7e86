/*
 * Builds RTMPT transports over rtmpt URLs. contentType is taken from the path's extension
 * regardless of its case and ignores the query, and the default port is 80.
 */
package com.garlano.player

import com.garlano.player.transport.RTMPT
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class RTMPTTest {

    /**
     * The JDK has no handler for the rtmpt scheme, so the URL gets a handler of its own that never
     * connects.
     */
    private fun rtmpt(path: String) = RTMPT(URL(null, "rtmpt://127.0.0.1$path", object : URLStreamHandler() {
        override fun openConnection(u: URL?) = null
    }))

    @Test
    fun contentTypeComesFromTheExtension() {
        assertEquals("audio/mpeg", rtmpt("/live/radio.MP3?session=1").contentType)
        assertEquals("", rtmpt("/live/stream").contentType)
        assertEquals(80, rtmpt("/x").defaultPort)
    }
}
