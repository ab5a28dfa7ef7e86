/*
 * One synced record per time slot, grouping its location fixes with the mobility status seen
 * during that slot.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable

/** The locations taken during one time slot, with the mobility seen then. */
interface LocationGroupSyncable : Syncable {
    val mobility: MobilityStatus
    val locationList: List<LocationReadable>
}
