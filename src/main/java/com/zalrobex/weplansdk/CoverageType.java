/*
 * Maps each coverage state to a fixed int and back. get, from and fromValue scan the constants in
 * the same way.
 */
package com.zalrobex.weplansdk;

/** The mobile coverage state; stored as its value. */
public enum CoverageType {
    COVERAGE_UNKNOWN(-1),
    COVERAGE_ON(0),
    COVERAGE_LIMITED(1),
    COVERAGE_OFF(2),
    COVERAGE_NULL(3);

    private final int value;

    CoverageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A value outside -1..3, such as 5, yields COVERAGE_UNKNOWN, the same constant that -1 gives.
     * COVERAGE_NULL (3) stays distinct from it.
     */
    public static CoverageType get(int value) {
        for (CoverageType item : values()) {
            if (item.value == value) return item;
        }
        return COVERAGE_UNKNOWN;
    }

    public static CoverageType from(int value) {
        for (CoverageType item : values()) {
            if (item.value == value) return item;
        }
        return COVERAGE_UNKNOWN;
    }

    public static CoverageType fromValue(int value) {
        for (CoverageType item : values()) {
            if (item.value == value) return item;
        }
        return COVERAGE_UNKNOWN;
    }
}
