/*
 * Maps integer roaming codes to named states and back.
 */
package com.zalrobex.weplansdk;

/** A roaming state, with ServiceState's roaming type codes as value. */
public enum RoamingState {
    Unknown(-1),
    NotRoaming(0),
    Roaming(1),
    Domestic(2),
    International(3);

    private final int value;

    RoamingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * This is a linear scan over the five constants. For example, 2 gives Domestic, while 7 or any
     * other unlisted code gives Unknown, never null.
     */
    public static RoamingState fromValue(int value) {
        for (RoamingState item : values()) {
            if (item.value == value) return item;
        }
        return Unknown;
    }
}
