/*
 * Converts connected devices to and from JSON objects holding "ip" and "mac" strings. Reading
 * wraps the JSON object in JsonConnectedDevice without extracting fields up front, and writing
 * builds a fresh object from the device's ip and mac.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class ConnectedDeviceSerializer : ItemSerializer<ConnectedDevice> {
    /**
     * Keeps the JSON object and reads each field only on first access, so a missing "ip" or "mac"
     * key throws when that property is read, not when deserialize returns.
     */
    class JsonConnectedDevice(json: JsonObject) : ConnectedDevice {
        private val rawIp by lazy {
            json["ip"].asString
        }

        private val rawMac by lazy {
            json["mac"].asString
        }

        override val mac: String get() = rawMac

        override val ip: String get() = rawIp
    }

    companion object {
        object ConnectedDeviceKeys {
            const val ip: String = "ip"
            const val mac: String = "mac"
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ConnectedDevice? {
        if (json == null) return null

        // Non-object input throws ClassCastException here instead of returning null.
        val jsonObject = json as JsonObject
        return JsonConnectedDevice(jsonObject)
    }

    override fun serialize(
        src: ConnectedDevice?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        if (src == null) return null

        return JsonObject().apply {
            addProperty(ConnectedDeviceKeys.ip, src.ip)
            addProperty(ConnectedDeviceKeys.mac, src.mac)
        }
    }
}
