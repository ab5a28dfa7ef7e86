/*
 * Checked exception carrying only a message. VastAd.parseMediaFile throws it for missing or
 * unparsable VAST markup.
 */
package io.display.sdk.exceptions;

/**
 * Thrown for the SDK's own failures, such as a request that cannot be built or a media file that
 * cannot be read.
 */
public class DioSdkInternalException extends Exception {
    public DioSdkInternalException(String message) {
        super(message);
    }
}
