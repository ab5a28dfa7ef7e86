/*
 * Converts market-share settings to and from Gson JSON under four keys: installTypes and appStates
 * as arrays of the enums' int values, maxDays as an int and sendAppName as a boolean.
 * Serialization maps each enum through getValue and lets a shared plain Gson build the arrays.
 * Deserialization hands the object to MarketShareSettings, which parses every key at construction
 * and turns each array element back into an enum with fromValue. Null input yields null in both
 * directions.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.App
import com.zalrobex.weplansdk.AppState
import com.zalrobex.weplansdk.MarketShareConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

internal class MarketShareSettingsSerializer: ItemSerializer<MarketShareConfig> {
    companion object {
        /**
         * The Gson instance and the Int type token are built once, on first use, and shared by
         * every instance, including the nested parser.
         */
        private val gsonLazy by lazy { GsonBuilder().create() }
        private val typeLazy by lazy {
            object : TypeToken<Int>() {}.type
        }

        private val gson get() = gsonLazy
        private val type get() = typeLazy
    }

    class MarketShareSettings(json: JsonObject): MarketShareConfig {

        companion object {
            /**
             * The key must be present and hold an array. Each element is read as an Int, then
             * mapped through fromValue, so a two-element array gives two install types in the same
             * order.
             */
            private fun parseInstallTypes(json: JsonObject) =
                json.get("installTypes")
                    .asJsonArray
                    .map {
                        gson.fromJson<Int>(it, type)
                    }
                    .map {
                        App.InstallType.fromValue(it)
                    }

            private fun parseAppStates(json: JsonObject) =
                json.get("appStates")
                    .asJsonArray
                    .map {
                        gson.fromJson<Int>(it, type)
                    }
                    .map {
                        AppState.fromValue(it)
                    }

        }

        /**
         * All four keys are parsed in the constructor, so a missing or mistyped key fails during
         * deserialize rather than later.
         */
        private val maxDays: Int = json.get("maxDays").asInt
        private val installTypes = parseInstallTypes(json)
        private val appStates = parseAppStates(json)
        private val sendAppName = json.get("sendAppName").asBoolean

        override fun getAppStates(): List<AppState> = appStates

        override fun getSendAppName(): Boolean = sendAppName

        override fun getMaxDays(): Int = maxDays

        override fun getInstallTypes(): List<App.InstallType> = installTypes

    }

    override fun serialize(src: MarketShareConfig?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        if (src == null) {
            return null
        }

        val json = JsonObject()

        // Enums are stored by getValue so that fromValue on the read side can rebuild them.
        json.add(
            "installTypes",
            gson.toJsonTree(
                src.getInstallTypes().map { it.getValue() }
            )
        )
        json.add(
            "appStates",
            gson.toJsonTree(
                src.getAppStates().map { it.getValue() }
            )
        )
        json.addProperty("maxDays", src.getMaxDays())
        json.addProperty("sendAppName", src.getSendAppName())


        return json
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): MarketShareConfig? {
        if (json == null) {
            return null
        }

        return MarketShareSettings(json as JsonObject)
    }


}
