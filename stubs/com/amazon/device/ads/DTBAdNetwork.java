// Stand-in for Amazon Publisher Services (APS, not served): the mediation networks APS bids through.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    ADMOB, GOOGLE_AD_MANAGER, MAX, OTHER
}
