/*
 * Holds one analytics event. AnalyticsManager builds these from stored event names and times.
 */
package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** An analytics event: its name, parameters and when it happened. */
interface AnalyticsEvent {
    val name: String
    val params: List<EventParam<Any>>
    val date: WeplanDate
}
