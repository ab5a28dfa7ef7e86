// Stand-in for the Reklamup AdMob adapter (not served): the custom-event class, used as the key of its extras bundle.
package com.reklamup.ads.admob;

public final class AdmobCustomEventBanner {
    private AdmobCustomEventBanner() {}
}
