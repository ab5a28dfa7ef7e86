// Stand-in for the User Messaging Platform (not served): ConsentDebugSettings (forced geography).
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {
    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    private final int debugGeography;

    private ConsentDebugSettings(int debugGeography) { this.debugGeography = debugGeography; }

    public int getDebugGeography() { return debugGeography; }

    public static class Builder {
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {}

        public Builder setDebugGeography(int geography) {
            debugGeography = geography;
            return this;
        }

        /**
         * The id is ignored, so the debug geography applies on any device; the real UMP honours it
         * only on listed test devices.
         */
        public Builder addTestDeviceHashedId(String id) { return this; }

        public ConsentDebugSettings build() { return new ConsentDebugSettings(debugGeography); }
    }
}
