/*
 * Checked exception carrying only a message, for errors reported to SDK users.
 */
package io.display.sdk.exceptions;

/**
 * Thrown to SDK users for misuse, such as an unknown placement or loading a provider twice.
 */
public class DioSdkException extends Exception {
    public DioSdkException(String message) {
        super(message);
    }
}
