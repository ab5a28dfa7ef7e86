/*
 * An immutable record of one command run: the job and grid cell it ran in, the command id and when
 * it ran. ConfigManager keeps lists of these as the action history.
 */
package com.bradania.android.sdk.models;

/** A config command that ran: job, grid cell, command id and time. */
public class CommandResult {
    private final String jobName;
    private final String gridKey;
    private final String commandId;
    private final long timestamp;

    public CommandResult(String jobName, String gridKey, String commandId, long timestamp) {
        this.jobName = jobName;
        this.gridKey = gridKey;
        this.commandId = commandId;
        this.timestamp = timestamp;
    }

    public String getJobName() { return jobName; }
    public String getGridKey() { return gridKey; }
    public String getCommandId() { return commandId; }
    public long getTimestamp() { return timestamp; }
}
