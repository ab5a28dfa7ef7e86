// Stand-in for the myTarget SDK (not served): a native ad of one slot. Nothing is loaded here; the ad source
// (the network a mediated ad came from) is the one given to the stand-in.
package com.my.target.nativeads;

import android.content.Context;

public final class NativeAd {
    private final int slotId;
    private final String adSource;

    public NativeAd(int slotId, Context context) { this(slotId, context, null); }

    public NativeAd(int slotId, Context context, String adSource) {
        this.slotId = slotId;
        this.adSource = adSource;
    }

    public int getSlotId() { return slotId; }

    public String getAdSource() { return adSource; }
}
