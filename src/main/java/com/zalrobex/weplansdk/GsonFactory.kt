/*
 * Builds Gson instances carrying the SDK's adapters, and typed serializers.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.serializer.GsonSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Builds the SDK's Gson instances: each class named gets its serializer from SerializerAdapters,
 * registered for the class and its subtypes.
 */
object GsonFactory {

    /**
     * A class without an adapter is skipped and left to Gson's reflection.
     * registerTypeHierarchyAdapter also covers subtypes, so an interface's adapter handles every
     * object that implements it. An empty list gives a plain Gson.
     */
    fun create(classes: List<Class<*>> = emptyList()): Gson {
        val builder = GsonBuilder()
        classes.forEach { clazz ->
            SerializerAdapters.getAdapter(clazz)?.let { builder.registerTypeHierarchyAdapter(clazz, it) }
        }
        return builder.create()
    }

    fun <T> createSerializer(clazz: Class<T>): CellSerializer<T> = GsonSerializer(clazz)
}
