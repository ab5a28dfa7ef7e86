/*
 * Provides proxy-backed fake records and a JSON round trip for the serializer tests. fakeOf
 * answers each method from a map of values by property name, and zeroOf supplies defaults for the
 * rest.
 */
package com.zalrobex.sdk.core.domain.api.serializer

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Proxy

/**
 * Test records for the sync serializers: an interface whose members answer from [values] by
 * property name ("getBytesIn" and "bytesIn" both read "bytesIn"). A member not given answers a
 * zero value for its return type (0, false, "", an empty list, the first enum constant or another
 * such record for an interface), and null otherwise.
 */
inline fun <reified T> fake(vararg values: Pair<String, Any?>): T = fakeOf(T::class.java, mapOf(*values))

@Suppress("UNCHECKED_CAST")
fun <T> fakeOf(type: Class<T>, values: Map<String, Any?>): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        val name = method.name
        val key = when {
            // "getBytesIn" becomes 'b' + "ytesIn", which gives "bytesIn"; a method named exactly
            // "get" keeps its own name.
            name.startsWith("get") && name.length > 3 -> name[3].lowercaseChar() + name.substring(4)
            else -> name
        }
        when {
            // containsKey is checked rather than a null result, so a value given as null stays
            // null and is not replaced by a zero value.
            values.containsKey(key) -> values[key]
            name == "toString" -> "fake ${type.simpleName}"
            name == "hashCode" -> System.identityHashCode(proxy)
            // Equality is identity with the first argument; args is null for methods that take no
            // arguments.
            name == "equals" -> proxy === args?.get(0)
            else -> zeroOf(method.returnType)
        }
    } as T

/**
 * Only the primitive forms of Double and Float are listed, so their boxed forms fall through to
 * null.
 */
private fun zeroOf(type: Class<*>): Any? = when (type) {
    Int::class.javaPrimitiveType, Int::class.javaObjectType -> 0
    Long::class.javaPrimitiveType, Long::class.javaObjectType -> 0L
    Double::class.javaPrimitiveType -> 0.0
    Float::class.javaPrimitiveType -> 0f
    Boolean::class.javaPrimitiveType -> false
    String::class.java -> ""
    List::class.java -> emptyList<Any>()
    else -> when {
        type.isEnum -> type.enumConstants.first()
        // Interfaces become empty fakes of their own, so a chain of getters on a fake never stops
        // at null.
        type.isInterface -> fakeOf(type, emptyMap())
        else -> null
    }
}

/** Serializes [src] with [serializer] and reads the JSON text back. */
fun <T> toJson(serializer: JsonSerializer<T>, src: T): JsonObject {
    val context = object : JsonSerializationContext {
        override fun serialize(src: Any?) = throw UnsupportedOperationException()
        override fun serialize(src: Any?, typeOfSrc: java.lang.reflect.Type?) = throw UnsupportedOperationException()
    }
    val tree = serializer.serialize(src, Any::class.java, context)
    // Re-parsing the printed text gives the test an ordinary parsed JsonObject built from the
    // serialized output.
    return JsonParser.parseString(tree.toString()).asJsonObject
}
