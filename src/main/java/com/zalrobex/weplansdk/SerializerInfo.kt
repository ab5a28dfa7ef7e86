/*
 * Pairs a KPI data class with the Gson JsonSerializer that writes it, so both can be registered
 * together.
 */
package com.zalrobex.weplansdk

import com.google.gson.JsonSerializer

/** A KPI data class and the serializer that writes it. */
class SerializerInfo<DATA, SERIALIZER : JsonSerializer<DATA>>(val clazz: Class<DATA>, private val serializer: SERIALIZER) {
    fun getSerializer(): SERIALIZER = serializer
}
