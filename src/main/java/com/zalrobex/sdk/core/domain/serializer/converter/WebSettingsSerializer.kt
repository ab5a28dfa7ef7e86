/*
 * Converts WebSettings to and from JSON, nesting urlList, banTimeMinutes and syncTimingInfo under
 * a base object and writing the five network profiles as top-level objects. Both directions use a
 * lazily built Gson from the companion object, in which ProfileSettingsSerializer handles every
 * ProfileSettings implementation. Settings reads all fields once at construction. It falls back to
 * WebSettings.default for base values and to ProfileSettings.default for each profile whose key is
 * absent.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ProfileSettings
import com.zalrobex.weplansdk.WebSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class WebSettingsSerializer: ItemSerializer<WebSettings> {

    companion object {
        /**
         * Built on first use, then shared by serialize and every Settings instance.
         */
        private val gson: Gson by lazy {
            GsonBuilder()
                .registerTypeHierarchyAdapter(ProfileSettings::class.java, ProfileSettingsSerializer())
                .create()
        }
        private val stringListType = object : TypeToken<List<String>>() {}.type
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): WebSettings? {
        return json?.let { Settings(it as JsonObject) }
    }

    override fun serialize(src: WebSettings?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {

        // Unlike the other converters, a null source still produces an object, just an empty one
        // with no base or profile keys.
        return JsonObject().apply {
            src?.let {
                add("base", JsonObject().apply {
                    add("urlList", gson.toJsonTree(it.urlList, stringListType))
                    addProperty("banTimeMinutes", it.banTimeMinutes)
                    addProperty("syncTimingInfo", it.syncTimingInfo)
                })

                add("profile2g", gson.toJsonTree(it.profile2g, ProfileSettings::class.java))
                add("profile3g", gson.toJsonTree(it.profile3g, ProfileSettings::class.java))
                add("profile4g", gson.toJsonTree(it.profile4g, ProfileSettings::class.java))
                add("profile5g", gson.toJsonTree(it.profile5g, ProfileSettings::class.java))
                add("profileWifi", gson.toJsonTree(it.profileWifi, ProfileSettings::class.java))
            }
        }
    }

    class Settings(json: JsonObject): WebSettings {

        /**
         * When base is absent, all three base fields take their defaults; a base that is present
         * but not an object makes asJsonObject throw.
         */
        private val base: JsonObject? = json["base"]?.asJsonObject

        /**
         * The array is decoded through stringListType; only a missing array selects the default
         * list, while an empty array gives an empty list.
         */
        override val urlList: List<String> =
            base?.getAsJsonArray("urlList")
                ?.let { gson.fromJson<List<String>>(it, stringListType) } ?: WebSettings.default.urlList
        override val banTimeMinutes: Int =
            base?.get("banTimeMinutes")?.asInt ?: WebSettings.default.banTimeMinutes
        override val syncTimingInfo: Boolean =
            base?.get("syncTimingInfo")?.asBoolean ?: WebSettings.default.syncTimingInfo

        /**
         * Each profile is decoded on its own, so JSON holding only profileWifi yields that profile
         * plus four default ones.
         */
        override val profile2g: ProfileSettings =
            json["profile2g"]?.asJsonObject?.let { gson.fromJson(it, ProfileSettings::class.java) } ?: ProfileSettings.default
        override val profile3g: ProfileSettings =
            json["profile3g"]?.asJsonObject?.let { gson.fromJson(it, ProfileSettings::class.java) } ?: ProfileSettings.default
        override val profile4g: ProfileSettings =
            json["profile4g"]?.asJsonObject?.let { gson.fromJson(it, ProfileSettings::class.java) } ?: ProfileSettings.default
        override val profile5g: ProfileSettings =
            json["profile5g"]?.asJsonObject?.let { gson.fromJson(it, ProfileSettings::class.java) } ?: ProfileSettings.default
        override val profileWifi: ProfileSettings =
            json["profileWifi"]?.asJsonObject?.let { gson.fromJson(it, ProfileSettings::class.java) } ?: ProfileSettings.default
    }
}
