/*
 * Integer codes for who asked for a test; only Unknown (-1) is declared, and there is no reverse
 * lookup.
 */
package com.zalrobex.weplansdk;

/** Who asked for a KPI test, stored as its value (origin columns). */
public enum OriginType {
    Unknown(-1);

    private final int value;

    OriginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
