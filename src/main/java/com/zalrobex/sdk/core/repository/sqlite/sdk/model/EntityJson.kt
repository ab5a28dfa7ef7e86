/*
 * Writes and reads the JSON text of values the entities keep in one column. Each class gets one
 * Gson from GsonFactory, cached in a ConcurrentHashMap and reused for that class afterwards.
 * Writers go through to and toList. Readers go through from and listFrom, which log a parse
 * failure and give null or an empty list instead of throwing.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap

/** The JSON text of values the entities keep in one column, written and read by the SDK's serializer of each type. */
internal object EntityJson {

    private val gsons = ConcurrentHashMap<Class<*>, Gson>()

    /**
     * getOrPut on a concurrent map may build a Gson twice under contention, but only one is kept.
     */
    private fun gson(clazz: Class<*>): Gson = gsons.getOrPut(clazz) { GsonFactory.create(listOf(clazz)) }

    fun <T> to(value: T, clazz: Class<T>): String = gson(clazz).toJson(value, clazz)

    /**
     * Each item is written on its own and the pieces are joined. Items A and B give "[A,B]", and
     * an empty list gives "[]".
     */
    fun <T> toList(list: List<T>, clazz: Class<T>): String = list.joinToString(",", "[", "]") { to(it, clazz) }

    /** The items of a JSON list that parse; empty for a null column. */
    fun <T> listFrom(json: String?, clazz: Class<T>): List<T> = try {
        // Items that Gson reads as null are dropped. Any exception, such as text that is not an
        // array, discards the whole list and gives an empty one.
        json?.let { JsonParser.parseString(it).asJsonArray.mapNotNull { item -> gson(clazz).fromJson(item, clazz) } } ?: emptyList()
    } catch (e: Exception) {
        Logger.error(e, "Error parsing ${clazz.simpleName} list")
        emptyList()
    }

    /** Null for a null column or text that no longer parses. */
    fun <T> from(json: String?, clazz: Class<T>): T? = json?.let {
        try {
            gson(clazz).fromJson(it, clazz)
        } catch (e: Exception) {
            Logger.error(e, "Error parsing ${clazz.simpleName}")
            null
        }
    }
}
