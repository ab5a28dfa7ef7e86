/*
 * Two read-only coverage values with no behavior of their own.
 */
package com.zalrobex.weplansdk

/** The network and cell coverage last seen on a subscription. */
interface SubscriptionCoverage {
    val networkCoverage: Coverage
    val cellCoverage: Coverage
}
