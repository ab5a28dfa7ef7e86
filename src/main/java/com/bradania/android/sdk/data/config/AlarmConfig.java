/*
 * Plain config holder; the interval may be null, and the getter returns it unchanged.
 */
package com.bradania.android.sdk.data.config;

/** The alarm chain's wake-up interval for a package (seconds). */
public class AlarmConfig {
    public String packageName;
    public Integer wakeUpIntervalSec;

    public Integer getWakeUpIntervalSec() {
        return wakeUpIntervalSec;
    }
}
