/*
 * Converts device snapshots to and from JSON. Serialization writes the scalar fields directly and
 * the nested memory, storage, battery, cpu and idle objects through a Gson instance that is built
 * once, on first use, and shared. Deserialization does not parse up front: it wraps the JsonObject
 * in JsonDeviceSnapshot, which reads each property from the JSON the first time it is accessed.
 * Orientation and data saver mode are stored as int values and mapped back through their get
 * lookups.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.zalrobex.weplansdk.BatteryInfo
import com.zalrobex.weplansdk.CpuInfo
import com.zalrobex.weplansdk.DataSaverMode
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.IdleInfo
import com.zalrobex.weplansdk.MemoryInfo
import com.zalrobex.weplansdk.Orientation
import com.zalrobex.weplansdk.PowerSaverMode
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.StorageInfo
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import java.lang.reflect.Type

class DeviceSnapshotSerializer : ItemSerializer<DeviceSnapshot> {

    override fun serialize(src: DeviceSnapshot?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        // A null snapshot gives a null element, not an empty object; the timestamp is written as
        // its millis value, so deserialize rebuilds it with WeplanDate(millis).
        return if (src == null) null else JsonObject().apply {
            addProperty("timestamp", src.timestamp.millis)
            addProperty("deviceUpMillis", src.deviceUpMillis)
            add("memory", holder.gson.toJsonTree(src.memory, MemoryInfo::class.java))
            add("storage", holder.gson.toJsonTree(src.storage, StorageInfo::class.java))
            add("battery", holder.gson.toJsonTree(src.batteryInfo, BatteryInfo::class.java))
            add("cpu", holder.gson.toJsonTree(src.cpu, CpuInfo::class.java))
            add("idle", holder.gson.toJsonTree(src.idle, IdleInfo::class.java))
            addProperty("powerSaverMode", src.powerSaverMode)
            addProperty("hostAppActive", src.hostAppActive)
            addProperty("screenOn", src.screenOn)
            addProperty("orientation", src.orientation.value)
            addProperty("dataSaver", src.dataSaver.value)
        }
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): DeviceSnapshot? {
        // The element must be a JsonObject, or the cast throws ClassCastException; no field is
        // read at this point.
        return if (json == null) null else JsonDeviceSnapshot(json as JsonObject)
    }

    /**
     * Every property uses lazy, so each JSON field is parsed once on first access and then cached;
     * later changes to the wrapped JsonObject are not seen after that.
     */
    class JsonDeviceSnapshot(
        private val json: JsonObject
    ) : DeviceSnapshot {

        /**
         * A missing timestamp becomes WeplanDate(0) rather than failing.
         */
        override val timestamp: WeplanDate by lazy { WeplanDate(json["timestamp"]?.asLong ?: 0L) }

        override val deviceUpMillis: Long by lazy { json["deviceUpMillis"]?.asLong ?: 0L }

        override val memory: MemoryInfo by lazy {
            holder.gson.fromJson(json.getAsJsonObject("memory"), MemoryInfo::class.java)
        }
        override val storage: StorageInfo by lazy {
            holder.gson.fromJson(json.getAsJsonObject("storage"), StorageInfo::class.java)
        }

        override val cpu: CpuInfo by lazy {
            holder.gson.fromJson(json.getAsJsonObject("cpu"), CpuInfo::class.java)
        }

        override val batteryInfo: BatteryInfo by lazy {
            holder.gson.fromJson(json.getAsJsonObject("battery"), BatteryInfo::class.java)
        }

        override val idle: IdleInfo by lazy {
            holder.gson.fromJson(json.getAsJsonObject("idle"), IdleInfo::class.java)
        }

        /**
         * An absent key falls back to the boolean form of the Unknown mode, not to a plain false.
         */
        override val powerSaverMode: Boolean by lazy {
            json["powerSaverMode"]?.asBoolean ?: PowerSaverMode.Unknown.asBoolean()
        }

        override val screenOn: Boolean by lazy {
            json["screenOn"]?.asBoolean ?: ScreenState.UNKNOWN.asBoolean()
        }

        override val orientation: Orientation by lazy {
            // The stored int is passed to Orientation.get, and an absent key gives Unknown; this
            // mirrors the value written by serialize.
            json["orientation"]?.asInt?.let { Orientation.get(it) } ?: Orientation.Unknown
        }
        override val dataSaver: DataSaverMode by lazy {
            json["dataSaver"]?.asInt?.let { DataSaverMode.get(it) } ?: DataSaverMode.Unknown
        }
        /**
         * Unlike the other flags, a missing value here is simply false.
         */
        override val hostAppActive: Boolean by lazy { json["hostAppActive"]?.asBoolean ?: false }
    }

    // Builds the Gson instance used for the nested device info objects
    internal class GsonProvider : () -> Gson {
        companion object {
            val instance = GsonProvider()
        }

        /**
         * Registers the five nested info classes with GsonFactory; through gsonLazy this runs at
         * most once per process.
         */
        override fun invoke(): Gson {
            val typeAdapterList = listOf(
                CpuInfo::class.java,
                MemoryInfo::class.java,
                StorageInfo::class.java,
                BatteryInfo::class.java,
                IdleInfo::class.java
            )
            return GsonFactory.create(typeAdapterList)
        }
    }

    /**
     * Gives the serializer and every JsonDeviceSnapshot the same Gson, so its construction waits
     * until the first serialize call or property read.
     */
    class GsonHolder internal constructor() {
        val gson: Gson
            get() = gsonLazy.value
    }

    companion object {
        private val holder = GsonHolder()

        /**
         * Kotlin's default lazy is synchronized, so concurrent first uses still build only one
         * Gson.
         */
        @Deprecated("")
        private val gsonLazy = lazy(GsonProvider.instance)
    }

}
