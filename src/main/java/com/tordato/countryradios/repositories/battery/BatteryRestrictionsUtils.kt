/*
 * Reports whether the system limits this app's background work, and opens the app's system details
 * page so the user can change that.
 */
package com.tordato.countryradios.repositories.battery

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** The system's background (battery) restriction of this app, and its settings screen. */
object BatteryRestrictionsUtils {
    /**
     * Below Android P (API 28) no check runs and the result is false, because
     * isBackgroundRestricted only exists from that level.
     */
    fun isBatteryRestricted(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted

    /** The app's details screen, where its battery usage is set. */
    fun showBatterySettings(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start the
        // screen.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to start the screen, such as no activity being able to handle the intent, is
        // swallowed and nothing is shown.
        runCatching { context.startActivity(intent) }
    }
}
