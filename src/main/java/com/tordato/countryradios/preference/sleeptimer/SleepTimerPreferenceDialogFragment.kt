/*
 * Edits an integer preference through a number picker inside the standard preference dialog.
 * onCreateDialogView inflates the layout, and onBindDialogView binds that view into the field and
 * loads the preference's current value. onDialogClosed writes the picked value back only on OK and
 * only if the change listener accepts it. The hosting preference must be a NumberPickerPreference,
 * since both steps cast to it.
 */
package com.tordato.countryradios.preference.sleeptimer

import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import androidx.preference.PreferenceDialogFragmentCompat
import com.garlano.ituner.preference.NumberPickerPreference
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.PreferenceSleepTimerDialogBinding

class SleepTimerPreferenceDialogFragment : PreferenceDialogFragmentCompat() {

    private lateinit var binding: PreferenceSleepTimerDialogBinding

    override fun onCreateDialogView(context: Context): View {
        val binding = PreferenceSleepTimerDialogBinding.inflate(layoutInflater).apply {
            minutesLabel.text = context.getString(R.string.TRANS_PREF_SLEEP_TIMER_SUMMARY, "")
        }
        return binding.root
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        // The binding field is set here and not in onCreateDialogView, whose binding is only a
        // local.
        binding = PreferenceSleepTimerDialogBinding.bind(view)
        binding.number.apply {
            minValue = 1
            maxValue = 100
            wrapSelectorWheel = true
            val pref = preference as NumberPickerPreference
            value = pref.value
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // Clearing focus commits any text typed into the picker before its value is read.
            binding.number.clearFocus()
            val newValue: Int = binding.number.value
            val pref = preference as NumberPickerPreference
            if (pref.callChangeListener(newValue)) {
                pref.value = newValue
            }
        }
    }

    companion object {
        fun newInstance(preferenceKey: String): SleepTimerPreferenceDialogFragment {
            return SleepTimerPreferenceDialogFragment()
                .apply { arguments = bundleOf(ARG_KEY to preferenceKey) }
        }
    }
}
