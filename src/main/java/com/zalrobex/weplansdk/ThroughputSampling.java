/*
 * Describes throughput sampling settings. Default delegates JSON writing and the connection check
 * to ThroughputSamplingJson. Its Gson is built once, on first use, with
 * ThroughputSamplingSerializer registered for the whole ThroughputSampling hierarchy.
 */
package com.zalrobex.weplansdk;

import com.zalrobex.sdk.core.domain.serializer.converter.ThroughputSamplingSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.Collections;
import java.util.List;

/** How throughput is sampled: how many samples, how far apart, and on which connections. */
public interface ThroughputSampling {
    int getSampleCounter();
    long getSampleMillis();
    List<ConnectionType> getConnectionValues();

    String toJsonString();
    boolean isValid(ConnectionType connectionType);

    /**
     * Ten samples 1000 ms apart on wifi only, so isValid is true for WIFI and false for every
     * other type.
     */
    ThroughputSampling Default = new ThroughputSampling() {
        @Override public int getSampleCounter() { return 10; }
        @Override public long getSampleMillis() { return 1000L; }
        @Override public List<ConnectionType> getConnectionValues() { return Collections.singletonList(ConnectionType.WIFI); }
        @Override public String toJsonString() { return ThroughputSamplingJson.toJson(this); }
        @Override public boolean isValid(ConnectionType connectionType) { return ThroughputSamplingJson.isValid(this, connectionType); }
    };

    /** Writes sampling settings with their serializer, and checks a connection against them. */
    final class ThroughputSamplingJson {
        /**
         * Shared by all callers; only toJson touches it, and only while holding the class lock.
         */
        private static Gson gson;

        private ThroughputSamplingJson() {
        }

        public static synchronized String toJson(ThroughputSampling sampling) {
            if (gson == null) {
                gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(ThroughputSampling.class, new ThroughputSamplingSerializer())
                    .create();
            }
            // Passing the interface type makes Gson pick the registered hierarchy adapter for any
            // implementation.
            return gson.toJson(sampling, ThroughputSampling.class);
        }

        /** A connection is sampled when the settings list it and ask for at least one sample. */
        public static boolean isValid(ThroughputSampling sampling, ConnectionType connectionType) {
            // A counter of 0 fails even when the connection is listed.
            return sampling.getSampleCounter() > 0 && sampling.getConnectionValues().contains(connectionType);
        }
    }
}
