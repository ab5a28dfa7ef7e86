package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** A page load's Navigation Timing marks. */
interface WebTiming {
    val navigationStart: WeplanDate
    val unloadEventStart: WeplanDate
    val unloadEventEnd: WeplanDate
    val redirectStart: WeplanDate
    val redirectEnd: WeplanDate
    val fetchStart: WeplanDate
    val domainLookupStart: WeplanDate
    val domainLookupEnd: WeplanDate
    val connectStart: WeplanDate
    val connectEnd: WeplanDate
    val secureConnectionStart: WeplanDate
    val requestStart: WeplanDate
    val responseStart: WeplanDate
    val responseEnd: WeplanDate
    val domLoading: WeplanDate
    val domInteractive: WeplanDate
    val domContentLoadedEventStart: WeplanDate
    val domContentLoadedEventEnd: WeplanDate
    val domComplete: WeplanDate
    val loadEventStart: WeplanDate
    val loadEventEnd: WeplanDate
}
