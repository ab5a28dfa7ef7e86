/*
 * Supplies the SdkNotificationInfo of a notification as a single read-only property.
 */
package com.zalrobex.weplansdk

import com.zalrobex.sdk.core.domain.notification.controller.SdkNotificationInfo

/** A notification whose icon, title and body are given. */
interface SdkNotificationInfoProvider {
    val sdkNotificationInfo: SdkNotificationInfo
}
