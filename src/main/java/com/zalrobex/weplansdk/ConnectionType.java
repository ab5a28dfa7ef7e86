/*
 * Maps each connection kind to a fixed int and back. get, from and fromValue all scan the
 * constants in the same way and return the first one whose value matches.
 */
package com.zalrobex.weplansdk;

/** The kind of data connection; stored as its value. */
public enum ConnectionType {
    UNKNOWN(-1),
    NONE(0),
    MOBILE(1),
    WIFI(2),
    ROAMING(3),
    TETHERING(4);

    private final int value;

    ConnectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A value with no constant, such as 9, yields UNKNOWN, and so does -1, so the result alone
     * cannot tell the two inputs apart.
     */
    public static ConnectionType get(int value) {
        for (ConnectionType item : values()) {
            if (item.value == value) return item;
        }
        return UNKNOWN;
    }

    public static ConnectionType from(int value) {
        for (ConnectionType item : values()) {
            if (item.value == value) return item;
        }
        return UNKNOWN;
    }

    public static ConnectionType fromValue(int value) {
        for (ConnectionType item : values()) {
            if (item.value == value) return item;
        }
        return UNKNOWN;
    }
}
