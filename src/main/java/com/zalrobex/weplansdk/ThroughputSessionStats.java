/*
 * Summary figures of a throughput session's samples. ThroughputSessionStatsJson writes them to
 * JSON, building one Gson with ThroughputSessionStatsSerializer on first use and reusing it after
 * that.
 */
package com.zalrobex.weplansdk;

import com.zalrobex.sdk.core.domain.serializer.converter.ThroughputSessionStatsSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** Figures of a throughput session's byte samples. */
public interface ThroughputSessionStats {
    long getSum();
    double getAvg();
    long getMin();
    long getMax();
    double getSdev();
    double getMedian();
    int getCount();

    String toJsonString();

    /** Writes session stats with their serializer. */
    final class ThroughputSessionStatsJson {
        private static Gson gson;

        private ThroughputSessionStatsJson() {
        }

        /**
         * Synchronized, so concurrent first calls build the shared Gson only once.
         */
        public static synchronized String toJson(ThroughputSessionStats stats) {
            if (gson == null) {
                gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(ThroughputSessionStats.class, new ThroughputSessionStatsSerializer())
                    .create();
            }
            // The declared interface type routes any implementation through the registered
            // hierarchy serializer.
            return gson.toJson(stats, ThroughputSessionStats.class);
        }
    }
}
