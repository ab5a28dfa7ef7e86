/*
 * Shows the home screen: a search bar that asks the activity's view model to open search, two
 * buttons that switch and store a grid or list preference, and a tab strip bound to a ViewPager
 * whose pages come from tab data that HomeTabsViewModel loads asynchronously. The remoteTabs
 * observer fills the pager adapter and restores the last stored tab type. Only after that does it
 * clear ignoreTabsListener. From then on, the tab listener saves each tab the user picks and
 * reports it to analytics. While loading, the listener stays muted, so tab changes made by code
 * are not saved.
 */
package com.tordato.countryradios.screens.home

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
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import radio.online.portugal.R

class HomeFragment: Fragment() {

    /**
     * Nullable because it is cleared when the view is destroyed, so every use goes through ?. or
     * an early return.
     */
    var pagerAdapter: HomeTabsPagerAdapter? = null

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    private val viewModel: HomeTabsViewModel by viewModels { viewModelFactory() }

    var binding: CrFragmentHomeBinding by viewBinding()
    /**
     * Starts true so that tab selections made by the mediator, or by restoring the stored tab, are
     * neither stored nor reported. The Success and Failed branches set it to false.
     */
    var ignoreTabsListener = true

    val analyticsManager: AnalyticsManager2 = MyApplication.getInstance().analyticsManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentHomeBinding.inflate(inflater, container, false)
        return binding.rootView
    }

    override fun onStart() {
        super.onStart()

        // Defaults to grid (true) when no preference is stored. It is read in onStart so the
        // buttons match the stored value each time the fragment becomes visible.
        val isGrid = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
        updateListingTypeButtons(isGrid)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.searchBar.etSearch.setHint(R.string.TRANS_SEARCH_HINT)

        binding.searchBar.rootView.setOnClickListener {
            activityViewModel.selectSearchTab.value = Unit
        }

        // The list button writes false and the grid button writes true, both to the same
        // preference that onStart reads.
        binding.ibListingTypeList.setOnClickListener {
            updateListingTypeButtons(false)
            Preferences.setBooleanSetting(R.string.pref_key_best_list_is_grid, false)
        }

        binding.ibListingTypeGrid.setOnClickListener {
            updateListingTypeButtons(true)
            Preferences.setBooleanSetting(R.string.pref_key_best_list_is_grid, true)
        }

        // Setting up TabLayout
        pagerAdapter = HomeTabsPagerAdapter(childFragmentManager, lifecycle)
        binding.crHomeViewPager.apply {
            // Drops the adapter reference when the view is destroyed, since onViewCreated creates
            // a new one each time.
            observeOnDestroyView { pagerAdapter = null }
            adapter = pagerAdapter
        }

        binding.crHomeTabs.apply {
            // Tab titles come from the adapter, and an empty title is used if the adapter is
            // already gone.
            TabLayoutMediator(this, binding.crHomeViewPager, true) { tab, position ->
                tab.text = pagerAdapter?.getItemTitle(position) ?: ""
            }.attach()

            val tabListener = object: TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Ignores selections while tabs are loading, for example the mediator
                    // selecting position 0 when it attaches.
                    if (tab == null || ignoreTabsListener) return
                    val adapter = pagerAdapter ?: return
                    val tabType = adapter.getTabType(tab.position)
                    val tabText = tab.text

                    // Store selected tab type
                    Preferences.setStringSetting(R.string.pref_key_other_home_tab_key, tabType)

                    // Analytics
                    if (tabText != null) analyticsManager.clickedHomeTab(tabText)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) { }

                override fun onTabReselected(tab: TabLayout.Tab?) { }
            }

            if (!selectedListeners.contains(tabListener)) selectedListeners.add(tabListener)
        }

        // Setting up tab data provided by Remote Configs
        viewModel.remoteTabs.observe(viewLifecycleOwner, Observer { request ->
            when (request) {
                AppAsyncRequest.Loading -> {
                    ignoreTabsListener = true
                    binding.crHomeProgress.visibility = View.VISIBLE
                    binding.crHomeTabsContainer.visibility = View.INVISIBLE
                }
                is AppAsyncRequest.Success -> {
                    pagerAdapter?.tabsData = request.data
                    pagerAdapter?.notifyDataSetChanged()

                    // Update view pager current item
                    pagerAdapter?.let { adapter ->
                        val tabType = Preferences.getStringSetting(R.string.pref_key_other_home_tab_key, null)
                        // A stored type is looked up by the adapter. Otherwise, with tabs RECENTS,
                        // FAVORITES, TOP, the default is position 2. If every tab is FAVORITES or
                        // RECENTS, or tabsData is null, the result is -1.
                        val tabPosition = if (tabType != null) {
                            adapter.findTabWithType(tabType)
                        } else {
                            // By default use the first tab that is neither favorites nor recents
                            adapter.tabsData?.indexOfFirst { it.mTabType != "FAVORITES" && it.mTabType != "RECENTS" } ?: -1
                        }

                        // The page is set only when it differs from the current one, so an
                        // unchanged selection causes no page change.
                        if (binding.crHomeViewPager.currentItem != tabPosition) {
                            binding.crHomeViewPager.currentItem = tabPosition
                        }
                    }

                    // The listener is re-enabled only after the stored tab has been restored, so
                    // restoring it does not rewrite the preference or send analytics.
                    ignoreTabsListener = false
                    binding.crHomeProgress.visibility = View.GONE
                    binding.crHomeTabsContainer.visibility = View.VISIBLE
                }
                is AppAsyncRequest.Failed -> {
                    // On failure the listener is enabled and the spinner hidden, but the tabs
                    // container stays INVISIBLE as the Loading branch left it.
                    ignoreTabsListener = false
                    binding.crHomeProgress.visibility = View.GONE

                    // Toast and Crashlytics
                    showToastOnMainThread("Unexpected error loading tabs")
                    FirebaseCrashlytics.getInstance().recordException(Throwable("Unexpected error loading tabs (Home)"))
                }
            }
        })
    }

    /** FUNCTIONS-HELPERS | START
     ****************************************************************************/

    fun updateListingTypeButtons(isGrid: Boolean) {
        // With isGrid true, the list button is dimmed to 0.25 but stays clickable, while the grid
        // button is opaque and disabled. So only the button that switches to the other mode can be
        // pressed.
        binding.ibListingTypeList.alpha = if (isGrid) 0.25f else 1f
        binding.ibListingTypeList.isEnabled = isGrid
        binding.ibListingTypeGrid.alpha = if (isGrid) 1f else 0.25f
        binding.ibListingTypeGrid.isEnabled = !isGrid
    }

    /** FUNCTIONS-HELPERS | END
     ****************************************************************************/
}
