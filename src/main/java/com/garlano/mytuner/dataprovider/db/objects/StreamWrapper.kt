/*
 * Tracks one attempt to play a stream. It holds a queue of URLs that starts with the given one and
 * is drained by popNextUnresolvedOrNull, a played flag, and the start, play and end times. The
 * times change only through their setters, which stamp the current moment.
 */
package com.garlano.mytuner.dataprovider.db.objects

import java.util.Date
import java.util.LinkedList

/**
 * One stream of a playable (streamId -1 when it is not a catalog stream) with the URLs still to
 * try and the dates and outcome the playback statistics report.
 */
class StreamWrapper(val streamId: Long, url: URLWrapper) {
    constructor(url: URLWrapper) : this(-1L, url)

    private val unresolved = LinkedList(listOf(url))
    private var played = false

    var hasMetadata: Boolean = false

    var startDate: Date? = null
        private set
    var playDate: Date? = null
        private set
    var endDate: Date? = null
        private set

    fun hasMetadata(): Boolean = hasMetadata

    fun hasUnresolved(): Boolean = unresolved.isNotEmpty()

    /**
     * Removes and returns the head of the queue, or null once the queue is empty.
     */
    fun popNextUnresolvedOrNull(): URLWrapper? = unresolved.poll()

    fun setDidPlay(didPlay: Boolean) {
        played = didPlay
    }

    fun didPlay(): Boolean = played

    /** A stream that never played counts as failed. */
    fun didFail(): Boolean = !played

    fun setStartDateToNow() {
        startDate = Date()
    }

    fun setPlayDateToNow() {
        playDate = Date()
    }

    fun setEndDateToNow() {
        endDate = Date()
    }
}
