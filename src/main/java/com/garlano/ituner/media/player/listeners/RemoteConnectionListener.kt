/*
 * Callback for connecting to or disconnecting from a remote cast player.
 */
package com.garlano.ituner.media.player.listeners

/** Told when playback moves to or from a remote (cast) player. */
interface RemoteConnectionListener {
    fun onConnectionChanged(isConnected: Boolean, continuePlaying: Boolean)
}
