/*
 * Drives the platform Equalizer for one audio session. init creates it disabled. changePreset
 * applies and enables a preset, or disables the equalizer for -1. release frees it.
 */
package com.garlano.mytunercustomplayer.equalizer

import android.media.audiofx.Equalizer

class AndroidNativeEqualizer : AbstractEqualizer {
    private var equalizer: Equalizer? = null

    override fun init(audioSessionId: Int) {
        // Session id 0 leaves the equalizer null, so later preset changes and release do nothing.
        if (audioSessionId == 0) return
        this.equalizer = Equalizer(0, audioSessionId).apply { enabled = false }
    }

    override fun changePreset(preset: Short) {
        equalizer?.let {
            when (preset) {
                (-1).toShort() -> it.enabled = false
                else -> {
                    it.usePreset(preset)
                    it.enabled = true
                }
            }
        }
    }

    override fun release() {
        equalizer?.apply {
            enabled = false
            release()
        }
        equalizer = null
    }
}
