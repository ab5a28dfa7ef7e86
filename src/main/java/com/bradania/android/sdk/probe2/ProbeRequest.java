/*
 * Plain data holder with public mutable fields and no logic; until set, its strings are null and
 * its numeric fields are zero.
 */
package com.bradania.android.sdk.probe2;

/**
 * A probe command to run: "PROBE|id=&lt;id&gt;&lt;CMD&gt;&lt;TYPE&gt;|key=value|...", where its result
 * goes (logType) and how long it may take.
 */
public class ProbeRequest {
    public String sdkVersion;
    public String timestamp;
    public String command;
    public String logType;
    public int retryCount;
    public int timeoutSeconds;
    public String probeType;
    public int priority;
}
