/*
 * Converts EventualDatableKpi objects to and from Gson JSON trees. serialize starts from the
 * JsonObject that DatableKpiSerializer produces. It then adds the sampling context under keys set
 * per instance: trigger, cells, location, wifi, connection and status codes, and the optional
 * snapshots. Three flags can drop cells, location or screen status so that wrapping serializers
 * can write their own versions. deserialize builds an object that decodes each part back using the
 * same instance keys, so the reader and the writer must be built with matching keys. Nested
 * objects go through one Gson held in the companion and shared by every instance.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.sdk.core.domain.controller.data.cell.model.Cell
import com.zalrobex.sdk.core.domain.controller.data.location.LocationReadable
import com.zalrobex.weplansdk.CellIdentity as CellIdentity2
import com.zalrobex.weplansdk.CallStatus
import com.zalrobex.weplansdk.CellEnvironment
import com.zalrobex.weplansdk.CellMetadata
import com.zalrobex.weplansdk.ConnectionType
import com.zalrobex.weplansdk.DataConnectivityInfo
import com.zalrobex.weplansdk.DeviceSnapshot
import com.zalrobex.weplansdk.EventualDatableKpi
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.MobilityStatus
import com.zalrobex.weplansdk.ProcessStatusInfo
import com.zalrobex.weplansdk.SamplingTrigger
import com.zalrobex.weplansdk.ScreenState
import com.zalrobex.weplansdk.ServiceStateSnapshot
import com.zalrobex.weplansdk.WifiData
import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.utils.date.WeplanDate
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Every key and flag has a default. Changing a key renames it in both directions, but the flags
 * only affect serialize, so a part that was skipped reads back as null or UNKNOWN.
 */
