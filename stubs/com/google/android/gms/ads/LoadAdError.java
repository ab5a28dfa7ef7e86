// Stand-in for Google Mobile Ads: LoadAdError, an AdError with the response info of the failed request.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /**
     * Always null in this stub; the real LoadAdError gives the failed request's response info when
     * one exists.
     */
    public ResponseInfo getResponseInfo() { return null; }
}
