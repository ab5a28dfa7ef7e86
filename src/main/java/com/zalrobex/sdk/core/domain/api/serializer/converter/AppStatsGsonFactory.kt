/*
 * Builds the Gson for the optional data and usage parts of an app stats record. Hierarchy adapters
 * also match subclasses of Data and Usage, which matters because the serializer passes the runtime
 * class.
 */
package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.AppStatsSyncable
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Factory for a Gson instance that will enable parsing a [AppStatsSyncable] Kpi
 */
internal object AppStatsGsonFactory: () -> Gson {
    override fun invoke(): Gson = GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .registerTypeHierarchyAdapter(
            AppStatsSyncable.Data::class.java,
            AppStatsSyncableSerializer.AppStatsDataSerializer()
        )
        .registerTypeHierarchyAdapter(
            AppStatsSyncable.Usage::class.java,
            AppStatsSyncableSerializer.AppStatsUsageSerializer()
        )
        .create()
}
