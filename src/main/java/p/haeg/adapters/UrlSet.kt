/*
 * A duplicate add returns false and keeps the item's first position. getAll takes the set's lock
 * because iterating a synchronized set needs it.
 */
package p.haeg.adapters

import java.util.Collections

/**
 * Thread-safe set of URLs in the order they were added.
 */
class UrlSet<T> {
    private val items: MutableSet<T> = Collections.synchronizedSet(LinkedHashSet())

    fun add(item: T): Boolean = items.add(item)

    fun addAll(all: Collection<T>): Boolean = items.addAll(all)

    operator fun contains(item: T): Boolean = items.contains(item)

    /** A copy, safe to iterate while others add. */
    fun getAll(): Set<T> = synchronized(items) { LinkedHashSet(items) }

    fun clear() = items.clear()
}
