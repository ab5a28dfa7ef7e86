package com.quabebex.client.models

import kotlinx.serialization.Serializable

/**
 * Int.MAX_VALUE in Bandwidth stands for unavailable, as on the platform.
 */
@Serializable
data class LteDetails(
    val AsuLevel: Int,
    val Ci: Int,
    val Earfcn: Int,
    val Pci: Int,
    val Tac: Int,
    val Level: Int,
    val Mcc: Int?,
    val Mnc: Int?,
    val Rsrp: Int,
    val Rsrq: Int,
    val Bandwidth: Int?
)
