/*
 * Reports whether the system UI mode manager says the device is in the car UI mode type, logging
 * which case applies.
 */
package com.garlano.ituner.media.service2.auto

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

import timber.log.Timber

object CarModeUtils {
    @JvmStatic
    fun isCarUiMode(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Only the mode type is compared, so night mode or other configuration bits never change
        // the result.
        return if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR) {
            Timber.d("Running in Car mode")
            true
        } else {
            Timber.d("Running in a non-Car mode")
            false
        }
    }
}
