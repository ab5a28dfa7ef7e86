/*
 * Three read-only fields on top of Syncable, with no behavior of their own.
 */
package com.zalrobex.weplansdk

/** A stored KPI record: the SDK version that recorded it and the subscription it was recorded under. */
interface SyncableInfo : Syncable {
    val sdkVersion: Int
    val sdkVersionName: String
    val subscriptionId: Int
}
