/*
 * Callback for each ICY metadata string the local player reads.
 */
package com.garlano.ituner.media.player.listeners

/** Receives the raw stream (ICY) metadata string of the local player. */
interface MetadataListener {
    fun onMetadataUpdate(metadata: String)
}
