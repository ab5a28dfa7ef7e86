package com.zalrobex.weplansdk

/** The security a scanned wifi network offers; stored as its value. */
enum class WifiCapabilities(val value: Int) {
    Unknown(-1),
    Open(0),
    Wep(1),
    Wpa(2),
    Wpa2(3),
    Wpa3(4),
    Enterprise(5);

    companion object {
        fun fromValue(value: Int): WifiCapabilities = values().firstOrNull { it.value == value } ?: Unknown
    }
}
