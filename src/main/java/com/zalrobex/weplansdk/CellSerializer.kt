/*
 * Wraps one type's JSON conversion. The list methods take a TypeToken because List<T> loses T at
 * runtime, and the token gives Gson the element type.
 */
package com.zalrobex.weplansdk

import com.google.gson.reflect.TypeToken

/** Turns one SDK type, or a list of it, into JSON text and back. */
interface CellSerializer<T> {
    fun deserialize(json: String): T?
    fun deserializeList(json: String, typeToken: TypeToken<List<T>>): List<T>
    fun serialize(data: T): String
    fun serializeList(list: List<T>, typeToken: TypeToken<List<T>>): String
}
