/*
 * Tags a record as made during a call or not, with 0 for none and 1 for a call.
 */
package com.zalrobex.weplansdk;

/** Whether a record belongs to a call, stored as its value (call_type columns). */
public enum CallType {
    None(0), Call(1);

    private final int value;

    CallType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
