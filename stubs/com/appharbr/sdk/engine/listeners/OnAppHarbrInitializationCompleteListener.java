// Stand-in for the AppHarbr SDK (not served): initialization result.
package com.appharbr.sdk.engine.listeners;

import com.appharbr.sdk.engine.InitializationFailureReason;

public interface OnAppHarbrInitializationCompleteListener {
    void onSuccess();
    void onFailure(InitializationFailureReason reason);
}
