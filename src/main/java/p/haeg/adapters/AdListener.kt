/*
 * Callbacks from checking the URLs of an ad's web view. Web views are passed as WeakReference, so
 * holding the callback arguments does not keep a view alive. onHtmlReady may get no reference at
 * all.
 */
package p.haeg.adapters

import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Hears what UrlBlockChecker finds in an ad's web view.
 */
interface AdListener {
    /** The ad's HTML, as an Amazon ad's script handed it over. */
    fun onHtmlReady(webView: WeakReference<WebView>?, html: String)

    /** The ad tried to autoplay media from url. */
    fun onAutoplay(url: String)

    /** URLs to block; call callback.onResult() when done. */
    fun onBlockResults(webView: WeakReference<WebView>, results: List<UrlResult>, callback: BlockResultCallback)

    /**
     * immediate and retry are flags passed along with the report of results.
     */
    fun onReportResults(webView: WeakReference<WebView>, results: List<UrlResult>, immediate: Boolean, retry: Boolean)

    fun onAdBlocked()

    fun onUrlsBlocked(webView: WeakReference<WebView>, blockedUrls: Set<String>)

    fun onUrlsReported(webView: WeakReference<WebView>, blockedUrls: Set<String>, reportedUrls: Set<String>)

    /** A URL was blocked without a report. */
    fun onBlockOnly(webView: WeakReference<WebView>)
}
