/*
 * Starts the app's launch activity and then finishes at once. If the package has no launch intent,
 * the activity just closes without opening anything.
 */
package com.garlano.ituner.application.activities

import android.app.Activity
import android.os.Bundle

/**
 * Opened from the system's next-alarm indicator: brings up the app (where the alarm is edited in
 * the settings) and closes itself.
 */
class EditAlarmPlaceholderActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }
}
