/*
 * Puts a local media player and an optional remote cast player behind one LocalRemotePlayer, so
 * every playback command goes to whichever player is current. The object starts on the local
 * player and subscribes to the remote player's connection status. CONNECTING or DISCONNECTING
 * saves the playing state and position. CONNECTED or NOT_CONNECTED then switches players, prepares
 * the current item again from that saved point and tells the connection listener. Both players
 * report state through one shared inner listener that passes events to the outside listeners,
 * while metadata comes only from the local player.
 */
package com.garlano.ituner.media.player

import android.content.Context
import android.util.Log

import com.garlano.ituner.cast.RemoteMediaPlayer
import com.garlano.ituner.media.player.LocalRemotePlayer.ItemInfo
import com.garlano.ituner.media.player.LocalRemotePlayer.PlaybackLocation
import com.garlano.ituner.media.player.cast.GoogleCastPlayerAdapter
import com.garlano.ituner.media.player.listeners.MetadataListener
import com.garlano.ituner.media.player.listeners.PlayerStateListener
import com.garlano.ituner.media.player.listeners.RemoteConnectionListener
import com.garlano.mytunercustomplayer.AbstractMediaPlayer
import com.garlano.mytunercustomplayer.equalizer.AndroidNativeEqualizer
import com.garlano.mytunercustomplayer.exoplayer.ExoPlayerAdapter
import com.garlano.mytunercustomplayer.exoplayer.exceptions.UnsupportedStreamTypeException
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.disposables.CompositeDisposable

