/*
 * Converts whole lists; the TypeToken carries List<T>'s element type, which erasure drops at
 * runtime.
 */
package com.zalrobex.weplansdk

import com.google.gson.reflect.TypeToken

/** Reads and writes a list of one SDK type as JSON text. */
interface JsonListConverter<T> {
    fun fromJson(json: String, typeToken: TypeToken<List<T>>): List<T>
    fun toJson(list: List<T>, typeToken: TypeToken<List<T>>): String
}
