package com.zalrobex.weplansdk

/** Durations in ms of a page load's phases. */
interface WebTimingDelta {
    val redirect: Long
    val appCache: Long
    val dns: Long
    val tcp: Long
    val request: Long
    val response: Long
    val unload: Long
    val processing: Long
    val domContentLoaded: Long
    val load: Long
}
