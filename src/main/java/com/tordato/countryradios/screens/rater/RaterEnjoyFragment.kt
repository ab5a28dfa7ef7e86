/*
 * Asks a yes/no question and passes the tapped answer to the host activity, which chooses the next
 * step; the fragment keeps no state.
 */
package com.tordato.countryradios.screens.rater

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.tordato.countryradios.databinding.FragmentRaterEnjoyBinding

/** The rater's first step: "do you enjoy the app?" — the answer goes to the activity. */
class RaterEnjoyFragment : Fragment() {
    interface Listener {
        fun onEnjoyResult(enjoyed: Boolean)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentRaterEnjoyBinding.inflate(inflater, container, false)
        // The host must implement Listener; otherwise this cast throws ClassCastException when the
        // view is created.
        val listener = requireActivity() as Listener
        binding.tvRaterYes.setOnClickListener { listener.onEnjoyResult(true) }
        binding.tvRaterNo.setOnClickListener { listener.onEnjoyResult(false) }
        return binding.root
    }
}
