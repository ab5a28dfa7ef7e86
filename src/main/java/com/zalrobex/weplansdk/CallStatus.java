/*
 * Maps TelephonyManager call-state codes to call states.
 */
package com.zalrobex.weplansdk;

/** The phone's call state, with Android's TelephonyManager values. */
public enum CallStatus {
    Unknown(-1), Idle(0), Ringing(1), Offhook(2);

    private final int value;

    CallStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A linear scan over the values, in which any other code, such as 3, gives Unknown.
     */
    public static CallStatus fromValue(int value) {
        for (CallStatus status : values()) {
            if (status.value == value) return status;
        }
        return Unknown;
    }
}
