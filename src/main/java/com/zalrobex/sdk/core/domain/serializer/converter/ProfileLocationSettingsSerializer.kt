/*
 * Converts ProfileLocation.Settings, made of a config section and five location-settings levels,
 * to and from JSON. The outer serializer handles each section through a private Gson in which the
 * two nested serializers are registered as type hierarchy adapters, so every toJsonTree and
 * fromJson call on a section is routed to them. Reading works at two depths: a missing section
 * falls back to its whole default, and inside a present section each missing key falls back to the
 * matching field default. Level choices in the config are stored as string keys, location settings
 * as numbers.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.location.domain.model.WeplanLocationSettings
import com.zalrobex.weplansdk.LocationProfileLevel
import com.zalrobex.weplansdk.ProfileLocation
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class ProfileLocationSettingsSerializer : ItemSerializer<ProfileLocation.Settings> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ProfileLocation.Settings? {
        if (json == null) return null

        // The cast throws ClassCastException for arrays and primitives, including a JsonNull
        // element, which passes the null check above.
        return JsonProfileLocationSettings(json as JsonObject)
    }

    override fun serialize(
        src: ProfileLocation.Settings?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {
        if (src == null) return null

        val rootJson = JsonObject()

        // Passing Config::class.java makes Gson pick ProfileLocationConfigSerializer through the
        // hierarchy registration, whatever class implements src.config.
        rootJson.add("config", gson.toJsonTree(src.config, ProfileLocation.Config::class.java))
        rootJson.add("none", gson.toJsonTree(src.none, WeplanLocationSettings::class.java))
        rootJson.add("low", gson.toJsonTree(src.low, WeplanLocationSettings::class.java))
        rootJson.add("balanced", gson.toJsonTree(src.balanced, WeplanLocationSettings::class.java))
        rootJson.add("high", gson.toJsonTree(src.high, WeplanLocationSettings::class.java))
        rootJson.add("intense", gson.toJsonTree(src.intense, WeplanLocationSettings::class.java))

        return rootJson
    }

    /**
     * Each section is parsed once at construction and kept, so later changes to the source
     * JsonObject are not seen.
     */
    class JsonProfileLocationSettings(json: JsonObject) : ProfileLocation.Settings {

        /**
         * asJsonObject throws IllegalStateException when the value is present but not an object;
         * only a missing key reaches the default.
         */
        override val config: ProfileLocation.Config = json["config"]?.asJsonObject?.let {
            // This fromJson call goes to ProfileLocationConfigSerializer.deserialize, so a config
            // holding only some keys is completed from Config.Default field by field.
            gson.fromJson(it, ProfileLocation.Config::class.java)
        } ?: ProfileLocation.Config.Default

        override val none: WeplanLocationSettings = json["none"]?.asJsonObject?.let {
            gson.fromJson(it, WeplanLocationSettings::class.java)
        } ?: ProfileLocation.DefaultSettings.none

        override val low: WeplanLocationSettings = json["low"]?.asJsonObject?.let {
            gson.fromJson(it, WeplanLocationSettings::class.java)
        } ?: ProfileLocation.DefaultSettings.low

        override val balanced: WeplanLocationSettings = json["balanced"]?.asJsonObject?.let {
            gson.fromJson(it, WeplanLocationSettings::class.java)
        } ?: ProfileLocation.DefaultSettings.balanced

        override val high: WeplanLocationSettings = json["high"]?.asJsonObject?.let {
            gson.fromJson(it, WeplanLocationSettings::class.java)
        } ?: ProfileLocation.DefaultSettings.high

        override val intense: WeplanLocationSettings = json["intense"]?.asJsonObject?.let {
            gson.fromJson(it, WeplanLocationSettings::class.java)
        } ?: ProfileLocation.DefaultSettings.intense
    }

    /**
     * Stores each of the twelve conditions as the string key of its chosen LocationProfileLevel
     * and rebuilds them with LocationProfileLevel.fromKey.
     */
    class ProfileLocationConfigSerializer : ItemSerializer<ProfileLocation.Config> {

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ProfileLocation.Config? {
            if (json == null) return null

            return JsonProfileLocationConfig(json as JsonObject)
        }

        override fun serialize(
            src: ProfileLocation.Config?,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement? {
            if (src == null) return null

            val rootJson = JsonObject()

            // These key names must stay equal to those read in JsonProfileLocationConfig, or saved
            // values are silently replaced by defaults on reading.
            rootJson.addProperty("appForeground", src.appForeground.getKey())
            rootJson.addProperty("coverageOff", src.coverageOff.getKey())
            rootJson.addProperty("coverageLimited", src.coverageLimited.getKey())
            rootJson.addProperty("coverageNull", src.coverageNull.getKey())
            rootJson.addProperty("onFoot", src.onFoot.getKey())
            rootJson.addProperty("walking", src.walking.getKey())
            rootJson.addProperty("running", src.running.getKey())
            rootJson.addProperty("inVehicle", src.inVehicle.getKey())
            rootJson.addProperty("onBicycle", src.onBicycle.getKey())
            rootJson.addProperty("still", src.still.getKey())
            rootJson.addProperty("tilting", src.tilting.getKey())
            rootJson.addProperty("unknown", src.unknown.getKey())

            return rootJson
        }

        /**
         * Each condition is resolved on its own: for example, JSON holding only walking takes
         * walking from fromKey and the other eleven from Config.Default.
         */
        class JsonProfileLocationConfig(json: JsonObject) : ProfileLocation.Config {

            override val appForeground = json["appForeground"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.appForeground
            override val coverageOff = json["coverageOff"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.coverageOff
            override val coverageLimited = json["coverageLimited"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.coverageLimited
            override val coverageNull =  json["coverageNull"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.coverageNull
            override val onFoot = json["onFoot"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.onFoot
            override val walking = json["walking"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.walking
            override val running = json["running"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.running
            override val inVehicle = json["inVehicle"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.inVehicle
            override val onBicycle = json["onBicycle"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.onBicycle
            override val still = json["still"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.still
            override val tilting = json["tilting"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.tilting
            override val unknown = json["unknown"]?.asString?.let {
                LocationProfileLevel.fromKey(it)
            } ?: ProfileLocation.Config.Default.unknown
        }

        companion object
    }

    /**
     * Writes location settings as plain numbers under keys that differ from the property names,
     * such as interval for intervalInMillis and sdkMaxElapsedTime for maxElapsedTime.
     */
    class ProfileLocationSerializer : ItemSerializer<WeplanLocationSettings> {

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): WeplanLocationSettings? {
            if (json == null) return null
            // As in the outer serializer, a non-object element fails the cast.
            return JsonLocationSettings(json as JsonObject)
        }

        override fun serialize(
            src: WeplanLocationSettings?,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement? {
            if (src == null) return null

            val rootJson = JsonObject()

            // Priority is written as its numeric value and turned back into a LocationPriority by
            // LocationPriority.get on reading.
            rootJson.addProperty("priority", src.priority.value)
            // All durations are written in milliseconds as Longs, matching the asLong reads below.
            rootJson.addProperty("interval", src.intervalInMillis)
            rootJson.addProperty("minInterval", src.minIntervalInMillis)
            rootJson.addProperty("maxInterval", src.maxIntervalInMillis)
            rootJson.addProperty("expirationDuration", src.expirationDurationInMillis)
            rootJson.addProperty("maxEvents", src.maxEvents)
            rootJson.addProperty("sdkMaxElapsedTime", src.maxElapsedTime)

            return rootJson
        }

        /**
         * All seven fields are fixed at construction; a key that is present with a non-numeric
         * value makes the accessor throw instead of using the default.
         */
        class JsonLocationSettings(json: JsonObject) : WeplanLocationSettings {

            /**
             * The stored int is mapped back with LocationPriority.get; a missing priority key uses
             * Default.priority.
             */
            override val priority: WeplanLocationSettings.LocationPriority = json["priority"]?.asInt?.let {
                WeplanLocationSettings.LocationPriority.get(it)
            } ?: WeplanLocationSettings.Default.priority

            override val intervalInMillis: Long = json["interval"]?.asLong
                ?: WeplanLocationSettings.Default.intervalInMillis

            override val minIntervalInMillis: Long = json["minInterval"]?.asLong
                ?: WeplanLocationSettings.Default.minIntervalInMillis

            override val maxIntervalInMillis: Long = json["maxInterval"]?.asLong
                ?: WeplanLocationSettings.Default.maxIntervalInMillis

            override val expirationDurationInMillis: Long = json["expirationDuration"]?.asLong
                ?: WeplanLocationSettings.Default.expirationDurationInMillis

            override val maxEvents: Int = json["maxEvents"]?.asInt
                ?: WeplanLocationSettings.Default.maxEvents

            /**
             * Reads sdkMaxElapsedTime, the key the serializer writes, not the property name.
             */
            override val maxElapsedTime: Long = json["sdkMaxElapsedTime"]?.asLong
                ?: WeplanLocationSettings.Default.maxElapsedTime
        }

        companion object
    }

    companion object {
        /**
         * Built eagerly when the companion is first used; the outer Settings serializer itself is
         * not registered, so this Gson only handles the Config and location-settings sections.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(ProfileLocation.Config::class.java, ProfileLocationConfigSerializer())
            .registerTypeHierarchyAdapter(WeplanLocationSettings::class.java, ProfileLocationSerializer())
            .create()
    }
}
