/*
 * Describes what an SDK notification shows. default supplies a ready-made value with the
 * platform's sync status icon and fixed English title and body.
 */
package com.zalrobex.sdk.core.domain.notification.controller

/** Icon, title and body of an SDK notification. */
interface SdkNotificationInfo {
    val iconResourceId: Int
    val title: String
    val body: String

    companion object {
        val default: SdkNotificationInfo = object : SdkNotificationInfo {
            override val iconResourceId: Int = android.R.drawable.stat_notify_sync
            override val title: String = "Coverage analytics"
            override val body: String = "Measuring network coverage"
        }
    }
}
