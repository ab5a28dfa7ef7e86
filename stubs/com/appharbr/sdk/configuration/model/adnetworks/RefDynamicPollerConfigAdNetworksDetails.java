// Stand-in for the AppHarbr SDK (not served): config entry for polling an ad view that appears later, read
// with Gson: "k" what to look for, "md" search depth, "d" delay between tries (ms), "mt" most tries.
package com.appharbr.sdk.configuration.model.adnetworks;

public class RefDynamicPollerConfigAdNetworksDetails {
    public String k;
    public int md;
    public long d = 500;
    public int mt = 5;
}
