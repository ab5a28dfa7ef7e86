/*
 * Converts sensor acquisition settings, made of a wait time, a lock time and a list of sensor type
 * names, to and from a Gson JSON object. Deserializing reads every key eagerly in the constructor,
 * so a missing waitTime, lockTime or sensorTypeList fails when the object is built, not on later
 * access. Serializing writes the two times as numbers and encodes the list through a Gson instance
 * shared in the companion object.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.sdk.core.domain.serializer.ItemSerializer
import com.zalrobex.weplansdk.SensorAcquisitionSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SensorAcquisitionSettingsSerializer: ItemSerializer<SensorAcquisitionSettings> {

    companion object {

        /**
         * The Gson is built once, on first use, and every instance of this serializer shares it;
         * in this file it only encodes the plain list of strings.
         */
        private val gsonLazy: Lazy<Gson> = lazy {
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
        }

        private val gson: Gson by gsonLazy
    }

    class DeserializedSensorAcquisitionSettings(json: JsonObject): SensorAcquisitionSettings {

        private val sensorTypeListJsonArray = json.get("sensorTypeList").asJsonArray
        /**
         * Each array element is read with asString, so an element that is not a primitive throws;
         * the capacity of 10 is only an initial size, not a limit.
         */
        private val sensorTypes = ArrayList<String>(10).apply {
            sensorTypeListJsonArray.forEach {
                add(it.asString)
            }
        }

        private val waitTimeMillis = json.get("waitTime").asLong
        private val lockTimeMillis = json.get("lockTime").asLong

        override val lockTimeInMillis: Long
            get() = lockTimeMillis
        override val sensorTypeList: List<String>
            get() = sensorTypes
        override val waitTimeInMillis: Long
            get() = waitTimeMillis
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): SensorAcquisitionSettings? {

        return json?.let { DeserializedSensorAcquisitionSettings(it as JsonObject) }
    }

    override fun serialize(
        src: SensorAcquisitionSettings?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        val nonNullItem = src ?: return null

        return JsonObject().apply {
            addProperty("waitTime", nonNullItem.waitTimeInMillis)
            addProperty("lockTime", nonNullItem.lockTimeInMillis)
            add(
                "sensorTypeList",
                gson.toJsonTree(
                    nonNullItem.sensorTypeList,
                    object: TypeToken<List<String>>() {}.type
                )
            )
        }
    }
}
