/*
 * Maps a selected stream URL to the URL actually handed to the player.
 */
package com.garlano.ituner.media.service2.dependencies.radiobroadcasters

/** Rewrites a selected stream URL before it is played. */
interface StreamModifier {
    fun modifyStream(streamToPlay: String): String
}
