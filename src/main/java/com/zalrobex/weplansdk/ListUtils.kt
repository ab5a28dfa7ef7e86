/*
 * Trims a list to at most limit items; a negative limit yields an empty list.
 */
package com.zalrobex.weplansdk

object ListUtils {
    /** The first [limit] items of the list (all of them when it is shorter). */
    fun <T> limit(list: List<T>, limit: Int): List<T> = list.take(limit.coerceAtLeast(0))
}
