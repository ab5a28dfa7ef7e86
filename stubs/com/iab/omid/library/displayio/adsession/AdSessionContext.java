// Stand-in for the Open Measurement SDK: what an ad session measures (an HTML web view or native ad).
package com.iab.omid.library.displayio.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {
    public final Partner partner;
    public final WebView webView;
    public final List<VerificationScriptResource> resources;

    private AdSessionContext(Partner partner, WebView webView, List<VerificationScriptResource> resources) {
        if (partner == null) throw new IllegalArgumentException("Partner is required");
        this.partner = partner;
        this.webView = webView;
        this.resources = resources;
    }

    /**
     * customReferenceData is dropped; the SDK keeps it.
     */
    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String customReferenceData) {
        return new AdSessionContext(partner, webView, null);
    }

    /**
     * omidJsScript and customReferenceData are dropped; the SDK keeps both.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScript, List<VerificationScriptResource> resources, String customReferenceData) {
        return new AdSessionContext(partner, null, resources);
    }
}
