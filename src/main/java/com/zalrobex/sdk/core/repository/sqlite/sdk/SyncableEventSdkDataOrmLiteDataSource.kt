/*
 * Turns snapshots into stored event rows. The factory runs once at construction to learn the
 * entity class for the DAO. It runs again on every save to build a fresh entity, which gets common
 * info and then custom data before createOrUpdate.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SyncableEntity
import com.zalrobex.weplansdk.EventSnapshotDataSource
import com.zalrobex.weplansdk.SdkSnapshot
import com.zalrobex.weplansdk.SdkSubscription

abstract class SyncableEventSdkDataOrmLiteDataSource<RAW: SyncableEntity<SNAPSHOT>, SNAPSHOT : SdkSnapshot>(context: Context, private val createModelInstance: () -> RAW) :
    SyncableSdkDataOrmLiteDataSource<RAW, SNAPSHOT>(context, createModelInstance().javaClass),
    EventSnapshotDataSource<RAW, SNAPSHOT> {

    override fun save(snapshot: SNAPSHOT, sdkSubscription: SdkSubscription) {
        saveRaw(createModelInstance().apply {
            setCommonInfo(sdkSubscription.subscriptionId, snapshot)
            setCustomData(snapshot)
        })
    }

}
