/*
 * Reacts to losing audio focus. A playing player records the loss type, then pauses for PERMANENT
 * or SHORT loss or drops to 0.2 volume when ducking. It also marks itself as playing so that
 * regaining focus can resume it.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.dependencies.audiofocus.AudioFocusManager
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun MediaService2Presenter.handleFocusLost(
    type: AudioFocusManager.LostFocusType,
    presenter: MediaService2Presenter,
    changed: MediaService2Presenter.OnFocusChanged
) {
    FirebaseCrashlytics.getInstance().log("onFocusLost $type    check isPlaying=${presenter.nativePlayer.isPlaying}")
    val isPlaying = presenter.nativePlayer.isPlaying

    // When not playing, nothing is recorded and only hasFocus is cleared, so a later focus gain
    // will not start playback.
    if (isPlaying) {
        changed.lostFocusType = type
        when (type) {
            AudioFocusManager.LostFocusType.PERMANENT, AudioFocusManager.LostFocusType.SHORT -> {
                FirebaseCrashlytics.getInstance().log("setting acceptMetadata false (ON FOCUS LOST)")
                // Metadata acceptance is turned off only on the pausing branch; a ducked stream
                // keeps it on, though it is still unsubscribed below.
                presenter.acceptMetadata.set(false)
                presenter.nativePlayer.pause()
            }
            AudioFocusManager.LostFocusType.SHORT_CAN_DUCK -> {
                // Duck: keep playing at reduced volume
                presenter.nativePlayer.setVolume(0.2F)
            }
            else -> {}
        }
        changed.wasPlayingWhenFocusLost = true
    }

    if (isPlaying) {
        presenter.unsubscribeMetadataEvents()
    }
    presenter.hasFocus = false
}
