/*
 * Persists one speed test run in the speedtest table. It keeps the event context inherited from
 * EventSyncableEntity plus ping, ICMP ping, download and upload results, the test server, the test
 * configuration, a host test id and an origin code. setCustomData serializes each part into its
 * column. The getters parse them back, substituting defaults where the interface needs a non-null
 * value.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping.PingResult
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.SpeedTestStreamResult
import com.zalrobex.weplansdk.OriginType
import com.zalrobex.weplansdk.Ping
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestInfoSyncable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "speedtest")
class SpeedTestEntity : EventSyncableEntity<SpeedTestInfoSyncable>(), SpeedTestInfoSyncable {

    object Field {
        const val HOST_TEST_ID = "hostTestId"
        const val ORIGIN = "origin"
        const val PING = "ping"
        const val PING_ICMP = "ping_icmp"
        const val DOWNLOAD = "download"
        const val UPLOAD = "upload"
        const val SERVER = "server"
        const val CONFIG = "config"
    }

    @DatabaseField(columnName = Field.PING)
    private var ping: String? = null

    @DatabaseField(columnName = Field.PING_ICMP)
    private var pingIcmp: String? = null

    @DatabaseField(columnName = Field.DOWNLOAD)
    private var download: String? = null

    @DatabaseField(columnName = Field.UPLOAD)
    private var upload: String? = null

    @DatabaseField(columnName = Field.SERVER)
    private var server: String? = null

    /**
     * Defaults to an empty string, which is what hostTestId returns for a row where setCustomData
     * never ran.
     */
    @DatabaseField(columnName = Field.HOST_TEST_ID)
    private var hostTestIdValue: String = ""

    @DatabaseField(columnName = Field.ORIGIN)
    private var originValue: Int = OriginType.Unknown.value

    @DatabaseField(columnName = Field.CONFIG)
    private var configJson: String? = null

    /**
     * Whenever TestPoint.fromJson returns null, including for a null server column, this reads as
     * TestPoint.DefaultTestPoint.
     */
    override val testPoint: TestPoint
        get() = TestPoint.fromJson(server) ?: TestPoint.DefaultTestPoint

    /**
     * Each read builds a new object whose three results are parsed in its initializers. One access
     * therefore parses the ping, download and upload columns together, and the next access parses
     * them all again.
     */
    override val speedTest: SpeedTestInfoSyncable.SpeedTest
        get() = object : SpeedTestInfoSyncable.SpeedTest {
            override val pingResult: PingResult? = PingResult.fromJson(ping)

            override val downloadResult: SpeedTestStreamResult? =
                SpeedTestStreamResult.fromJson(download)

            override val uploadResult: SpeedTestStreamResult? =
                SpeedTestStreamResult.fromJson(upload)
        }

    override val pingIcmpResult: Ping?
        get() = EntityJson.from(pingIcmp, Ping::class.java)

    override val hostTestId: String
        get() = hostTestIdValue

    /**
     * An origin code that no OriginType carries reads as Unknown rather than failing.
     */
    override val origin: OriginType
        get() = OriginType.values().firstOrNull { it.value == originValue } ?: OriginType.Unknown

    override val config: SpeedTestConfig
        get() = EntityJson.from(configJson, SpeedTestConfig::class.java) ?: SpeedTestConfig.SpeedTestDefaults

    /**
     * Ping, ICMP ping, download and upload results are nullable and become null columns when
     * absent, while the server and config columns are always written.
     */
    override fun setCustomData(syncableInfo: SpeedTestInfoSyncable) {
        hostTestIdValue = syncableInfo.hostTestId
        originValue = syncableInfo.origin.value

        server = syncableInfo.testPoint.toJsonString()

        configJson = EntityJson.to(syncableInfo.config, SpeedTestConfig::class.java)

        ping = syncableInfo.speedTest.pingResult?.toJsonString()
        pingIcmp = syncableInfo.pingIcmpResult?.let { EntityJson.to(it, Ping::class.java) }
        download = syncableInfo.speedTest.downloadResult?.toJsonString()
        upload = syncableInfo.speedTest.uploadResult?.toJsonString()
    }

    val id: Int
        get() = rowId


}
