/*
 * Serializable record of one NR cell's identity and signal values; Nci is a Long, and Mcc and Mnc
 * may be absent.
 */
package com.quabebex.client.models

import kotlinx.serialization.Serializable

@Serializable
data class NrDetails(
    val AsuLevel: Int,
    val Nci: Long,
    val Nrarfcn: Int,
    val Pci: Int,
    val Tac: Int,
    val Level: Int,
    val Mcc: Int?,
    val Mnc: Int?,
    val SsRsrp: Int,
    val SsRsrq: Int
)
