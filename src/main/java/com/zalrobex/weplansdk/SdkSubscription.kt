/*
 * Exposes only the integer subscription id that records are tied to.
 */
package com.zalrobex.weplansdk

/** A SIM subscription the SDK records under. */
interface SdkSubscription {
    val subscriptionId: Int
}
