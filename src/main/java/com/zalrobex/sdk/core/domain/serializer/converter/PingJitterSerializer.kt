/*
 * Converts ping jitter statistics (min, max, avg) to and from JSON, with -1.0 as the "not read"
 * marker in both directions. serialize writes all three values rounded to three decimals only when
 * none equals -1.0; otherwise it writes an empty object. JsonPingJitter reads each key on its own,
 * turning a missing or badly formatted number into -1.0, so an empty object comes back with all
 * three set to -1.0.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.Ping
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class PingJitterSerializer : ItemSerializer<Ping.PingInfo.PingJitter> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Ping.PingInfo.PingJitter? {
        return JsonPingJitter(json as JsonObject)
    }

    // -1.0 marks a value that could not be read
    private fun Ping.PingInfo.PingJitter.hasAllValues(): Boolean {
        return min != -1.0 && max != -1.0 && avg != -1.0
    }

    override fun serialize(
        src: Ping.PingInfo.PingJitter,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        val result = JsonObject()
        // All or nothing: one unread value, such as max = -1.0, drops min and avg as well.
        if (src.hasAllValues()) {
            result.addProperty("min", src.min.roundTo())
            result.addProperty("max", src.max.roundTo())
            result.addProperty("avg", src.avg.roundTo())
        }
        return result
    }

    // Rounds to the given number of decimals, -1.0 if the result can't be parsed back
    private fun Double.roundTo(decimals: Int = 3): Double {
        var result = -1.0
        try {
            // format uses the default locale, which may write a comma as the decimal separator;
            // the replace turns 12.34567 into "12,346", then "12.346", which parses as 12.346.
            result = "%.${decimals}f".format(this).replace(",", ".").toDouble()
        } catch (e: Exception) {
        }
        return result
    }

    class JsonPingJitter(json: JsonObject) : Ping.PingInfo.PingJitter {

        override val min: Double = json.readDoubleOrDefault("min")
        override val max: Double = json.readDoubleOrDefault("max")
        override val avg: Double = json.readDoubleOrDefault("avg")

        private fun JsonObject.readDoubleOrDefault(name: String): Double {
            try {
                if (this.has(name)) {
                    return this.get(name).asDouble
                }
            } catch (e: NumberFormatException) {
            }
            return -1.0
        }
    }

    companion object

}
