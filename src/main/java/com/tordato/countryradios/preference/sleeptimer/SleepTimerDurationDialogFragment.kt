/*
 * Shows a minutes picker, limited to 1 through 100, in a titled dialog and stores the picked
 * number as an int under the preference key given to newInstance when OK is pressed. The key and
 * starting value travel in the fragment arguments. onCreateDialog inflates the layout into the
 * binding field, and saveData later reads the picker through that same binding, so it depends on
 * onCreateDialog having run first.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceSleepTimerDialogBinding

class SleepTimerDurationDialogFragment : DialogFragment() {

    private lateinit var binding: PreferenceSleepTimerDialogBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val title = getString(R.string.TRANS_PREF_SLEEP_TIMER)
        val initialValue = requireArguments().getInt(EXTRA_INITIAL_VALUE)

        binding = PreferenceSleepTimerDialogBinding.inflate(layoutInflater).apply {
            // Formats the sleep-timer summary string with an empty argument and uses the result as
            // the label next to the number.
            minutesLabel.text = context.getString(R.string.TRANS_PREF_SLEEP_TIMER_SUMMARY, "")
            number.apply {
                minValue = 1
                maxValue = 100
                // With wrapping on, scrolling past 100 continues at 1, and scrolling below 1
                // continues at 100.
                wrapSelectorWheel = true
                value = initialValue
            }
        }

        return AlertDialog.Builder(context, R.style.BestAlertDialog)
            .setTitle(title)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok) { _, _ -> saveData() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun saveData() {
        val key = requireArguments().getString(EXTRA_PREF_KEY)!!
        val value = binding.number.value
        // edit without a commit flag applies the change asynchronously.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit { putInt(key, value) }
    }

    companion object {
        private const val EXTRA_PREF_KEY = "com.tordato.EXTRA_PREF_KEY"
        private const val EXTRA_INITIAL_VALUE = "com.tordato.EXTRA_INITIAL_VALUE"

        fun newInstance(prefKey: String, initialValue: Int): SleepTimerDurationDialogFragment {
            return SleepTimerDurationDialogFragment().apply {
                arguments = bundleOf(
                    EXTRA_PREF_KEY to prefKey,
                    EXTRA_INITIAL_VALUE to initialValue,
                )
            }
        }
    }
}
