/*
 * Shows a list of countries in a recycler view, driven by a view model's state, and opens a
 * country screen when an item is tapped. The view model is scoped to the world navigation graph,
 * so fragments in that graph share it, while the header buttons lead to settings, search and back
 * navigation. Observing the state starts in loadWhenReady, which is called both from onViewCreated
 * and from an activity onStart observer added in onAttach. The isObserving flag stops these two
 * paths from attaching a second observer to the same view, and the flag and adapter are reset when
 * the view is destroyed so that a new view observes again.
 */
package com.tordato.countryradios.screens.world.bycountry

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.fragment.FragmentExtensions
import com.garlano.fullstory.FullStoryHelper
import com.garlano.ituner.AppContainer
import com.garlano.ituner.analytics2.AnalyticsManager
import com.garlano.ituner.repositories.PlayablesRepository
import com.garlano.ituner.usecases.location.LocationUseCase
import com.tordato.countryradios.MainNavDirections
import com.tordato.countryradios.ResourceIds
import com.tordato.countryradios.StringResources
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.base.viewmodel.ViewState
import com.tordato.countryradios.databinding.CrFragmentListWithStationsCountBinding
import com.tordato.countryradios.screens.common.adapters.simple.SimpleAdapter
import com.tordato.countryradios.screens.common.adapters.simple.SimpleItem
import com.tordato.countryradios.screens.main.MainViewModel

class WorldPlayablesByCountryFragment : Fragment() {
    private val analytics by lazy { AppContainer.getInstance().getAnalyticsManager() }
    private val gamesRepository by lazy { AppContainer.getInstance().getGamesRepository() }

    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * The view model lives as long as the world navigation graph, so loaded state survives while
     * the user stays in it; the factory builds a new PlayablesRepository only when that scope has
     * no instance yet.
     */
    val viewModel: ByCountryViewModel by navGraphViewModels(ResourceIds.navGraphWorld) {
        ByCountryViewModel.Factory(PlayablesRepository(LocationUseCase))
    }

    /**
     * Delegated to FragmentExtensions.viewBinding; it is assigned in onCreateView, so read it only
     * while the fragment has a view.
     */
    private var binding: CrFragmentListWithStationsCountBinding by FragmentExtensions.viewBinding(this)
    private var adapter: SimpleAdapter? = null
    /**
     * True while a state observer is attached to the current view.
     */
    private var isObserving = false

    private fun onItemClick(item: SimpleItem, pos: Int) {
        val navController = findNavController()
        val ituner = AppContainer.getInstance()
        val placesNumber = ituner.getPlacesManager().getPlacesCount()
        // The CountryClicked event is logged only when the places count is 0 or 1; with 2 or more
        // places nothing is sent.
        if (placesNumber <= 1) {
            ituner.getAnalyticsManager().logEvent(AnalyticsManager.Event.CountryClicked)
        }

        // The country id is passed as a string, and the first argument is always null here.
        val direction = ByCountryNavigation.toCountry(
            null,
            item.id.toString(),
            item.name,
        )
        navController.navigate(direction)
    }

    private fun setupHeader() : MainActivityDynamicHeader {
        val header = binding.header
        binding.backButton.setOnClickListener { header.findNavController().W() }
        header.btnSettings.setOnClickListener {
            gamesRepository.onSettingsOpened()
            val direction = MainNavDirections.toSettings()
            header.findNavController().navigate(direction)
        }
        header.setOnSearchClickListener { this.mainViewModel.onSearchClicked() }
        header.listingType.isVisible = false
        return header
    }

    private fun initFullStory() {
        FullStoryHelper.setupView(binding.header)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val lifecycle = requireActivity().lifecycle
        // Loads once the activity has started, then stops listening
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // Removing the observer before loading means it runs at most once for each
                    // attach.
                    lifecycle.removeObserver(this)
                    loadWhenReady()
                }
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CrFragmentListWithStationsCountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        analytics.onScreenResumed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.title.setText(getString(StringResources.titleWorldByCountry))

        FullStoryHelper.logScreen("World by Country")

        // The header and recycler are set up before loadWhenReady, so the adapter already exists
        // when the first Success state arrives.
        setupHeader()
        setupRecycler()
        loadWhenReady()
        initFullStory()
    }

    private fun observeState() {
        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed;
        // each state shows only one of the progress, list and error views.
        viewModel.getState()
            .observe(viewLifecycleOwner) { state ->
                when (state) {
                    is ViewState.Loading -> {
                        binding.progress.isVisible = true
                        binding.recyclerView.isVisible = false
                        // isInvisible keeps the error view's layout space while hidden, whereas
                        // isVisible = false makes a view GONE.
                        binding.errorView.isInvisible = true
                    }

                    is ViewState.Success -> {
                        binding.progress.isInvisible = true
                        binding.recyclerView.isVisible = true
                        binding.errorView.isInvisible = true
                        // The safe call skips the update if the adapter has already been cleared.
                        adapter?.setItems(state.data)
                    }

                    is ViewState.Error -> {
                        binding.progress.isInvisible = true
                        binding.recyclerView.isVisible = false
                        binding.errorView.isVisible = true
                    }
                }
            }
    }

    private fun setupRecycler() {
        val llm = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter reports both the item and its position, but onItemClick uses only the item.
        adapter = SimpleAdapter(::onItemClick)
        // Drops the adapter together with the view
        FragmentExtensions.doOnDestroyView(this) {
            adapter = null
        }
        binding.recyclerView.layoutManager = llm
        binding.recyclerView.adapter = adapter
        binding.recyclerView.setHasFixedSize(true)
    }

    private fun loadWhenReady() {
        // Returns if the activity is not yet CREATED, or if the fragment has no view yet, for
        // example when onStart fires before onCreateView; the other call site then starts
        // observing.
        if (!requireActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        if (view == null) return

        if (!isObserving) {
            observeState()

            isObserving = true
            // Allows observing again once the view is recreated
            FragmentExtensions.doOnDestroyView(this) {
                isObserving = false
            }
        }
    }
}
