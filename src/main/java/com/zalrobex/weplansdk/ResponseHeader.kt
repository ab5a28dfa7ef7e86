/*
 * Read-only name and value strings, neither of them nullable.
 */
package com.zalrobex.weplansdk

/** One HTTP response header of a speed-test stream. */
interface ResponseHeader {
    val name: String
    val value: String
}
