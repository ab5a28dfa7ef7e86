/*
 * Resolves the SDK's notification kind: a type stored through setType wins, and otherwise the
 * partner profile's default is mapped to a kind.
 */
package com.zalrobex.weplansdk

import android.content.Context
import com.zalrobex.sdk.core.domain.notification.controller.SdkNotificationKind
import com.zalrobex.sdk.profile.PartnerNotification
import com.zalrobex.sdk.profile.SdkPartnerProfile

/** Which notification the SDK shows: the stored type, else the partner profile's default. */
class NotificationSettings private constructor(private val context: Context) {

    private val preferences get() = AppHostChecker.get(context).getPreferences()

    fun getKind(): SdkNotificationKind {
        // -1 marks that no type is stored; any negative value, e.g. after setType(-1), falls back
        // to the partner default.
        val type = preferences.getIntPreference(KEY_TYPE, -1)
        if (type >= 0) return SdkNotificationKind.get(context, type)
        // There is no else branch, so a new PartnerNotification constant makes this when fail to
        // compile until it is mapped.
        return when (SdkPartnerProfile.defaultNotification) {
            PartnerNotification.None -> SdkNotificationKind.None
            PartnerNotification.Start -> SdkNotificationKind.Start
            PartnerNotification.Background -> SdkNotificationKind.Background
            PartnerNotification.Coverage -> SdkNotificationKind.CoverageDefault
            PartnerNotification.Throughput -> SdkNotificationKind.Throughput
        }
    }

    fun setType(type: Int) = preferences.saveIntPreference(KEY_TYPE, type)

    companion object {
        private const val KEY_TYPE = "notification_type"

        // Uses the application context when there is one, and the given context otherwise.
        fun get(context: Context): NotificationSettings = NotificationSettings(context.applicationContext ?: context)
    }
}
