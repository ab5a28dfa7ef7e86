/*
 * Immutable pair of a network type code and its coverage; from builds one from two raw ints
 * through CoverageType.from.
 */
package com.zalrobex.weplansdk;

/** A radio network type (Android's network type code) with the coverage it was seen under. */
public final class NetworkType {
    private final int value;
    private final CoverageType coverage;

    public NetworkType(int value, CoverageType coverage) {
        this.value = value;
        this.coverage = coverage;
    }

    public int getValue() {
        return value;
    }

    public CoverageType getCoverage() {
        return coverage;
    }

    /**
     * Only the coverage is converted; the network type value is stored unchanged.
     */
    public static NetworkType from(int value, int coverage) {
        return new NetworkType(value, CoverageType.from(coverage));
    }
}
