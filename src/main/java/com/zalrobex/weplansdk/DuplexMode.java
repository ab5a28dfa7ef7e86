/*
 * fromValue returns the constant whose value matches, and Unknown for anything else, such as 3.
 */
package com.zalrobex.weplansdk;

/** The serving cell's duplex mode, with ServiceState's codes as value. */
public enum DuplexMode {
    Unknown(0),
    Fdd(1),
    Tdd(2);

    private final int value;

    DuplexMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DuplexMode fromValue(int value) {
        for (DuplexMode item : values()) {
            if (item.value == value) return item;
        }
        return Unknown;
    }
}
