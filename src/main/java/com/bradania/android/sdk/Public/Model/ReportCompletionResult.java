/*
 * The two outcomes given to IReportConnectionIssue.onComplete when an issue report finishes.
 */
package com.bradania.android.sdk.Public.Model;

/** How a connection-issue report ended: sent now, or stored for the backup worker. */
public enum ReportCompletionResult {
    REPORT_SENT,
    REPORT_QUEUED
}
