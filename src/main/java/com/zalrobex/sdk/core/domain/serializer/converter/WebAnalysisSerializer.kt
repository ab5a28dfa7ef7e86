/*
 * Converts WebAnalysis values to and from Gson JSON trees. On the way in, deserialize wraps the
 * JsonObject in JsonWebAnalysis, whose constructor reads every field at once. It hands the nested
 * timing, timingDelta and error objects to the nested Json readers and the settings object to a
 * shared, lazily built Gson. On the way out, serialize writes the same key names those readers
 * look up, so its output can be fed back to deserialize. The companion Gson is the only shared
 * state; it is created on first use and reused by every instance in both directions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.WebAnalysis
import com.zalrobex.weplansdk.WebAnalysisError
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WebErrorCode
import com.zalrobex.weplansdk.WebTiming
import com.zalrobex.weplansdk.WebTimingDelta
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class WebAnalysisSerializer: ItemSerializer<WebAnalysis> {

    companion object {

        /**
         * Built on first access by either method and then reused. It is given a list holding
         * WebAnalysisSettings and is used only for the settings sub-object, both when reading and
         * when writing.
         */
        private val gson by lazy { GsonFactory.create(listOf(WebAnalysisSettings::class.java)) }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): WebAnalysis? {
        // A null element yields null, not an object filled with defaults.
        if (json == null) {
            return null
        }

        // An element that is not a JsonObject, such as an array or a primitive, fails this cast
        // with ClassCastException. Because every field is read eagerly, malformed content also
        // fails here rather than on later property access.
        return JsonWebAnalysis(json as JsonObject)
    }


    /**
     * All values are copied out of the JsonObject during construction, and the object itself is
     * not kept as a field.
     */
    internal class JsonWebAnalysis(json: JsonObject): WebAnalysis {
        /**
         * url, width and height are required. A missing key makes get return null and the member
         * access throws, so construction fails.
         */
        override val url: String = json["url"].asString
        override val width: Int = json["width"].asInt
        override val height: Int = json["height"].asInt
        /**
         * A missing settings key falls back to WebAnalysisSettings.Default. A present object is
         * decoded by the shared companion Gson.
         */
        override val settings: WebAnalysisSettings = json["settings"]?.asJsonObject?.let {
            gson.fromJson(it, WebAnalysisSettings::class.java)
        } ?: WebAnalysisSettings.Default
        /**
         * timing, timingDelta and error are each optional. An absent key leaves the property null,
         * and serialize then omits that key as well.
         */
        override val timing: WebTiming? = json["timing"]?.asJsonObject?.let { JsonTiming(it) }
        override val timingDelta: WebTimingDelta? = json["timingDelta"]?.asJsonObject?.let { JsonTimingDelta(it) }
        override val error: WebAnalysisError? = json["error"]?.asJsonObject?.let { JsonError(it) }

        override fun toJsonString(): String = WebAnalysis.toJsonString(this)

        /**
         * All 21 keys are required, and each holds a long millisecond value wrapped in WeplanDate.
         * This is the same value serialize emits from .millis. There is no default here, so one
         * missing key aborts the whole deserialization.
         */
        internal class JsonTiming(json: JsonObject): WebTiming {
            override val connectStart: WeplanDate = WeplanDate(json["connectStart"].asLong)
            override val navigationStart: WeplanDate = WeplanDate(json["navigationStart"].asLong)
            override val loadEventEnd: WeplanDate = WeplanDate(json["loadEventEnd"].asLong)
            override val domLoading: WeplanDate = WeplanDate(json["domLoading"].asLong)
            override val secureConnectionStart: WeplanDate = WeplanDate(json["secureConnectionStart"].asLong)
            override val fetchStart: WeplanDate = WeplanDate(json["fetchStart"].asLong)
            override val domContentLoadedEventStart: WeplanDate = WeplanDate(json["domContentLoadedEventStart"].asLong)
            override val responseStart: WeplanDate = WeplanDate(json["responseStart"].asLong)
            override val responseEnd: WeplanDate = WeplanDate(json["responseEnd"].asLong)
            override val domInteractive: WeplanDate = WeplanDate(json["domInteractive"].asLong)
            override val domainLookupEnd: WeplanDate = WeplanDate(json["domainLookupEnd"].asLong)
            override val redirectStart: WeplanDate = WeplanDate(json["redirectStart"].asLong)
            override val requestStart: WeplanDate = WeplanDate(json["requestStart"].asLong)
            override val unloadEventEnd: WeplanDate = WeplanDate(json["unloadEventEnd"].asLong)
            override val unloadEventStart: WeplanDate = WeplanDate(json["unloadEventStart"].asLong)
            override val domComplete: WeplanDate = WeplanDate(json["domComplete"].asLong)
            override val domainLookupStart: WeplanDate = WeplanDate(json["domainLookupStart"].asLong)
            override val loadEventStart: WeplanDate = WeplanDate(json["loadEventStart"].asLong)
            override val domContentLoadedEventEnd: WeplanDate = WeplanDate(json["domContentLoadedEventEnd"].asLong)
            override val redirectEnd: WeplanDate = WeplanDate(json["redirectEnd"].asLong)
            override val connectEnd: WeplanDate = WeplanDate(json["connectEnd"].asLong)
        }

        /**
         * Each of the 10 durations defaults to 0 when its key is absent. For example, {"dns": 12}
         * gives dns 12 and every other field 0, so an absent duration cannot be told apart from a
         * measured zero.
         */
        internal class JsonTimingDelta(json: JsonObject): WebTimingDelta {
            override val redirect: Long = json["redirect"]?.asLong ?: 0L
            override val appCache: Long = json["appCache"]?.asLong ?: 0L
            override val dns: Long = json["dns"]?.asLong ?: 0L
            override val tcp: Long = json["tcp"]?.asLong ?: 0L
            override val request: Long = json["request"]?.asLong ?: 0L
            override val response: Long = json["response"]?.asLong ?: 0L
            override val unload: Long = json["unload"]?.asLong ?: 0L
            override val processing: Long = json["processing"]?.asLong ?: 0L
            override val domContentLoaded: Long = json["domContentLoaded"]?.asLong ?: 0L
            override val load: Long = json["load"]?.asLong ?: 0L
        }

        internal class JsonError(json: JsonObject): WebAnalysisError {
            /**
             * The stored int is mapped through WebErrorCode.fromCode, the reverse of the
             * error.code.code that serialize writes. Without a code key, the code of
             * WebAnalysisError.Default is used.
             */
            override val code: WebErrorCode =
                json["code"]?.let { WebErrorCode.fromCode(it.asInt) }
                    ?: WebAnalysisError.Default.code

            /**
             * This is null when the key is absent, which matches serialize leaving the key out for
             * a null description.
             */
            override val description: String? = json["description"]?.asString
        }
    }

    override fun serialize(
        src: WebAnalysis?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // A null src produces an empty object rather than JsonNull. Feeding that back to
        // deserialize would throw while reading url.
        val json = JsonObject()

        src?.let {
            json.addProperty("url", it.url)
            json.addProperty("width", it.width)
            json.addProperty("height", it.height)
            // settings is always written, even when it equals the default, because the property is
            // non-null.
            json.add("settings", gson.toJsonTree(it.settings, WebAnalysisSettings::class.java))

            // These key names must stay in step with JsonTiming. Renaming a key on only one side
            // makes reading throw on the missing key.
            it.timing?.let { timing ->
                val timingRequestJson = JsonObject()
                timingRequestJson.addProperty("connectStart", timing.connectStart.millis)
                timingRequestJson.addProperty("navigationStart", timing.navigationStart.millis)
                timingRequestJson.addProperty("loadEventEnd", timing.loadEventEnd.millis)
                timingRequestJson.addProperty("domLoading", timing.domLoading.millis)
                timingRequestJson.addProperty("secureConnectionStart", timing.secureConnectionStart.millis)
                timingRequestJson.addProperty("fetchStart", timing.fetchStart.millis)
                timingRequestJson.addProperty("domContentLoadedEventStart", timing.domContentLoadedEventStart.millis)
                timingRequestJson.addProperty("responseStart", timing.responseStart.millis)
                timingRequestJson.addProperty("responseEnd", timing.responseEnd.millis)
                timingRequestJson.addProperty("domInteractive", timing.domInteractive.millis)
                timingRequestJson.addProperty("domainLookupEnd", timing.domainLookupEnd.millis)
                timingRequestJson.addProperty("redirectStart", timing.redirectStart.millis)
                timingRequestJson.addProperty("requestStart", timing.requestStart.millis)
                timingRequestJson.addProperty("unloadEventEnd", timing.unloadEventEnd.millis)
                timingRequestJson.addProperty("unloadEventStart", timing.unloadEventStart.millis)
                timingRequestJson.addProperty("domComplete", timing.domComplete.millis)
                timingRequestJson.addProperty("domainLookupStart", timing.domainLookupStart.millis)
                timingRequestJson.addProperty("loadEventStart", timing.loadEventStart.millis)
                timingRequestJson.addProperty("domContentLoadedEventEnd", timing.domContentLoadedEventEnd.millis)
                timingRequestJson.addProperty("redirectEnd", timing.redirectEnd.millis)
                timingRequestJson.addProperty("connectEnd", timing.connectEnd.millis)

                json.add("timing", timingRequestJson)
            }

            // All ten durations are written, zeros included, so a round trip keeps every value.
            it.timingDelta?.let { timingDelta ->
                val timingDeltaJson = JsonObject()
                timingDeltaJson.addProperty("redirect", timingDelta.redirect)
                timingDeltaJson.addProperty("appCache", timingDelta.appCache)
                timingDeltaJson.addProperty("dns", timingDelta.dns)
                timingDeltaJson.addProperty("tcp", timingDelta.tcp)
                timingDeltaJson.addProperty("request", timingDelta.request)
                timingDeltaJson.addProperty("response", timingDelta.response)
                timingDeltaJson.addProperty("unload", timingDelta.unload)
                timingDeltaJson.addProperty("processing", timingDelta.processing)
                timingDeltaJson.addProperty("domContentLoaded", timingDelta.domContentLoaded)
                timingDeltaJson.addProperty("load", timingDelta.load)

                json.add("timingDelta", timingDeltaJson)
            }

            // The error object is built inside apply and attached to the outer json from within
            // that block. description is added only when it is non-null.
            it.error?.let { error ->
                JsonObject().apply {
                    addProperty("code", error.code.code)
                    error.description?.let { description ->
                        addProperty("description", description)
                    }
                    json.add("error", this)
                }
            }
        }

        return json
    }


}
