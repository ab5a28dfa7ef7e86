/*
 * Exposes only the integer id of a posted notification.
 */
package com.zalrobex.weplansdk

/** A notification posted under a known id. */
interface SdkNotificationIdentifier {
    val notificationId: Int
}
