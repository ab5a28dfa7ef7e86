/*
 * Carries the shared context of an event-triggered KPI record. trigger, connection, screen,
 * mobility and call state are always present. cellEnvironment, location and wifiData are nullable
 * too, so readers must check them as well as the trailing snapshots.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable

/**
 * A KPI record taken at an event, with the radio, device and context state of that moment. The
 * four snapshots at the end are null when they are not known.
 */
interface EventualDatableKpi : SdkSnapshot {
    val trigger: SamplingTrigger
    val cellEnvironment: CellEnvironment?
    val location: LocationReadable?
    val wifiData: WifiData?
    val connection: ConnectionType
    val screenState: ScreenState
    val mobility: MobilityStatus
    val callStatus: CallStatus
    val isDataSubscription: Boolean
    val dataConnectivity: DataConnectivityInfo?
    val deviceSnapshot: DeviceSnapshot?
    val serviceState: ServiceStateSnapshot?
    val processStatusInfo: ProcessStatusInfo?
}
