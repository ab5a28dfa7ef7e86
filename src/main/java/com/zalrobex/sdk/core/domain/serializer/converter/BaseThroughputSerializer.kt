/*
 * Converts the single flag saveBytesHistogram to and from a one-key Gson JsonObject.
 * JsonBaseThroughput reads the value once, and saveBytesHistogram() returns that stored copy.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.BaseThroughput
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class BaseThroughputSerializer : ItemSerializer<BaseThroughput> {
    class JsonBaseThroughput(json: JsonObject) : BaseThroughput {
        /**
         * Unlike JsonAlarmSettings, there is no default here: without the key the lookup yields
         * null and the asBoolean call throws, which makes deserialize fail.
         */
        private val saveBytesHistogram: Boolean = json["saveBytesHistogram"].asBoolean

        override fun saveBytesHistogram(): Boolean {
            return saveBytesHistogram
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): BaseThroughput? {
        return json?.let { JsonBaseThroughput(it as JsonObject) }
    }


    override fun serialize(
        src: BaseThroughput?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return src?.let { item ->
            JsonObject().apply {
                addProperty("saveBytesHistogram", item.saveBytesHistogram())
            }
        }
    }
}
