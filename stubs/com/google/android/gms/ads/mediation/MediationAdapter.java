// Stand-in for Google Mobile Ads: MediationAdapter, the lifecycle of a mediation adapter.
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
    void onDestroy();
    void onPause();
    void onResume();
}
