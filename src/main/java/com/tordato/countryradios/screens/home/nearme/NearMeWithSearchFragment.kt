/*
 * Hosts a screen whose own wiring is its header. onCreateView inflates the binding and keeps it in
 * a field, then onViewCreated sets up the header's settings, search and listing-type controls and
 * masks the header for FullStory. Settings clicks tell the games repository before navigating,
 * search clicks go to the activity-scoped MainViewModel, and listing-type toggles go through a
 * ListingChanger.
 */
package com.tordato.countryradios.screens.home.nearme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.Navigation
import com.garlano.fullstory.FullStoryHelper
import com.garlano.ituner.ServiceLocator
import com.tordato.countryradios.NavGraphDirections
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.databinding.FragmentNearMeWithSearchBinding
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingChanger
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingTypeStore
import com.tordato.countryradios.screens.main.MainViewModel

class NearMeWithSearchFragment : Fragment() {

    /**
     * Set in onCreateView and read with !! in setupHeader, so the header setup must only run after
     * the view has been created.
     */
    private var binding: FragmentNearMeWithSearchBinding? = null

    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * Resolved from the ServiceLocator on first use, which here is when setupHeader builds the
     * ListingChanger.
     */
    private val analytics by lazy { ServiceLocator.getInstance().analyticsManager }
    private val gamesRepository by lazy { ServiceLocator.getInstance().gamesRepository }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val localBinding = FragmentNearMeWithSearchBinding.inflate(inflater, container, false)
        binding = localBinding
        return localBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupHeader()
        applyFullStoryMask()
    }

    private fun setupHeader() = binding!!.header.apply {
        // Inside apply, this is the header, so onSettingsClick looks up the NavController from the
        // header view.
        btnSettings.setOnClickListener { onSettingsClick(this, it) }
        setOnSearchClickListener { onSearchClick(it) }

        val listingChanger = ListingChanger(requireActivity().application, analytics)
        listingType.setOnListTypeSelected { applyListingChange(listingChanger, it) }

        // The stored listing type sets the toggle's starting state, so a GRID value shows the grid
        // layout and LIST does not.
        val currentType = ListingTypeStore.load(requireActivity().application)
        listingType.setGridLayout(
            when (currentType) {
                ListingType.LIST -> false
                ListingType.GRID -> true
            },
            false
        )
    }

    private fun onSettingsClick(header: MainActivityDynamicHeader, view: View) {
        gamesRepository.onSettingsOpened()
        Navigation.findNavController(header).navigate(NavGraphDirections.actionToSettings())
    }

    private fun onSearchClick(view: View) {
        mainViewModel.onSearchClicked()
    }

    private fun applyListingChange(changer: ListingChanger, enabled: Boolean) {
        changer.change(enabled)
    }

    private fun applyFullStoryMask() {
        // Returns without masking if the binding is null.
        val localBinding = binding ?: return
        FullStoryHelper.mask(localBinding.header)
    }
}
