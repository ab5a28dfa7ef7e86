/*
 * Describes a network device by IP and MAC address, and turns lists of devices into JSON and back
 * through one serializer that is built on first use.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.network.devices.model

import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.reflect.TypeToken

interface ConnectedDevice {
    val ip: String
    val mac: String

    companion object {

        private val serializerLazy = lazy {
            GsonFactory.createSerializer(ConnectedDevice::class.java)
        }

        private val serializer: CellSerializer<ConnectedDevice>
             get() = serializerLazy.value

        /**
         * The anonymous subclass keeps List<ConnectedDevice> at runtime, because erasure would
         * otherwise lose the element type needed for list deserialization.
         */
        private val listTypeToken = object: TypeToken<List<ConnectedDevice>>() {}

        /**
         * A null string yields an empty list, never null.
         */
        fun parseList(json: String?): List<ConnectedDevice> {
            return json?.let {
                serializer.deserializeList(it, listTypeToken)
            }.orEmpty()
        }

        fun toJson(deviceList: List<ConnectedDevice>): String {
            return serializer.serializeList(deviceList, listTypeToken)
        }
    }
}
