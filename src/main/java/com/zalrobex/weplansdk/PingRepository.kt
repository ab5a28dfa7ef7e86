/*
 * Stored ping runs; getLast returns the newest, or null when there are none.
 */
package com.zalrobex.weplansdk

/** The ping runs recorded, newest last. */
interface PingRepository<PING> {
    fun getLast(): PING?
}
