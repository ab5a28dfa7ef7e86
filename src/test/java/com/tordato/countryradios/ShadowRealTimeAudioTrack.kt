/*
 * Overrides play, flush and the playback head of Robolectric's AudioTrack shadow, keeping the
 * rest, so the head advances with elapsed uptime while playing and stops where writing stopped.
 */
package com.tordato.countryradios

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Test shadow: Robolectric's AudioTrack counts audio as played the moment it is written, so a live
 * stream, which arrives as fast as it plays, would run dry at once and the player would buffer
 * again and again. This one plays as a device's audio output does: at its sample rate while it
 * plays, on the app's clock (which AppDriver keeps with the real one), never past what was written.
 */
@Implements(AudioTrack::class)
class ShadowRealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    /**
     * played is the count of frames played so far; lookedAt is the uptime at which it was last
     * advanced.
     */
    private var played = 0L
    private var lookedAt = 0L

    @Implementation
    override fun play() {
        super.play()
        lookedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun flush() {
        super.flush()
        // flush starts the count again from zero; lookedAt is left as is.
        played = 0
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        // Frames are added for the time since the last look: at 44100 Hz, 250 ms adds 11025. While
        // paused or stopped only lookedAt moves, so the pause is never counted later.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - lookedAt) * track.sampleRate / 1000
        lookedAt = now
        // Capped at the head Robolectric's shadow reports, so the result never passes what was
        // written.
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
