package com.zalrobex.weplansdk;

/** The wifi band a frequency (MHz) lies in; stored as its value. */
public enum WifiBand {
    Unknown(0),
    Band2_4(1),
    Band5(2),
    Band6(3);

    private final int value;

    WifiBand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static WifiBand fromFrequency(int frequency) {
        if (frequency >= 2400 && frequency < 2500) return Band2_4;
        if (frequency >= 4900 && frequency < 5900) return Band5;
        if (frequency >= 5925 && frequency < 7125) return Band6;
        return Unknown;
    }
}
