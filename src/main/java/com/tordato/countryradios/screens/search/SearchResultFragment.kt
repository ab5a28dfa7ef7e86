/*
 * Shows at most ten search results of one content type, picked by the fragment argument, using a
 * view model shared across the search nav graph. After the view is inflated, the title, adapter
 * and observers are set up. Observing starts from onViewCreated or from a one-shot activity
 * onStart callback registered in onAttach, whichever first finds the activity at least CREATED
 * with a view present. isObservingNavGraph limits this to one registration per view. Search state
 * controls whether the list or a message is shown, player state marks the playing item, and
 * generic events switch between grid and list. Item and favorite clicks go back to the view model.
 */
package com.tordato.countryradios.screens.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.navGraphViewModels
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentSearchResultsShortBinding
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters

/**
 * Display short results (max 10 elements) of searchable content
 */
class SearchResultFragment : Fragment() {

    /**
     * Scoped to the search nav graph, so every fragment in that graph gets the same instance and
     * state.
     */
    private val searchViewModel by navGraphViewModels<SearchViewModel>(R.id.cr_nav_search_graph)

    var binding by viewBinding<CrFragmentSearchResultsShortBinding>()
    var adapter: SearchAdapter? = null

    /**
     * Last playback state seen from playerState, kept so it can be applied again to the adapter
     * after each new result set or failure.
     */
    var isPlaying = false
    var currentPlayable: MediaServiceMediaId? = null

    /**
     * True while observers are registered for the current view. It is reset when that view is
     * destroyed, so a new view can observe again.
     */
    var isObservingNavGraph: Boolean = false

    /**
     * Equals -1 when there are no arguments or no key. Then the title is empty and every search
     * success yields an empty list.
     */
    val contentType: Int
        get() = this.arguments?.getInt(ARG_CONTENT_TYPE, -1) ?: -1

