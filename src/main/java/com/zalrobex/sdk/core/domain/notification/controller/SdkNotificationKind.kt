/*
 * Maps a notification type, given as a raw int or as a SdkNotificationType, to one variant of a
 * sealed hierarchy describing which notification the SDK should show. Most variants are singletons
 * carrying only their type. CoverageCustom and Custom also expose title, body and icon through
 * SdkNotificationInfoProvider, and Custom and CustomForeground also expose a notification id and a
 * ready Notification. The companion get functions are the entry point, and variants that need
 * extra input fall back to Background when that input is missing.
 */
package com.zalrobex.sdk.core.domain.notification.controller

import android.app.Notification
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.provider.Settings

import androidx.annotation.Keep
import androidx.annotation.RequiresApi

import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.weplansdk.BackgroundRestrictions
import com.zalrobex.weplansdk.PendingIntentFlags
import com.zalrobex.weplansdk.SdkNotificationIdentifier
import com.zalrobex.weplansdk.SdkNotificationInfoProvider
import com.zalrobex.weplansdk.SdkNotificationType

@Keep
sealed class SdkNotificationKind constructor(internal val type: SdkNotificationType) {
    companion object {
        /**
         * Converts the raw int through SdkNotificationType.fromInt and delegates to the typed
         * overload, passing every other argument unchanged.
         */
        internal fun get(context: Context, type: Int, notification: Notification? = null, notificationId: Int = -1, customNotificationInfo: SdkNotificationInfo? = null): SdkNotificationKind {
            return get(
                context = context,
                sdkNotificationType = SdkNotificationType.fromInt(rawValue = type),
                notification = notification,
                notificationId = notificationId,
                customNotificationInfo = customNotificationInfo
                )
        }

        /**
         * The when has no else branch, so a value added to SdkNotificationType needs a case here
         * before this compiles.
         */
        internal fun get(context: Context, sdkNotificationType: SdkNotificationType, notification: Notification? = null, notificationId: Int = -1, customNotificationInfo: SdkNotificationInfo? = null): SdkNotificationKind {
            return when(sdkNotificationType) {

                SdkNotificationType.None -> None
                SdkNotificationType.Start -> Start
                SdkNotificationType.Background -> Background
                SdkNotificationType.CoverageDefault -> CoverageDefault
                SdkNotificationType.CoverageInfo -> CoverageInfo
                SdkNotificationType.CoverageAdvanced -> AdvancedCoverage
                // CoverageCustom only uses title and body from the given info, and without that
                // info the result is Background.
                SdkNotificationType.CoverageCustom -> {
                    if(customNotificationInfo != null) {
                        CoverageCustom(title = customNotificationInfo.title, body = customNotificationInfo.body)
                    }else{
                        Background
                    }
                }
                // Custom keeps the whole info, including its icon id, and falls back to Background
                // when no info is given.
                SdkNotificationType.Custom -> {
                    if(customNotificationInfo != null) {
                        Custom(context = context, sdkNotificationInfo = customNotificationInfo)
                    }else{
                        Background
                    }
                }
                // A missing host notification also yields Background; otherwise notificationId is
                // passed through as given, including the default -1.
                SdkNotificationType.CustomForeground -> {
                    if(notification != null) {
                        // Under background restrictions the host notification is not used
                        if(BackgroundRestrictions.isRestricted(context)) {
                            Background
                        }else {
                            CustomForeground(notificationId = notificationId, notification = notification)
                        }
                    }else{
                        Background
                    }
                }
                SdkNotificationType.Throughput -> Throughput
            }
        }
    }

