/*
 * Wraps the stored data-roaming flag as Off, On or Unknown, each with a fixed integer code.
 */
package com.zalrobex.weplansdk;

/** The data roaming state of a record, stored as its value (data_roaming column). */
public enum RoamingStatus {
    Unknown(-1), Off(0), On(1);

    private final int value;

    RoamingStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
