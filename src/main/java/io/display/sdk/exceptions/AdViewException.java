/*
 * Checked exception carrying only a message. VastAd.getView throws it when no player exists.
 */
package io.display.sdk.exceptions;

/**
 * Thrown when an ad's view is asked for before the ad has built it.
 */
public class AdViewException extends Exception {
    public AdViewException(String message) {
        super(message);
    }
}
