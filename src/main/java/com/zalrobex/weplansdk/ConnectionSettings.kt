/*
 * Default sets a connect timeout of 5 000 and a socket timeout of 10 000, and -1 for both buffer
 * sizes.
 */
package com.zalrobex.weplansdk

/** Socket timeouts and buffer sizes of a speed test connection. */
interface ConnectionSettings {
    val connectTimeout: Int
    val soTimeout: Int
    val recvBuffer: Int
    val sendBuffer: Int

    object Default : ConnectionSettings {
        override val connectTimeout: Int = 5_000
        override val soTimeout: Int = 10_000
        override val recvBuffer: Int = -1
        override val sendBuffer: Int = -1
    }
}
