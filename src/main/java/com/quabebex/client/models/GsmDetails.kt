/*
 * Serializable record of one GSM cell's identity and signal values; Mcc and Mnc may be absent.
 */
package com.quabebex.client.models

import kotlinx.serialization.Serializable

@Serializable
data class GsmDetails(
    val AsuLevel: Int,
    val Cid: Int,
    val Lac: Int,
    val Level: Int,
    val Mcc: Int?,
    val Mnc: Int?,
    val Arfcn: Int,
    val Bsic: Int
)
