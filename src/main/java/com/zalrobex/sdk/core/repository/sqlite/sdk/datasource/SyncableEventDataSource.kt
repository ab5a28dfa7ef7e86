/*
 * Groups the SQLite data sources for each kind of syncable SDK event under one abstract base whose
 * constructor is private, so only the classes nested here can extend it. Each nested class fixes
 * the entity and snapshot types and passes a lambda that builds an empty entity, which
 * SyncableEventSdkDataOrmLiteDataSource receives as createModelInstance. Web, Video, Indoor,
 * SpeedTest, PhoneCall, GlobalThroughput and NetworkDevices are concrete and add nothing of their
 * own. Ping and LocationCell stay abstract because they also take on repository interfaces, so
 * only a further subclass of them can be created.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.datasource

import android.content.Context

import com.zalrobex.sdk.core.repository.sqlite.sdk.SyncableEventSdkDataOrmLiteDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.GlobalThroughputEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.IndoorEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.LocationCellEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.NetworkDevicesEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.PhoneCallEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.PingEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SpeedTestEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SyncableEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.VideoEntity
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.WebEntity
import com.zalrobex.weplansdk.SdkSnapshot
import com.zalrobex.weplansdk.SdkSubscription
import com.zalrobex.weplansdk.LocationCellRepository
import com.zalrobex.weplansdk.PhoneCallSyncable as PhoneCallSnapshot
import com.zalrobex.weplansdk.NetworkDevicesSyncable as NetworkDevicesSnapshot
import com.zalrobex.weplansdk.WebInfoSyncable as WebSnapshot
import com.zalrobex.weplansdk.GlobalThroughputSyncable as GlobalThroughputSnapshot
import com.zalrobex.weplansdk.LocationCellSyncable as LocationCellSnapshot
import com.zalrobex.weplansdk.LocationCellSyncable as LocationCellData
import com.zalrobex.weplansdk.NetworkPingInfoSyncable as PingSnapshot
import com.zalrobex.weplansdk.PingRepository
import com.zalrobex.weplansdk.IndoorDataSyncable as IndoorSnapshot
import com.zalrobex.weplansdk.VideoInfoSyncable as VideoSnapshot
import com.zalrobex.weplansdk.SpeedTestInfoSyncable as SpeedTestSnapshot

/**
 * The bound ENTITY : SyncableEntity<SNAPSHOT> ties each table's entity type to the snapshot type
 * it holds, so a mismatched pair does not compile.
 */
abstract class SyncableEventDataSource<ENTITY : SyncableEntity<SNAPSHOT>, SNAPSHOT : SdkSnapshot> private constructor(
    context: Context,
    createModelInstance: () -> ENTITY
) : SyncableEventSdkDataOrmLiteDataSource<ENTITY, SNAPSHOT>(context, createModelInstance) {

    /**
     * A lambda is passed rather than one shared instance, so every call to it builds a separate
     * WebEntity.
     */
    class Web(context: Context) : SyncableEventDataSource<WebEntity, WebSnapshot>(context, { WebEntity() })

    class Video(context: Context) : SyncableEventDataSource<VideoEntity, VideoSnapshot>(context, { VideoEntity() })

    class Indoor(context: Context) : SyncableEventDataSource<IndoorEntity, IndoorSnapshot>(context, { IndoorEntity() })

    class SpeedTest(context: Context) : SyncableEventDataSource<SpeedTestEntity, SpeedTestSnapshot>(context, { SpeedTestEntity() })

    class PhoneCall(context: Context) : SyncableEventDataSource<PhoneCallEntity, PhoneCallSnapshot>(context, { PhoneCallEntity() })

    class GlobalThroughput(context: Context) : SyncableEventDataSource<GlobalThroughputEntity, GlobalThroughputSnapshot>(context, { GlobalThroughputEntity() })

    class NetworkDevices(context: Context) : SyncableEventDataSource<NetworkDevicesEntity, NetworkDevicesSnapshot>(context, { NetworkDevicesEntity() })

    /**
     * Left abstract, so it can only be created through a subclass that provides whatever
     * PingRepository<PingEntity> requires.
     */
    abstract class Ping(context: Context) : SyncableEventDataSource<PingEntity, PingSnapshot>(context, { PingEntity() }), PingRepository<PingEntity>

    /**
     * LocationCellSnapshot and LocationCellData alias the same LocationCellSyncable type, so
     * getLatest returns the same type that this source stores as its snapshot.
     */
    abstract class LocationCell(context: Context) : SyncableEventDataSource<LocationCellEntity, LocationCellSnapshot>(context, { LocationCellEntity() }), LocationCellRepository {

        // The subscription, the millisecond range, the cell id and the geohash are all passed to
        // the implementation. A null result means no matching data.
        abstract override fun getLatest(
            sdkSubscription: SdkSubscription,
            startMillis: Long,
            endMillis: Long,
            cellId: Long,
            geohash: String
        ): LocationCellData?
    }
}
