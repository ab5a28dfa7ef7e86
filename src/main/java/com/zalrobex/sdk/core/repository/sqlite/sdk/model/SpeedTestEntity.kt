package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping.PingResult
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.SpeedTestStreamResult
import com.zalrobex.weplansdk.Origin
import com.zalrobex.weplansdk.Ping
import com.zalrobex.weplansdk.SpeedTest
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestData
import com.zalrobex.weplansdk.SpeedTestInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * One row per speed test run; the ping, download and upload results are kept in separate JSON
 * columns and regrouped by the speedTest property.
 */
@DatabaseTable(tableName = "speedtest")
class SpeedTestEntity : EventSyncableEntity<SpeedTestInfo>(), SpeedTest {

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

    @DatabaseField(columnName = Field.HOST_TEST_ID)
    private var hostTestIdValue: String = ""

    @DatabaseField(columnName = Field.ORIGIN)
    private var originValue: Int = Origin.Unknown.value

    @DatabaseField(columnName = Field.CONFIG)
    private var configJson: String? = null

    /**
     * A null server column reads back as the default test point instead of null.
     */
    override val testPoint: TestPoint
        get() = server?.let { TestPoint.fromJsonString(it) } ?: TestPoint.DefaultTestPoint.Default

    /**
     * The three results are parsed when this object is built, so each read of speedTest reparses
     * all stored JSON.
     */
    override val speedTest: SpeedTestData
        get() = object : SpeedTestData {
            override val pingResult: PingResult? = ping?.let { PingResult.fromJsonString(it) }

            override val downloadResult: SpeedTestStreamResult? =
                download?.let { SpeedTestStreamResult.fromJsonString(it) }

            override val uploadResult: SpeedTestStreamResult? =
                upload?.let { SpeedTestStreamResult.fromJsonString(it) }
        }

    override val pingIcmpResult: Ping?
        get() = pingIcmp?.let { Ping.fromJsonString(it) }

    override val hostTestId: String
        get() = hostTestIdValue

    override val origin: Origin
        get() = Origin.fromValue(originValue)

    override val config: SpeedTestConfig
        get() = configJson?.let { SpeedTestConfig.fromJsonString(it) } ?: SpeedTestConfig.Default

    override fun setCustomData(syncableInfo: SpeedTestInfo) {
        hostTestIdValue = syncableInfo.hostTestId
        originValue = syncableInfo.origin.value

        server = syncableInfo.testPoint.toJsonString()

        configJson = syncableInfo.config.toJsonString()

        // Each stage result may be absent, for example when a test stopped early, and is stored as
        // null rather than a placeholder.
        ping = syncableInfo.speedTest.pingResult?.toJsonString()
        pingIcmp = syncableInfo.pingIcmpResult?.toJsonString()
        download = syncableInfo.speedTest.downloadResult?.toJsonString()
        upload = syncableInfo.speedTest.uploadResult?.toJsonString()
    }

    /**
     * Exposes the generated row key as the test id, so it stays 0 until the row is inserted.
     */
    override val id: Int
        get() = rowId


}
