/*
 * Joins every sync section with the KPI payload, so one object answers all header getters and
 * getData. DATA is bound to SyncableData.
 */
package com.zalrobex.weplansdk

/** One KPI record as it is sent: its data plus the client, sync, network, host app and device sections. */
interface SdkSyncEvent<DATA : SyncableData> : SdkSyncClientInfo, SdkSyncSyncInfo, SdkSyncNetworkInfo,
    SdkSyncAppHostInfo, SdkSyncDeviceInfo {
    fun getData(): DATA
}
