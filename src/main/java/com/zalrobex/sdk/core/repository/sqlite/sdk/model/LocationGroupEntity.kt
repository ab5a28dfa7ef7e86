/*
 * Maps a group of locations and its mobility status to and from one database row. setCustomData
 * flattens a LocationGroupSyncable into a status string and a JSON list. The overridden getters
 * parse those columns back on every read.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.weplansdk.LocationGroupSyncable
import com.zalrobex.weplansdk.MobilityStatus
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/** One row per time slot of locations, kept as one JSON list, with the mobility seen then. */
@DatabaseTable(tableName = "location_group")
class LocationGroupEntity : SyncableEntity<LocationGroupSyncable>(), LocationGroupSyncable {

    @DatabaseField(columnName = "mobility")
    private var mobilityValue: String = MobilityStatus.UNKNOWN.value

    @DatabaseField(columnName = "locations")
    private var locations: String? = null

    override val mobility: MobilityStatus
        get() = MobilityStatus.fromString(mobilityValue)

    /**
     * Deserialized again on each access from the stored JSON text. That text is null until
     * setCustomData runs or the ORM loads the row.
     */
    override val locationList: List<LocationReadable>
        get() = EntityJson.listFrom(locations, LocationReadable::class.java)

    override fun setCustomData(syncableInfo: LocationGroupSyncable) {
        mobilityValue = syncableInfo.mobility.value
        locations = EntityJson.toList(syncableInfo.locationList, LocationReadable::class.java)
    }
}
