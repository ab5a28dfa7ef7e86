/*
 * Shows a list of world genres from a GenreViewModel shared across the world navigation graph, and
 * sends a tapped genre to the playables screen. onCreateView inflates the binding. onViewCreated
 * wires the header buttons, builds the list adapter and tries to start observing the view model's
 * state. A one-shot activity onStart observer, registered in onAttach, makes a second attempt;
 * whichever attempt first finds a view present and the activity at least CREATED attaches the
 * observer. The observerAttached flag keeps it to one observer per view, and each state change
 * toggles the loader, the list and the error group.
 */
package com.tordato.countryradios.screens.world.bygenre

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.garlano.android.fragment.autoCleared
import com.garlano.android.fragment.onDestroyView
import com.garlano.fullstory.FullStoryHelper
import com.garlano.gamesapi.repository.GamesApiRepository
import com.garlano.ituner.Inject
import com.garlano.ituner.analytics2.AnalyticsAccessor
import com.garlano.ituner.repositories.LocationRepository
import com.garlano.ituner.usecases.location.LocationUseCase
import com.tordato.countryradios.NavigationHelper
import com.tordato.countryradios.ResourceIds
import com.tordato.countryradios.StringResources
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.base.viewmodel.ViewState
import com.tordato.countryradios.databinding.CrFragmentListWithStationsCountBinding
import com.tordato.countryradios.screens.common.adapters.simple.SimpleAdapter
import com.tordato.countryradios.screens.common.adapters.simple.SimpleItem
import com.tordato.countryradios.screens.main.MainViewModel

class WorldPlayablesByGenreFragment : Fragment() {
    private val repository: GamesApiRepository by lazy { Inject.getInstance().gamesApiRepository }

    /**
     * Assigned in onCreateView; every other read happens in callbacks that run while the view
     * exists.
     */
    private var binding: CrFragmentListWithStationsCountBinding by autoCleared()

    /**
     * Nullable because setupList clears it when the view is destroyed, so state updates reach it
     * through a safe call.
     */
    private var adapter: SimpleAdapter? = null
    /**
     * True while the current view already has a state observer; reset when that view is destroyed.
     */
    private var observerAttached = false

    private val mainViewModel by activityViewModels<MainViewModel>()
    private val analytics: AnalyticsAccessor by lazy { Inject.getInstance().analyticsAccessor }

    /**
     * Scoped to world_graph, so every fragment in that graph that asks for it gets the same
     * instance and the same loaded state.
     */
    val genreViewModel by navGraphViewModels<GenreViewModel>(ResourceIds.world_graph) {
        GenreViewModel.Factory(LocationRepository(LocationUseCase))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val lifecycle = requireActivity().lifecycle
        // The observer removes itself on the first activity onStart, so this fallback attempt runs
        // at most once per attach.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                lifecycle.removeObserver(this)
                tryStartObserving()
            }
        })
    }

    /* Override lifecycle functions */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = CrFragmentListWithStationsCountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        analytics.onScreenVisible()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.label.text = getString(StringResources.world_by_genre_title)
        FullStoryHelper.onScreenViewed("World by Genre")
        setupHeader()
        setupList()
        tryStartObserving()
        setupFullStory()
    }

    /* Starts observing the genre state once the activity is at least CREATED and the
    *  view exists; observing happens only once per view. */
    private fun tryStartObserving() {
        // A missing view or an already attached observer makes the call a no-op, so it is harmless
        // when both onViewCreated and the onStart fallback reach it.
        if (requireActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && view != null && !observerAttached) {
            observeState()
            observerAttached = true
            // Resetting on view destruction lets a recreated view, for example after returning via
            // back navigation, attach a fresh observer under its new viewLifecycleOwner.
            onDestroyView { observerAttached = false }
        }
    }

    /* Helper functions */

    private fun setupHeader(): MainActivityDynamicHeader {
        val header = binding.header
        binding.headerButton.setOnClickListener { onBackClick(header, it) }
        header.btnSettings.setOnClickListener { onSettingsClick(header, it) }
        header.setOnSearchClickListener { onSearchClick(it) }
        header.listingType.isGone = true
        return header
    }

    private fun setupList() {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter's second click argument is ignored; only the tapped item is used.
        adapter = SimpleAdapter { genre, _ -> onItemClick(genre) }
        onDestroyView { adapter = null }
        binding.list.layoutManager = layoutManager
        binding.list.adapter = adapter
        binding.list.setHasFixedSize(true)
    }

    private fun observeState() {
        // Tied to viewLifecycleOwner, so the observer is dropped with the view, matching the flag
        // reset in tryStartObserving.
        genreViewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is ViewState.Loading -> {
                    binding.mainLoader.isVisible = true
                    binding.list.isGone = true
                    // isInvisible hides the error group but keeps its layout space, while the list
                    // is fully removed with isGone.
                    binding.errorGroup.isInvisible = true
                }
                is ViewState.Success -> {
                    binding.mainLoader.isInvisible = true
                    binding.list.isVisible = true
                    binding.errorGroup.isInvisible = true
                    // Items are submitted only on Success; Loading and Error leave the adapter's
                    // previous items in place while the list is gone.
                    adapter?.submitItems(state.data)
                }
                is ViewState.Error -> {
                    binding.mainLoader.isInvisible = true
                    binding.list.isGone = true
                    binding.errorGroup.isVisible = true
                }
            }
        }
    }

    private fun onBackClick(header: MainActivityDynamicHeader, view: View) {
        // Navigates up on the nav controller found from the header view.
        header.findNavController().navigateUp()
    }

    private fun onSettingsClick(header: MainActivityDynamicHeader, view: View) {
        // The repository is told the settings action was shown before navigation to settings
        // happens.
        repository.onSettingsActionShown()
        val navDirections = NavigationHelper.openSettings()
        header.findNavController().navigate(navDirections)
    }

    private fun onSearchClick(view: View) {
        mainViewModel.openSearch()
    }

    private fun onItemClick(genre: SimpleItem) {
        val navController = findNavController()
        val inject = Inject.getInstance()
        // The genre-selected event is logged only when sessionCount is 0 or 1; later sessions skip
        // it.
        if (inject.usageStats.sessionCount <= 1) {
            inject.analyticsAccessor.logEvent(AnalyticsAccessor.Event.GenreSelected)
        }
        navigateToArgs(
            navController = navController,
            genreId = genre.id.toString(),
            genreName = genre.title
        )
    }

    private fun navigateToArgs(
        navController: NavController,
        genreId: String?,
        genreName: String?,
    ) {
        // Builds the destination from PlayablesByGenreFragmentDirections, always with a null
        // urlQuery and the genre name as the title.
        navController.navigate(
            PlayablesByGenreFragmentDirections.toPlayable(
                stationId = genreId,
                urlQuery = null,
                title = genreName,
            )
        )
    }

    private fun setupFullStory() {
        // Only the header view is passed for restriction; the list is not.
        FullStoryHelper.restrictFullStoryForViews(binding.header)
    }
}
