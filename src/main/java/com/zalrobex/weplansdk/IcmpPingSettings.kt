/*
 * Getters that a speed test reads to set up its ICMP ping.
 */
package com.zalrobex.weplansdk

/** The ICMP ping run beside a speed test: target, count and interval. */
interface IcmpPingSettings {
    fun getUrl(): String
    fun getCount(): Int
    fun getIntervalInSeconds(): Double
}
