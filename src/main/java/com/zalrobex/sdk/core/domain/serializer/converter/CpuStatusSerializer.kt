/*
 * Converts CPU status to and from JSON with a core count, the per-core list and optional rounded
 * usage, temperature and frequency bounds. The core list goes through a companion Gson built from
 * the CpuCore class and a TypeToken for List<CpuCore>, and both directions use them. Reading fills
 * only coreList and coreCount through JsonCpuStatus, while writing also emits the optional values
 * when present.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CpuCore
import com.zalrobex.weplansdk.CpuStatus
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Locale

class CpuStatusSerializer : ItemSerializer<CpuStatus> {

    class JsonCpuStatus(json: JsonObject) : CpuStatus {
        override val coreList: List<CpuCore> = gson.fromJson<List<CpuCore>>(
            json.getAsJsonArray("coreList"),
            coreInfoListType
        )
        /**
         * Declared after coreList so the list is already parsed when a missing "coreCount" falls
         * back to its size; three listed cores give 3.
         */
        override val coreCount: Int = json["coreCount"]?.asInt ?: coreList.size
    }

    companion object {
        private val gsonLazy = lazy {
            GsonFactory.create(listOf(CpuCore::class.java))
        }

        private val gson by gsonLazy

        /**
         * Keeps the generic element type, which a plain List class would lose, so Gson knows the
         * list holds CpuCore values.
         */
        private val coreInfoListType = object : TypeToken<List<CpuCore>>() {}.type

        private object CpuStatusInfo {
            const val CORE_COUNT = "coreCount"
            const val CORE_LIST = "coreList"
            const val OVERALL_CPU_USAGE = "overallCpuUsage"
            const val OVERALL_CPU_TEMP = "overallCpuTemp"
            const val CORE_FREQ_MAX = "coreFreqMax"
            const val CORE_FREQ_MIN = "coreFreqMin"
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): CpuStatus? {
        if (json == null) return null
        val jsonObject = json as JsonObject
        return JsonCpuStatus(jsonObject)
    }

    override fun serialize(
        src: CpuStatus?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        if (src == null) return null

        val jsonObject = JsonObject().apply {
            addProperty(CpuStatusInfo.CORE_COUNT, src.coreCount)
            add(
                CpuStatusInfo.CORE_LIST,
                gson.toJsonTree(src.coreList, coreInfoListType)
            )
            // Usage is rounded to two places, so 37.456 is written as 37.46, and the key is left
            // out if rounding fails.
            roundToTwoDecimals(src.overallCpuUsage)
                ?.let {
                    addProperty(CpuStatusInfo.OVERALL_CPU_USAGE, it)
                }
            src.overallCpuTemp?.let {
                // Temperature is divided by 1000 before rounding, so 45678.0 becomes 45.678 and is
                // written as 45.68.
                roundToTwoDecimals(it / 1000)
                    ?.let {
                        addProperty(CpuStatusInfo.OVERALL_CPU_TEMP, it)
                    }
            }
            src.coreFreqMax?.let {
                addProperty(CpuStatusInfo.CORE_FREQ_MAX, it)
            }
            src.coreFreqMin?.let {
                addProperty(CpuStatusInfo.CORE_FREQ_MIN, it)
            }
        }

        return jsonObject
    }

    private fun roundToTwoDecimals(value: Double): Double? =
        try {
            String.format(Locale.ENGLISH, "%.2f", value).toDouble()
        } catch (e: Exception) {
            null
        }
}
