package de.pellatec.truth

import com.google.gson.Gson
import com.google.gson.JsonObject

internal object JsonMapper {
    private val gson = Gson()

    fun toJson(event: TrackedEvent): JsonObject = gson.toJsonTree(event).asJsonObject
}

internal fun toJson(event: TrackedEvent) = JsonMapper.toJson(event)

/**
 * Reads settings JSON by field name; absent or null fields take [TimingSettings]' defaults.
 */
internal fun String.parseSyncConfig(): TimingSettings? {
    val json = JsonUtils.parseJsonObject(this) ?: return null
    fun field(name: String) = JsonUtils.getJsonElement(json, name)
    return TimingSettings(
        field("intervalSettingA")?.asLong,
        field("intervalSettingB")?.asLong,
        field("intervalSettingC")?.asLong,
        field("intervalSettingD")?.asLong,
        field("intervalSettingE")?.asLong,
        field("intervalSettingF")?.asLong,
        field("intervalSettingG")?.asLong,
        field("retryCount")?.asInt,
        field("distanceThreshold")?.asFloat,
        field("timeoutMillis")?.asLong,
        field("maxAgeMillis")?.asLong,
        field("enabled")?.asBoolean,
        field("expiryMillis")?.asLong
    )
}
