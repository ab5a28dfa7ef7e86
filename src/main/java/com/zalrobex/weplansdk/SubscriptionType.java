/*
 * Maps subscription kinds to the ints they are stored as and back.
 */
package com.zalrobex.weplansdk;

/** The kind of sim subscription a connection status belongs to; stored as its value. */
public enum SubscriptionType {
    Unknown(-1),
    Default(0),
    Data(1),
    Voice(2),
    Sms(3);

    private final int value;

    SubscriptionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any unmatched value, such as 9, returns Unknown and never null.
     */
    public static SubscriptionType fromValue(int value) {
        for (SubscriptionType item : values()) {
            if (item.value == value) return item;
        }
        return Unknown;
    }
}
