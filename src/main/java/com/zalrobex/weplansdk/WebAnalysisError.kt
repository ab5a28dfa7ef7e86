package com.zalrobex.weplansdk

/** A failed web analysis: its code and, when known, a description. */
interface WebAnalysisError {
    val code: WebErrorCode
    val description: String?

    object Default : WebAnalysisError {
        override val code: WebErrorCode = WebErrorCode.Unknown
        override val description: String? = null
    }
}
