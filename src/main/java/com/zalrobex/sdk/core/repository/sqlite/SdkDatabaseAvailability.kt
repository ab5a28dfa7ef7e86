/*
 * Decides whether the SDK may generate database data: only when the host app's info reports a
 * non-debug build.
 */
package com.zalrobex.sdk.core.repository.sqlite

import android.content.Context
import androidx.annotation.Keep
import com.zalrobex.weplansdk.hostId

/**
 * Database data generation availability.
 */
@Keep
object SdkDatabaseAvailability {

    private fun Context.isAppHostInRelease(): Boolean {
        return !this.hostId().getAppHostInfo().isDebug()
    }

    fun canGenerateData(context: Context): Boolean {
        return context.isAppHostInRelease()
    }
}
