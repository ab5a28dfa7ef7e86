package com.zalrobex.weplansdk

/** The analysis' own failures: the page gave no timing, or it did not load in time. */
sealed class WebAnalysisFailure(override val code: WebErrorCode) : WebAnalysisError {
    override val description: String? get() = code.name

    object NoStats : WebAnalysisFailure(WebErrorCode.NoStats)
    object Timeout : WebAnalysisFailure(WebErrorCode.AnalysisTimeout)
}
