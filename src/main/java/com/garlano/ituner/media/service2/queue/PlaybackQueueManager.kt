/*
 * Holds an ordered list of media ids and a cursor into it, with every read and write guarded by
 * one lock so the list and index stay consistent across threads. setQueue replaces the contents
 * and picks a start position. skipToNext and skipToPrevious move the cursor and return the new
 * current item, wrapping around when looping or stopping at the ends. An empty queue keeps the
 * index at -1, so getCurrentPlayable returns null.
 */
package com.garlano.ituner.media.service2.queue

import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import kotlin.math.max
import kotlin.math.min

class PlaybackQueueManager {

    private var queue = mutableListOf<MediaServiceMediaId>()
    /**
     * -1 means nothing is selected; getOrNull turns it into null.
     */
    private var queueIndex = -1

    private val lock = Any()
    /**
     * clearQueue leaves this untouched, so it keeps its last value until setQueue is called with
     * items.
     */
    private var loopQueue = false

    fun getCurrentPlayable(): MediaServiceMediaId? {
        synchronized(lock) {
            return queue.getOrNull(queueIndex)
        }
    }

    val hasPrevious: Boolean get() {
        synchronized(lock) {
            if (queue.isEmpty()) return false
            // In loop mode both directions stay available for any non-empty queue, even one with a
            // single item.
            if (loopQueue) return true
            return queueIndex > 0
        }
    }

    val hasNext: Boolean get() {
        synchronized(lock) {
            if (queue.isEmpty()) return false
            if (loopQueue) return true
            return queueIndex < queue.lastIndex
        }
    }

    fun skipToNext(): MediaServiceMediaId? {
        synchronized(lock) {
            if (queue.isEmpty()) return null
            queueIndex++
            val queueLen = queue.size
            queueIndex = if (loopQueue) {
                // E.g. size 3 at index 2: the index becomes 3, and 3 % 3 = 0 wraps to the first
                // item.
                queueIndex % queueLen
            } else {
                // Without looping the index clamps at the last item, so repeated calls keep
                // returning it.
                min(queueIndex, queueLen-1)
            }
            return queue[queueIndex]
        }
    }

    fun skipToPrevious(): MediaServiceMediaId? {
        synchronized(lock) {
            if (queue.isEmpty()) return null
            queueIndex--
            val queueLen = queue.size
            // Kotlin's % keeps the dividend's sign, so adding queueLen is needed: e.g. size 3 at
            // index 0 gives -1, then (-1 % 3 + 3) % 3 = 2, the last item.
            queueIndex = if (loopQueue) {
                (queueIndex % queueLen + queueLen) % queueLen // Handle negative indices
            } else {
                max(queueIndex, 0)
            }
            return queue[queueIndex]
        }
    }

    fun setQueue(items: List<MediaServiceMediaId>, startIndex: Int = 0, loopQueue: Boolean = false) {
        synchronized(lock) {
            if (items.isEmpty()) {
                // clearQueue takes the same lock again, which synchronized allows because it is
                // reentrant; loopQueue keeps its old value.
                clearQueue()
            } else {
                queue.clear()
                queue.addAll(items)
                // An out-of-range start falls back to 0, e.g. startIndex 5 with 3 items starts at
                // the first item.
                queueIndex = if (startIndex < 0 || startIndex >= queue.size) 0 else startIndex
                this.loopQueue = loopQueue
            }
        }
    }

    fun clearQueue() {
        synchronized(lock) {
            queue.clear()
            queueIndex = -1
        }
    }
}
