/*
 * Hosts the preferences screen built from the alarm-only preferences XML in an activity of its
 * own, with a close button that finishes it. startIntent builds the intent that launches it.
 */
package com.tordato.countryradios.screens.preferences

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tordato.countryradios.R

class SettingsDialogActivity : AppCompatActivity() {

    companion object {
        fun startIntent(context: Context): Intent {
            return Intent(context, SettingsDialogActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_dialog)

        // This runs on every onCreate, including recreation, and each time puts a fresh fragment
        // into the container. commitAllowingStateLoss does not throw if the state has already been
        // saved.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, PreferencesFragment.newInstance(R.xml.preferences_alarm_only))
            .commitAllowingStateLoss()

        findViewById<View>(R.id.ib_close).setOnClickListener { finish() }
    }
}
