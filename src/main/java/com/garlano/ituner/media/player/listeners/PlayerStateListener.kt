/*
 * Callbacks for preparing, buffering, play/pause, completion, errors and seek completion of the
 * active player.
 */
package com.garlano.ituner.media.player.listeners

/** Playback state events of the current (local or remote) player. */
interface PlayerStateListener {
    fun onPrepared()
    fun onBufferingChanged(isBuffering: Boolean)
    fun onPlayPauseChanged(isPlaying: Boolean)
    fun onCompletion()
    fun onError(playerTag: String, errorType: Int, errorCode: Int)
    fun onSeekComplete()
}
