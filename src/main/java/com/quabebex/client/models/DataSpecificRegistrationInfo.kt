package com.quabebex.client.models

import kotlinx.serialization.Serializable

/**
 * The data-specific fields of a network registration entry, as parsed from its text form.
 */
@Serializable
data class DataSpecificRegistrationInfo(
    val maxDataCalls: Int,
    val isDcNrRestricted: Boolean,
    val isNrAvailable: Boolean,
    val isEnDcAvailable: Boolean,
    val lteVopsSupport: Int,
    val emcBearerSupport: Int,
    val isUsingCarrierAggregation: Boolean
)
