/*
 * A single registry from SDK types to their Gson serializers. Each entry pairs a class with a
 * factory lambda, so no serializer object is created until getAdapter asks for that class. Pairs
 * are set by the map, not by matching names: MemoryInfo gets MemoryStatusSerializer,
 * ThroughputSettings gets GlobalThroughputSettingsSerializer, Ping.PingInfo.PingSummary gets
 * PingRttSerializer, and Cell gets the CellSerializer imported as CellItemSerializer. Supporting a
 * new type means adding its pair here. The result comes back as Any, so the caller decides how to
 * use it.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.serializer.converter.AlarmSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.BaseThroughputSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.GlobalThroughputSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.KpiGenPolicySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.KpiGlobalSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.KpiSettingSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.KpiSyncPolicySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.LocationCellSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.MobilityIntervalSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.NetworkDevicesSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ProfileThroughputSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SensorAcquisitionSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SensorListWindowSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SpeedTestConfigSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SpeedTestKpiSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.TemporalIdSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.WebAnalysisSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CpuCoreSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CpuStatusSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.DeviceIdleStateSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.DeviceSnapshotSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.MemoryStatusSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.PowerInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ProcessStatusInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ScreenUsageInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.StorageStatusSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.PingPacketSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.PingRttSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.PingJitterSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.PingRecordSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SpeedTestPingResultSerializer
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping.PingResult
import com.zalrobex.sdk.core.domain.serializer.converter.ThroughputSessionStatsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ThroughputSamplingSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SpeedTestStreamStatsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SpeedTestStreamErrorSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.TestPointSerializer
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.sdk.core.domain.serializer.converter.DataConnectivityInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.DataConnectivityCapabilitiesSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.NrInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SimConnectionStatusSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ServiceStateSnapshotSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.WifiDataSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SensorInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SensorEventInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SingleSensorEventSerializer
import com.zalrobex.sdk.core.domain.controller.data.sensor.generic.model.SensorEventInfo
import com.zalrobex.sdk.core.domain.serializer.converter.LocationSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ProfileLocationSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.LocationProfileConfigSerializer
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.serializer.converter.WebAnalysisSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.VideoAnalysisSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.VideoInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.VideoSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.MarketShareSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.BasicAmazonCredentialsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.KpiEndpointSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.DataInfoSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.TriggerSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CellDataSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.PingSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ScanWifiSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.WifiProviderSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.IndoorKpiSettingsSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ConnectedDeviceSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.DataConnectivityLinkPropertiesSerializer
import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice
import com.zalrobex.sdk.core.domain.serializer.converter.ScanWifiSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.ScanWifiSnapshotSerializer
import com.zalrobex.sdk.core.domain.controller.data.wifi.scan.ScanWifiData
import com.zalrobex.sdk.core.domain.serializer.converter.CellConnectionInfoSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CellEnvironmentSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CellDataSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SecondaryCellSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.NrCellIdentitySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.NrCellSignalStrengthSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.LteCellIdentitySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.LteCellSignalStrengthSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.WcdmaCellIdentitySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.WcdmaCellSignalStrengthSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.GsmCellIdentitySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.GsmCellSignalStrengthSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CdmaCellIdentitySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CdmaCellSignalStrengthSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SecondaryWcdmaCellIdentitySerializer
import com.zalrobex.sdk.core.domain.serializer.converter.SecondaryWcdmaCellSignalSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.CellSerializer as CellItemSerializer
import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.cell.model.secondary.SecondaryCell
import com.zalrobex.sdk.core.domain.serializer.converter.CallDimensionSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.DownloadStreamStatSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.UploadStreamStatSerializer
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.download.DownloadStreamStats
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.upload.UploadStreamStats
import com.zalrobex.sdk.core.domain.serializer.converter.SpeedTestStreamResultSerializer
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.SpeedTestStreamResult
import com.zalrobex.sdk.core.domain.serializer.converter.AppCellTrafficSerializer
import com.zalrobex.sdk.core.domain.serializer.converter.AppUsageDetailSerializer

/**
 * The serializer of each SDK type that GsonFactory and GsonSerializer build their Gson for.
 * A type without one is written field by field (only fields marked @Expose).
 */
