// Stand-in for the AppHarbr SDK (not served): ad formats.
package com.appharbr.sdk.engine.adformat;

public enum AdFormat {
    BANNER, INTERSTITIAL, NATIVE, REWARDED
}
