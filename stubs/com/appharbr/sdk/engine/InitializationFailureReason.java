// Stand-in for the AppHarbr SDK (not served): why initialization failed.
package com.appharbr.sdk.engine;

public class InitializationFailureReason {
    private final String readableHumanReason;

    public InitializationFailureReason(String readableHumanReason) { this.readableHumanReason = readableHumanReason; }

    public String getReadableHumanReason() { return readableHumanReason; }
}
