/*
 * Location client sources with their stored strings and a reverse lookup.
 */
package com.zalrobex.weplansdk;

/** The location client a location came from; stored as its value. */
public enum NetworkClient {
    Unknown("unknown"),
    Android("android"),
    Google("gms"),
    Huawei("hms");

    private final String value;

    NetworkClient(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks up by stored value, so "gms" gives Google, while "Google", null or any other string
     * gives Unknown.
     */
    public static NetworkClient fromValue(String value) {
        for (NetworkClient item : values()) {
            if (item.value.equals(value)) return item;
        }
        return Unknown;
    }
}
