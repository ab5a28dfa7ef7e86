/*
 * A read-only view of one service state reading, giving voice and data their own radio technology,
 * coverage and roaming, plus carrier aggregation, duplex mode, channel and NR details.
 */
package com.zalrobex.weplansdk

/** The phone's service state: radios, coverage, roaming and NR state of voice and data. */
interface ServiceStateSnapshot {
    val bandwidthList: List<Int>
    val isCarrierAggregationEnabled: Boolean
    val voiceRadio: RadioTechnology
    val dataRadio: RadioTechnology
    val voiceCoverage: CoverageType
    val dataCoverage: CoverageType
    val duplexMode: DuplexMode
    val channel: Int
    val voiceRoaming: RoamingState
    val dataRoaming: RoamingState
    val nrState: NrState
    val nrFrequencyRange: NrFrequencyRange
    val nrInfo: NrInfo
}
