/*
 * Maps each notification mode to its serialized string, and lookup by string falls back to None
 * when nothing matches.
 */
package com.zalrobex.sdk.profile

enum class PartnerNotification(val serialization: String) {
    None("none"),
    Start("start"),
    Background("background"),
    Coverage("coverage"),
    Throughput("throughput");

    companion object {

        fun get(value: String): PartnerNotification {
            return values().firstOrNull { it.serialization == value } ?: None
        }

    }
}
