/*
 * Builds on the base KPI object from DatableKpiSerializer: the result is cast to JsonObject and
 * the scan's fields are added. A separate lazily built Gson handles the nested types. A null src
 * gives null; a null location or settings value leaves out that key rather than writing null.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model.ConnectedDevice
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.NetworkDevicesSettings
import com.zalrobex.weplansdk.NetworkDevicesSyncable
import com.zalrobex.weplansdk.WifiData
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Writes a network device scan as the base KPI object plus the Wi-Fi, the device's own IP, the
 * devices found and the scan settings. The location and the settings are left out when absent.
 */
class NetworkDevicesSyncableSerializer : JsonSerializer<NetworkDevicesSyncable> {

    override fun serialize(src: NetworkDevicesSyncable?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            (kpiSerializer.serialize(it, typeOfSrc, context) as JsonObject).apply {
                // The Wi-Fi data is always written, using the class registered with the holder's
                // Gson.
                add("wifiData", holder.gson.toJsonTree(it.wifiData, WifiData::class.java))
                it.location?.let { location ->
                    add("location", holder.gson.toJsonTree(location, LocationReadable::class.java))
                }
                // The IP is written as a plain string property.
                addProperty("ip", it.ip)
                // The TypeToken keeps the List<ConnectedDevice> element type, which erasure would
                // otherwise lose.
                add("devices", holder.gson.toJsonTree(it.connectedDeviceList, deviceListType))
                it.settings?.let { settings ->
                    add("settings", holder.gson.toJsonTree(settings, NetworkDevicesSettings::class.java))
                }
            }
        }
    }

    private class GsonHolder {
        /**
         * Created on the first serialize call with the four nested types this serializer writes.
         */
        val gson by lazy {
            GsonFactory.create(
                listOf(
                    WifiData::class.java,
                    LocationReadable::class.java,
                    ConnectedDevice::class.java,
                    NetworkDevicesSettings::class.java
                )
            )
        }
    }

    companion object {
        /**
         * Held in the companion, so all instances share one Gson, one base serializer and one list
         * type.
         */
        private val holder = GsonHolder()
        private val kpiSerializer = DatableKpiSerializer()
        private val deviceListType = object : TypeToken<List<ConnectedDevice>>() {}.type
    }
}
