// Stand-in for the Open Measurement SDK: the integration partner's name and version.
package com.iab.omid.library.displayio.adsession;

public final class Partner {
    public final String name;
    public final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        // Version is unchecked here; the SDK requires it.
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Partner name is required");
        return new Partner(name, version);
    }
}
