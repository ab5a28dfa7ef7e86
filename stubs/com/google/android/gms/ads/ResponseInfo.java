// Stand-in for Google Mobile Ads: ResponseInfo of a loaded ad; the stand-in serves ads itself (no mediation).
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String responseId;

    ResponseInfo(String responseId) { this.responseId = responseId; }

    public String getResponseId() { return responseId; }

    /**
     * A fixed adapter name here; the real ResponseInfo names the adapter that actually served the
     * ad.
     */
    public String getMediationAdapterClassName() { return "com.google.ads.mediation.admob.AdMobAdapter"; }
}
