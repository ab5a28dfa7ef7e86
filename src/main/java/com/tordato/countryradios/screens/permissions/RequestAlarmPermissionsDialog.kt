/*
 * Guides the user through granting notification permission (Android 13 and later) and then
 * exact-alarm permission, sends a success event and closes once both are held. A tap on the
 * call-to-action button calls requestAllPermissions, which handles one missing permission per call
 * and returns. The notification result re-enters requestAllPermissions when granted, or opens the
 * app's settings page when denied. onResume re-checks both permissions, so returning from a system
 * screen with everything granted also finishes the dialog.
 */
package com.tordato.countryradios.screens.permissions

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import com.garlano.ituner.utils.UserAlarmUseCase
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.DialogRequestAlarmPermissionsBinding

class RequestAlarmPermissionsDialog : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so the !! in onViewCreated relies on
     * that window.
     */
    private var binding: DialogRequestAlarmPermissionsBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment applies setStyle only if it runs before the dialog is created, which is
        // why it is called in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.SettingsDayNightDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = DialogRequestAlarmPermissionsBinding
            .inflate(layoutInflater, container, false)
            .also { this.binding = it }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding!!
            .let { b ->
                b.alarmCta.setOnClickListener {
                    requestAllPermissions()
                }
            }
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment does not keep the destroyed view hierarchy alive
        // while the fragment instance outlives its view.
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        val context = requireContext()
        // Runs again after the user comes back from the permission prompt, app settings or the
        // exact-alarm screen, so a permission granted there closes the dialog without another tap.
        if (UserAlarmUseCase.hasAlarmAndNotificationPermissions(context)) {
            screenFinished()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestAllPermissions only requests POST_NOTIFICATIONS on this API level or higher, so
        // other levels have nothing to handle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission is looked up by name, not by request code; -1 (for example, empty
            // arrays from an interrupted request) leaves the dialog as is.
            val notificationPermIndex = permissions.indexOf("android.permission.POST_NOTIFICATIONS")
            if (notificationPermIndex != -1) {
                val wasGranted = grantResults[notificationPermIndex] == PackageManager.PERMISSION_GRANTED
                // Granted continues to the exact-alarm step; denied sends the user to app
                // settings, and onResume finishes the dialog if both permissions are then held.
                if (wasGranted) {
                    requestAllPermissions()
                } else {
                    openAppSettings()
                }
            }
        }
    }

    fun requestAllPermissions() {
        val activity = requireActivity()
        // Notifications are checked before exact alarms, and each branch returns after one
        // request, so only one system screen opens at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !UserAlarmUseCase.hasNotificationsEnabled(activity)
        ) {
            requestPermissions(
                arrayOf("android.permission.POST_NOTIFICATIONS"),
                REQUEST_CODE_POST_NOTIFICATIONS,
            )
            return
        }

        if (!UserAlarmUseCase.canSetExactAlarmsOrTimers(activity)) {
            UserAlarmUseCase.requestExactAlarmPermission(
                requireActivity(),
                "radio.online.portugal",
            )
            return
        }

        // Reached only when neither permission is missing.
        screenFinished()
    }

    fun openAppSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().packageName, null)
            )
        )
    }

    fun screenFinished() {
        // Shared finish path for onResume and requestAllPermissions; the event is sent before
        // dismiss.
        EventsHelper.sendEvent(
            requireContext(),
            "com.garlano.ui.events.ALARM_PERMISSIONS_SUCCESS",
        )
        dismiss()
    }

    companion object {
        /**
         * Passed with the notification request; onRequestPermissionsResult does not compare it.
         */
        private const val REQUEST_CODE_POST_NOTIFICATIONS = 291
    }
}
