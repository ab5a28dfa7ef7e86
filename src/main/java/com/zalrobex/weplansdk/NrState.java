/*
 * NR states with integer codes and a reverse lookup.
 */
package com.zalrobex.weplansdk;

/** The NR (5G non-standalone) state of the data connection, with NetworkRegistrationInfo's codes as value. */
public enum NrState {
    None(-1),
    Restricted(1),
    NotRestricted(2),
    Connected(3);

    private final int value;

    NrState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The codes have gaps: 0 or any unlisted code gives None, the same result as -1.
     */
    public static NrState fromValue(int value) {
        for (NrState item : values()) {
            if (item.value == value) return item;
        }
        return None;
    }
}
