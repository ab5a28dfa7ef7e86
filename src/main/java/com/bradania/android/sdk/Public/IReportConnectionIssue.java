/*
 * Listener for an issue report: progress values while it runs, and its final
 * ReportCompletionResult.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.ReportCompletionResult;

/** Progress (0..100) and outcome of BradaniaSDK.reportConnectionIssue. */
public interface IReportConnectionIssue {
    void onProgress(int progress);

    void onComplete(ReportCompletionResult result);
}
