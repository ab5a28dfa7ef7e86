/*
 * Maps the stored serialization code to Json or Protobuf. get returns Unknown for any other code,
 * such as 2.
 */
package com.zalrobex.weplansdk

/** How a KPI's records are serialized for sending; stored as value. */
enum class SerializationMethod(val value: Int) {
    Unknown(-1),
    Json(0),
    Protobuf(1);

    companion object {
        fun get(value: Int): SerializationMethod = values().firstOrNull { it.value == value } ?: Unknown
    }
}
