/*
 * Converts a SIM connection status to and from a flat Gson JsonObject, using the key names held in
 * Fields. Serializing reads the source's getters and writes the subscription type and preferred
 * network as their numeric values. Deserializing wraps the object in JsonSimConnectionStatus
 * without reading it, so each key is parsed only on its first getter call and then cached. A null
 * input gives null in both directions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.PreferredNetworkType
import com.zalrobex.weplansdk.SimConnectionStatus
import com.zalrobex.weplansdk.SubscriptionType
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

class SimConnectionStatusSerializer : ItemSerializer<SimConnectionStatus> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SimConnectionStatus? {
        return if (json == null) {
            null
        } else {
            // The cast throws ClassCastException when the element is not a JsonObject, such as an
            // array or a primitive.
            JsonSimConnectionStatus(json as JsonObject)
        }
    }

    override fun serialize(
        src: SimConnectionStatus?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return if (src == null) {
            null
        } else {
            JsonObject().apply {
                // Enum-like values are stored as their numeric value, which the wrapper turns back
                // into the type with fromValue.
                addProperty(FIELD_SUBSCRIPTION_TYPE, src.getSubscriptionType().value)
                addProperty(FIELD_SIM_OPERATOR_NAME, src.getSimOperatorName())
                addProperty(FIELD_SIM_OPERATOR, src.getSimOperator())
                addProperty(FIELD_SIM_COUNTRY_ISO, src.getSimCountryIso())
                addProperty(FIELD_NETWORK_OPERATOR_NAME, src.getNetworkOperatorName())
                addProperty(FIELD_NETWORK_OPERATOR, src.getNetworkOperator())
                addProperty(FIELD_NETWORK_COUNTRY_ISO, src.getNetworkCountryIso())
                addProperty(FIELD_NETWORK_COUNTRY_ISO, src.getNetworkCountryIso())
                addProperty(FIELD_LATEST_NETWORK_COUNTRY_ISO, src.getLatestNetworkCountryIso())
                addProperty(PREFERRED_NETWORK_TYPE, src.getPreferredNetwork().value)
            }
        }
    }

    /**
     * Read-only view over the parsed object. The lazy blocks keep a reference to json, so changes
     * made to that object later are seen by any getter that has not yet been called.
     */
    class JsonSimConnectionStatus(json: JsonObject) : SimConnectionStatus {
        /**
         * Subscription type, both operator names and both operator codes are required. A missing
         * key makes get return null, and asInt or asString on that null throws on the first getter
         * call, not inside deserialize.
         */
        private val lazySubscriptionType: SubscriptionType by lazy {
            SubscriptionType.fromValue(json[FIELD_SUBSCRIPTION_TYPE].asInt)
        }
        private val lazySimOperatorName: String by lazy {
            json[FIELD_SIM_OPERATOR_NAME].asString
        }
        private val lazySimOperator: String by lazy {
            json[FIELD_SIM_OPERATOR].asString
        }
        /**
         * Country codes fall back to an empty string when their key is absent, so input without
         * them still reads.
         */
        private val lazySimCountryIso: String by lazy {
            json[FIELD_SIM_COUNTRY_ISO]?.asString ?: ""
        }

        private val lazyNetworkOperatorName: String by lazy {
            json[FIELD_NETWORK_OPERATOR_NAME].asString
        }
        private val lazyNetworkOperator: String by lazy {
            json[FIELD_NETWORK_OPERATOR].asString
        }
        private val lazyNetworkCountryIso: String by lazy {
            json[FIELD_NETWORK_COUNTRY_ISO]?.asString ?: ""
        }
        private val lazyLatestNetworkCountryIso: String by lazy {
            json[FIELD_LATEST_NETWORK_COUNTRY_ISO]?.asString ?: ""
        }
        private val lazyPreferredNetwork: PreferredNetworkType by lazy {
            // A missing key maps to Unknown. A present key is still read with asInt, so a
            // non-numeric value throws.
            json[PREFERRED_NETWORK_TYPE]?.let { PreferredNetworkType.fromValue(it.asInt) } ?: PreferredNetworkType.Unknown
        }

        override fun getSubscriptionType(): SubscriptionType = lazySubscriptionType
        override fun getSimOperatorName(): String = lazySimOperatorName
        override fun getSimOperator(): String = lazySimOperator
        override fun getSimCountryIso(): String = lazySimCountryIso
        override fun getNetworkOperatorName(): String = lazyNetworkOperatorName
        override fun getNetworkOperator(): String = lazyNetworkOperator
        override fun getNetworkCountryIso(): String = lazyNetworkCountryIso
        override fun getLatestNetworkCountryIso(): String = lazyLatestNetworkCountryIso
        override fun getPreferredNetwork(): PreferredNetworkType = lazyPreferredNetwork
    }

    /**
     * Serialize and the wrapper share these key names. Renaming one changes the stored format, and
     * data written under the old name can no longer be read.
     */
    companion object Fields {
        private const val FIELD_SUBSCRIPTION_TYPE = "subscriptionType"
        private const val FIELD_SIM_OPERATOR_NAME = "simOperatorName"
        private const val FIELD_SIM_OPERATOR = "simOperator"
        private const val FIELD_SIM_COUNTRY_ISO = "simCountryIso"
        private const val FIELD_NETWORK_OPERATOR_NAME = "networkOperatorName"
        private const val FIELD_NETWORK_OPERATOR = "networkOperator"
        private const val FIELD_NETWORK_COUNTRY_ISO = "networkCountryIso"
        private const val FIELD_LATEST_NETWORK_COUNTRY_ISO = "latestNetworkCountryIso"
        private const val PREFERRED_NETWORK_TYPE = "preferredNetwork"
    }
}
