/*
 * Maps a TelephonyManager network type to a generation label once, in the constructor, then
 * exposes and compares labels. Types that are not listed fall back to "UNKNOWN".
 */
package com.bradania.android.sdk.telephony;

import android.telephony.TelephonyManager;

/** The generation (2G/3G/4G/5G) of a TelephonyManager network type. */
public class NetworkTypeGroup {
    private final String group;

    public NetworkTypeGroup(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                group = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                group = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN (calls over Wi-Fi) is counted as 4G rather than left unknown.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                group = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                group = "5G";
                break;
            // Any unlisted value, including NETWORK_TYPE_UNKNOWN and constants not named above,
            // lands here.
            default:
                group = "UNKNOWN";
        }
    }

    public String getGroup() {
        return group;
    }

    public boolean isSameGroup(NetworkTypeGroup other) {
        // Compares labels, not raw types: HSPAP and UMTS match as 3G, two unknown types also
        // match, and null never does.
        return other != null && group.equals(other.group);
    }
}
