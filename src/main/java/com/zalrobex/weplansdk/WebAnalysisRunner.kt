package com.zalrobex.weplansdk

import android.content.Context

/** Keeps the results of the web analysis job as WebAnalysis JSON, the latest last. */
object WebAnalysisRunner {
    private const val KEY_RESULTS = "web_analysis_results"
    private const val MAX_RESULTS = 20

    fun saveResult(context: Context, result: WebAnalysisResult) {
        val analysis = object : WebAnalysis {
            override val url: String = result.url
            override val width: Int = result.getWidth()
            override val height: Int = result.getHeight()
            override val settings: WebAnalysisSettings = result.settings
            override val timing: WebTiming? = result.getTiming()
            override val timingDelta: WebTimingDelta? = result.getTimingDelta()
            override val error: WebAnalysisError? = result.getError()
            override fun toJsonString(): String = WebAnalysis.toJsonString(this)
        }
        val preferences = AppHostChecker.get(context).getPreferences()
        synchronized(this) {
            val results = (getResults(context) + analysis.toJsonString()).takeLast(MAX_RESULTS)
            preferences.saveStringPreference(KEY_RESULTS, com.google.gson.Gson().toJson(results))
        }
    }

    fun getResults(context: Context): List<String> =
        AppHostChecker.get(context).getPreferences().getStringPreference(KEY_RESULTS).takeIf { it.isNotEmpty() }
            ?.let { com.google.gson.Gson().fromJson(it, Array<String>::class.java).toList() } ?: emptyList()
}
