/*
 * Converts profile throughput settings to and from a JSON object with a "base" entry and one entry
 * per network profile: 2G, 3G, 4G, 5G and Wi-Fi. The outer serializer passes each nested object to
 * a shared Gson instance from GsonInitializer.createGson(). The nested
 * ThroughputSettingsSerializer and BaseThroughputSettingsSerializer turn those nested types into
 * flat JSON fields. Reading builds read-only views that resolve every value when they are
 * constructed. Any missing key takes the matching Default value, so a partial document still gives
 * a complete settings object.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.BaseThroughputSettings
import com.zalrobex.weplansdk.ProfileThroughputSettings
import com.zalrobex.weplansdk.ThroughputSettings
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

internal class ProfileThroughputSettingsSerializer: ItemSerializer<ProfileThroughputSettings> {

    /**
     * Returns null when src is null. Otherwise it writes the six nested objects under fixed keys
     * that JsonProfileThroughputSettings reads back, so renaming a key here needs the same change
     * there.
     */
    override fun serialize(
        src: ProfileThroughputSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        return src?.run {

            JsonObject().apply {

                // Gson chooses its handling from the declared interface class passed here, not
                // from the runtime class of the value.
                add("base", gson.toJsonTree(base, BaseThroughputSettings::class.java))
                add("profile2G", gson.toJsonTree(profile2G, ThroughputSettings::class.java))
                add("profile3G", gson.toJsonTree(profile3G, ThroughputSettings::class.java))
                add("profile4G", gson.toJsonTree(profile4G, ThroughputSettings::class.java))
                add("profile5G", gson.toJsonTree(profile5G, ThroughputSettings::class.java))
                add("profileWifi", gson.toJsonTree(profileWifi, ThroughputSettings::class.java))
            }
        }

    }


    /**
     * A null input returns null. Any other input must be a JSON object, because a different
     * element fails the cast with a ClassCastException.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ProfileThroughputSettings? {

        return json?.run {
            JsonProfileThroughputSettings(this as JsonObject)
        }
    }

    /**
     * All six properties are resolved once, at construction. Only a key that is absent, where get
     * returns null, falls back to a default; a key that is present must hold an object for
     * asJsonObject to succeed. For example, {"profile4G":{...}} gives the parsed 4G profile and
     * defaults for the other five.
     */
    class JsonProfileThroughputSettings(json: JsonObject):
        ProfileThroughputSettings {

        /**
         * The base default comes from BaseThroughputSettings.Default, while the profiles below
         * take their defaults from ProfileThroughputSettings.Default.
         */
        override val base: BaseThroughputSettings = json.get("base")?.run {

            gson.fromJson(asJsonObject, BaseThroughputSettings::class.java)
        }?: BaseThroughputSettings.Default

        override val profile2G: ThroughputSettings = json.get("profile2G")?.run {

            gson.fromJson(asJsonObject, ThroughputSettings::class.java)
        }?: ProfileThroughputSettings.Default.profile2G

        override val profile3G: ThroughputSettings = json.get("profile3G")?.run {

            gson.fromJson(asJsonObject, ThroughputSettings::class.java)
        }?: ProfileThroughputSettings.Default.profile3G

        override val profile4G: ThroughputSettings = json.get("profile4G")?.run {

            gson.fromJson(asJsonObject, ThroughputSettings::class.java)
        }?: ProfileThroughputSettings.Default.profile4G

        override val profile5G: ThroughputSettings = json.get("profile5G")?.run {

            gson.fromJson(asJsonObject, ThroughputSettings::class.java)
        }?: ProfileThroughputSettings.Default.profile5G

        override val profileWifi: ThroughputSettings = json.get("profileWifi")?.run {

            gson.fromJson(asJsonObject, ThroughputSettings::class.java)
        }?: ProfileThroughputSettings.Default.profileWifi

    }

    /**
     * Writes six flat fields whose JSON keys differ from the property names. For example,
     * maxInvalidEventsPerSession is stored as "emptySnapshotsSessionEndCount" and
     * minTotaDownloadBytes as "minSessionBytesDownload". JsonThroughputSettings must read the same
     * keys back.
     */
    class ThroughputSettingsSerializer: ItemSerializer<ThroughputSettings> {

        override fun serialize(
            src: ThroughputSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {

            return src?.run {

                JsonObject().apply {
                    addProperty("thresholdDownload", thresholdDownloadBytes)
                    addProperty("thresholdUpload", thresholdUploadBytes)
                    addProperty("maxSnapshots", maxSnapshotsPerSession)
                    addProperty("emptySnapshotsSessionEndCount", maxInvalidEventsPerSession)
                    addProperty("minSessionBytesDownload", minTotaDownloadBytes)
                    addProperty("minSessionBytesUpload", minTotaUploadBytes)
                }
            }
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): ThroughputSettings? {

            return json?.run {
                JsonThroughputSettings(this as JsonObject)
            }
        }

        /**
         * Each key is read once with asLong or asInt into a private field, which the overridden
         * getters return. A missing key falls back to ThroughputSettings.Default, so
         * {"maxSnapshots":5} gives 5 snapshots per session and defaults for everything else.
         */
        class JsonThroughputSettings(json: JsonObject): ThroughputSettings {

            private val thresholdDownload: Long = json.get("thresholdDownload")?.asLong
                ?: ThroughputSettings.Default.thresholdDownloadBytes

            private val thresholdUpload: Long = json.get("thresholdUpload")?.asLong
                ?: ThroughputSettings.Default.thresholdUploadBytes

            private val maxSnapshots: Int = json.get("maxSnapshots")?.asInt
                ?: ThroughputSettings.Default.maxSnapshotsPerSession

            private val emptySnapshotsSessionEndCount: Int = json.get("emptySnapshotsSessionEndCount")?.asInt
                ?: ThroughputSettings.Default.maxInvalidEventsPerSession

            private val minSessionBytesDownload: Long = json.get("minSessionBytesDownload")?.asLong
                ?: ThroughputSettings.Default.minTotaDownloadBytes

            private val minSessionBytesUpload: Long = json.get("minSessionBytesUpload")?.asLong
                ?: ThroughputSettings.Default.minTotaUploadBytes


            override val maxInvalidEventsPerSession: Int
                get() = emptySnapshotsSessionEndCount

            override val minTotaDownloadBytes: Long
                get() = minSessionBytesDownload

            override val thresholdDownloadBytes: Long
                get() = thresholdDownload

            override val thresholdUploadBytes: Long
                get() = thresholdUpload

            override val maxSnapshotsPerSession: Int
                get() = maxSnapshots

            override val minTotaUploadBytes: Long
                get() = minSessionBytesUpload


        }

        companion object
    }

    /**
     * Stores only the histogram flag, under "saveBytesHistogram". An object without that key reads
     * back as BaseThroughputSettings.Default.shouldSaveBytesHistogram().
     */
    class BaseThroughputSettingsSerializer: ItemSerializer<BaseThroughputSettings> {

        override fun serialize(
            src: BaseThroughputSettings?,
            typeOfSrc: Type?,
            context: JsonSerializationContext?
        ): JsonElement? {

            return src?.run {

                JsonObject().apply {
                    addProperty("saveBytesHistogram", shouldSaveBytesHistogram())
                }
            }
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): BaseThroughputSettings? {

            return json?.run {
                JsonBaseThroughputSettings(this as JsonObject)
            }

        }

        class JsonBaseThroughputSettings(json: JsonObject) : BaseThroughputSettings {

            private val saveBytesHistogram: Boolean = json.get("saveBytesHistogram")?.asBoolean
                ?: BaseThroughputSettings.Default.shouldSaveBytesHistogram()

            override fun shouldSaveBytesHistogram(): Boolean {
                return saveBytesHistogram
            }
        }

        companion object

    }

    /**
     * Created on first access and then shared by every serializer and view in this class. The
     * default Kotlin lazy mode is synchronized, so concurrent first uses still get one instance.
     */
    companion object {

        private val gsonLazy = lazy {
            GsonInitializer.createGson()
        }

        private val gson: Gson
            get() = gsonLazy.value

    }

}
