/*
 * Checks that the controller's noisy-audio receiver runs its callback only while registered: a
 * second setRegistered(true) must not double delivery, and after setRegistered(false) broadcasts
 * are ignored. Broadcasts are delivered on the main looper, so the test idles it before counting.
 */
package com.applovin.impl

import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioNoisyControllerTest {

    @Test
    fun noisyBroadcastPausesOnlyWhileRegistered() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        var pauses = 0
        val controller = AudioNoisyController(context, Handler(Looper.getMainLooper())) { pauses++ }
        val noisy = Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

        controller.setRegistered(true)
        // A repeated registration; one broadcast must still count only once.
        controller.setRegistered(true)
        context.sendBroadcast(noisy)
        ShadowLooper.idleMainLooper()
        assertEquals(1, pauses)

        controller.setRegistered(false)
        context.sendBroadcast(noisy)
        ShadowLooper.idleMainLooper()
        assertEquals(1, pauses)
    }
}
