/*
 * Maps a KPI key to its serializer, with the DATA type argument keeping the key and serializer
 * types aligned.
 */
package com.zalrobex.weplansdk

import com.google.gson.JsonSerializer

/** Chooses the JSON serializer for the data of a KPI. */
interface KpiSerializerProvider {
    fun <DATA : Syncable> getSerializer(kpiMetadata: KpiMetadata<*, DATA>): SerializerInfo<DATA, JsonSerializer<DATA>>
}
