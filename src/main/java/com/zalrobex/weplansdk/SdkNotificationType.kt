/*
 * Maps stored integer codes to notification kinds.
 */
package com.zalrobex.weplansdk

/** The kinds of notification the SDK can show, by their stored value. */
enum class SdkNotificationType(val value: Int) {
    None(0),
    Start(1),
    Background(2),
    CoverageDefault(3),
    CoverageInfo(4),
    CoverageAdvanced(5),
    CoverageCustom(6),
    Custom(7),
    CustomForeground(8),
    Throughput(9);

    companion object {
        /**
         * Any code outside 0..9 falls back to None, the same constant as code 0. So after this
         * lookup an unknown stored value can't be told apart from a real None.
         */
        fun fromInt(rawValue: Int): SdkNotificationType = values().firstOrNull { it.value == rawValue } ?: None
    }
}
