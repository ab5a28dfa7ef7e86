/*
 * Process importance levels by code, with a reverse lookup.
 */
package com.zalrobex.weplansdk

/** A process's importance, with ActivityManager.RunningAppProcessInfo's codes as value. */
enum class ProcessImportance(val value: Int) {
    UNKNOWN(-1),
    FOREGROUND(100),
    FOREGROUND_SERVICE(125),
    VISIBLE(200),
    PERCEPTIBLE(230),
    SERVICE(300),
    TOP_SLEEPING(325),
    CANT_SAVE_STATE(350),
    CACHED(400),
    GONE(1000);

    companion object {
        /**
         * Exact match only: a code between levels, e.g. 150, gives UNKNOWN rather than the nearest
         * level.
         */
        fun fromValue(value: Int): ProcessImportance = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
