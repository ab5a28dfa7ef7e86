/*
 * Shapes the batch AnalyticsManager posts: one app instance id, an optional user id, the user
 * properties and the events.
 */
package com.zalrobex.weplansdk

/** A batch of analytics events sent for one app instance, with its user properties. */
interface AnalyticsRequest {
    val appInstanceId: String
    val userId: String?
    val userProperties: List<UserProperty>
    val events: List<AnalyticsEvent>
    val nonPersonalizedAds: Boolean

    interface UserProperty {
        val name: String
        val value: String
    }
}
