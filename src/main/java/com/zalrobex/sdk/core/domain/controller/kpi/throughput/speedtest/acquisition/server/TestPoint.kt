/*
 * Describes a speed-test endpoint as a server base plus download, upload and ping paths. It
 * includes a fixed DefaultTestPoint and a JSON round trip for single objects, through a serializer
 * created on first use.
 */
package com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.server

import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.reflect.TypeToken

interface TestPoint {
    val name: String
    val server: String
    val downloadUrl: String
    val uploadUrl: String
    val pingURL: String

    fun toJsonString(): String {
        return serializer.serialize(this)
    }

    /**
     * The three paths hold bare file names with no host, so they depend on server, whose default
     * ends in a slash.
     */
    object DefaultTestPoint: TestPoint {
        override val name = "[Default] Nuremberg, Germany (2) (Hetzner)"
        // the fixed speed-test host is a setting, on this machine by default
        override val server = System.getProperty("weplansdk.speedtest.url", "http://127.0.0.1:8080/")
        override val downloadUrl = "garbage.php"
        override val uploadUrl = "empty.php"
        override val pingURL = "empty.php"
    }

    companion object {

        private val serializerLazy = lazy {
            GsonFactory.createSerializer(TestPoint::class.java)
        }

        private val serializer: CellSerializer<TestPoint>
            get() = serializerLazy.value

        private val listTypeToken = object : TypeToken<List<TestPoint>>() {}
        /**
         * Null input returns null without building the serializer.
         */
        fun fromJson(json: String?): TestPoint? {
            return json?.let {
                serializer.deserialize(it)
            }
        }
    }
}
