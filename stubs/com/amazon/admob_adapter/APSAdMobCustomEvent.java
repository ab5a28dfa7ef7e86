// Stand-in for the APS AdMob adapter (not served): the custom-event class, used as the key of its extras bundle.
package com.amazon.admob_adapter;

public final class APSAdMobCustomEvent {
    /**
     * Private here, so no instance can be made; AdMob mediation instantiates the library class.
     */
    private APSAdMobCustomEvent() {}
}
