/*
 * Turns an issue number into its report label by prefixing "ISSUE_", so 3 becomes "ISSUE_3" and -1
 * becomes "ISSUE_-1".
 */
package com.bradania.android.sdk.Public.Model;

/**
 * Names the issue code of BradaniaSDK.reportConnectionIssue in the report. The codes are the host
 * app's; the SDK only tells them apart by number.
 */
public final class ConnectionIssue {

    private ConnectionIssue() {
    }

    public static String getString(int issue) {
        return "ISSUE_" + issue;
    }
}
