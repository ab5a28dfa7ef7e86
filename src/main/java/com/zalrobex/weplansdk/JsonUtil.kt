/*
 * Fills JSON objects one field at a time from values that may be absent.
 */
package com.zalrobex.weplansdk

import com.google.gson.JsonObject

/** Adds optional values to a JsonObject: a null value leaves its key out. */
object JsonUtil {

    fun add(jsonObject: JsonObject, key: String, value: Any?) {
        // Numbers go through addNumberProperty, so a NaN Double is dropped. Anything that is not a
        // number, boolean or char is stored as its toString, so an enum constant without its own
        // toString is stored as its name.
        when (value) {
            is Number -> addNumberProperty(jsonObject, key, value)
            is Boolean -> jsonObject.addProperty(key, value)
            is Char -> jsonObject.addProperty(key, value)
            null -> Unit
            else -> jsonObject.addProperty(key, value.toString())
        }
    }

    fun addProperty(jsonObject: JsonObject, key: String, value: Number?) {
        value?.let { jsonObject.addProperty(key, it) }
    }

    /** Like addProperty, but NaN and infinite numbers, which JSON cannot hold, are left out too. */
    fun addNumberProperty(jsonObject: JsonObject, key: String, value: Number?) {
        value?.takeUnless { (it is Double && !it.isFinite()) || (it is Float && !it.isFinite()) }
            ?.let { jsonObject.addProperty(key, it) }
    }
}
