/*
 * Plays a bundled "station not available" sound from the app assets through one MediaPlayer at a
 * time. Every public call holds the same lock, so starting, stopping and releasing do not overlap
 * across threads. Each playWarning releases the previous player before building a new one.
 */
package com.garlano.ituner.media.service2.dependencies.unavailable

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import java.io.IOException

class UnavailableSoundImpl(
    private val context: Context
) : UnavailableSound {
    private var mediaPlayer : MediaPlayer? = null

    private val stateLock = Any()

    override fun release() {
        synchronized(stateLock) {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    override fun playWarning(onComplete: () -> Unit) {
        synchronized(stateLock) {
            // The old player is released before a new one is built. Otherwise a second warning
            // would leave the first player holding its resources.
            mediaPlayer?.release()

            val fileDescriptor = context.assets.openFd("station_not_available.mp3")

            try {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setDataSource(
                    fileDescriptor.fileDescriptor,
                    fileDescriptor.startOffset,
                    fileDescriptor.length
                )
                mediaPlayer!!.isLooping = false
                // onComplete is called only when playback reaches its end. It is not called if
                // setup fails or the sound is stopped early.
                mediaPlayer!!.setOnCompletionListener {
                    onComplete()
                }
                mediaPlayer!!.prepare()
                mediaPlayer!!.start()
            } catch (e: IOException) {
                // On an IOException during setup the error is only logged, and no sound plays.
                Log.d(TAG, "Error playing the unavailable sound")
            }
        }
    }

    override fun stopWarning() {
        synchronized(stateLock) {
            try {
                // Calling stop on a player in the wrong state, such as one that failed to prepare,
                // throws IllegalStateException. Here it is printed instead of thrown.
                mediaPlayer?.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }
}
