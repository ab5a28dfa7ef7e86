/*
 * Plain JUnit tests, without Robolectric, of small playback rules: parsing and formatting media
 * ids, walking the queue with and without looping, joining the now-playing text, and reading an
 * HH:mm alarm time.
 */
package com.garlano.ituner

import com.garlano.ituner.media.service2.queue.PlaybackQueueManager
import com.garlano.ituner.media.service2.session.MusicMetadata
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId.PodcastEpisodeId
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId.RadioId
import com.garlano.ituner.preference.TimePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {

    @Test
    fun mediaIdsRoundTripAndUnknownOnesAreRejected() {
        // Ids round-trip through their text form. A bare podcast id or a non-numeric radio id
        // gives null.
        assertEquals(RadioId(42), MediaServiceMediaId.fromMediaId("Radio:42"))
        assertEquals("PodcastEpisode:7/Podcast:3", PodcastEpisodeId(7, 3).toMediaSessionId())
        assertEquals(PodcastEpisodeId(7, 3), MediaServiceMediaId.fromMediaId("PodcastEpisode:7/Podcast:3"))
        assertNull(MediaServiceMediaId.fromMediaId("Podcast:3"))
        assertNull(MediaServiceMediaId.fromMediaId("Radio:x"))
    }

    @Test
    fun queueWalksInOrderAndStopsAtTheEnds() {
        val queue = PlaybackQueueManager()
        // Start index 1 puts the cursor on RadioId(2), with an item on either side.
        queue.setQueue(listOf(RadioId(1), RadioId(2), RadioId(3)), 1)
        assertTrue(queue.hasPrevious && queue.hasNext)
        assertEquals(RadioId(3), queue.skipToNext())
        assertFalse(queue.hasNext)
        // Without looping, skipping past the end stays on the last item and skipping before the
        // start stays on the first; neither returns null.
        assertEquals(RadioId(3), queue.skipToNext())
        assertEquals(RadioId(2), queue.skipToPrevious())
        assertEquals(RadioId(1), queue.skipToPrevious())
        assertEquals(RadioId(1), queue.skipToPrevious())

        // A start outside the list falls back to the first item; a loop wraps both ways.
        queue.setQueue(listOf(RadioId(1), RadioId(2)), -1, loopQueue = true)
        // Index -1 starts at the first item. With looping, previous from the first item wraps to
        // the last, and next from the last wraps back to the first.
        assertEquals(RadioId(1), queue.getCurrentPlayable())
        assertEquals(RadioId(2), queue.skipToPrevious())
        assertEquals(RadioId(1), queue.skipToNext())

        // setQueue with only a list still replaces the old queue. An empty queue yields null for
        // next and has no previous item.
        queue.setQueue(emptyList())
        assertNull(queue.skipToNext())
        assertFalse(queue.hasPrevious)
    }

    @Test
    fun nowPlayingLineJoinsArtistAndSong() {
        // An empty artist leaves just the song with no separator, and when both are null the
        // result is an empty string.
        assertEquals("Artist - Song", MusicMetadata("Artist", "Song", null).displayString)
        assertEquals("Song", MusicMetadata("", "Song", null).displayString)
        assertEquals("", MusicMetadata(null, null, null).displayString)
    }

    @Test
    fun alarmTimeIsReadFromHoursAndMinutes() {
        // Text that can't be parsed reads as hour 0. format pads both fields to two digits, so 8
        // and 5 give "08:05".
        assertEquals(7, TimePreference.getHour("07:30"))
        assertEquals(30, TimePreference.getMinute("07:30"))
        assertEquals(0, TimePreference.getHour("bad"))
        assertEquals("08:05", TimePreference.format(8, 5))
    }
}
