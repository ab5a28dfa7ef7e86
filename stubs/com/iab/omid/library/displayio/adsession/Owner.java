// Stand-in for the Open Measurement SDK: who reports an ad session's events.
package com.iab.omid.library.displayio.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}
