/*
 * Maps a JSON speed-test settings payload, read through Gson's @Expose and @SerializedName
 * annotations, onto the SDK's SpeedTestSettings contract. Fields named raw* hold the values as
 * they arrive and start from the SDK defaults. The overriding getters turn them into typed values
 * on every read. Server, ICMP ping, scheduling and ban-time values sit under the "base" object.
 * The "ping", "download" and "upload" objects each carry their own test flag together with their
 * connection tuning, and the getters keep no state of their own.
 */
package com.zalrobex.sdk.core.repository.server.datasource.api.response.kpi

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.IcmpPingSettings
import com.zalrobex.weplansdk.PingConfig
import com.zalrobex.weplansdk.ServerSelectorType
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestSettings
import com.zalrobex.weplansdk.StreamTestSettings
import com.zalrobex.weplansdk.UploadConfig
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The initializers below seed every raw field from the SDK defaults, so a value the payload does
 * not replace keeps its default.
 */
class SpeedTestSettingsResponse: SpeedTestSettings {

    /**
     * Holds every value of the nested "base" JSON object; the interface getters further down
     * delegate into it.
     */
    @SerializedName("base")
    @Expose
    val base = Base()

    class Base {

        // Plain server strings, one per test point; testPointList turns each into a TestPoint.
        @SerializedName("serverList")
        @Expose
        val rawServerUrlList: List<String> = emptyList()

        // The download, upload and ping URLs are shared: each entry of rawServerUrlList is paired
        // with these same three values rather than carrying its own.
        @SerializedName("serverDownloadUrl")
        @Expose
        val rawDownload: String = TestPoint.DefaultTestPoint.Default.downloadUrl

        @SerializedName("serverUploadUrl")
        @Expose
        val rawUpload: String = TestPoint.DefaultTestPoint.Default.uploadUrl

        @SerializedName("serverPingUrl")
        @Expose
        val rawPing: String = TestPoint.DefaultTestPoint.Default.pingURL

        // Stored as the enum's int value so it can be read straight from JSON; serverSelectorType
        // below turns it back into a ServerSelectorType.
        @SerializedName("serverSelectorType")
        @Expose
        val rawServerSelector: Int = SpeedTestSettings.SpeedTestSettingsDefaults.serverSelectorType.value

        @SerializedName("icmpPingUrl")
        @Expose
        val rawIcmpPingUrl: String = IcmpPingSettings.IcmpPingDefaults.url

        @SerializedName("icmpPingCount")
        @Expose
        val rawIcmpPingCount: Int = IcmpPingSettings.IcmpPingDefaults.count

        @SerializedName("icmpPingInterval")
        @Expose
        val rawIcmpPingInterval: Double = IcmpPingSettings.IcmpPingDefaults.intervalInSeconds

        // autoTestPeriodically is a function on the defaults object, so its result is taken once,
        // when this object is built.
        @SerializedName("autoTestPeriodically")
        @Expose
        val rawAutoTestPeriodically: Boolean = SpeedTestSettings.SpeedTestSettingsDefaults.autoTestPeriodically()

        @SerializedName("mobileEnabledHourList")
        @Expose
        val rawMobileEnabledHourList: List<Int> = SpeedTestSettings.SpeedTestSettingsDefaults.mobileEnabledHourList

        // Connection and coverage types travel as ints; the default enum lists are mapped to their
        // values here and converted back with from() in the getters below.
        @SerializedName("connectionList")
        @Expose
        val rawConnectionList: List<Int> = SpeedTestSettings.SpeedTestSettingsDefaults.connectionList.map { it.value }

        @SerializedName("coverageList")
        @Expose
        val rawCoverageList: List<Int> = SpeedTestSettings.SpeedTestSettingsDefaults.coverageList.map { it.value }

        // Ban times are in minutes, matching the banTimeMinutes* interface members they feed.
        @SerializedName("banTimeMobile")
        @Expose
        val rawBanTimeMobile: Int = SpeedTestSettings.SpeedTestSettingsDefaults.banTimeMinutesMobile

        @SerializedName("banTimeWifi")
        @Expose
        val rawBanTimeWifi: Int = SpeedTestSettings.SpeedTestSettingsDefaults.banTimeMinutesWifi

        @SerializedName("banTimeDefault")
        @Expose
        val rawBanTimeDefault: Int = SpeedTestSettings.SpeedTestSettingsDefaults.banTimeMinutesDefault

