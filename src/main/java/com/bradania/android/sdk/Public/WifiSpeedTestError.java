/*
 * Pairs an error code with an optional message text.
 */
package com.bradania.android.sdk.Public;

/**
 * Error of the Wi-Fi speed test. Codes: 1 no Wi-Fi, 2 no gateway, 3 exception, 4 interrupted,
 * 5 timeout, 6 unstable, 7 slow.
 */
public class WifiSpeedTestError {
    private final int code;
    private final String message;

    public WifiSpeedTestError(int code) {
        // The one-argument form leaves the message null.
        this(code, null);
    }

    public WifiSpeedTestError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // Example: code 5 with "no reply" gives "5: no reply", and code 2 with no message gives
        // "2".
        return message != null ? code + ": " + message : String.valueOf(code);
    }

    @Override
    public String toString() {
        return "WifiSpeedTestError{" + getMessage() + "}";
    }
}
