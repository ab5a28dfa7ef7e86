/*
 * Defines the contract for a player that plays a stream either on the device or on a remote target
 * and can switch between them with switchPlayer. Callers describe an item with ItemInfo, hand it
 * to prepareDataSource, then drive it with play, pause, seek and stop, and finally call release.
 * Changes in state, metadata and remote connection reach the three nullable listener properties.
 */
package com.garlano.ituner.media.player

import com.garlano.ituner.media.player.listeners.MetadataListener
import com.garlano.ituner.media.player.listeners.PlayerStateListener
import com.garlano.ituner.media.player.listeners.RemoteConnectionListener

interface LocalRemotePlayer {

    class ItemInfo (
            val streamToPlay: String,
            val isSeekable: Boolean,
            val title: String,
            val subtitle: String,
            val imageUrl: String
    )

    var stateListener: PlayerStateListener?
    var metadataListener: MetadataListener?
    var remoteConnectionListener: RemoteConnectionListener?

    fun initEqualizer()
    val isUsingLocalPlayer: Boolean

    /**
     * Is remote player buffering
     */
    val isBuffering: Boolean
    val isPlaying: Boolean

    val currentPosition: Long
    val duration: Long

    /**
     * Set the remote mute state or local volume
     */
    fun setVolume(volume: Float)

    /**
     * Set current equalizer preset for the local player only
     */
    fun setEqualizerPreset(preset: Short)

    enum class PlaybackLocation {
        LOCAL,
        REMOTE
    }

    fun switchPlayer(newLocation: PlaybackLocation)
    fun prepareDataSource(itemToPlay: ItemInfo)

    fun play()
    fun pause()
    fun reset()
    fun stop()
    fun seekTo(position: Long)
    fun seekToDefaultPosition()

    fun release()

}
