/*
 * Shared constants and a random-string helper for the VoIP test call.
 */
package com.bradania.android.sdk.VoIP.sip;

import java.util.Random;

/** Helpers of the VoIP test call. */
public final class SipUtils {
    /** RTP payload number of the default codec (G.723). */
    public static final int DEFAULT_CODEC_VALUE = 4;

    private static final Random RANDOM = new Random();

    private SipUtils() {
    }

    /** Random lower-case letters, minLength..maxLength long. */
    public static String randomString(int minLength, int maxLength) {
        // maxLength must not be below minLength, or nextInt gets a bound of 0 or less and throws.
        // Example: 8 and 12 give nextInt(5), so the result has 8 to 12 letters.
        int length = minLength + RANDOM.nextInt(maxLength - minLength + 1);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('a' + RANDOM.nextInt(26)));
        }
        return sb.toString();
    }
}
