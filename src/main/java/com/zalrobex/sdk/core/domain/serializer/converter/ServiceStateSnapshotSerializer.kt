/*
 * Converts a ServiceStateSnapshot to and from a flat Gson JsonObject that uses snake_case keys. On
 * serialize, each enum is written as its numeric value, and the bandwidth list and NR info go
 * through one shared Gson instance. On deserialize, the object is wrapped in JsonServiceState,
 * which decodes each key only when its property is first read. Any missing key falls back to an
 * Unknown or default value. The key names in serialize and in JsonServiceState must stay identical
 * for a snapshot to survive a round trip.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.CoverageType
import com.zalrobex.weplansdk.DuplexMode
import com.zalrobex.weplansdk.GsonFactory
import com.zalrobex.weplansdk.NrFrequencyRange
import com.zalrobex.weplansdk.NrInfo
import com.zalrobex.weplansdk.NrState
import com.zalrobex.weplansdk.RadioTechnology
import com.zalrobex.weplansdk.RoamingState
import com.zalrobex.weplansdk.ServiceStateSnapshot
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class ServiceStateSnapshotSerializer : ItemSerializer<ServiceStateSnapshot> {

    companion object {
        /**
         * The TypeToken keeps the List<Int> element type past erasure, so Gson writes and reads
         * the integers correctly; both serialize and JsonServiceState use it.
         */
        private val intListType: Type = object : TypeToken<List<Int>>() {}.type
        /**
         * The Gson instance is built once, on first use, and shared by every serializer and parsed
         * snapshot; Kotlin's default lazy is synchronized, so concurrent first calls still build
         * only one instance.
         */
        private val gsonLazy = lazy {
            GsonFactory.create(listOf(NrInfo::class.java))
        }

        private val gson: Gson get() = gsonLazy.value

    }

    /**
     * Null input yields null; a non-object element makes the cast throw ClassCastException, and no
     * field is decoded here.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ServiceStateSnapshot? {
        return json?.let {
            JsonServiceState(it as JsonObject)
        }
    }

    /**
     * Each enum is stored as its value integer under the key that JsonServiceState reads back; a
     * null src yields null.
     */
    override fun serialize(src: ServiceStateSnapshot?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let {
            JsonObject().apply {
                addProperty("duplex_mode", it.duplexMode.value)
                addProperty("channel", it.channel)
                addProperty("data_radio", it.dataRadio.value)
                addProperty("voice_radio", it.voiceRadio.value)
                add("bandwidth_list", gson.toJsonTree(it.bandwidthList, intListType))
                addProperty("carrier_aggregation", it.isCarrierAggregationEnabled)
                addProperty("data_coverage", it.dataCoverage.value)
                addProperty("voice_coverage", it.voiceCoverage.value)
                addProperty("voice_roaming", it.voiceRoaming.value)
                addProperty("data_roaming", it.dataRoaming.value)
                addProperty("data_nr_state", it.nrState.value)
                addProperty("nr_frequency_range", it.nrFrequencyRange.value)
                val nrInfo = it.nrInfo
                // A default NrInfo is left out entirely, and the reader maps a missing
                // data_nr_info back to NrInfo.Defaults, so the round trip still returns the same
                // value.
                if (nrInfo.isDefault().not()) {
                    add("data_nr_info", gson.toJsonTree(nrInfo, NrInfo::class.java))
                }
            }

        }
    }

    /**
     * Holds the JsonObject without copying it, and each lazy field decodes one key on first read
     * and caches it; for example, with no "channel" key the channel reads as -1.
     */
    class JsonServiceState(json: JsonObject) : ServiceStateSnapshot {
        private val parsedDuplexMode by lazy {
            json["duplex_mode"]?.asInt?.let {
                DuplexMode.fromValue(it)
            } ?: DuplexMode.Unknown
        }

        private val parsedChannel by lazy {
            json["channel"]?.asInt ?: -1
        }

        private val parsedDataRadio by lazy {
            json["data_radio"]?.asInt?.let {
                RadioTechnology.fromValue(it)
            } ?: RadioTechnology.RIL_RADIO_TECHNOLOGY_UNKNOWN
        }

        private val parsedVoiceRadio by lazy {
            json["voice_radio"]?.asInt?.let {
                RadioTechnology.fromValue(it)
            } ?: RadioTechnology.RIL_RADIO_TECHNOLOGY_UNKNOWN
        }

        /**
         * Unlike the other fields, this one is parsed eagerly in the constructor, so a malformed
         * bandwidth_list fails when deserialize is called, not on first access.
         */
        override val bandwidthList: List<Int> = if(json.has("bandwidth_list")) {
            gson.fromJson<List<Int>>(json.getAsJsonArray("bandwidth_list"), intListType)
        } else {
            emptyList()
        }

        /**
         * A missing key reads as false.
         */
        private val carrierAggregation by lazy {
            json["carrier_aggregation"]?.asBoolean ?: false
        }

        private val parsedDataCoverage by lazy {
            json["data_coverage"]?.asInt?.let {
                CoverageType.fromValue(it)
            } ?: CoverageType.COVERAGE_UNKNOWN
        }

        private val parsedVoiceCoverage by lazy {
            json["voice_coverage"]?.asInt?.let {
                CoverageType.fromValue(it)
            } ?: CoverageType.COVERAGE_UNKNOWN
        }

        private val parsedVoiceRoaming by lazy {
            json["voice_roaming"]?.asInt?.let {
                RoamingState.fromValue(it)
            } ?: RoamingState.Unknown
        }
        private val parsedDataRoaming by lazy {
            json["data_roaming"]?.asInt?.let {
                RoamingState.fromValue(it)
            } ?: RoamingState.Unknown
        }

        /**
         * The key is "data_nr_state", not "nr_state", and it must match the key written in
         * serialize.
         */
        private val parsedNrState by lazy {
            json["data_nr_state"]?.asInt?.let {
                NrState.fromValue(it)
            } ?: NrState.None
        }

        private val parsedNrFrequencyRange by lazy {
            json["nr_frequency_range"]?.asInt?.let {
                NrFrequencyRange.fromValue(it)
            } ?: NrFrequencyRange.Unknown
        }

        /**
         * A non-object value here makes asJsonObject throw on first access, while an absent key
         * gives NrInfo.Defaults.
         */
        private val dataNrInfo by lazy {
            json["data_nr_info"]
                ?.asJsonObject
                ?.let { gson.fromJson(it, NrInfo::class.java) }
                ?: NrInfo.Defaults
        }

        /**
         * These getters only forward to the lazy fields, so the first read of each property is
         * where a malformed value's exception appears.
         */
        override val isCarrierAggregationEnabled: Boolean
            get() = carrierAggregation

        override val voiceRadio: RadioTechnology
            get() = parsedVoiceRadio

        override val dataRadio: RadioTechnology
            get() = parsedDataRadio

        override val voiceCoverage: CoverageType
            get() = parsedVoiceCoverage

        override val dataCoverage: CoverageType
            get() = parsedDataCoverage

        override val duplexMode: DuplexMode
            get() = parsedDuplexMode

        override val channel: Int
            get() = parsedChannel

        override val voiceRoaming: RoamingState
            get() = parsedVoiceRoaming

        override val dataRoaming: RoamingState
            get() = parsedDataRoaming

        override val nrState: NrState
            get() = parsedNrState

        override val nrFrequencyRange: NrFrequencyRange
            get() = parsedNrFrequencyRange

        override val nrInfo: NrInfo
            get() = dataNrInfo

    }
}
