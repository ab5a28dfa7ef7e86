/*
 * Shows a tab pager of home sections whose tab list arrives asynchronously from HomeTabsViewModel,
 * with a search bar and list/grid toggle buttons above it. onViewCreated wires the click listeners
 * and the tabs, and the remoteTabs observer then fills the adapter and reopens the tab type saved
 * in preferences. The ignoreTabsListener flag keeps tab changes made while loading from being
 * saved or sent to analytics. The list/grid choice is forwarded to the activity's view model as an
 * event, and the button state is re-read from preferences on every onStart.
 */
package com.tordato.countryradios.screens.nationals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.android.showToastOnMainThread
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.preference.Preferences
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentHomeBinding
import com.tordato.countryradios.navigation.AppNavigationUtils
import com.tordato.countryradios.screens.home.HomeTabsPagerAdapter
import com.tordato.countryradios.screens.home.HomeTabsViewModel
import com.tordato.countryradios.screens.main.CrMainEvent
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import radio.online.portugal.R

class NationalsFragment : Fragment() {

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    private val viewModel: HomeTabsViewModel by viewModels { viewModelFactory }

    var binding by viewBinding<CrFragmentHomeBinding>()
        private set

    var tabsPagerAdapter: HomeTabsPagerAdapter? = null
    lateinit var analyticsManager: AnalyticsManager2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated with attachToParent false, because the fragment's host adds the
        // returned root view itself.
        return CrFragmentHomeBinding.inflate(inflater, container, false).apply {
            this@NationalsFragment.binding = this
        }.rootView
    }

    override fun onStart() {
        super.onStart()

        // This runs on every start, so the buttons follow a grid setting changed elsewhere while
        // the fragment was stopped. When no value is stored it defaults to true, which means grid.
        updateListingTypeButtons(
            PreferencesHelpers.getBooleanSetting(
                context,
                R.string.pref_key_best_list_is_grid,
                true,
            )
        )
    }

    private fun setupListeners() {
        binding.searchBar.rootView.setOnClickListener {
            AppNavigationUtils.goToSearchActivity(this)
        }
        binding.ibListingTypeList.setOnClickListener {
            activityViewModel.onEvent(CrMainEvent.SetRadioListsGrid(false))
            updateListingTypeButtons(false)
        }
        binding.ibListingTypeGrid.setOnClickListener {
            activityViewModel.onEvent(CrMainEvent.SetRadioListsGrid(true))
            updateListingTypeButtons(true)
        }
    }

    /**
     * For example, isGrid true leaves the list button at alpha 0.25 and enabled, and the grid
     * button opaque and disabled. The current mode is shown at full opacity and cannot be clicked
     * again, while the other mode stays dimmed but clickable.
     */
    fun updateListingTypeButtons(isGrid: Boolean) {
        binding.ibListingTypeList.apply {
            alpha = if (isGrid) 0.25f else 1.0f
            isEnabled = isGrid
        }

        binding.ibListingTypeGrid.apply {
            alpha = if (isGrid) 1.0f else 0.25f
            isEnabled = !isGrid
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This must be assigned before the tab listener below can fire, because analyticsManager
        // is lateinit and reading it earlier would throw.
        analyticsManager = MyApplication.getInstance().analyticsManager
        setupListeners()
        initTabsLayout()
    }

    private fun initTabsLayout() {
        tabsPagerAdapter = HomeTabsPagerAdapter(childFragmentManager, lifecycle)
        // releaseTabs runs when the view is destroyed. The later uses of tabsPagerAdapter
        // therefore null-check it rather than assume it exists.
        observeOnDestroyView(::releaseTabs)
        binding.crHomeViewPager.adapter = tabsPagerAdapter

        // The third argument, true, makes the mediator rebuild the tabs when the adapter reports
        // changes, such as the notifyDataSetChanged in the Success branch. A tab's title falls
        // back to "" once the adapter has been released.
        TabLayoutMediator(binding.crHomeTabs, binding.crHomeViewPager, true) { tab, position ->
            tab.text = tabsPagerAdapter?.getItemTitle(position) ?: ""
        }.attach()

        binding.crHomeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab selections caused by attaching or filling the pager while loading arrive
                // here too, so they are dropped until the flag is cleared.
                if (tab == null || ignoreTabsListener) return
                val adapter = tabsPagerAdapter ?: return
                val type = adapter.getTabType(tab.position)
                val title = tab.text
                // This saved type is what the Success branch reads back to choose the starting
                // tab.
                Preferences.setStringSetting(R.string.pref_key_other_home_tab_key, type)
                title?.let {
                    analyticsManager.clickedHomeTab(title)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        })

        viewModel.remoteTabs.observe(viewLifecycleOwner, Observer { request ->
            when (request) {
                AppAsyncRequest.Loading -> {
                    // The flag is set before any data changes, and the tabs are hidden while the
                    // progress indicator shows.
                    ignoreTabsListener = true
                    binding.crHomeProgress.visibility = View.VISIBLE
                    binding.crHomeTabsContainer.visibility = View.INVISIBLE
                }
                is AppAsyncRequest.Success -> {
                    val newTabsData = request.data
                    val adapter = tabsPagerAdapter
                    if (adapter != null) {
                        adapter.tabsData = newTabsData
                        adapter.notifyDataSetChanged()
                    }

                    if (adapter != null) {
                        // When nothing has been saved, the pager starts on the first tab, position
                        // 0.
                        val defaultTabType = Preferences.getStringSetting(R.string.pref_key_other_home_tab_key, null)
                        if (defaultTabType != null) {
                            binding.crHomeViewPager.currentItem = adapter.findTabWithType(defaultTabType)
                        } else {
                            binding.crHomeViewPager.currentItem = 0
                        }
                    }

                    // The flag is cleared only after currentItem has been set above.
                    ignoreTabsListener = false
                    binding.crHomeProgress.visibility = View.GONE
                    binding.crHomeTabsContainer.visibility = View.VISIBLE
                }
                is AppAsyncRequest.Failed -> {
                    // After a failure the progress indicator is hidden, but the tabs container
                    // stays INVISIBLE from the Loading branch.
                    ignoreTabsListener = false
                    binding.crHomeProgress.visibility = View.GONE
                    showToastOnMainThread("Unexpected error loading tabs")
                    FirebaseCrashlytics.getInstance().recordException(Throwable("Unexpected error loading tabs (Nationals)"))
                }
            }
        })
    }

    private fun releaseTabs() {
        tabsPagerAdapter = null
    }

    // While tabs are loading, tab selections are not saved or tracked
    private var ignoreTabsListener = true

}