    object None: SdkNotificationKind(SdkNotificationType.None)
    object Start : SdkNotificationKind(SdkNotificationType.Start)
    object Background : SdkNotificationKind(SdkNotificationType.Background)
    object CoverageDefault : SdkNotificationKind(SdkNotificationType.CoverageDefault)
    object CoverageInfo: SdkNotificationKind(SdkNotificationType.CoverageInfo)
    object AdvancedCoverage: SdkNotificationKind(SdkNotificationType.CoverageAdvanced)
    /**
     * The info object is created once per instance, reads title and body from the constructor
     * fields, and always uses the default icon.
     */
    class CoverageCustom(private val title: String, private val body: String): SdkNotificationKind(SdkNotificationType.CoverageCustom),
        SdkNotificationInfoProvider {
        override val sdkNotificationInfo: SdkNotificationInfo =
            object :
                SdkNotificationInfo {
                override val title: String
                    get() = this@CoverageCustom.title

                override val body: String
                    get() = this@CoverageCustom.body

                override val iconResourceId: Int
                    get() = SdkNotificationInfo.default.iconResourceId
            }
    }

    object Throughput : SdkNotificationKind(SdkNotificationType.Throughput)
    /**
     * Either constructor ends in the second one, which stores context and info; the first wraps
     * icon, title and body into an info object.
     */
    class Custom: SdkNotificationKind, SdkNotificationIdentifier, SdkNotificationInfoProvider {
        private val context: Context
        private val notificationInfo: SdkNotificationInfo
        constructor(context: Context, iconResourceId: Int, title: String, body: String): this(
            context = context, sdkNotificationInfo = object : SdkNotificationInfo {
                override val iconResourceId: Int
                    get() = iconResourceId

                override val title: String
                    get() = title

                override val body: String
                    get() = body
            })
        constructor(context: Context, sdkNotificationInfo: SdkNotificationInfo): super(SdkNotificationType.Custom) {
            this.context = context
            this.notificationInfo = sdkNotificationInfo
        }

        /**
         * A fixed value, so every Custom instance reports the same id.
         */
        override val notificationId: Int
            get() = 27071987

        override val sdkNotificationInfo: SdkNotificationInfo
            get() = notificationInfo

        /**
         * Builds a tap action that opens the system settings for this app's coverage_analytics
         * channel, wrapped with its parent stack, request code 0 and flags from
         * PendingIntentFlags. It may return null, in which case the notification has no content
         * intent.
         */
        private fun createSettingsPendingIntent() : PendingIntent? {
            val notificationSettingsIntent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "coverage_analytics")

            return TaskStackBuilder.create(context).apply {
                addNextIntentWithParentStack(notificationSettingsIntent)
            }.getPendingIntent(0, PendingIntentFlags.get(context))
        }

        /**
         * Notification.Builder with a channel id needs API 26. Each read builds a new Notification
         * rather than caching one.
         */
        @get:RequiresApi(Build.VERSION_CODES.O)
        val appHostNotification: Notification
            get() {

                // Any exception from loading the configured icon resource falls back to the
                // default icon resource.
                val icon = try {
                    Icon.createWithResource(context, notificationInfo.iconResourceId)
                        ?: Icon.createWithResource(context, SdkNotificationInfo.default.iconResourceId)
                }catch (e: Exception) {
                    Icon.createWithResource(context, SdkNotificationInfo.default.iconResourceId)
                }

                // The style shows the title as summary text and the body as the expanded title.
                // Secret visibility and minimum priority keep the notification out of the lock
                // screen and low in the shade.
                val builder = Notification.Builder(context, "coverage_analytics")
                    .setStyle(
                        Notification.InboxStyle()
                            .setSummaryText(notificationInfo.title)
                            .setBigContentTitle(notificationInfo.body)
                    )
                    .setSmallIcon(icon)
                    .setChannelId("coverage_analytics")
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setChannelId("coverage_analytics")

                createSettingsPendingIntent()?.let {
                    builder.setContentIntent(it)
                }

                // The immediate foreground service behaviour is only requested when OSVersionUtils
                // accepts the running version, since older platforms lack this setter.
                if (OSVersionUtils.isGreaterOrEqualThanT()) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                }

                return builder.build()
            }
    }

    /**
     * Wraps a Notification supplied by the host app together with its id and returns it unchanged,
     * without building anything.
     */
    class CustomForeground(override val notificationId: Int, private val notification: Notification): SdkNotificationKind(SdkNotificationType.CustomForeground),
        SdkNotificationIdentifier {

        val appHostNotification: Notification
            get() = notification


    }
}
