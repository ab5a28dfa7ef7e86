/*
 * Preferred network settings by integer code, with a reverse lookup.
 */
package com.zalrobex.weplansdk;

/** The preferred network type set on the phone, with RILConstants' codes as value. */
public enum PreferredNetworkType {
    Unknown(-1),
    WcdmaPref(0),
    GsmOnly(1),
    WcdmaOnly(2),
    GsmUmts(3),
    Cdma(4),
    LteGsmWcdma(9),
    LteOnly(11),
    NrOnly(23),
    NrLte(24);

    private final int value;

    PreferredNetworkType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The codes are sparse, so a gap such as 5 or 10 falls back to Unknown, as does -1; a new
     * constant needs a unique code, since the first match wins.
     */
    public static PreferredNetworkType fromValue(int value) {
        for (PreferredNetworkType item : values()) {
            if (item.value == value) return item;
        }
        return Unknown;
    }
}