        // Rebuilt on every read, so a list of n ints yields n enum entries each time; what an
        // unknown int becomes rests with ConnectionType.from.
        val connectionList: List<ConnectionType>
            get() = rawConnectionList.map { ConnectionType.from(it) }

        val coverageList: List<CoverageType>
            get() = rawCoverageList.map { CoverageType.from(it) }

        // Each read returns a fresh anonymous IcmpPingSettings whose getters read the raw fields
        // live rather than copying them.
        val pingIcmpSettings: IcmpPingSettings
            get() = object: IcmpPingSettings {
                override val count: Int
                    get() = rawIcmpPingCount
                override val url: String
                    get() = rawIcmpPingUrl
                override val intervalInSeconds: Double
                    get() = rawIcmpPingInterval
            }

        // One TestPoint per server string, e.g. ["s1", "s2"] gives two points named "s1" and "s2"
        // that both use rawDownload, rawUpload and rawPing; an empty rawServerUrlList gives an
        // empty list, so no server is offered.
        val testPointList: List<TestPoint>
            get() = rawServerUrlList.map {
                TestPointResponse(
                    server = it,
                    download = rawDownload,
                    upload = rawUpload,
                    ping = rawPing
                )
            }

        // The server string doubles as the name; the three URLs are kept private and exposed only
        // through the TestPoint getters.
        class TestPointResponse(override val server: String, private val download: String, private val upload: String, private val ping: String): TestPoint {
            override val name: String
                get() = server
            override val downloadUrl: String
                get() = download
            override val uploadUrl: String
                get() = upload
            override val pingURL: String
                get() = ping
        }
    }

    /**
     * Delegates to Base, so the list is rebuilt on each access.
     */
    override val serverList: List<TestPoint>
        get() = base.testPointList

    override val pingIcmpSettings: IcmpPingSettings
        get() = base.pingIcmpSettings

    /**
     * Converts the stored int on each read.
     */
    override val serverSelectorType: ServerSelectorType
        get() = ServerSelectorType.from(base.rawServerSelector)

    /**
     * The flag passed in here is the one doPingTest later returns, so "ping.enabled" in the JSON
     * decides whether the ping test runs.
     */
    @SerializedName("ping")
    @Expose
    val rawPingSettings: PingSettings = PingSettings(SpeedTestConfig.SpeedTestDefaults.doPingTest(), SpeedTestConfig.SpeedTestDefaults.pingSettings)

    @SerializedName("download")
    @Expose
    val rawDownloadSettings: DownloadSettings = DownloadSettings(SpeedTestConfig.SpeedTestDefaults.doDownloadTest(), SpeedTestConfig.SpeedTestDefaults.downloadSettings)

    @SerializedName("upload")
    @Expose
    val rawUploadSettings: UploadSettings = UploadSettings(SpeedTestConfig.SpeedTestDefaults.doUploadTest(), SpeedTestConfig.SpeedTestDefaults.uploadSettings)

    /**
     * A new SpeedTestConfig is returned on each read, but it only forwards to the three settings
     * objects, so it reflects their current fields.
     */
    override val config: SpeedTestConfig
        get() = object: SpeedTestConfig {

            // The do*Test answers come from each section's own "enabled" key rather than from a
            // separate flag.
            override fun doDownloadTest(): Boolean = rawDownloadSettings.rawDoStreamTest

            override fun doPingTest(): Boolean = rawPingSettings.rawDoPingTest

            override fun doUploadTest(): Boolean = rawUploadSettings.rawDoStreamTest

            // Fully qualified because the nested DownloadSettings class shadows the SDK interface
            // of the same name; the nested class implements that interface, so it can be returned
            // directly.
            override val downloadSettings: com.zalrobex.weplansdk.DownloadSettings
                get() = rawDownloadSettings

            override val pingSettings: PingConfig
                get() = rawPingSettings

            override val uploadSettings: UploadConfig
                get() = rawUploadSettings

        }

    override fun autoTestPeriodically(): Boolean = base.rawAutoTestPeriodically

    override val banTimeMinutesDefault: Int
        get() = base.rawBanTimeDefault

    override val banTimeMinutesMobile: Int
        get() = base.rawBanTimeMobile

    override val banTimeMinutesWifi: Int
        get() = base.rawBanTimeWifi

    override val connectionList: List<ConnectionType>
        get() = base.connectionList

    override val coverageList: List<CoverageType>
        get() = base.coverageList

