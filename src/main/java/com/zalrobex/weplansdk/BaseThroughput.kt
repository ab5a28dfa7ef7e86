/*
 * Lets a throughput record say whether it keeps its bytes histogram.
 */
package com.zalrobex.weplansdk

/** Whether a throughput record keeps its bytes histogram. */
interface BaseThroughput {
    fun saveBytesHistogram(): Boolean
}
