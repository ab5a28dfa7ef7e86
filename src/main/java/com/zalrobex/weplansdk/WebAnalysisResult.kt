package com.zalrobex.weplansdk

import android.graphics.Bitmap

/** What a web analysis run gives: the page's timings on success, its error on failure. */
interface WebAnalysisResult {
    val url: String
    val settings: WebAnalysisSettings
    fun getError(): WebAnalysisError?
    fun getHeight(): Int
    fun getWidth(): Int
    fun getSnapshot(): Bitmap?
    fun getTimingDelta(): WebTimingDelta?
    fun getTiming(): WebTiming?
}
