/*
 * Shows a time picker in a dialog, seeded from the LocalTime passed to newInstance, and on OK
 * writes the chosen hour and minute as a string under the given shared-preference key. newInstance
 * stores the key and initial time in the fragment arguments. onCreateDialog builds the picker from
 * those arguments and keeps it in a field. The OK button then calls saveData, which reads that
 * field, so saveData only works after onCreateDialog has run.
 */
package com.tordato.countryradios.preference.alarm

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.garlano.ituner.ui.view.SamsungTimePicker
import java.time.LocalTime

class AlarmTimeDialogFragment : DialogFragment() {

    /**
     * Null until onCreateDialog builds it; saveData dereferences it with !!.
     */
    private var picker: SamsungTimePicker? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        picker = SamsungTimePicker(
            context
        ).apply {
            setIs24HourView(DateFormat.is24HourFormat(context))
            val initialValue = requireArguments().getSerializable(EXTRA_INITIAL_VALUE) as LocalTime
            currentHour = initialValue.hour
            currentMinute = initialValue.minute
        }
        return AlertDialog.Builder(context)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ -> saveData() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    fun saveData() {
        val key = requireArguments().getString(EXTRA_PREF_KEY)!!
        val hour = picker!!.currentHour
        val minute = picker!!.currentMinute
        // Hour and minute are written without padding, so 7:05 is stored as "7:5"; apply writes
        // the change asynchronously.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putString(key, "$hour:$minute")
            .apply()
    }

    companion object {
        private const val EXTRA_PREF_KEY = "com.tordato.EXTRA_PREF_KEY"
        private const val EXTRA_INITIAL_VALUE = "com.tordato.EXTRA_INITIAL_VALUE"

        fun newInstance(prefKey: String, initialValue: LocalTime): AlarmTimeDialogFragment {
            return AlarmTimeDialogFragment().apply {
                arguments = bundleOf(
                    EXTRA_PREF_KEY to prefKey,
                    EXTRA_INITIAL_VALUE to initialValue,
                )
            }
        }
    }
}
