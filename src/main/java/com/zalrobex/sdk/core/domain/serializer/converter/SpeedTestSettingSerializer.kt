/*
 * Converts speed-test settings to and from a JSON object with "kpi", "config" and "server"
 * entries. Each nested value goes to a shared Gson instance created lazily by
 * GsonInitializer.createGson(). Reading fills an absent entry from SpeedTestSettings.Default, or,
 * for the server, from TestPoint.AwsTestPoint.instance.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.throughput.speedtest.acquisition.TestPoint
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestKpiSettings
import com.zalrobex.weplansdk.SpeedTestSettings
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class SpeedTestSettingSerializer: ItemSerializer<SpeedTestSettings> {

    override fun serialize(
        src: SpeedTestSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        return src?.run {

            JsonObject().apply {
                add("kpi", gson.toJsonTree(kpi, SpeedTestKpiSettings::class.java))
                add("config", gson.toJsonTree(config, SpeedTestConfig::class.java))
                add("server", gson.toJsonTree(server, TestPoint::class.java))
            }
        }

    }


    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SpeedTestSettings? {

        return json?.run {
            SpeedTestSetting(this as JsonObject)
        }
    }

    class SpeedTestSetting(json: JsonObject): SpeedTestSettings {

        override val kpi: SpeedTestKpiSettings = json.get("kpi")?.run{

            gson.fromJson(asJsonObject, SpeedTestKpiSettings::class.java)
        }?: SpeedTestSettings.Default.kpi

        override val config: SpeedTestConfig = json.get("config")?.run{

            gson.fromJson(asJsonObject, SpeedTestConfig::class.java)
        }?: SpeedTestSettings.Default.config

        /**
         * Unlike kpi and config, the server element is handed to Gson as is, without asJsonObject,
         * so the shape it accepts depends only on Gson's handling of TestPoint.
         */
        override val server: TestPoint = json.get("server")?.run{

            gson.fromJson(this, TestPoint::class.java)
        }?: TestPoint.AwsTestPoint.instance

    }

    companion object {

        /**
         * Built on first access and then shared by serialize, deserialize and every
         * SpeedTestSetting instance.
         */
        private val gsonLazy = lazy {
            GsonInitializer.createGson()
        }

        private val gson: Gson
            get() = gsonLazy.value

    }

}
