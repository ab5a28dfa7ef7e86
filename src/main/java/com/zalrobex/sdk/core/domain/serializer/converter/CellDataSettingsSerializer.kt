/*
 * Turns the signal-strength range settings for seven radio types into JSON and back. When writing,
 * each range list is flattened into a list of boundary integers. When reading,
 * DbmRanges.fromRangeElements rebuilds each list, and a missing key gives an empty DbmRanges().
 * Both directions share one Gson, created lazily by CellDataGsonFactory, and one type token for a
 * list of Int.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.kpi.cell.data.settings.DbmRanges
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CellDataConfig
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class CellDataSettingsSerializer : ItemSerializer<CellDataConfig> {

    override fun deserialize(json: JsonElement?, typeOfT: Type, context: JsonDeserializationContext): CellDataConfig? {
        return json?.let { CellDataSettings(it as JsonObject) }
    }

    /**
     * Unlike deserialize, a null source still returns an empty JsonObject, never null.
     */
    override fun serialize(src: CellDataConfig?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonObject().apply {
            src?.let { settings ->
                add("nrDbmRanges", gson.toJsonTree(settings.nrRanges.toIntRanges(), intListType))
                add("lteDbmRanges", gson.toJsonTree(settings.lteRanges.toIntRanges(), intListType))
                add("wcdmaRscpRanges", gson.toJsonTree(settings.wcdmaRscpRanges.toIntRanges(), intListType))
                add("wcdmaRssiRanges", gson.toJsonTree(settings.wcdmaRssiRanges.toIntRanges(), intListType))
                add("gsmDbmRanges", gson.toJsonTree(settings.gsmRanges.toIntRanges(), intListType))
                add("cdmaDbmRanges", gson.toJsonTree(settings.cdmaRanges.toIntRanges(), intListType))
                add("wifiRssiRanges", gson.toJsonTree(settings.wifiRanges.toIntRanges(), intListType))
            }
        }
    }

    /**
     * Keeps each range's start in list order, then adds the largest endInclusive once. For 0..10
     * and 10..20 this gives [0, 10, 20]. Inner end values are not written, and an empty list gives
     * an empty list.
     */
    private fun List<IntRange>.toIntRanges(): List<Int> {
        val toBeInserted = map { it.start }.toMutableList()

        val max = maxOfOrNull { it.endInclusive }
        // maxOfOrNull returns null only for an empty list, so no end value is added then.
        if(max != null) {
            toBeInserted.add(max)
        }

        return toBeInserted.toList()
    }

    class CellDataSettings(json: JsonObject): CellDataConfig {

        /**
         * Each property reads its array once, at construction. A missing key gives an empty
         * DbmRanges(). A key that is present but not an array makes asJsonArray throw
         * IllegalStateException.
         */
        override val nrRanges: DbmRanges = json["nrDbmRanges"]?.asJsonArray?.let { DbmRanges.fromRangeElements(gson.fromJson(it, intListType)) } ?: DbmRanges()
        override val lteRanges: DbmRanges = json["lteDbmRanges"]?.asJsonArray?.let { DbmRanges.fromRangeElements(gson.fromJson(it, intListType)) } ?: DbmRanges()
        override val wcdmaRscpRanges: DbmRanges = json["wcdmaRscpRanges"]?.asJsonArray?.let { DbmRanges.fromRangeElements(gson.fromJson(it, intListType)) } ?: DbmRanges()
        override val wcdmaRssiRanges: DbmRanges = json["wcdmaRssiRanges"]?.asJsonArray?.let { DbmRanges.fromRangeElements(gson.fromJson(it, intListType)) } ?: DbmRanges()
        override val gsmRanges: DbmRanges = json["gsmDbmRanges"]?.asJsonArray?.let { DbmRanges.fromRangeElements(gson.fromJson(it, intListType)) } ?: DbmRanges()
        override val cdmaRanges: DbmRanges = json["cdmaDbmRanges"]?.asJsonArray?.let { DbmRanges.fromRangeElements(gson.fromJson(it, intListType)) } ?: DbmRanges()
        override val wifiRanges: DbmRanges = json["wifiRssiRanges"]?.asJsonArray?.let { DbmRanges.fromRangeElements(gson.fromJson(it, intListType)) } ?: DbmRanges()

    }

    companion object {
        /**
         * This holds the resolved Type, not the token, so Gson treats the elements as Int in both
         * toJsonTree and fromJson.
         */
        private val intListType: Type = object : TypeToken<List<Int>>() {}.type
        /**
         * This factory is called the first time serialize or a CellDataSettings constructor
         * touches gson.
         */
        private val gsonLazy = lazy { CellDataGsonFactory.instance() }
        private val gson: Gson by gsonLazy
    }

}
