/*
 * Queries the newest stored location-cell record for a subscription, cell id and geohash between
 * startMillis and endMillis, returning null when none matches.
 */
package com.zalrobex.weplansdk

/** The location samples recorded: the newest one of a cell in one area (geohash) within a time window. */
interface LocationCellRepository {
    fun getLatest(sdkSubscription: SdkSubscription, startMillis: Long, endMillis: Long, cellId: Long, geohash: String): LocationCellSyncable?
}
