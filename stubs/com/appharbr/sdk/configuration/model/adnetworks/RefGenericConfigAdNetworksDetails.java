// Stand-in for the AppHarbr SDK (not served): one config entry for finding an ad's object, read with Gson:
// "k" the class or field name to look for, "md" how deep to search (0 = the finder's default).
package com.appharbr.sdk.configuration.model.adnetworks;

public class RefGenericConfigAdNetworksDetails {
    public String k;
    public int md;
}
