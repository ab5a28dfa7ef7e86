/*
 * Pairs each reportable SDK event with the fixed string name it is sent under.
 */
package com.zalrobex.weplansdk

/** Events the host reports about the SDK; they go out with the next analytics request. */
enum class SdkEvent(val eventName: String) {
    Heartbeat("sdk_heartbeat"),
    UserConsentShow("sdk_user_consent_show"),
    UserConsentAllow("sdk_user_consent_allow")
}