    companion object {

        private const val ARG_CONTENT_TYPE = "ARG_CONTENT_TYPE"

        /**
         * The content type goes in the arguments bundle rather than a field, so contentType can
         * read it back after the fragment is recreated.
         */
        fun newInstance(contentType: Int) =
            SearchResultFragment().apply {
                this.arguments = Bundle().apply {
                    putInt(ARG_CONTENT_TYPE, contentType)
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.binding = CrFragmentSearchResultsShortBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        initToolbar()
        initRecyclerView()
        // Create the observer which updates the UI.
        verifyObserveViewModel()
        maskFullStoryElements()
    }

    /**
     *
     * To prevent observing NavGraphs before they are fully into the parent lifecycle,
     * we verify that we have to create the observers when being started.
     *
     * This has to be done like this because we cannot rely on [onViewCreated] because if it
     * does not observe the NavGraphViewModel, the observers inside [observeViewModel]
     * will never be triggered.
     *
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activityLifecycle = requireActivity().lifecycle
        activityLifecycle.addObserver(object :DefaultLifecycleObserver{
            override fun onStart(owner: LifecycleOwner) {
                // Removes itself on the first onStart, so each attach triggers at most one delayed
                // check.
                activityLifecycle.removeObserver(this)
                verifyObserveViewModel()
            }
        })
    }

    private fun initToolbar() {
        // 1 means stations and 2 means podcasts, the same mapping observeViewModel uses to pick
        // the sublist.
        binding.listTitle.text = when(this.contentType){
            1 -> getString(R.string.TRANS_DRAWER_ROW_STATIONS)
            2 -> getString(R.string.TRANS_DRAWER_ROW_PODCASTS)
            else -> ""
        }
        binding.showMoreResults.setOnClickListener {
            searchViewModel.userClickedShowMoreResults(contentType)
        }
    }

    private fun initRecyclerView() {
        val ctx = requireContext()

        // Create adapter
        val newAdapter = PlayableAdapters.bindSearchAdapter(ctx, binding.resultsShortList)
        // Acts on whichever adapter is current when the view is destroyed, then drops it so a
        // later view builds a new one.
        this.observeOnDestroyView {
            adapter?.onDestroy()
            adapter = null
        }
        newAdapter.onItemActionListener = (object : SearchAdapter.OnItemActionListener {
            override fun onItemClicked(position: Int, type: Int, item: UserSelectable) {
                searchViewModel.userClickedListItem(type, item)
            }

            override fun onFavoriteClicked(item: UserSelectable) {
                searchViewModel.toggleFavorite(item)
            }
        })
        adapter = newAdapter
        // Applies the stored grid or list preference to the new adapter before any results arrive.
        listFormatChanged()
    }

    internal fun verifyObserveViewModel() {
        // viewLifecycleOwner is only available while a view exists, so a null view must skip the
        // check. The flag stops both onViewCreated and the onStart callback from registering
        // twice.
        if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.CREATED) == true && view != null && !isObservingNavGraph) {
            observeViewModel()
            isObservingNavGraph = true
            observeOnDestroyView { isObservingNavGraph = false }
        }
    }

    private fun observeViewModel() {
        val context = requireContext()
        searchViewModel.searchState.observe(this.viewLifecycleOwner) {
            when (it) {
                is AppAsyncRequest.Loading -> {
                    // While loading, the whole fragment is hidden rather than showing a partial
                    // list.
                    binding.root.visibility = View.GONE
                    binding.tvRequestMessage.visibility = View.INVISIBLE
                }
                is AppAsyncRequest.Success -> {
                    // Any other content type falls to an empty list, so showResults then shows the
                    // no-results message.
                    val sublist = when {
                        this.contentType == 1 -> it.data.stations
                        this.contentType == 2 -> it.data.podcasts
                        else -> emptyList()
                    }
                    showResults(sublist)
                    // Update adapter
                    adapter?.updateSelected(isPlaying, currentPlayable)
                }
                is AppAsyncRequest.Failed -> {
                    // On failure the list is cleared and a network error shown, and the root is
                    // made visible again after Loading hid it.
                    binding.showMoreResults.visibility = View.INVISIBLE
                    binding.tvRequestMessage.text = getString(R.string.TRANS_NETWORK_ERROR)
                    binding.tvRequestMessage.visibility = View.VISIBLE
                    adapter?.let {
                        it.setItems(context, emptyList<UserSelectable>())
                        it.updateSelected(isPlaying, currentPlayable)
                    }
                    binding.root.visibility = View.VISIBLE
                }
            }
        }

        // PlaybackState Observer
        searchViewModel.playerState.observe(this.viewLifecycleOwner) {
            this.isPlaying = it.isPlaying
            this.currentPlayable = it.currentPlayable
            adapter?.updateSelected(isPlaying, currentPlayable)
        }

        // List presentation and item changes
        searchViewModel.genericEvent.observe(this.viewLifecycleOwner) {
            when (it) {
                is UiGenericEvent.ListPresentationTypeChanged -> {
                    listFormatChanged()
                }
                is UiGenericEvent.UserSelectableChanged -> {
                    // A change refreshes all views only in list mode. A missing preference counts
                    // as grid, so nothing is refreshed.
                    if (!PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)) {
                        adapter?.updateAllViews()
                    }
                }
            }
        }
    }

    fun showResults(listItems: List<UserSelectable>){
        // With 12 results, the button is visible and 10 items are shown. With exactly 10, the
        // button is invisible and all 10 are shown.
        binding.showMoreResults.visibility = if(listItems.size > 10) View.VISIBLE else View.INVISIBLE
        adapter?.setItems(requireContext(), listItems.take(10))
        // The no-results text is always set but only shown for an empty list. This replaces any
        // earlier network error text.
        binding.tvRequestMessage.text = getString(R.string.TRANS_GENERAL_NO_RESULTS)
        binding.tvRequestMessage.visibility = if(listItems.isEmpty()) View.VISIBLE else View.GONE
        binding.root.visibility = View.VISIBLE
    }

    internal fun listFormatChanged() {
        this.adapter?.let {
            // Defaults to grid when the preference has never been set, the same default the
            // UserSelectableChanged branch uses.
            val gridModeEnabled = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
            it.isGridModeEnabled = gridModeEnabled
            it.refreshLayoutForNativeAds(requireContext())
        }
    }

    /**
     * Allow capturing elements without user generated content
     */
    private fun maskFullStoryElements() {
        FSWrapper.apply {
            unmask(binding.listTitle)
            unmask(binding.tvRequestMessage)
        }
    }
}
