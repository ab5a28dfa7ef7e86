package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.serializer.converter.WebAnalysisSettingsSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** How long a web analysis waits after the load, and at most. */
interface WebAnalysisSettings {
    val loadWaitTimeMillis: Long
    val maxWaitTimeMillis: Long

    fun toJsonString(): String

    object Default : WebAnalysisSettings {
        override val loadWaitTimeMillis: Long = 2_000L
        override val maxWaitTimeMillis: Long = 30_000L
        override fun toJsonString(): String = toJsonString(this)
    }

    companion object {
        private val gson: Gson by lazy {
            GsonBuilder().registerTypeHierarchyAdapter(WebAnalysisSettings::class.java, WebAnalysisSettingsSerializer()).create()
        }

        fun toJsonString(settings: WebAnalysisSettings): String = gson.toJson(settings, WebAnalysisSettings::class.java)

        fun fromJson(json: String): WebAnalysisSettings? = gson.fromJson(json, WebAnalysisSettings::class.java)
    }
}
