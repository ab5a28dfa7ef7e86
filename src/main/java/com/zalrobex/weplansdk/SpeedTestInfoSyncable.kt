/*
 * Describes one speed test record for syncing: the host test and origin it belongs to, the test
 * point used, the config it ran with, the per-phase results and an optional ICMP ping result.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server.TestPoint
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.ping.PingResult
import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.worker.stream.SpeedTestStreamResult

/** One speed test against a test point, with its ping, download and upload phases. */
interface SpeedTestInfoSyncable : EventualDatableKpi, Syncable {
    val hostTestId: String
    val origin: OriginType
    val testPoint: TestPoint
    val config: SpeedTestConfig
    val speedTest: SpeedTest
    /**
     * Null when no ICMP ping result is attached.
     */
    val pingIcmpResult: Ping?

    /** The results of the phases that ran. */
    interface SpeedTest {
        val pingResult: PingResult?
        val downloadResult: SpeedTestStreamResult?
        val uploadResult: SpeedTestStreamResult?
    }
}
