// Stand-in for the Open Measurement SDK: which side owns impressions and video events.
package com.iab.omid.library.displayio.adsession;

public final class AdSessionConfiguration {
    public final Owner impressionOwner;
    public final Owner videoEventsOwner;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
    }

    /**
     * isolateVerificationScripts is dropped here; the SDK keeps it.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == Owner.NONE) throw new IllegalArgumentException("Impression owner is required");
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner == null ? Owner.NONE : videoEventsOwner);
    }
}
