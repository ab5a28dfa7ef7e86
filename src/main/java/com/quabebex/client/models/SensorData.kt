/*
 * Bundles one sensor reading with device and SDK details, an optional location fix, and optional
 * cell and network registration data for kotlinx serialization.
 */
package com.quabebex.client.models

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names exactly, capitals included, because none are renamed.
 */
@Serializable
data class SensorData(
    val PartnerId: String?,
    val AndroidVersion: String,
    val AndroidApiVersion: Int,
    val SdkVersion: String,
    val InstallationId: String,
    val SensorTime: String,
    val Latitude: Double?,
    val Longitude: Double?,
    val HorizontalAccuracy: Float?,
    val Altitude: Double?,
    val VerticalAccuracy: Float?,
    val NetworkOverride: String?,
    val CellInfos: List<CustomCellInfo>?,
    val NetworkRegistrationInfo: NetworkRegistrationData?
)
