/*
 * Runs the Cast player and the volume helper with no Cast session present. Playback is expected to
 * fail at once through the listener's onError rather than throw, and volume keys are expected to
 * be left to Android.
 */
package com.garlano.coreprovider.cast

import android.app.Application
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleCastTest {

    @Test
    fun withoutCastSessionPlaybackReportsAnError() {
        val player = GoogleCastMediaPlayer(ApplicationProvider.getApplicationContext<Application>())
        val errors = mutableListOf<Pair<Int, Int>>()
        // Only onError is recorded; the other callbacks stay empty because the test checks errors
        // alone.
        player.setMediaListener(object : GoogleCastMediaPlayer.MediaPlayerListener {
            override fun onPrepared() {}
            override fun onCompletion() {}
            override fun onBufferingChanged(buffering: Boolean) {}
            override fun onError(errorCode: Int, httpErrorStatusCode: Int) { errors += errorCode to httpErrorStatusCode }
            override fun onSeekComplete() {}
            override fun onPlayPauseChanged() {}
        })

        player.setDataSource(GoogleCastMediaPlayer.DataSourceInfo("http://127.0.0.1/stream", "Radio", "Live", null), true, 0)

        // Exactly one error, with codes 0 and 0, is delivered synchronously inside setDataSource.
        assertEquals(listOf(0 to 0), errors)
        assertFalse(player.isPlaying)
    }

    @Test
    fun volumeKeysAreLeftToAndroidOnCurrentVersions() {
        // false means the helper did not consume the event, both for a null event and for a
        // volume-up key press.
        assertFalse(GoogleCastVolumeHelper.processVolumeEvents(null))
        assertFalse(GoogleCastVolumeHelper.processVolumeEvents(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }
}
