/*
 * Integer codes for what started a measurement; only Unknown (-1) is declared, and there is no
 * reverse lookup.
 */
package com.zalrobex.weplansdk;

/** What started a measurement, stored as its value (trigger columns). */
public enum MeasurementTrigger {
    Unknown(-1);

    private final int value;

    MeasurementTrigger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
