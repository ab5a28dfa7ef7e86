/*
 * Maps each transport to a fixed int and back. fromValue scans the constants and returns Unknown
 * for any value without one, such as 7, just as it does for -1.
 */
package com.zalrobex.weplansdk;

/** The transport of the active data network; stored as its value. */
public enum ConnectivityTransport {
    Unknown(-1),
    Cellular(0),
    Wifi(1),
    Bluetooth(2),
    Ethernet(3),
    Vpn(4);

    private final int value;

    ConnectivityTransport(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ConnectivityTransport fromValue(int value) {
        for (ConnectivityTransport item : values()) {
            if (item.value == value) return item;
        }
        return Unknown;
    }
}
