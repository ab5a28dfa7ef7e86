/*
 * Maps the registration flags and the bandwidth of registered LTE cells to an override label. Null
 * registration data gives OVERRIDE_NETWORK_TYPE_NONE, while missing flags count as false.
 */
package com.quabebex.client.datacollectors

import com.quabebex.client.models.CustomCellInfo
import com.quabebex.client.models.NetworkRegistrationData

fun determineNetworkOverride(
    cellInfoData: List<CustomCellInfo>,
    networkRegistrationInfo: NetworkRegistrationData?
): String {
    if (networkRegistrationInfo == null) {
        return "OVERRIDE_NETWORK_TYPE_NONE";
    }
    val isEnDcAvailable = networkRegistrationInfo.dataSpecificInfo?.isEnDcAvailable ?: false
    val isAggregationAvailable = networkRegistrationInfo.dataSpecificInfo?.isUsingCarrierAggregation ?: false
    // Keeps registered LTE cells with bandwidth above 23999999. A null Bandwidth throws here.
    val isLte20Mhz = cellInfoData.filter { it.IsRegistered && it is CustomCellInfo.Lte }.filter { (it as CustomCellInfo.Lte).Details.Bandwidth!! > 23999999 && it.Details.Bandwidth!! < Int.MAX_VALUE }
    // Aggregation wins only without EN-DC; EN-DC together with such a cell gives NR_ADVANCED.
    return if (isAggregationAvailable && !isEnDcAvailable) {
        return "LTE_CA"
    } else if (isEnDcAvailable && isLte20Mhz.isNotEmpty()) {
        "NR_ADVANCED"
    } else if (isEnDcAvailable) {
        "NR_NSA"
    } else {
        "NONE"
    }
}
