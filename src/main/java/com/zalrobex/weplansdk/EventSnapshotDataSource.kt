/*
 * Extends SyncableDataSource of RAW rows with save, which stores a SNAPSHOT under the given
 * subscription.
 */
package com.zalrobex.weplansdk

/** A table that records each event snapshot under the subscription it was taken on. */
interface EventSnapshotDataSource<RAW, SNAPSHOT> : SyncableDataSource<RAW> {
    fun save(snapshot: SNAPSHOT, sdkSubscription: SdkSubscription)
}
