/*
 * Builds a Gson whose throughput and speed-test settings types each go through their own
 * serializer.
 */
package com.zalrobex.sdk.core.domain.serializer.converter

import com.zalrobex.weplansdk.BaseThroughputSettings
import com.zalrobex.weplansdk.SpeedTestConfig
import com.zalrobex.weplansdk.SpeedTestKpiSettings
import com.zalrobex.weplansdk.ThroughputSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson the profile-throughput and speed-test settings read their nested parts with.
 */
internal object GsonInitializer {

    /**
     * Every call builds a new instance. Registering by type hierarchy sends subclasses of each
     * settings type, not only the exact class, through the given adapter.
     */
    fun createGson(): Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(ThroughputSettings::class.java, ProfileThroughputSettingsSerializer.ThroughputSettingsSerializer())
        .registerTypeHierarchyAdapter(BaseThroughputSettings::class.java, ProfileThroughputSettingsSerializer.BaseThroughputSettingsSerializer())
        .registerTypeHierarchyAdapter(SpeedTestKpiSettings::class.java, SpeedTestKpiSettingsSerializer())
        .registerTypeHierarchyAdapter(SpeedTestConfig::class.java, SpeedTestConfigSerializer())
        .create()
}
