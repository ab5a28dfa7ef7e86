/*
 * Converts a location profile configuration to and from a flat JSON object whose properties hold
 * each ProfileStatus's value. serialize reads the twelve statuses from any ProfileConfig.
 * deserialize wraps the object in JsonProfileConfig, which parses every key once at construction,
 * so later reads never touch the JSON again. The four app and coverage keys fall back to the
 * config Defaults, while the eight activity keys have no fallback.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.LocationProfiles
import com.zalrobex.weplansdk.ProfileStatus
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class LocationProfileConfigSerializer: JsonSerializer<LocationProfiles.ProfileConfig>, JsonDeserializer<LocationProfiles.ProfileConfig> {

    override fun serialize(
        src: LocationProfiles.ProfileConfig?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // A null src yields an empty object rather than null, and that object has none of the
        // activity keys JsonProfileConfig needs to read it back.
        return JsonObject().apply {
            src?.also {
                // The appForeground status is written under "appForegroundStatus", the key
                // JsonProfileConfig reads it back from, not under a key matching the property
                // name.
                addProperty("appForegroundStatus", it.appForeground.value)
                addProperty("coverageOff", it.coverageOff.value)
                addProperty("coverageLimited", it.coverageLimited.value)
                addProperty("coverageNull", it.coverageNull.value)

                addProperty("onFoot", it.onFootProfile.value)
                addProperty("walking", it.walkingProfile.value)
                addProperty("running", it.runningProfile.value)
                addProperty("inVehicle", it.inVehicleProfile.value)
                addProperty("onBicycle", it.onBicycleProfile.value)
                addProperty("still", it.stillProfile.value)
                addProperty("tilting", it.tiltingProfile.value)
                addProperty("unknown", it.unknownProfile.value)
            }
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): LocationProfiles.ProfileConfig {
        // A null json or any element that is not a JSON object makes this cast throw.
        return JsonProfileConfig(json as JsonObject)
    }

    /**
     * Reads each status once when constructed, so the values stay fixed even if the JsonObject
     * changes later.
     */
    class JsonProfileConfig(json: JsonObject) : LocationProfiles.ProfileConfig {

        /**
         * A missing key falls back to the matching Defaults entry, and a present key goes through
         * ProfileStatus.fromString; the three coverage fields below follow the same rule.
         */
        private val appForegroundStatus: ProfileStatus =
            json["appForegroundStatus"]?.asString?.let { ProfileStatus.fromString(it) }
                ?: LocationProfiles.ProfileConfig.Defaults.appForeground

        override val appForeground: ProfileStatus
            get() = appForegroundStatus

        override val coverageOff: ProfileStatus = json["coverageOff"]?.asString?.let { ProfileStatus.fromString(it) } ?: LocationProfiles.ProfileConfig.Defaults.coverageOff

        override val coverageLimited: ProfileStatus = json["coverageLimited"]?.asString?.let { ProfileStatus.fromString(it) } ?: LocationProfiles.ProfileConfig.Defaults.coverageLimited

        override val coverageNull: ProfileStatus = json["coverageNull"]?.asString?.let { ProfileStatus.fromString(it) } ?: LocationProfiles.ProfileConfig.Defaults.coverageNull

        /**
         * The eight activity keys must be present: for a missing key, json["onFoot"] is null, so
         * asString fails and construction throws.
         */
        override val onFootProfile: ProfileStatus = ProfileStatus.fromString(json["onFoot"].asString)

        override val walkingProfile: ProfileStatus = ProfileStatus.fromString(json["walking"].asString)

        override val runningProfile: ProfileStatus = ProfileStatus.fromString(json["running"].asString)

        override val inVehicleProfile: ProfileStatus = ProfileStatus.fromString(json["inVehicle"].asString)

        override val onBicycleProfile: ProfileStatus = ProfileStatus.fromString(json["onBicycle"].asString)

        override val stillProfile: ProfileStatus = ProfileStatus.fromString(json["still"].asString)

        override val tiltingProfile: ProfileStatus = ProfileStatus.fromString(json["tilting"].asString)

        override val unknownProfile: ProfileStatus = ProfileStatus.fromString(json["unknown"].asString)
    }
}
