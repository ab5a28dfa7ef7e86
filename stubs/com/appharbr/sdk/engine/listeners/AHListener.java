// Stand-in for the AppHarbr SDK (not served): told when an ad is blocked.
package com.appharbr.sdk.engine.listeners;

import com.appharbr.sdk.engine.adformat.AdFormat;

public interface AHListener {
    void onAdBlocked(Object view, String unitId, AdFormat adFormat, String[] reasons);
}
