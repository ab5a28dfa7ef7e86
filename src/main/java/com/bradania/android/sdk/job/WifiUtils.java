/*
 * Static helpers for Wi-Fi data. They clean SSID strings, turn a scan result's frequency and width
 * into a channel number and MHz, and format the DHCP gateway as dotted text.
 */
package com.bradania.android.sdk.job;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

/** Small Wi-Fi helpers. */
public final class WifiUtils {
    private WifiUtils() {
    }

    /** Removes the quotes Android puts around SSIDs. */
    public static String stripQuotes(String value) {
        // Only a value with quotes at both ends loses them; a lone quote character or unquoted
        // text comes back unchanged.
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** Unquoted, and "" for null or the "<unknown ssid>" placeholder. */
    public static String normalize(String value) {
        String v = stripQuotes(value);
        return v == null || v.equals(WifiManager.UNKNOWN_SSID) || v.equals("<unknown ssid>") ? "" : v;
    }

    public static int getFrequency(ScanResult scanResult) {
        return scanResult != null ? scanResult.frequency : -1;
    }

    /** Wi-Fi channel of a frequency (MHz) of the 2.4, 5 or 6 GHz band, -1 for others. */
    public static int getChannel(ScanResult scanResult) {
        // A null scan result gives frequency -1, which falls through to a result of -1.
        int f = getFrequency(scanResult);
        if (f == 2484) return 14;
        // Examples: 2437 MHz gives channel 6, 5955 MHz gives channel 1, and 5180 MHz gives channel
        // 36.
        if (f >= 2412 && f < 2484) return (f - 2407) / 5;
        if (f >= 5955 && f <= 7115) return (f - 5950) / 5;
        if (f >= 5000 && f <= 5900) return (f - 5000) / 5;
        return -1;
    }

    /** Channel width of the network in MHz (20, 40, 80, 160). */
    public static int getLinkSpeed(ScanResult scanResult) {
        if (scanResult == null) return -1;
        switch (scanResult.channelWidth) {
            case ScanResult.CHANNEL_WIDTH_40MHZ: return 40;
            case ScanResult.CHANNEL_WIDTH_80MHZ: return 80;
            case ScanResult.CHANNEL_WIDTH_160MHZ:
            // An 80+80 MHz channel counts as 160, and any other width value falls to 20.
            case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return 160;
            default: return 20;
        }
    }

    /** IPv4 address of the Wi-Fi gateway ("a.b.c.d"), or null. */
    @SuppressWarnings("deprecation")
    public static String getGatewayAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        DhcpInfo dhcp = wm.getDhcpInfo();
        // A gateway of 0 means DHCP supplied none.
        if (dhcp == null || dhcp.gateway == 0) return null;
        int g = dhcp.gateway;
        // The int holds the first octet in its lowest byte, so the octets are printed from the low
        // byte up.
        return (g & 0xFF) + "." + ((g >> 8) & 0xFF) + "." + ((g >> 16) & 0xFF) + "." + ((g >> 24) & 0xFF);
    }
}
