/*
 * Parameter kinds with stored strings.
 */
package com.zalrobex.weplansdk

/** The kind of an analytics event parameter; stored as its value. */
enum class ParamType(val value: String) {
    StringValue("string"),
    LongValue("long"),
    Unknown("unknown");

    companion object {
        /**
         * Matches value, not the constant name: "long" gives LongValue, while "LongValue" gives
         * Unknown.
         */
        fun fromName(name: String): ParamType = values().firstOrNull { it.value == name } ?: Unknown
    }
}
