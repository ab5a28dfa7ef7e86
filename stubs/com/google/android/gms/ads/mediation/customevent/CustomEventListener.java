// Stand-in for Google Mobile Ads: CustomEventListener, the events a custom event reports to the SDK.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.AdError;

public interface CustomEventListener {
    void onAdClicked();
    void onAdClosed();
    void onAdFailedToLoad(int errorCode);
    void onAdFailedToLoad(AdError adError);
    void onAdLeftApplication();
    void onAdOpened();
}
