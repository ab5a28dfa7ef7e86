/*
 * Unmatched stored values, such as 9, read back as Unknown through fromValue and never as null.
 */
package com.zalrobex.weplansdk

/** Why a video analysis ended; stored as its value. */
enum class VideoEndReason(val value: Int) {
    Unknown(0),
    Finished(1),
    BufferLoaded(2),
    Timeout(3),
    Error(4);

    companion object {
        fun fromValue(value: Int): VideoEndReason = values().firstOrNull { it.value == value } ?: Unknown
    }
}
