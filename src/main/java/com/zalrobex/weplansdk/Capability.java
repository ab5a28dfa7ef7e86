/*
 * Maps NetworkCapabilities codes to capabilities of the active data network.
 */
package com.zalrobex.weplansdk;

/** A capability of the active data network, with NetworkCapabilities' codes as value. */
public enum Capability {
    Unknown(-1),
    Mms(0),
    Internet(12),
    NotRestricted(13),
    Trusted(14),
    NotVpn(15),
    Validated(16),
    CaptivePortal(17),
    NotRoaming(18),
    Foreground(19),
    NotCongested(20),
    NotSuspended(21),
    /**
     * NotMetered comes last but keeps code 11. The order does not matter, because fromValue
     * compares codes.
     */
    NotMetered(11);

    private final int value;

    Capability(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes not listed, such as 1, map to Unknown.
     */
    public static Capability fromValue(int value) {
        for (Capability item : values()) {
            if (item.value == value) return item;
        }
        return Unknown;
    }
}