object SerializerAdapters {

    /**
     * Keys are the exact classes callers ask for, often interfaces or nested types such as
     * Ping.PingInfo.PingPacket and DataConnectivity.LinkProperties. mapOf keeps insertion order,
     * and a key listed twice would silently keep only its later pair. Values are typed () -> Any,
     * so nothing at compile time checks that a serializer fits its key. SensorAcquisitionSettings
     * also builds its own Gson with the same serializer, so editing its entry here does not change
     * SensorAcquisitionSettings.toJsonString.
     */
    private val adapters: Map<Class<*>, () -> Any> = mapOf(
        AlarmSettings::class.java to { AlarmSettingsSerializer() },
        BaseThroughput::class.java to { BaseThroughputSerializer() },
        ThroughputSettings::class.java to { GlobalThroughputSettingsSerializer() },
        KpiGenPolicy::class.java to { KpiGenPolicySerializer() },
        KpiSyncPolicy::class.java to { KpiSyncPolicySerializer() },
        KpiSetting::class.java to { KpiSettingSerializer() },
        KpiGlobalSettings::class.java to { KpiGlobalSettingsSerializer() },
        LocationCellSettings::class.java to { LocationCellSettingsSerializer() },
        MobilityIntervalSettings::class.java to { MobilityIntervalSettingsSerializer() },
        NetworkDevicesSettings::class.java to { NetworkDevicesSettingsSerializer() },
        ProfileThroughputSettings::class.java to { ProfileThroughputSettingsSerializer() },
        SensorAcquisitionSettings::class.java to { SensorAcquisitionSettingsSerializer() },
        SensorListWindowSettings::class.java to { SensorListWindowSettingsSerializer() },
        SpeedTestConfig::class.java to { SpeedTestConfigSerializer() },
        SpeedTestKpiSettings::class.java to { SpeedTestKpiSettingsSerializer() },
        TemporalIdSettings::class.java to { TemporalIdSettingsSerializer() },
        WebAnalysisSettings::class.java to { WebAnalysisSettingsSerializer() },
        CpuCore::class.java to { CpuCoreSerializer() },
        CpuStatus::class.java to { CpuStatusSerializer() },
        DeviceIdleStateInfo::class.java to { DeviceIdleStateSerializer() },
        DeviceSnapshot::class.java to { DeviceSnapshotSerializer() },
        MemoryInfo::class.java to { MemoryStatusSerializer() },
        PowerInfo::class.java to { PowerInfoSerializer() },
        ProcessStatusInfo::class.java to { ProcessStatusInfoSerializer() },
        ScreenUsageInfo::class.java to { ScreenUsageInfoSerializer() },
        StorageStatus::class.java to { StorageStatusSerializer() },
        Ping.PingInfo.PingPacket::class.java to { PingPacketSerializer() },
        Ping.PingInfo.PingSummary::class.java to { PingRttSerializer() },
        Ping.PingInfo.PingJitter::class.java to { PingJitterSerializer() },
        Ping.PingRecord::class.java to { PingRecordSerializer() },
        PingResult::class.java to { SpeedTestPingResultSerializer() },
        ThroughputSessionStats::class.java to { ThroughputSessionStatsSerializer() },
        ThroughputSampling::class.java to { ThroughputSamplingSerializer() },
        SpeedTestStreamStats::class.java to { SpeedTestStreamStatsSerializer() },
        SpeedTestStreamError::class.java to { SpeedTestStreamErrorSerializer() },
        TestPoint::class.java to { TestPointSerializer() },
        DataConnectivityInfo::class.java to { DataConnectivityInfoSerializer() },
        DataConnectivityInfo.DataConnectivityCapabilities::class.java to { DataConnectivityCapabilitiesSerializer() },
        NrInfo::class.java to { NrInfoSerializer() },
        SimConnectionStatus::class.java to { SimConnectionStatusSerializer() },
        ServiceStateSnapshot::class.java to { ServiceStateSnapshotSerializer() },
        WifiData::class.java to { WifiDataSerializer() },
        SensorInfo::class.java to { SensorInfoSerializer() },
        SensorEventInfo::class.java to { SensorEventInfoSerializer() },
        SensorEvent::class.java to { SingleSensorEventSerializer() },
        LocationReadable::class.java to { LocationSerializer() },
        ProfileLocation.Settings::class.java to { ProfileLocationSettingsSerializer() },
        LocationProfiles.ProfileConfig::class.java to { LocationProfileConfigSerializer() },
        WebAnalysis::class.java to { WebAnalysisSerializer() },
        VideoAnalysisItem::class.java to { VideoAnalysisSerializer() },
        VideoInfoItem::class.java to { VideoInfoSerializer() },
        VideoSettingsItem::class.java to { VideoSettingsSerializer() },
        MarketShareConfig::class.java to { MarketShareSettingsSerializer() },
        BasicAmazonCredentials::class.java to { BasicAmazonCredentialsSerializer() },
        KpiEndpoint::class.java to { KpiEndpointSerializer() },
        DataInfoSettings::class.java to { DataInfoSettingsSerializer() },
        TriggerSettings::class.java to { TriggerSettingsSerializer() },
        CellDataConfig::class.java to { CellDataSettingsSerializer() },
        PingSettings::class.java to { PingSettingsSerializer() },
        ScanWifiSettings::class.java to { ScanWifiSettingsSerializer() },
        WifiProviderSettings::class.java to { WifiProviderSettingsSerializer() },
        IndoorKpiSettings::class.java to { IndoorKpiSettingsSerializer() },
        ConnectedDevice::class.java to { ConnectedDeviceSerializer() },
        DataConnectivity.LinkProperties::class.java to { DataConnectivityLinkPropertiesSerializer() },
        ScanWifiData::class.java to { ScanWifiSerializer() },
        ScanWifiSnapshot::class.java to { ScanWifiSnapshotSerializer() },
        Cell::class.java to { CellItemSerializer() },
        CellConnection::class.java to { CellConnectionInfoSerializer() },
        CellEnvironment::class.java to { CellEnvironmentSerializer() },
        CellData2::class.java to { CellDataSerializer() },
        SecondaryCell::class.java to { SecondaryCellSerializer() },
        NrCellIdentity::class.java to { NrCellIdentitySerializer() },
        NrCellSignalStrength::class.java to { NrCellSignalStrengthSerializer() },
        LteCellIdentity::class.java to { LteCellIdentitySerializer() },
        LteSignalStrength::class.java to { LteCellSignalStrengthSerializer() },
        WcdmaCellIdentity::class.java to { WcdmaCellIdentitySerializer() },
        WcdmaSignalStrength::class.java to { WcdmaCellSignalStrengthSerializer() },
        GsmCellIdentity::class.java to { GsmCellIdentitySerializer() },
        GsmSignalStrength::class.java to { GsmCellSignalStrengthSerializer() },
        CdmaCellIdentity::class.java to { CdmaCellIdentitySerializer() },
        CdmaSignalStrength::class.java to { CdmaCellSignalStrengthSerializer() },
        WcdmaCellIdentityData::class.java to { SecondaryWcdmaCellIdentitySerializer() },
        WcdmaSignalStrengthData::class.java to { SecondaryWcdmaCellSignalSerializer() },
        CallDimension::class.java to { CallDimensionSerializer() },
        DownloadStreamStats::class.java to { DownloadStreamStatSerializer() },
        UploadStreamStats::class.java to { UploadStreamStatSerializer() },
        SpeedTestStreamResult::class.java to { SpeedTestStreamResultSerializer() },
        AppCellTraffic::class.java to { AppCellTrafficSerializer() },
        AppUsageDetail::class.java to { AppUsageDetailSerializer() },
    )

    /**
     * Lookup uses exact Class equality with no walk up the type hierarchy.
     * getAdapter(SensorAcquisitionSettings::class.java) returns a new
     * SensorAcquisitionSettingsSerializer.
     * getAdapter(SensorAcquisitionSettings.Default::class.java) returns null, because that
     * object's class is not a key. Any unlisted class also gives null. The lambda runs on every
     * hit, so two calls return two separate instances.
     */
    fun getAdapter(clazz: Class<*>): Any? = adapters[clazz]?.invoke()
}
