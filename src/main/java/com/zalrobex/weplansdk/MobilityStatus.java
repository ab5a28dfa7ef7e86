/*
 * Mobility states with the string values they are stored under, plus a lookup from that string.
 */
package com.zalrobex.weplansdk;

/** How the device is moving; stored as its value. */
public enum MobilityStatus {
    UNKNOWN("unknown"),
    STILL("still"),
    ON_FOOT("onFoot"),
    WALKING("walking"),
    RUNNING("running"),
    ON_BICYCLE("onBicycle"),
    IN_VEHICLE("inVehicle"),
    TILTING("tilting");

    private final String value;

    MobilityStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on value, not on the constant name: "onFoot" gives ON_FOOT,
     * while "ON_FOOT" or null gives UNKNOWN.
     */
    public static MobilityStatus fromString(String value) {
        for (MobilityStatus item : values()) {
            if (item.value.equals(value)) return item;
        }
        return UNKNOWN;
    }
}
