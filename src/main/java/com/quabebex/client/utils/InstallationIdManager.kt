/*
 * Keeps a random UUID in private shared preferences along with the time it was made, and returns
 * the stored one until the current day index passes the stored day index.
 */
package com.quabebex.client.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

class InstallationIdManager(private val context: Context) {

    companion object {
        private const val PREFS_FILE_NAME = "app_preferences"
        private const val INSTALLATION_ID_KEY = "installation_id"
        private const val INSTALLATION_ID_CREATE_TIME_KEY = "installation_id_create_time"
    }

    /**
     * Opened only on first use, so constructing the manager does not touch storage.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getInstallationId(): String {
        val currentTime = System.currentTimeMillis()
        val storedCreateTime = sharedPrefs.getLong(INSTALLATION_ID_CREATE_TIME_KEY, 0L)
        val oneDayMillis = 24 * 60 * 60 * 1000L

        // Whole days since the epoch: a stored 86,399,999 gives day 0 and a current 86,400,000
        // gives day 1, so the id is replaced.
        val currentDay = currentTime / oneDayMillis
        val storedDay = storedCreateTime / oneDayMillis

        // A new id is generated once per calendar day (UTC)
        var installationId = sharedPrefs.getString(INSTALLATION_ID_KEY, null)
        // If the clock is set back, the current day is smaller, so the old id is kept.
        if (installationId == null || currentDay > storedDay) {
            installationId = UUID.randomUUID().toString()
            sharedPrefs.edit {
                putString(INSTALLATION_ID_KEY, installationId)
                putLong(INSTALLATION_ID_CREATE_TIME_KEY, currentTime)
            }
        }
        return installationId
    }
}
