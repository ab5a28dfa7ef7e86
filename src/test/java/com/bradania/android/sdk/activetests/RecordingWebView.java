/*
 * Lets a test reach a WebView the SDK creates: each loadUrl stores the real WebView in a static
 * field before Robolectric's own loadUrl handling runs.
 */
package com.bradania.android.sdk.activetests;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow that also keeps the last WebView a page was loaded in. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Volatile so a test thread sees the WebView set on the main looper; it holds only the most
     * recent one.
     */
    static volatile WebView last;

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        last = webView;
        super.loadUrl(url);
    }
}