class EventualDatableKpiSerializer(
    private val locationKey: String = "location",
    private val cellKey: String = "cellData",
    private val cellFallbackKey: String = "cellFallback",
    private val secondaryCellsKey: String = "secondaryCellDataList",
    private val wifiKey: String = "wifiData",
    private val connectionKey: String = "connectionType",
    private val screenKey: String = "screenStatus",
    private val mobilityKey: String = "mobility",
    private val callStatusKey: String = "callStatus",
    private val dataConnectivityKey: String = "dataConnectivity",
    private val deviceKey: String = "device",
    private val serviceStateKey: String = "serviceState",
    private val processStatusKey: String = "processInfo",
    private val eventTriggerKey: String = "eventTrigger",
    private val isDataSubscriptionKey: String = "isDataSubscription",
    private val includeCell: Boolean = true,
    private val includeLocation: Boolean = true,
    private val includeScreenStatus: Boolean = true
) : ItemSerializer<EventualDatableKpi> {

    /**
     * Reads back what serialize wrote under this instance's keys. A key that was left out reads as
     * its default: null, UNKNOWN, or true for isDataSubscription.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): EventualDatableKpi? =
        (json as JsonObject?)?.let { DeserializedEventualDatableKpi(it) }

    /**
     * This is an inner class so it can read the outer instance's keys. Every property is decoded
     * once, when the object is built, so a value of the wrong JSON type makes deserialize itself
     * fail rather than a later property read.
     */
    private inner class DeserializedEventualDatableKpi(json: JsonObject) : EventualDatableKpi {
        private val gson = gsonAccessor.gson

        /**
         * Decodes against the raw Cell class, the same class serialize writes cells with; a
         * missing key gives null.
         */
        private fun JsonObject.cell(key: String): Cell<CellIdentity2, CellMetadata>? =
            get(key)?.let { gson.fromJson<Cell<CellIdentity2, CellMetadata>>(it, Cell::class.java) }

        /**
         * Because T is reified, each property picks its target class from its declared type, so
         * location decodes as LocationReadable and wifiData as WifiData.
         */
        private inline fun <reified T> JsonObject.item(key: String): T? = get(key)?.let { gson.fromJson(it, T::class.java) }

        /**
         * Timestamp and timezone use fixed names, not instance keys. If either is missing, the
         * null element is dereferenced and construction fails.
         */
        override val date: WeplanDate = WeplanDate(json["timestamp"].asLong, json["timezone"].asString)
        /**
         * The string is compared with each trigger's toValue(), which is what serialize writes. A
         * missing key, or a value that no trigger produces, gives Unknown.
         */
        override val trigger: SamplingTrigger = json.get(eventTriggerKey)?.asString
            .let { value -> SamplingTrigger.values().firstOrNull { it.toValue() == value } } ?: SamplingTrigger.Unknown
        /**
         * A cell environment exists only when the primary cell was written. With includeCell off,
         * any fallback and secondary cells that serialize wrote are not read back.
         */
        override val cellEnvironment: CellEnvironment? = json.cell(cellKey)?.let { primary ->
            val fallback = json.cell(cellFallbackKey)
            val secondary: List<Cell<CellIdentity2, CellMetadata>> =
                json.get(secondaryCellsKey)?.let { gson.fromJson(it, cellListType) } ?: emptyList()
            object : CellEnvironment {
                override val primaryCell = primary
                override val primaryFallbackCell = fallback
                override val secondaryCellList = secondary
                // Neighbour cells are never serialized here, so this list is always empty after a
                // round trip.
                override val secondaryNeighbourList = emptyList<Cell<CellIdentity2, CellMetadata>>()
            }
        }
        override val location: LocationReadable? = json.item(locationKey)
        override val wifiData: WifiData? = json.item(wifiKey)
        /**
         * Each enum is stored as its number or string value and mapped back through that type's
         * lookup; a missing key gives the UNKNOWN or Unknown constant.
         */
        override val connection: ConnectionType = json.get(connectionKey)?.asInt?.let { ConnectionType.get(it) } ?: ConnectionType.UNKNOWN
        override val screenState: ScreenState = json.get(screenKey)?.asInt?.let { ScreenState.fromValue(it) } ?: ScreenState.UNKNOWN
        override val mobility: MobilityStatus = json.get(mobilityKey)?.asString?.let { MobilityStatus.fromString(it) } ?: MobilityStatus.UNKNOWN
        override val callStatus: CallStatus = json.get(callStatusKey)?.asInt?.let { CallStatus.fromValue(it) } ?: CallStatus.Unknown
        /**
         * An absent key reads as true, so JSON written without this key counts as a data
         * subscription.
         */
        override val isDataSubscription: Boolean = json.get(isDataSubscriptionKey)?.asBoolean ?: true
        override val dataConnectivity: DataConnectivityInfo? = json.item(dataConnectivityKey)
        override val deviceSnapshot: DeviceSnapshot? = json.item(deviceKey)
        override val serviceState: ServiceStateSnapshot? = json.item(serviceStateKey)
        override val processStatusInfo: ProcessStatusInfo? = json.item(processStatusKey)
    }

    /**
     * Returns null only for a null src. The keys below are added after DatableKpiSerializer fills
     * the object, and JsonObject.add replaces an existing member, so these keys win over any
     * same-named key from the base.
     */
    override fun serialize(
        src: EventualDatableKpi?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        src ?: return null

        val jsonObject =
            defaultSerializer.serialize(src, typeOfSrc, context) as JsonObject

        jsonObject.addProperty(eventTriggerKey, src.trigger.toValue())

        src.cellEnvironment?.apply {
            // includeCell guards only the primary cell. The fallback cell and a non-empty
            // secondary list are still written under their own keys.
            if (includeCell){
                jsonObject.add(cellKey, gsonAccessor.gson.toJsonTree(primaryCell, Cell::class.java))
            }
            primaryFallbackCell?.apply {
                jsonObject.add(cellFallbackKey, gsonAccessor.gson.toJsonTree(this, Cell::class.java))
            }
            // An empty secondary list is left out rather than written as an empty array, and
            // deserialize turns the missing key back into an empty list.
            secondaryCellList.takeIf { it.isNotEmpty() }?.apply {
                jsonObject.add(secondaryCellsKey, gsonAccessor.gson.toJsonTree(this, cellListType))
            }
        }
        if (includeLocation){
            src.location?.apply {
                jsonObject.add(
                    locationKey,
                    gsonAccessor.gson.toJsonTree(this, LocationReadable::class.java)
                )
            }
        }
        src.wifiData?.apply {
            jsonObject.add(wifiKey, gsonAccessor.gson.toJsonTree(this, WifiData::class.java))
        }
        jsonObject.addProperty(connectionKey, src.connection.value)
        // With this flag off the key is omitted, and deserialize then reports ScreenState.UNKNOWN.
        if(includeScreenStatus){
            jsonObject.addProperty(screenKey, src.screenState.value)
        }
        jsonObject.addProperty(mobilityKey, src.mobility.value)
        jsonObject.addProperty(callStatusKey, src.callStatus.value)
        jsonObject.addProperty(isDataSubscriptionKey, src.isDataSubscription)

        // Values that are not known (null) are left out, so the key is simply missing.
        src.dataConnectivity?.let {
            jsonObject.add(dataConnectivityKey, gsonAccessor.gson.toJsonTree(it, DataConnectivityInfo::class.java))
        }

        src.deviceSnapshot?.let {
            jsonObject.add(deviceKey, gsonAccessor.gson.toJsonTree(it, DeviceSnapshot::class.java))
        }

        src.serviceState?.let {
            jsonObject.add(serviceStateKey, gsonAccessor.gson.toJsonTree(it, ServiceStateSnapshot::class.java))
        }

        src.processStatusInfo?.let {
            jsonObject.add(processStatusKey, gsonAccessor.gson.toJsonTree(it, ProcessStatusInfo::class.java))
        }

        return jsonObject
    }

    /**
     * Shared by all instances: one base serializer, one list type and one Gson.
     */
    companion object {
        private val gsonAccessor = GsonAccessor()
        private val defaultSerializer = DatableKpiSerializer()
        /**
         * The TypeToken keeps the list's element type, which would be lost to erasure with a plain
         * List class. It is used both to write and to read secondary cells.
         */
        private val cellListType = object : TypeToken<List<Cell<CellIdentity2, CellMetadata>>>() {}.type

        /**
         * lazy in its default synchronized mode builds the Gson once, on the first read of gson,
         * even when several threads reach it at the same time. The listed classes are passed to
         * GsonFactory.create.
         */
        val gsonLazy = lazy {
            GsonFactory.create(
                listOf(
                    LocationReadable::class.java,
                    Cell::class.java,
                    WifiData::class.java,
                    DataConnectivityInfo::class.java,
                    DeviceSnapshot::class.java,
                    ServiceStateSnapshot::class.java,
                    ProcessStatusInfo::class.java
                )
            )
        }
    }

    /**
     * Reads gsonLazy on every access, so the Gson is not built until a serializer first needs it.
     */
    internal class GsonAccessor {
        val gson: Gson
            get() = gsonLazy.value
    }
}
