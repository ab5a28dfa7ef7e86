/*
 * Radio access technologies by integer code, with a reverse lookup.
 */
package com.zalrobex.weplansdk;

/** A radio access technology, with ServiceState's RIL codes as value. */
public enum RadioTechnology {
    /**
     * Code 0 is also the fallback of fromValue, so an explicit 0 and an unmapped code give the
     * same constant.
     */
    RIL_RADIO_TECHNOLOGY_UNKNOWN(0),
    RIL_RADIO_TECHNOLOGY_GPRS(1),
    RIL_RADIO_TECHNOLOGY_EDGE(2),
    RIL_RADIO_TECHNOLOGY_UMTS(3),
    RIL_RADIO_TECHNOLOGY_IS95A(4),
    RIL_RADIO_TECHNOLOGY_IS95B(5),
    RIL_RADIO_TECHNOLOGY_1xRTT(6),
    RIL_RADIO_TECHNOLOGY_EVDO_0(7),
    RIL_RADIO_TECHNOLOGY_EVDO_A(8),
    RIL_RADIO_TECHNOLOGY_HSDPA(9),
    RIL_RADIO_TECHNOLOGY_HSUPA(10),
    RIL_RADIO_TECHNOLOGY_HSPA(11),
    RIL_RADIO_TECHNOLOGY_EVDO_B(12),
    RIL_RADIO_TECHNOLOGY_EHRPD(13),
    RIL_RADIO_TECHNOLOGY_LTE(14),
    RIL_RADIO_TECHNOLOGY_HSPAP(15),
    RIL_RADIO_TECHNOLOGY_GSM(16),
    RIL_RADIO_TECHNOLOGY_TD_SCDMA(17),
    RIL_RADIO_TECHNOLOGY_IWLAN(18),
    RIL_RADIO_TECHNOLOGY_LTE_CA(19),
    RIL_RADIO_TECHNOLOGY_NR(20);

    private final int value;

    RadioTechnology(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The codes run from 0 to 20 without gaps, in declaration order; any other code, e.g. 21 or
     * -1, gives RIL_RADIO_TECHNOLOGY_UNKNOWN. The lookup scans all constants and the first match
     * wins, so a new constant needs a unique code.
     */
    public static RadioTechnology fromValue(int value) {
        for (RadioTechnology item : values()) {
            if (item.value == value) return item;
        }
        return RIL_RADIO_TECHNOLOGY_UNKNOWN;
    }
}
