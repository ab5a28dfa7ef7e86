package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.serializer.converter.WebAnalysisSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** One web page analysis: the page, the viewport, its settings, and its timings or error. */
interface WebAnalysis {
    val url: String
    val width: Int
    val height: Int
    val settings: WebAnalysisSettings
    val timing: WebTiming?
    val timingDelta: WebTimingDelta?
    val error: WebAnalysisError?

    fun toJsonString(): String

    companion object {
        private val gson: Gson by lazy {
            GsonBuilder().registerTypeHierarchyAdapter(WebAnalysis::class.java, WebAnalysisSerializer()).create()
        }

        fun toJsonString(analysis: WebAnalysis): String = gson.toJson(analysis, WebAnalysis::class.java)
    }
}
