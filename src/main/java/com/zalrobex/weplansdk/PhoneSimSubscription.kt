/*
 * One SIM subscription's id, MCC, MNC, carrier and display names, and country ISO.
 */
package com.zalrobex.weplansdk

/** A sim subscription as the phone reports it. */
interface PhoneSimSubscription {
    val subscriptionId: Int
    val mcc: Int
    val mnc: Int
    val carrierName: String
    val displayName: String
    val countryIso: String
}
