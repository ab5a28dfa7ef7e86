package com.bradania.android.sdk.Public.Model;

/** How a connection-issue report ended: sent now, stored for the backup worker, or failed while it was made. */
public enum ReportCompletionResult {
    REPORT_SENT,
    REPORT_QUEUED,
    REPORT_FAILED
}
