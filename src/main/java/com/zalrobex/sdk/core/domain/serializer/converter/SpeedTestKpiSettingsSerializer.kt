/*
 * Converts speed-test KPI settings to and from JSON. The connection, coverage and screen-state
 * lists are stored as arrays of their integer value codes, and the auto-test flag and three ban
 * times as plain fields. Reading maps each code back through the type's get function and uses
 * SpeedTestKpiSettings.Default for any absent key. Both directions share one plain Gson instance
 * and one List<Int> type token for the arrays.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.Coverage
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.SpeedTestKpiSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class SpeedTestKpiSettingsSerializer: ItemSerializer<SpeedTestKpiSettings> {

    override fun serialize(
        src: SpeedTestKpiSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        return src?.run {

            JsonObject().apply {

                addProperty("autoTest", src.autoTest)
                // Each entry is reduced to its value field, so a list whose entries have values 1
                // and 3 is written as [1,3], in the same order.
                add("connectionList", gson.toJsonTree(src.connectionList.map { it.value }, intListType))
                add("coverageList", gson.toJsonTree(src.coverageList.map{ it.value }, intListType))
                add("screenStateList", gson.toJsonTree(src.screenStateList.map{ it.value }, intListType))
                addProperty("banTimeMobile", src.banTimeMobile)
                addProperty("banTimeWifi", src.banTimeWifi)
                addProperty("banTimeDefault", src.banTimeDefault)
            }
        }

    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SpeedTestKpiSettings? {

        return json?.run {
            JsonSpeedTestKpiSettings(this as JsonObject)
        }
    }

    class JsonSpeedTestKpiSettings(json: JsonObject): SpeedTestKpiSettings {

        override val autoTest: Boolean = json.get("autoTest")?.run{
            asBoolean
        } ?: SpeedTestKpiSettings.Default.autoTest

        /**
         * The array is parsed as List<Int>, and each code goes through ConnectionType.get, giving
         * one entry per stored code in stored order. An empty array gives an empty list, not the
         * default.
         */
        override val connectionList: List<ConnectionType> = json.get("connectionList")?.run{

            gson.fromJson<List<Int>>(asJsonArray, intListType).map{ ConnectionType.get(it) }
        } ?: SpeedTestKpiSettings.Default.connectionList

        override val coverageList: List<Coverage> = json.get("coverageList")?.run{

            gson.fromJson<List<Int>>(asJsonArray, intListType).map{ Coverage.get(it) }
        } ?: SpeedTestKpiSettings.Default.coverageList

        override val screenStateList: List<ScreenState> = json.get("screenStateList")?.run{

            gson.fromJson<List<Int>>(asJsonArray, intListType).map{ ScreenState.get(it) }
        } ?: SpeedTestKpiSettings.Default.screenStateList

        override val banTimeMobile: Int = json.get("banTimeMobile")?.run{
            asInt
        } ?: SpeedTestKpiSettings.Default.banTimeMobile

        override val banTimeWifi: Int = json.get("banTimeWifi")?.run{
            asInt
        } ?: SpeedTestKpiSettings.Default.banTimeWifi

        override val banTimeDefault: Int = json.get("banTimeDefault")?.run{
            asInt
        } ?: SpeedTestKpiSettings.Default.banTimeDefault

    }

    /**
     * intListType keeps the List<Int> element type that a plain class literal would lose to
     * erasure, so Gson parses the array elements as integers. This Gson has no adapters
     * registered, since it only handles integer lists.
     */
    companion object {

        private val gson: Gson = GsonBuilder().create()
        private val intListType: Type = object: TypeToken<List<Int>>() {}.type
    }

}
