package com.zalrobex.weplansdk

/** Why a web analysis failed: WebViewClient's error codes, plus the analysis' own. */
enum class WebErrorCode(val code: Int) {
    Unknown(0),
    HostLookup(-2),
    Connect(-6),
    Timeout(-8),
    NoStats(-100),
    AnalysisTimeout(-101);

    companion object {
        fun fromCode(code: Int): WebErrorCode = values().firstOrNull { it.code == code } ?: Unknown
    }
}
