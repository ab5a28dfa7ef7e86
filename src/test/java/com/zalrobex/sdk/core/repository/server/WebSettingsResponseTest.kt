/*
 * Parses a partial settings reply into WebSettingsResponse and reads it back through the
 * WebSettings interface. Keys present at the top level or inside a network profile override the
 * defaults. Everything else falls back to WebSettings.Default or WebAnalysisSettings.Default,
 * including the whole wifi profile, which the JSON leaves out.
 */
package com.zalrobex.sdk.core.repository.server

import com.zalrobex.sdk.core.repository.server.datasource.api.response.kpi.WebSettingsResponse
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WebSettings
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

/** The web settings the settings server sends, read by Gson with a default for every absent key. */
class WebSettingsResponseTest {

    private val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

    @Test
    fun presentKeysAreReadAndAbsentOnesKeepDefaults() {
        val json = "{\"base\":{\"banTime\":15},\"profile4g\":{\"loadWaitMillis\":700}}"
        val settings: WebSettings = gson.fromJson(json, WebSettingsResponse::class.java)
        assertEquals(15, settings.banTimeInMinutes)
        assertEquals(WebSettings.Default.urlList, settings.urlList)
        assertEquals(700L, settings.get4gWebAnalysisSettings().loadWaitTimeMillis)
        assertEquals(WebAnalysisSettings.Default.maxWaitTimeMillis, settings.get4gWebAnalysisSettings().maxWaitTimeMillis)
        assertEquals(WebAnalysisSettings.Default.loadWaitTimeMillis, settings.getWifiWebAnalysisSettings().loadWaitTimeMillis)
        // The 4g profile survives a round trip through toJsonString and
        // WebAnalysisSettings.fromJson with its 700 ms wait intact.
        assertEquals(700L, WebAnalysisSettings.fromJson(settings.get4gWebAnalysisSettings().toJsonString())!!.loadWaitTimeMillis)
    }
}
