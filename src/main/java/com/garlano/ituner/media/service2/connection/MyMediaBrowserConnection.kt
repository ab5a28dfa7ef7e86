/*
 * Wraps a MediaBrowserCompat connection to the given browser service class and exposes a
 * MediaControllerCompat once the browser connects. connect() builds the browser; the framework
 * then calls ConnectionStatusCallback.onConnected, which creates the controller, registers
 * MediaEventsCallback on it and hands it to the single connection listener. MediaEventsCallback
 * forwards playback state and metadata changes to every registered data listener. When the session
 * is destroyed, it clears their playback state and reports the disconnection. disconnect()
 * unregisters that callback and drops both browser and controller, so a later connect() builds a
 * new browser.
 */
package com.garlano.ituner.media.service2.connection

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import timber.log.Timber

class MyMediaBrowserConnection(
    private val context: Context,
    private val serviceClass: Class<out MediaBrowserServiceCompat>
) {

    /**
     * Set only by createMediaController and cleared by disconnect, so it stays null until the
     * first successful connection.
     */
    var mediaController: MediaControllerCompat? = null
        private set

    private var mediaBrowser: MediaBrowserCompat? = null
    private val connectionCallback = ConnectionStatusCallback()
    private val mediaEventsCallback = MediaEventsCallback()

    private var externalConnectionListener: ConnectionListener? = null
    private val externalDataListeners = mutableListOf<DataListener>()

    /**
     * False before connect() and after disconnect(), because the browser reference is null then.
     */
    val isConnected: Boolean get() = mediaBrowser?.isConnected == true

    interface ConnectionListener {
        fun onConnected(controller: MediaControllerCompat)
        fun onDisconnected()
    }

    interface DataListener {
        fun onPlaybackStateChanged(state: PlaybackStateCompat?)
        fun onMetadataChanged(metadata: MediaMetadataCompat?)
    }

    fun connect() {
        Timber.d("connect()")
        // While a browser exists, further calls do nothing. This includes a browser whose
        // connection failed, since onConnectionFailed leaves the reference in place.
        if (mediaBrowser == null) {
            mediaBrowser = MediaBrowserCompat(
                context,
                ComponentName(context, serviceClass),
                connectionCallback,
                null
            )
            mediaBrowser?.connect()
        }
    }

    fun disconnect() {
        Timber.d("disconnect()")
        // Unregistering before dropping the controller stops its events from reaching the data
        // listeners after disconnection.
        mediaController?.unregisterCallback(mediaEventsCallback)
        mediaController = null

        mediaBrowser?.disconnect()
        mediaBrowser = null
    }

    fun setConnectionListener(listener: ConnectionListener) {
        externalConnectionListener = listener
    }

    /**
     * A listener added after connection gets the current playback state and metadata at once
     * instead of waiting for the next change; one added earlier only sees later events. Duplicates
     * are not filtered, so the same listener added twice receives every event twice.
     */
    fun addMediaControllerListener(listener: DataListener) {
        externalDataListeners.add(listener)
        mediaController?.let { mediaController ->
            listener.onPlaybackStateChanged(mediaController.playbackState)
            listener.onMetadataChanged(mediaController.metadata)
        }
    }

    /**
     * Reads the session token through a non-null assertion, so it may only run while the browser
     * exists and is connected; onConnected is its only caller.
     */
    private fun createMediaController(): MediaControllerCompat {
        return MediaControllerCompat(
            context,
            mediaBrowser!!.sessionToken
        ).apply {
            registerCallback(mediaEventsCallback)
            this@MyMediaBrowserConnection.mediaController = this
        }
    }

    /**
     * Only playback state is reset to null; listeners keep whatever metadata they last received.
     */
    private fun resetPlayerState() {
        externalDataListeners.forEach {
            it.onPlaybackStateChanged(null)
        }
    }

    inner class ConnectionStatusCallback : MediaBrowserCompat.ConnectionCallback() {

        override fun onConnected() {
            // The controller is created even when no connection listener is set
            val controller = createMediaController()
            externalConnectionListener?.onConnected(controller)
        }

        override fun onConnectionSuspended() {
        }

        override fun onConnectionFailed() {
        }
    }

    inner class MediaEventsCallback : MediaControllerCompat.Callback() {

        override fun onSessionDestroyed() {
            // Data listeners are cleared before the connection listener hears of the
            // disconnection.
            resetPlayerState()
            externalConnectionListener!!.onDisconnected()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            externalDataListeners.forEach {
                it.onPlaybackStateChanged(state)
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            externalDataListeners.forEach {
                it.onMetadataChanged(metadata)
            }
        }
    }
}
