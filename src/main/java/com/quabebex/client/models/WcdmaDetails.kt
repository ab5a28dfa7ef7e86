/*
 * Serializable record of one cell's integer readings, where only EcNo, Mcc and Mnc may be absent.
 */
package com.quabebex.client.models

import kotlinx.serialization.Serializable

@Serializable
data class WcdmaDetails(
    val AsuLevel: Int,
    val Ci: Int,
    val EcNo: Int?,
    val Lac: Int,
    val Level: Int,
    val Mcc: Int?,
    val Mnc: Int?,
    val Psc: Int,
    val Rscp: Int,
    val Uarfcn: Int
)
