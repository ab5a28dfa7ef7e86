/*
 * Names of analytics parameters; value is the key string that is sent.
 */
package com.zalrobex.weplansdk

/** Default parameters sent with every analytics event. */
enum class ParamKey(val value: String) {
    SdkWorkMode("sdk_work_mode")
}
