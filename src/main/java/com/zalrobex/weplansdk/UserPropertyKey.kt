/*
 * Each key carries the property name string sent with requests.
 */
package com.zalrobex.weplansdk

/** User properties sent with every analytics request. */
enum class UserPropertyKey(val value: String) {
    SdkWorkMode("sdk_work_mode")
}
