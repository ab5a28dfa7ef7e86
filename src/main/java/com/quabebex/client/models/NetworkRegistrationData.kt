/*
 * Holds one network registration record as strings and lists, serializable with
 * kotlinx.serialization.
 */
package com.quabebex.client.models

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every key; only dataSpecificInfo accepts null.
 */
@Serializable
data class NetworkRegistrationData(
    val domain: String,
    val transportType: String,
    val accessNetworkTechnology: String,
    val availableServices: List<String>,
    val dataSpecificInfo: DataSpecificRegistrationInfo?,
    val nrState: String
)
