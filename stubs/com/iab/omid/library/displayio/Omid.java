// Stand-in for the Open Measurement SDK (display.io partner build): activation only; no measurement is made.
package com.iab.omid.library.displayio;

import android.content.Context;

public final class Omid {
    private static boolean active;

    public static String getVersion() {
        return "1.3.0";
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean activateWithOmidApiVersion(String version, Context context) {
        if (version == null || context == null) throw new IllegalArgumentException("version and context are required");
        active = true;
        return true;
    }
}
