/*
 * Implements audio focus over AudioManagerCompat by building a music-stream AUDIOFOCUS_GAIN
 * request. Its change listener translates platform focus codes into the interface callbacks.
 * requestFocus stores the request so that abandonFocus can release the same one later;
 * abandonFocus does nothing if no request was ever made.
 */
package com.garlano.ituner.media.service2.dependencies.audiofocus

import android.content.Context
import android.media.AudioManager

import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import timber.log.Timber

class AudioFocusManagerImpl(
    context: Context
) : AudioFocusManager {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Replaced on every requestFocus call, so abandonFocus releases only the most recent request.
     */
    private var focusRequest: AudioFocusRequestCompat? = null

    override fun requestFocus(listener: AudioFocusManager.OnFocusListener): Boolean {
        Timber.d("requested focus")

        val audioAttributes = AudioAttributesCompat.Builder()
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build()

        focusRequest = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener(buildListener(listener))
            .setWillPauseWhenDucked(false)
            .build()

        // Returns true only for an immediate grant; any other result code, such as a failed
        // request, returns false.
        return AudioManagerCompat.requestAudioFocus(audioManager, focusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun abandonFocus() {
        Timber.d("abandoned focus")
        focusRequest?.let { request -> AudioManagerCompat.abandonAudioFocusRequest(audioManager, request) }
    }

    private fun buildListener(listener: AudioFocusManager.OnFocusListener): AudioManager.OnAudioFocusChangeListener {
        return AudioManager.OnAudioFocusChangeListener {
            // Focus change codes other than these four are ignored without calling the listener.
            when (it) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    Timber.d("on focus gained")
                    listener.onFocusGained()
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Timber.d("on focus lost (permanent)")
                    listener.onFocusLost(AudioFocusManager.LostFocusType.PERMANENT)
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    Timber.d("on focus lost (transient)")
                    listener.onFocusLost(AudioFocusManager.LostFocusType.SHORT)
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    Timber.d("on focus lost (duck)")
                    listener.onFocusLost(AudioFocusManager.LostFocusType.SHORT_CAN_DUCK)
                }
            }
        }
    }
}
