// Stand-in for the AppHarbr SDK (not served): config entry for finding an ad's JSON data, read with Gson:
// "k" the key holding it, "md" how deep to search, "jk" the JSON keys to keep.
package com.appharbr.sdk.configuration.model.adnetworks;

import java.util.List;

public class RefJsonConfigAdNetworksDetails {
    public String k;
    public int md;
    public List<String> jk;
}
