// Stand-in for Google Mobile Ads: CustomEvent, base of banner and interstitial custom events.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.MediationAdapter;

public interface CustomEvent extends MediationAdapter {
}
