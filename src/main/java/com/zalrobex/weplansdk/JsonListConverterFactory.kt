/*
 * Each converter builds its own Gson with only the given class's adapter registered.
 */
package com.zalrobex.weplansdk

import com.google.gson.reflect.TypeToken

/** List converters that use the type's serializer from GsonFactory. */
object JsonListConverterFactory {
    fun <T> converterOf(clazz: Class<T>): JsonListConverter<T> = object : JsonListConverter<T> {
        // Built lazily on first use and kept for the life of the converter, so creating a
        // converter costs nothing until it converts.
        private val gson by lazy { GsonFactory.create(listOf(clazz)) }

        override fun fromJson(json: String, typeToken: TypeToken<List<T>>): List<T> = gson.fromJson(json, typeToken.type)

        override fun toJson(list: List<T>, typeToken: TypeToken<List<T>>): String = gson.toJson(list, typeToken.type)
    }
}
