/*
 * Exposes getRawTiming to a WebView page's JavaScript; each timing string is logged, then passed
 * to the callback.
 */
package com.zalrobex.sdk.core.repository.kpi.web

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import com.zalrobex.utils.logger.Logger

@Keep
internal class WebAnalysisJavascriptReceiver(private val callback: (String) -> Unit) {

    @JavascriptInterface
    fun getRawTiming(timing: String) {
        Logger.Log.info("TIMING: $timing")
        callback(timing)
    }
}
