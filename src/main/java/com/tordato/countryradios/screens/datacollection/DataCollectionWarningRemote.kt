/*
 * Shows the data-collection warning dialog at most once per install, tracking this with a flag in
 * default shared preferences. showDynamicDialog returns early once the flag is set. showDialog
 * skips when a fragment with the dialog's tag already exists. Otherwise it sets the flag first and
 * then shows the dialog under that tag.
 */
package com.tordato.countryradios.screens.datacollection

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.preference.PreferenceManager

object DataCollectionWarningRemote {

    fun wasDialogDisplayed(application: Application): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(application)
            .getBoolean("pref_tops_menu_dialog_displayed", false)
    }

    fun showDynamicDialog(activity: AppCompatActivity) {
        if (wasDialogDisplayed(activity.application)) {
            return
        }

        showDialog(activity)
    }

    fun showDialog(activity: AppCompatActivity) {
        val application = activity.application
        if (activity.supportFragmentManager.findFragmentByTag("TOPS_MENU_DIALOG") != null) {
            return
        }

        // Calling showDialog directly bypasses the flag check but still sets the flag.
        this.disableConsentDialog(application)
        DataCollectionWarningDialog().show(activity.supportFragmentManager, "TOPS_MENU_DIALOG")
    }

    fun disableConsentDialog(application: Application) {
        PreferenceManager.getDefaultSharedPreferences(application).edit {
            putBoolean("pref_tops_menu_dialog_displayed", true)
        }
    }
}
