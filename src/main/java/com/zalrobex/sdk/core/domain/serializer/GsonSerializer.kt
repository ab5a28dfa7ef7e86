/*
 * Converts objects of one class to and from JSON with Gson, counting only fields marked with
 * @Expose. When SerializerAdapters has an adapter for the class, it is registered for the class
 * and its subclasses. The Gson instance is built on first use and reused for every later call.
 */
package com.zalrobex.sdk.core.domain.serializer

import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.CellSerializer
import com.zalrobex.weplansdk.SerializerAdapters
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class GsonSerializer<T>(private val clazz: Class<T>): CellSerializer<T> {

    private val gsonLazy = lazy {

        val builder = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()

        val adapter = SerializerAdapters.getAdapter(clazz)
        if(adapter != null) {
            builder.registerTypeHierarchyAdapter(clazz, adapter)
        }

        builder
            .create()
    }

    private val gson: Gson by gsonLazy

    /**
     * Unlike deserializeList, parse errors are not caught here and reach the caller.
     */
    override fun deserialize(json: String): T? {
        return gson.fromJson(json, clazz)
    }

    /**
     * Any exception while parsing is logged and turned into an empty list, so callers cannot tell
     * bad input from an empty array.
     */
    override fun deserializeList(json: String, typeToken: TypeToken<List<T>>): List<T> {
        return try {
            gson.fromJson<List<T>>(json, typeToken.type)
        }catch (ex: Exception) {
            Logger.error(ex, "Error deserializing ${object : TypeToken<List<T>>() {}.type}")
            ArrayList()
        }
    }

    override fun serialize(data: T): String {
        return gson.toJson(data, clazz)
    }

    override fun serializeList(list: List<T>, typeToken: TypeToken<List<T>>): String {
        return gson.toJson(list, typeToken.type)
    }
}
