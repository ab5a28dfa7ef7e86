/*
 * Reports a video test as either a YouTubeTestResult or an error message string.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.Public.Model.YouTubeTestResult;

/** Outcome of BradaniaSDK.startYoutubeTest. */
public interface YouTubeTestListener {
    void onResult(YouTubeTestResult result);

    void onError(String message);
}
