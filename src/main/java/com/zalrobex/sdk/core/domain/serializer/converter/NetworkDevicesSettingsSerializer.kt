/*
 * Converts NetworkDevicesSettings to and from a two-field JSON object, storing the timeout under
 * timeout and the delay under minSendTime. Deserialized values are parsed lazily on first access
 * rather than when the object is built.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.NetworkDevicesSettings
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext

import java.lang.reflect.Type

class NetworkDevicesSettingsSerializer : ItemSerializer<NetworkDevicesSettings> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): NetworkDevicesSettings? =
        json?.let {
            JsonNetworkDevicesSettings(it as JsonObject)
        }

    override fun serialize(
        src: NetworkDevicesSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? =
        src?.let {
            JsonObject().apply {
                addProperty("timeout", it.getTimeout())
                // getDelay is written under the minSendTime key, which JsonNetworkDevicesSettings
                // maps back to getDelay.
                addProperty("minSendTime", it.getDelay())
            }
        }

    class JsonNetworkDevicesSettings(json: JsonObject) : NetworkDevicesSettings {

        /**
         * Neither field has a default, and the JSON is parsed only when the getter first runs, so
         * a missing or non-numeric value fails at that call rather than during deserialize.
         */
        private val timeoutLazy = lazy { json["timeout"].asInt }
        private val timeoutValue: Int by timeoutLazy

        private val delayLazy = lazy { json["minSendTime"].asLong }
        private val delayValue: Long by delayLazy

        override fun getDelay(): Long {
            return delayValue
        }

        override fun getTimeout(): Int {
            return timeoutValue
        }
    }
}
