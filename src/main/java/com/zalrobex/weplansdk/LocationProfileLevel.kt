/*
 * Maps profile levels to stored string keys and back.
 */
package com.zalrobex.weplansdk

/** A location profile level, stored as its key. */
enum class LocationProfileLevel(private val key: String) {
    None("none"),
    Low("low"),
    Balanced("balanced"),
    High("high"),
    Intense("intense");

    fun getKey(): String = key

    companion object {
        /**
         * Matching is exact and case-sensitive, so any unknown key, e.g. "Balanced", falls back to
         * None.
         */
        fun fromKey(key: String): LocationProfileLevel = values().firstOrNull { it.key == key } ?: None
    }
}
