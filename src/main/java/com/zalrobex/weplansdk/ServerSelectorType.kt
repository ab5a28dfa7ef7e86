/*
 * Maps server selection modes to the ints they are stored as and back; an unmatched stored value,
 * such as 7, reads back as Default.
 */
package com.zalrobex.weplansdk

/** How the speed test picks its server; stored as its value. */
enum class ServerSelectorType(private val value: Int) {
    Default(0),
    Random(1),
    BestPing(2);

    fun getValue(): Int = value

    companion object {
        fun get(value: Int): ServerSelectorType = values().firstOrNull { it.value == value } ?: Default
    }
}
