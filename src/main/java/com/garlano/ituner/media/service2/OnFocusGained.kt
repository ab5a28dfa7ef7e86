/*
 * Restores playback after audio focus returns. Focus state is reset at once. Full volume is then
 * set on the native-player dispatcher, and playback resumes only if it was playing when focus was
 * lost.
 */
package com.garlano.ituner.media.service2

import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.handleFocusGained(
    changed: MediaService2Presenter.OnFocusChanged,
    presenter: MediaService2Presenter,
) {
    FirebaseCrashlytics.getInstance().log("onFocusGained check wasPlaying=${changed.wasPlayingWhenFocusLost}")
    // The flag is copied before it is cleared below, so the resume and metadata decisions still
    // see its old value.
    val wasPlayingWhenFocusLost = changed.wasPlayingWhenFocusLost

    changed.wasPlayingWhenFocusLost = false
    presenter.hasFocus = true
    changed.lostFocusType = null

    launch(NATIVE_PLAYER_DISPATCHER) {
        presenter.nativePlayer.setVolume(1.0F)
        if (wasPlayingWhenFocusLost) presenter.nativePlayer.play()
    }

    val currentPlayable = presenter.currentPlayable
    if (wasPlayingWhenFocusLost && currentPlayable != null) {
        presenter.subscribeMetadataEvents()
    }
}
