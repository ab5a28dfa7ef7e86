/*
 * Callback for SDK initialization, with an error message on failure.
 */
package io.display.sdk.listeners;

public interface SdkInitListener {
    void onInit();

    void onInitError(String errorString);
}
