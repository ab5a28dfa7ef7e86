/*
 * Asks a yes/no question and passes the tapped answer to the host activity, which decides what
 * follows; the fragment keeps no state.
 */
package com.tordato.countryradios.screens.rater

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.tordato.countryradios.databinding.FragmentRaterRateBinding

/** The rater's second step: "rate it in the store?" — the answer goes to the activity. */
class RaterRateFragment : Fragment() {
    interface Listener {
        fun onRateResult(wantsToRate: Boolean)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentRaterRateBinding.inflate(inflater, container, false)
        // The host must implement Listener; otherwise this cast throws ClassCastException when the
        // view is created.
        val listener = requireActivity() as Listener
        binding.tvRaterYes.setOnClickListener { listener.onRateResult(true) }
        binding.tvRaterNo.setOnClickListener { listener.onRateResult(false) }
        return binding.root
    }
}
