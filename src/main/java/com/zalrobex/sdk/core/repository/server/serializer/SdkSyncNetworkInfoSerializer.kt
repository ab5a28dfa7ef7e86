/*
 * Writes an SdkSyncNetworkInfo as one JSON object with operator and SIM identifiers, MCC and MNC,
 * coverage access values and a nested preferredNetwork object; a null input yields an empty
 * object.
 */
package com.zalrobex.sdk.core.repository.server.serializer

import com.zalrobex.weplansdk.SdkSyncNetworkInfo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class SdkSyncNetworkInfoSerializer : JsonSerializer<SdkSyncNetworkInfo> {

    override fun serialize(networkInfo: SdkSyncNetworkInfo?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonObject().apply {
            networkInfo?.let {
                addProperty("nci", it.getNci())
                // Operator getters map to shorter keys: getNetworkOperator becomes "operator" and
                // getNetworkOperatorName becomes "operatorName".
                addProperty("operator", it.getNetworkOperator())
                addProperty("operatorName", it.getNetworkOperatorName())
                addProperty("simCountryIso", it.getSimCountryIso())
                addProperty("simOperator", it.getSimOperator())
                addProperty("simOperatorName", it.getSimOperatorName())
                addProperty("mcc", it.getMcc())
                addProperty("mnc", it.getMnc())
                addProperty("networkCoverageAccess", it.getNetworkCoverageAccess())
                addProperty("cellCoverageAccess", it.getCellCoverageAccess())

                // Used without a null check, so the nested object is always written whenever
                // networkInfo itself is non-null.
                val preferredNetwork = it.getPreferredNetwork()
                add(
                    "preferredNetwork",
                    JsonObject().apply {
                        // Holds the mode plus one boolean per generation, so each flag appears as
                        // its own key inside "preferredNetwork".
                        addProperty("mode", preferredNetwork.getMode())
                        addProperty("has5G", preferredNetwork.has5G())
                        addProperty("has4G", preferredNetwork.has4G())
                        addProperty("has3G", preferredNetwork.has3G())
                        addProperty("has2G", preferredNetwork.has2G())
                    }
                )

            }
        }

}
