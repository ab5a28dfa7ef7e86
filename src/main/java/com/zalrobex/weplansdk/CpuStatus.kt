/*
 * Recomputes every CPU-wide figure from coreList on each read; coreCount is stored separately and
 * is not checked against the list's size.
 */
package com.zalrobex.weplansdk

/**
 * The CPU's cores; the overall figures follow from them: usage as the share of the cores' top
 * frequency in use, temperature (in thousandths of a degree) as the mean of the cores that report one.
 */
interface CpuStatus {
    val coreList: List<CpuCore>
    val coreCount: Int

    /**
     * Sums are taken as Long so that many cores cannot overflow Int. Cores at 1 500 000 of 2 000
     * 000 and 500 000 of 1 000 000 give 2 000 000 / 3 000 000, about 0.67. An empty list gives
     * 0.0.
     */
    val overallCpuUsage: Double
        get() = coreList.sumOf { it.freqMax.toLong() }.let { max ->
            if (max > 0) coreList.sumOf { it.freqCurrent.toLong() }.toDouble() / max else 0.0
        }
    val overallCpuTemp: Double?
        get() = coreList.mapNotNull { it.temp }.takeIf { it.isNotEmpty() }?.average()
    /**
     * Both coreFreqMax and coreFreqMin are null when coreList is empty.
     */
    val coreFreqMax: Int?
        get() = coreList.maxOfOrNull { it.freqMax }
    val coreFreqMin: Int?
        get() = coreList.minOfOrNull { it.freqMin }
}
