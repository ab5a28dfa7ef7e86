/*
 * Listener for a VoIP test: progress, a full result, or a fatal error message.
 */
package com.bradania.android.sdk.Public;

/** Progress and outcome of BradaniaSDK.VoIPTest. */
public interface IVoIPTestListener {
    void onProgress(int progress);

    void onResult(VoIPCallTaskResult result);

    void onFatalError(String message);
}
