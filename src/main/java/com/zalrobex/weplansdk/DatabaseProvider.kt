/*
 * Hands out the SDK database helper and a preference data source; getPreferencesManager builds a
 * new SqlPreferenceDataSource on each call.
 */
package com.zalrobex.weplansdk

import android.content.Context
import com.zalrobex.sdk.core.database.sdk.SdkDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.sdk.datasource.SqlPreferenceDataSource

/** The SDK's data database and the settings kept in it. */
object DatabaseProvider {
    fun getDatabase(context: Context): SdkDatabaseHelper = SdkDatabaseHelper.get(context)

    fun getPreferencesManager(context: Context): PreferenceDataSource = SqlPreferenceDataSource(context)
}