    override val mobileEnabledHourList: List<Int>
        get() = base.rawMobileEnabledHourList

    /**
     * Ping section: its "enabled" and "count" keys sit in the same JSON object as the connection
     * keys inherited from ConnectionSettings, which start from the default's connectionSettings.
     */
    class PingSettings(enabled: Boolean, default: PingConfig): ConnectionSettings(default.connectionSettings), PingConfig {

        @SerializedName("enabled")
        @Expose
        val rawDoPingTest: Boolean = enabled

        /**
         * Seeded from the SDK ping-count default, not from the PingConfig passed to the
         * constructor.
         */
        @SerializedName("count")
        @Expose
        val rawCount: Int = PingConfig.PingConfigDefaults.countPing

        /**
         * Returns itself because this class is a ConnectionSettings, so the connection values come
         * from the same "ping" object.
         */
        override val connectionSettings: com.zalrobex.weplansdk.ConnectionSettings
            get() = this

        override val countPing: Int
            get() = rawCount

    }

    /**
     * Download and upload differ only in the SDK interface they implement; the fields and getters
     * all come from StreamSettings.
     */
    class DownloadSettings(enabled: Boolean, default: StreamTestSettings): StreamSettings(enabled, default), com.zalrobex.weplansdk.DownloadSettings
    
    class UploadSettings(enabled: Boolean, default: StreamTestSettings): StreamSettings(enabled, default), UploadConfig

    /**
     * Shared shape of the "download" and "upload" sections: the enabled flag, stream tuning seeded
     * from the given default, and the connection values inherited from ConnectionSettings.
     */
    abstract class StreamSettings(enabled: Boolean, default: StreamTestSettings): ConnectionSettings(default.connectionSettings), StreamTestSettings {
        @SerializedName("enabled")
        @Expose
        val rawDoStreamTest: Boolean = enabled

        /**
         * Each stream value starts as the matching value of the default passed in, so both
         * sections can carry different defaults through the same class.
         */
        @SerializedName("ckSize")
        @Expose
        val rawCkSize: Int = default.ckSize
        @SerializedName("parallelStreams")
        @Expose
        val rawParallelStreams: Int = default.parallelStreams
        @SerializedName("streamDelay")
        @Expose
        val rawStreamDelay: Long = default.streamDelay
        @SerializedName("graceTime")
        @Expose
        val rawGraceTime: Double = default.graceTime
        @SerializedName("maxTimeSeconds")
        @Expose
        val rawMaxTimeSeconds: Int = default.maxTimeSeconds
        @SerializedName("samplingMillis")
        @Expose
        val rawSamplingMillis: Long = default.samplingMillis
        @SerializedName("timeAuto")
        @Expose
        val rawTimeAuto: Boolean = default.timeAuto

        /**
         * As in PingSettings, the connection values live in the same JSON object, so this returns
         * itself.
         */
        override val connectionSettings: com.zalrobex.weplansdk.ConnectionSettings
            get() = this

        override val ckSize: Int
            get() = rawCkSize
        override val parallelStreams: Int
            get() = rawParallelStreams
        override val streamDelay: Long
            get() = rawStreamDelay
        override val graceTime: Double
            get() = rawGraceTime
        override val maxTimeSeconds: Int
            get() = rawMaxTimeSeconds
        override val samplingMillis: Long
            get() = rawSamplingMillis
        override val timeAuto: Boolean
            get() = rawTimeAuto

    }

    /**
     * Base for all three test sections: copies the four socket values from the given default once
     * at construction, and the getters then return the raw fields.
     */
    abstract class ConnectionSettings(default: com.zalrobex.weplansdk.ConnectionSettings): com.zalrobex.weplansdk.ConnectionSettings {
        @SerializedName("connectTimeout")
        @Expose
        val rawConnectTimmeout: Int = default.connectTimeout
        @SerializedName("soTimeout")
        @Expose
        val rawSoTimmeout: Int = default.soTimeout
        @SerializedName("recvBuffer")
        @Expose
        val rawRecvBuffer: Int = default.recvBuffer
        @SerializedName("sendBuffer")
        @Expose
        val rawSendBuffer: Int = default.sendBuffer

        override val connectTimeout: Int
            get() = rawConnectTimmeout
        override val recvBuffer: Int
            get() = rawRecvBuffer
        override val sendBuffer: Int
            get() = rawSendBuffer
        override val soTimeout: Int
            get() = rawSoTimmeout
    }

}
