/*
 * Gets the WorkManager instance and returns null when getInstance throws IllegalStateException. It
 * can also poll for the instance at a fixed delay until a timeout.
 */
package de.pellatec.truth

import android.content.Context
import androidx.work.WorkManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

internal fun getWorkManager(app: Context): WorkManager? {
    return try {
        WorkManager.getInstance(app)
    } catch (e: IllegalStateException) {
        null
    }
}

internal suspend fun awaitWorkManager(
    app: Context,
    timeoutMillis: Long,
    retryDelayMillis: Long
): WorkManager? {
    getWorkManager(app)?.let { return it }

    // With a timeout of 1000 and a delay of 300, retries run at about 0, 300, 600 and 900 ms after
    // the first miss, then null is returned.
    return withTimeoutOrNull(timeoutMillis) {
        while (isActive) {
            getWorkManager(app)?.let { return@withTimeoutOrNull it }
            delay(retryDelayMillis)
        }
        null
    }
}
