// Stand-in for the Open Measurement SDK: a verification vendor's script.
package com.iab.omid.library.displayio.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    public final String vendorKey;
    public final URL url;
    public final String parameters;

    private VerificationScriptResource(String vendorKey, URL url, String parameters) {
        this.vendorKey = vendorKey;
        this.url = url;
        this.parameters = parameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL url, String parameters) {
        // Only url is checked; the SDK also requires vendorKey and parameters.
        if (url == null) throw new IllegalArgumentException("URL is required");
        return new VerificationScriptResource(vendorKey, url, parameters);
    }
}
