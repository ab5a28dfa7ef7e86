/*
 * Snapshot returned to the host app that holds a single value: the time of the last speed test run
 * from the configuration, as a long.
 */
package com.bradania.android.sdk.Public.Model;

/** State of the SDK as returned by BradaniaSDK.getSDKState. */
public class SDKState {
    /**
     * Reads 0 when the setter has never been called.
     */
    private long lastConfigSpeedTestTimestamp;

    public long getLastConfigSpeedTestTimestamp() {
        return lastConfigSpeedTestTimestamp;
    }

    public void setLastConfigSpeedTestTimestamp(long lastConfigSpeedTestTimestamp) {
        this.lastConfigSpeedTestTimestamp = lastConfigSpeedTestTimestamp;
    }

    @Override
    public String toString() {
        return "SDKState{lastConfigSpeedTestTimestamp=" + lastConfigSpeedTestTimestamp + "}";
    }
}
