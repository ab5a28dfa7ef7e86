package com.zalrobex.sdk.core.domain.api.serializer.converter

import com.zalrobex.weplansdk.AppUsageDetail
import com.zalrobex.weplansdk.GsonFactory
import com.google.gson.Gson

/**
 * Factory for a Gson instance that will enable parsing a [AggregatedAppUsageSyncable] Kpi
 */
internal object AggregatedAppUsageGsonFactory: () -> Gson {
    /**
     * Gson used only for each AppUsageDetail in the apps array.
     */
    override fun invoke(): Gson = GsonFactory.create(listOf(AppUsageDetail::class.java))
}
