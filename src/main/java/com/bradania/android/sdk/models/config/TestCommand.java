/*
 * One command of a job as Gson fills it: an id, the command line and its network type, plus a
 * priority and limits per grid, per time and by count.
 */
package com.bradania.android.sdk.models.config;

/** A command of a job: the probe command line, the network it needs ("mobile"/"wifi") and its limits. */
public class TestCommand {
    public String id;
    public String cmd;
    public String type;
    /**
     * True when the key is absent, because Gson keeps the initializer; only an explicit false
     * disables the command.
     */
    public boolean enabled = true;
    public String probeType;
    public int priority;
    public long gridLimitSeconds;
    public long timeLimitSeconds;
    public int commandCountLimit;
    /**
     * Null when absent; the times are kept as text and are not parsed here.
     */
    public java.util.ArrayList<ExcludedTimeRange> excludedTimeRanges;

    /** A time of day ("HH:mm" to "HH:mm") in which the command must not run. */
    public static class ExcludedTimeRange {
        public String startTime;
        public String endTime;
    }

    public String getId() { return id; }
    public String getCmd() { return cmd; }
    public String getType() { return type; }
    public boolean isEnabled() { return enabled; }
    public String getProbeType() { return probeType; }
    public long getGridLimitSeconds() { return gridLimitSeconds; }
    public long getTimeLimitSeconds() { return timeLimitSeconds; }
    public int getCommandCountLimit() { return commandCountLimit; }
}
