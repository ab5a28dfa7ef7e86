/*
 * Shows the region list screen, with a header whose search button forwards to the activity view
 * model, a vertical list of regions, a progress bar and an empty view. The fragment subscribes to
 * the view model's regionsList LiveData and switches which of these views is visible for each
 * Loading, Success or Failed state. It starts that subscription through verifyObserveViewModel,
 * which both onViewCreated and a one-time activity onStart observer call; the isObservingNavGraph
 * flag keeps it to a single subscription per view. Tapping a row opens region detail with the
 * region's id and name.
 */
package com.tordato.countryradios.screens.regions

import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.repositories.CountryContentRepository
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.model.RegionData
import com.tordato.countryradios.R
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentRegionsListBinding
import com.tordato.countryradios.screens.main.MainActivityViewModel

class RegionsListFragment : Fragment() {

    private val analyticsManager = MyApplication.getInstance().analyticsManager
    var binding: CrFragmentRegionsListBinding by viewBinding()
    private val activityViewModel: MainActivityViewModel by activityViewModels()
    /**
     * Scoped to the cr_nav_graph_main graph, so fragments in that graph share one instance while
     * the graph stays on the back stack.
     */
    val viewModel: RegionsListViewModel by navGraphViewModels(R.id.cr_nav_graph_main) {
        RegionsListViewModel.Factory(CountryContentRepository(GetLastLocationAny))
    }
    /**
     * True only while the current view has a regionsList observer; it stops a second subscription
     * when both callers succeed.
     */
    private var isObservingNavGraph = false
    /**
     * Nullable so that it can be cleared when the view is destroyed; list updates skip it while it
     * is null.
     */
    private var adapter: RegionsListAdapter? = null
    private var fsPage: FSWrapperPage? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentRegionsListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new page is made for each view; onResume starts it and onPause ends it.
        fsPage = FSWrapper.page("Local")
        initTopButtons()
        initRecyclerView()
        // Does nothing if the activity is not yet CREATED; the onStart observer added in onAttach
        // tries again.
        verifyObserveViewModel()
        maskFullStoryElements()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val lifecycle = requireActivity().lifecycle
        // Retry observing once the activity has started
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The observer removes itself first, so it runs only once for each attach.
                lifecycle.removeObserver(this)
                verifyObserveViewModel()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        analyticsManager.viewedRegionList()
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    private fun initTopButtons(): MainActivityDynamicHeader = binding.dynamicHeader.apply {
        setOnSearchClickListener {
            activityViewModel.userClickedSearchBar()
        }
        // The listing type control in the shared header is hidden on this screen.
        listingType.visibility = View.GONE
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = RegionsListAdapter()
        observeOnDestroyView {
            adapter = null
        }
        adapter!!.itemClickListener = object : RegionsListAdapter.ItemClickedListener {
            override fun onItemClicked(region: RegionData, position: Int) {
                val navController = findNavController()
                // Navigation happens only while tab_regions is the current destination, so a
                // second tap after navigation has begun is ignored.
                if (navController.currentDestination?.id == R.id.tab_regions) {
                    // A sessions count of 0 or 1 counts as the first session, so only those taps
                    // are logged as first-session clicks.
                    if (MyApplication.getInstance().appUsageTrackerModule.sessionsCount <= 1) {
                        MyApplication.getInstance().analyticsManager.firstSessionAnyClick(
                            AnalyticsManager2.FirstSessionClicks.RegionListDetail
                        )
                    }
                    navController.navigate(RegionsListFragmentDirections.actionToRegionDetailFragment(
                        argRegionId = region.id,
                        argRegionName = region.name,
                    ))
                }
            }

        }
        binding.regionsList.layoutManager = layoutManager
        binding.regionsList.adapter = adapter
        binding.regionsList.setHasFixedSize(true)
    }

    fun verifyObserveViewModel() {
        // viewLifecycleOwner needs an existing view, which is why the view must not be null before
        // subscribing.
        if (requireActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) &&
            view != null && !isObservingNavGraph) {
            observeViewModel()
            isObservingNavGraph = true
            // The flag is reset when the view is destroyed, so the next view created for this
            // fragment subscribes again.
            observeOnDestroyView { isObservingNavGraph = false }
        }
    }

    private fun observeViewModel() {
        // The observer is tied to the view's lifecycle, and LiveData delivers its latest value
        // again to each new view.
        viewModel.regionsList.observe(viewLifecycleOwner) { result->
            when (result) {
                is AppAsyncRequest.Loading -> {
                    binding.pbLoading.visibility = View.VISIBLE
                    binding.regionsList.visibility = View.GONE
                    // INVISIBLE keeps the empty view's layout space, while the list is set to
                    // GONE.
                    binding.tvEmpty.visibility = View.INVISIBLE
                }
                is AppAsyncRequest.Success -> {
                    binding.pbLoading.visibility = View.INVISIBLE
                    binding.regionsList.visibility = View.VISIBLE
                    binding.tvEmpty.visibility = View.INVISIBLE
                    // The adapter is null after the view is destroyed, and then the update is
                    // skipped.
                    adapter?.setItems(result.data)
                }
                is AppAsyncRequest.Failed -> {
                    binding.pbLoading.visibility = View.INVISIBLE
                    binding.regionsList.visibility = View.GONE
                    binding.tvEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun maskFullStoryElements() {
        FSWrapper.unmask(binding.dynamicHeader)
    }
}
