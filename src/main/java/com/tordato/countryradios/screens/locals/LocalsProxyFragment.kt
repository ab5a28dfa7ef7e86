/*
 * Routes the user with a near-empty layout. When LocalsViewModel reports whether a location is
 * available, it navigates to the with-location or without-location destination.
 */
package com.tordato.countryradios.screens.locals

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.garlano.ituner.repositories.LocationRepository
import com.garlano.ituner.usecases.location.LocationUseCase
import com.tordato.countryradios.R

class LocalsProxyFragment : Fragment() {

    /**
     * Scoped to the locals_graph back-stack entry, so the Factory runs once and the other
     * fragments in that graph get the same instance.
     */
    val viewModel: LocalsViewModel by navGraphViewModels(R.id.locals_graph) {
        LocalsViewModel.Factory(LocationRepository(LocationUseCase))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val navController = findNavController()

        // Observed with the fragment as lifecycle owner, so navigation only fires while it is at
        // least started, and each emitted value causes one navigate call.
        viewModel.hasLocation.observe(this) { hasLocation ->
            val navDirections = if (hasLocation) {
                LocalsProxyFragmentDirections.actionWithLocation()
            } else {
                LocalsProxyFragmentDirections.actionWithoutLocation()
            }

            navController.navigate(navDirections)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_locals_proxy, container, false)
    }
}
