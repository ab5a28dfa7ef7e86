/*
 * Converts a speed test configuration to and from Gson JSON trees as "download", "upload" and
 * "ping" sub-objects plus three boolean flags. Each sub-object goes through its own Gson instance,
 * whose hierarchy adapter holds the matching default settings, so keys missing on read fall back
 * to those defaults. The stream and ping adapters first write or read four connection fields
 * through a connection serializer, then add their own keys to the same flat JSON object.
 * Deserialized objects read every value once in their constructors and keep it in fields.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.ConnectionSettings
import com.zalrobex.weplansdk.DownloadSettings
import com.zalrobex.weplansdk.PingConfig
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.StreamTestSettings
import com.zalrobex.weplansdk.UploadConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class SpeedTestConfigSerializer: ItemSerializer<SpeedTestConfig> {

    companion object {

        /**
         * Registered as a type hierarchy adapter, so any StreamTestSettings implementation,
         * including the wrapper classes below, goes through the stream serializer built on the
         * download defaults.
         */
        private val serializerDownloader: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(StreamTestSettings::class.java, SpeedtestStreamSettingsSerializer(SpeedTestConfig.SpeedTestDefaults.downloadSettings))
            .create()

        /**
         * Same adapter type as the download one but built on the upload defaults, so missing
         * upload fields fall back to upload values instead of download values.
         */
        private val serializerUpload: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(StreamTestSettings::class.java, SpeedtestStreamSettingsSerializer(SpeedTestConfig.SpeedTestDefaults.uploadSettings))
            .create()

        /**
         * These three instances are created once in the companion and shared by serialize and by
         * DeserializedSpeedTestConfig.
         */
        private val pingGson: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(PingConfig::class.java, PingSettingsSerializer(SpeedTestConfig.SpeedTestDefaults.pingSettings))
            .create()

    }

    override fun serialize(
        src: SpeedTestConfig?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement? {

        // Null input gives null instead of an empty object. The declared types are passed
        // explicitly so the registered hierarchy adapter is chosen whatever the runtime class of
        // each settings object is.
        return if (src == null) null else JsonObject().apply {
            add("download", serializerDownloader.toJsonTree(src.downloadSettings, StreamTestSettings::class.java))
            add("upload", serializerUpload.toJsonTree(src.uploadSettings, StreamTestSettings::class.java))
            add("ping", pingGson.toJsonTree(src.pingSettings, PingConfig::class.java))

            // Flags are written from the method results, so any SpeedTestConfig implementation
            // serializes the same way.
            addProperty("doDownload", src.doDownloadTest())
            addProperty("doUpload", src.doUploadTest())
            addProperty("doPing", src.doPingTest())
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SpeedTestConfig? {

        // asJsonObject throws if the element is not a JSON object, for example an array.
        return if (json == null) null else DeserializedSpeedTestConfig(json.asJsonObject)
    }

    /**
     * Speed test config read from a json object; missing fields take the default values.
     */
    class DeserializedSpeedTestConfig(json: JsonObject): SpeedTestConfig {

        /**
         * Only an absent "download" key takes DownloadSettingsDefaults; a present object is read
         * by the stream adapter and wrapped so it also satisfies DownloadSettings.
         */
        override val downloadSettings: DownloadSettings = json.get("download")?.asJsonObject?.let {
            serializerDownloader.fromJson(it, StreamTestSettings::class.java).let(::DownloadSettingsWrapper)
        } ?: DownloadSettings.DownloadSettingsDefaults

        /**
         * Uses the upload-default adapter, so per-field fallbacks inside "upload" come from the
         * upload settings.
         */
        override val uploadSettings: UploadConfig = json.get("upload")?.asJsonObject?.let {
            serializerUpload.fromJson(it, StreamTestSettings::class.java).let(::UploadSettingsWrapper)
        } ?: UploadConfig.UploadConfigDefaults

        /**
         * The ping adapter already returns a PingConfig, so no wrapper is needed.
         */
        override val pingSettings: PingConfig = json.get("ping")?.asJsonObject?.let {
            pingGson.fromJson(it, PingConfig::class.java)
        } ?: PingConfig.PingConfigDefaults


        /**
         * Each flag falls back to the matching SpeedTestDefaults method when its key is absent;
         * e.g. {"doPing": false} gives doPing false and takes doDownload and doUpload from the
         * defaults.
         */
        private val doDownload: Boolean = json.get("doDownload")?.asBoolean ?: SpeedTestConfig.SpeedTestDefaults.doDownloadTest()
        private val doUpload: Boolean = json.get("doUpload")?.asBoolean ?: SpeedTestConfig.SpeedTestDefaults.doUploadTest()
        private val doPing: Boolean = json.get("doPing")?.asBoolean ?: SpeedTestConfig.SpeedTestDefaults.doPingTest()

        override fun doDownloadTest(): Boolean = doDownload

        override fun doPingTest(): Boolean = doPing

        override fun doUploadTest(): Boolean = doUpload

    }

    /**
     * Kotlin delegation forwards every StreamTestSettings member to settings, letting a
     * deserialized stream object be returned where DownloadSettings is expected.
     */
    class DownloadSettingsWrapper(settings: StreamTestSettings): StreamTestSettings by settings, DownloadSettings

    /**
     * Upload counterpart of the download wrapper, adding the UploadConfig type to delegated stream
     * settings.
     */
    class UploadSettingsWrapper(settings: StreamTestSettings): StreamTestSettings by settings, UploadConfig

    /**
     * Speedtest Stream Test Settings Serializer
     */
    class SpeedtestStreamSettingsSerializer(private val default: StreamTestSettings):
        ItemSerializer<StreamTestSettings> {

        /**
         * Built on this serializer's own defaults, so connection fields missing from JSON fall
         * back to default.connectionSettings.
         */
        private val connectionSerializer = SpeedtestConnectionSettingsSerialized(default.connectionSettings)

        override fun serialize(
            src: StreamTestSettings?,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement? {
            // Connection and stream fields share one flat object, e.g.
            // {"connectTimeout":..,"soTimeout":..,"recvBuffer":..,"sendBuffer":..,"ckSize":..,...};
            // the cast holds because the connection serializer builds a JsonObject for non-null
            // input.
            return if (src == null) null else connectionSerializer.serialize(src.connectionSettings, typeOfSrc, context)?.let {
                (it as JsonObject).apply {
                    addProperty("ckSize", src.ckSize)
                    addProperty("parallelStreams", src.parallelStreams)
                    addProperty("streamDelay", src.streamDelay)
                    addProperty("graceTime", src.graceTime)
                    addProperty("maxTimeSeconds", src.maxTimeSeconds)
                    addProperty("samplingMillis", src.samplingMillis)
                    addProperty("timeAuto", src.timeAuto)
                }
            }
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): StreamTestSettings? {
            // The cast throws ClassCastException for non-object input. The whole flat object goes
            // to the connection serializer, which reads only its four keys and ignores the stream
            // keys.
            return if (json == null) null else {
                DeserializedStreamSettings(
                    json as JsonObject,
                    default,
                    connectionSerializer.deserialize(json, typeOfT, context) ?: default.connectionSettings
                )
            }
        }

        class DeserializedStreamSettings(
            json: JsonObject,
            default: StreamTestSettings,
            override val connectionSettings: ConnectionSettings
        ): StreamTestSettings {

            /**
             * Each field falls back on its own; e.g. {"ckSize": 25} keeps ckSize 25 and takes the
             * other six values from default.
             */
            override val ckSize: Int = json.get("ckSize")?.asInt ?: default.ckSize
            override val parallelStreams: Int = json.get("parallelStreams")?.asInt ?: default.parallelStreams
            override val streamDelay: Long = json.get("streamDelay")?.asLong ?: default.streamDelay
            override val graceTime: Double = json.get("graceTime")?.asDouble ?: default.graceTime
            override val maxTimeSeconds: Int = json.get("maxTimeSeconds")?.asInt ?: default.maxTimeSeconds
            override val samplingMillis: Long = json.get("samplingMillis")?.asLong ?: default.samplingMillis
            override val timeAuto: Boolean = json.get("timeAuto")?.asBoolean ?: default.timeAuto

        }

    }

    /**
     * Speedtest Ping Settings Serializer
     */
    class PingSettingsSerializer(private val default: PingConfig): ItemSerializer<PingConfig> {

        /**
         * Uses the ping defaults' connection settings as fallback for the four connection keys.
         */
        private val connectionSerializer = SpeedtestConnectionSettingsSerialized(default.connectionSettings)

        override fun serialize(src: PingConfig?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? {
            // countPing is stored under the key "count", the same key the reader uses, next to the
            // connection fields.
            return if (src == null) null else connectionSerializer.serialize(src.connectionSettings, typeOfSrc, context)?.let {
                (it as JsonObject).apply {
                    addProperty("count", src.countPing)
                }
            }
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): PingConfig? {
            // Like the stream serializer, the flat object is read twice: once for connection keys,
            // once for "count".
            return if (json == null) null else {
                DeserializedPingSettings(
                    json as JsonObject,
                    connectionSerializer.deserialize(json, typeOfT, context)  ?: default.connectionSettings
                )
            }
        }

        class DeserializedPingSettings(
            json: JsonObject,
            override val connectionSettings: ConnectionSettings
        ): PingConfig {

            /**
             * The count fallback comes from PingConfigDefaults, not from the default passed to
             * this serializer, while connection fields use that passed default.
             */
            private val count: Int = json.get("count")?.asInt ?: PingConfig.PingConfigDefaults.countPing

            override val countPing: Int
                get() = count

        }

    }

    /**
     * Connection Settings
     */
    class SpeedtestConnectionSettingsSerialized(private val default: ConnectionSettings): ItemSerializer<ConnectionSettings> {

        /**
         * Private extension property so the four fields are written the same way for any
         * ConnectionSettings implementation.
         */
        private val ConnectionSettings.asJson
            get() = JsonObject().apply {
                addProperty("connectTimeout", connectTimeout)
                addProperty("soTimeout", soTimeout)
                addProperty("recvBuffer", recvBuffer)
                addProperty("sendBuffer", sendBuffer)
            }

        override fun serialize(
            src: ConnectionSettings?,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement? {
            return src?.asJson
        }

        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ConnectionSettings? {
            return if (json == null) null else {
                DeserializedConnectionSettings(json as JsonObject, default)
            }
        }

        class DeserializedConnectionSettings(
            json: JsonObject,
            default: ConnectionSettings
        ): ConnectionSettings {

            /**
             * Per-field fallback: e.g. {"soTimeout": 5000} keeps 5000 and takes the other three
             * from default; extra keys such as "ckSize" in a shared flat object are ignored.
             */
            override val connectTimeout: Int = json.get("connectTimeout")?.asInt ?: default.connectTimeout
            override val soTimeout: Int = json.get("soTimeout")?.asInt ?: default.soTimeout
            override val recvBuffer: Int = json.get("recvBuffer")?.asInt ?: default.recvBuffer
            override val sendBuffer: Int = json.get("sendBuffer")?.asInt ?: default.sendBuffer

        }
    }
}
