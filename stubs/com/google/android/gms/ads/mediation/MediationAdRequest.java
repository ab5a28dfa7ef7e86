// Stand-in for Google Mobile Ads: MediationAdRequest, what a mediated request tells its adapter.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
    boolean isTesting();
    int taggedForChildDirectedTreatment();
}
