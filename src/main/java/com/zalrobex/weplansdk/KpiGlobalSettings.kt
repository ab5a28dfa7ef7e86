/*
 * One lookup point from which the SDK reads each KPI's KpiSetting, with one getter per KPI kind.
 */
package com.zalrobex.weplansdk

/** The generation and sync settings of each KPI; an absent KPI reads null. */
interface KpiGlobalSettings {
    /**
     * Callers check for null twice: the setting itself may be absent, and so may its genPolicy or
     * syncPolicy, so a missing KPI and a KPI without a sync policy are separate cases.
     */
    fun getAppCellTrafficKpiSetting(): KpiSetting?
    fun getAppStatsKpiSetting(): KpiSetting?
    fun getAppUsageKpiSetting(): KpiSetting?
    fun getBatteryKpiSetting(): KpiSetting?
    fun getCellDataKpiSetting(): KpiSetting?
    fun getGlobalThrouhputKpiSetting(): KpiSetting?
    fun getIndoorKpiSetting(): KpiSetting?
    fun getLocationGroupKpiSetting(): KpiSetting?
    fun getLocationCellKpiSetting(): KpiSetting?
    fun getNetworkDevicesKpiSetting(): KpiSetting?
    fun getPhoneCallKpiSetting(): KpiSetting?
    fun getPingKpiSetting(): KpiSetting?
    fun getScanWifiKpiSetting(): KpiSetting?
    fun getMarketShareKpiSettings(): KpiSetting?
    fun getVideoKpiSetting(): KpiSetting?
    fun getWebKpiSetting(): KpiSetting?
    fun getSpeedTestKpiSetting(): KpiSetting?
}
