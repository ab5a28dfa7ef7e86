/*
 * NR frequency ranges with integer codes and a reverse lookup.
 */
package com.zalrobex.weplansdk;

/** The NR frequency range, with ServiceState's codes as value. */
public enum NrFrequencyRange {
    Unknown(0),
    Low(1),
    Mid(2),
    High(3),
    MmWave(4);

    private final int value;

    NrFrequencyRange(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Exact match only: 0 and any unlisted code, e.g. 7, both give Unknown.
     */
    public static NrFrequencyRange fromValue(int value) {
        for (NrFrequencyRange item : values()) {
            if (item.value == value) return item;
        }
        return Unknown;
    }
}
