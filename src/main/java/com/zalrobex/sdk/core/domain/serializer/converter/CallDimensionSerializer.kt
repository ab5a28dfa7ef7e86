/*
 * Converts a call dimension (its date, call status and cell) to and from a Gson JsonObject.
 * JsonCallDimension reads each key at construction and falls back to CallDimension.Default for any
 * that is missing. The nested cell is not handled by the passed context but by a separate Gson
 * kept in the companion object. Both directions use that same instance, so a serialized cell reads
 * back through the same configuration.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.CallDimension
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.CellIdentity
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class CallDimensionSerializer : ItemSerializer<CallDimension> {

    class JsonCallDimension(json: JsonObject) : CallDimension {

        /**
         * The date is stored as its millis Long and rebuilt with WeplanDate from that number,
         * matching item.date.millis in serialize.
         */
        override val date = json["date"]?.let {
            WeplanDate(it.asLong)
        } ?: CallDimension.Default.date

        override val callStatus = json["call_status"]?.let {
            CallStatus.fromValue(it.asInt)
        } ?: CallDimension.Default.callStatus

        private val cell = json["cell"]?.asJsonObject?.let { jsonCell ->
            loadGson().fromJson(jsonCell, Cell::class.java) as Cell<CellIdentity, CellMetadata>
        } ?: CallDimension.Default.getCell()

        override fun getCell(): Cell<CellIdentity, CellMetadata> = cell
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): CallDimension? {
        return json?.let { JsonCallDimension(it as JsonObject) }
    }

    override fun serialize(
        src: CallDimension?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.let { item ->
            JsonObject().apply {
                addProperty("date", item.date.millis)
                addProperty("call_status", item.callStatus.getValue())
                add("cell", loadGson().toJsonTree(item.getCell(), Cell::class.java))
            }
        }
    }

    companion object {
        /**
         * Created on first use and then shared by every instance. Kotlin's default lazy mode
         * synchronizes that first creation across threads.
         */
        private val gsonProvider: Lazy<Gson> = lazy {
            GsonFactory.create(listOf(Cell::class.java))
        }

        private fun loadGson(): Gson {
            return gsonProvider.value
        }
    }
}