class LocalRemotePlayerImpl(
    val context: Context,
    val localPlayer: AbstractMediaPlayer,
    val remotePlayer: RemoteMediaPlayer?
) : LocalRemotePlayer {

    override var stateListener: PlayerStateListener? = null
    override var metadataListener: MetadataListener? = null
        set(value) {
            field = value
            // A new subscriber gets the local player's current ICY metadata at once, so it does
            // not have to wait for the next stream update.
            sendMetadataOnSubscription()
        }
    override var remoteConnectionListener: RemoteConnectionListener? = null

    private lateinit var playbackLocation: PlaybackLocation
    /**
     * Set in init through updatePlaybackLocation and always changed together with
     * playbackLocation.
     */
    private lateinit var currentPlayer: AbstractMediaPlayer

    private val internalListener = InternalPlayerListener()

    private var currentItem: ItemInfo? = null
    /**
     * Values saved while a connection is changing, read by switchPlayer and reset to "not playing,
     * default position" after each switch.
     */
    private var wasPlayingDuringConnectionChange = false
    private var currentPositionDuringConnectionChange = POSITION_UNDEFINED
    private val rxDisposable = CompositeDisposable()

    init {
        // This must run before the subscription below, because a status emitted during subscribe
        // calls switchPlayer, and switchPlayer reads currentPlayer.
        updatePlaybackLocation(PlaybackLocation.LOCAL)
        localPlayer.setOnStateListener(internalListener)
        localPlayer.setOnMetadataListener(internalListener)
        remotePlayer?.let {
            it.setOnStateListener(internalListener)
            // The remote player gets no metadata listener, so metadata events come only from the
            // local player.
            it.setOnMetadataListener(null)
        }
        observeRemotePlayerConnection()
    }

    private fun observeRemotePlayerConnection() {
        // With no remote player there is nothing to observe, and playback stays local.
        remotePlayer ?: return

        val disposable = remotePlayer.observeConnectionStatus()
            .subscribe({ status ->
                when (status ?: return@subscribe) {
                    RemoteMediaPlayer.ConnectionStatus.CONNECTING, RemoteMediaPlayer.ConnectionStatus.DISCONNECTING -> { // CONNECTION CHANGING STATE
                        // The old player is still current here. For example, if it is playing at
                        // 42000 ms, the next CONNECTED or NOT_CONNECTED prepares the new player at
                        // 42000 with the playing flag true.
                        wasPlayingDuringConnectionChange = isPlaying
                        currentPositionDuringConnectionChange = currentPosition
                    }
                    RemoteMediaPlayer.ConnectionStatus.CONNECTED -> { // CONNECTED STATE
                        switchPlayer(PlaybackLocation.REMOTE)
                        remoteConnectionListener?.onConnectionChanged(true, wasPlayingDuringConnectionChange)
                        // Resetting the saved values means a later switch made outside a
                        // connection change starts paused at the default position.
                        wasPlayingDuringConnectionChange = false
                        currentPositionDuringConnectionChange = POSITION_UNDEFINED
                    }
                    RemoteMediaPlayer.ConnectionStatus.NOT_CONNECTED -> { // DISCONNECTED STATE
                        switchPlayer(PlaybackLocation.LOCAL)
                        remoteConnectionListener?.onConnectionChanged(false, wasPlayingDuringConnectionChange)
                        wasPlayingDuringConnectionChange = false
                        currentPositionDuringConnectionChange = POSITION_UNDEFINED
                    }
                }
            }, {
                Log.e(TAG, "Error while observing remote player connection", it)
                // If the status stream fails, playback falls back to the local player and
                // listeners are told it is disconnected. The subscription ends after this error.
                switchPlayer(PlaybackLocation.LOCAL)
                remoteConnectionListener?.onConnectionChanged(false, wasPlayingDuringConnectionChange)
                wasPlayingDuringConnectionChange = false
                currentPositionDuringConnectionChange = POSITION_UNDEFINED
            })
        rxDisposable.add(disposable)
    }

    override fun prepareDataSource(itemToPlay: ItemInfo) {
        // Stored so that switchPlayer can load the same stream on the other player.
        this.currentItem = itemToPlay
        currentPlayer.reset()
        currentPlayer.setDataSource(
            currentItem!!.streamToPlay,
            currentItem!!.title,
            currentItem!!.subtitle,
            currentItem!!.imageUrl
        )
        try {
            // The first argument is the same flag that switchPlayer fills from the saved playing
            // state. POSITION_UNDEFINED starts at the default position.
            currentPlayer.prepareAsync(true, POSITION_UNDEFINED)
        } catch (e: UnsupportedStreamTypeException) {
            // An unsupported stream is logged and reported to the state listener instead of being
            // thrown, and the player is left unprepared.
            FirebaseCrashlytics.getInstance().recordException(e)
            stateListener?.onError("LOCAL", 777, e.exoplayerContentType)
        }
    }

    override fun play() {
        currentPlayer.play()
    }

    override fun pause() {
        currentPlayer.pause()
    }

    override fun stop() {
        // Stopping resets the current player, so the source must be prepared again before playing.
        currentPlayer.reset()
    }

    override fun seekTo(position: Long) {
        currentPlayer.seekTo(position)
    }

    override fun seekToDefaultPosition() {
        currentPlayer.seekToDefaultPosition()
    }

    override fun setVolume(volume: Float) {
        currentPlayer.setVolume(volume)
    }

    override fun reset() {
        currentPlayer.reset()
    }

    override fun release() {
        // Both players are released whatever the current location is.
        localPlayer.release()
        remotePlayer?.release()
        // Disposes the connection subscription so that no more switches happen.
        rxDisposable.clear()
    }

    override fun initEqualizer() {
        // The equalizer exists only on the local player and is not carried over to the remote one.
        localPlayer.initEqualizer()
    }

    override fun setEqualizerPreset(preset: Short) {
        localPlayer.setEqualizerPreset(preset)
    }

    override val isPlaying get() = currentPlayer.isPlaying

    override val isBuffering get() = currentPlayer.isBuffering

    override val duration get() = currentPlayer.duration

    override val currentPosition get() = currentPlayer.currentPosition

    override val isUsingLocalPlayer get() = playbackLocation == PlaybackLocation.LOCAL

    override fun switchPlayer(newLocation: PlaybackLocation) {
        FirebaseCrashlytics.getInstance().log("Changing LocalRemotePlayer  from=$playbackLocation  to=$newLocation")
        // The outgoing player is reset before the swap, so only one player holds the stream at a
        // time.
        currentPlayer.reset()
        updatePlaybackLocation(newLocation)
        // With no item prepared yet, only the location changes and nothing is loaded.
        currentItem?.let {
            currentPlayer.setDataSource(
                it.streamToPlay,
                it.title,
                it.subtitle,
                it.imageUrl
            )
            currentPlayer.prepareAsync(wasPlayingDuringConnectionChange, currentPositionDuringConnectionChange)
        }
    }

    private fun updatePlaybackLocation(newLocation: PlaybackLocation) {
        playbackLocation = newLocation
        currentPlayer = when (newLocation) {
            PlaybackLocation.LOCAL -> localPlayer
            // REMOTE needs a remote player to have been supplied to the constructor.
            PlaybackLocation.REMOTE -> remotePlayer!!
        }
    }

    private fun sendMetadataOnSubscription() {
        // While casting, no metadata is pushed, which matches the remote player having no metadata
        // listener.
        if (!isUsingLocalPlayer) {
            Log.d(TAG, "Not using local player, abort subscription")
            return
        }

        val metadata = localPlayer.icyMetadata
        metadataListener?.onMetadataUpdate(metadata)
    }

    /**
     * An inner class, so it reads the outer listeners at the moment each event fires.
     * onPlayPauseChanged reports isPlaying from whichever player is current.
     */
    inner class InternalPlayerListener : AbstractMediaPlayer.OnStateListener, AbstractMediaPlayer.OnMetadataListener {
        override fun onPrepared() {
            stateListener?.onPrepared()
        }

        override fun onBufferingChanged(isBuffering: Boolean) {
            stateListener?.onBufferingChanged(isBuffering)
        }

        override fun onPlayPauseChanged() {
            stateListener?.onPlayPauseChanged(isPlaying)
        }

        override fun onCompletion() {
            stateListener?.onCompletion()
        }

        override fun onError(playerTag: String, errorType: Int, errorCode: Int) {
            stateListener?.onError(playerTag,errorType, errorCode)
        }

        override fun onSeekComplete() {
            stateListener?.onSeekComplete()
        }

        override fun onMetadataUpdate(metadata: String) {
            metadataListener?.onMetadataUpdate(metadata)
        }

    }

    companion object {
        /**
         * Builds an ExoPlayer-based local player with an Android native equalizer and a Google
         * Cast remote player.
         */
        fun create(context: Context) : LocalRemotePlayerImpl {
            val equalizer = AndroidNativeEqualizer()
            return LocalRemotePlayerImpl(
                context = context,
                localPlayer = ExoPlayerAdapter(
                    context,
                    equalizer,
                    true
                ),
                remotePlayer = GoogleCastPlayerAdapter(context)
            )
        }
    }
}

private const val TAG = "LocalRemotePlayerImpl"

/** Negative start position: the player starts at the default (live) position. */
private const val POSITION_UNDEFINED = -1L
