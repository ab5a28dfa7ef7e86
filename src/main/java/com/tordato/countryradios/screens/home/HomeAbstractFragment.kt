/*
 * Shows the home screen as a ViewPager2 of tabs with a TabLayout header, loading the tabs from
 * HomeTabsViewModel and reacting to deeplink and tooltip actions from the activity-scoped
 * MainActivityViewModel. onViewCreated sets up the header, creates the adapter and mediator,
 * registers the tab listener and only then starts observing, because the observers rely on
 * tabsPagerAdapter existing. On each successful load, a pending deeplink takes priority; otherwise
 * the last used tab is restored and a pending tooltip is shown. Tabs the user picks are saved to
 * preferences and reported to analytics and the games repository. Subclasses decide whether user
 * entity tabs are filtered and which name appears in crash reports.
 */
package com.tordato.countryradios.screens.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.fullstory.FSWrapper
import com.garlano.gamesapi.model.GameTopTabType
import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.databinding.CrFragmentHomeBinding
import com.tordato.countryradios.screens.common.tooltips.TooltipUtils
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.crashlytics.FirebaseCrashlytics

abstract class HomeAbstractFragment : Fragment() {

    private val activityViewModel by activityViewModels<MainActivityViewModel>()

    /**
     * The factory reads the abstract filterUserEntityTabs when viewModel is first accessed, so
     * subclasses must be able to supply it at that point.
     */
    val viewModel by viewModels<HomeTabsViewModel> {
        val app = MyApplication.getInstance()
        HomeTabsViewModel.Factory(filterUserEntityTabs, app.homeTabsRepository)
    }
    private var tabsPagerAdapter: HomeTabsPagerAdapter? = null
    private var binding: CrFragmentHomeBinding by viewBinding()

    /**
     * Starts true and is set back to true in onDestroyView, so the first onTabSelected after each
     * view creation, fired while the pager is being set up, is not stored as a user choice.
     */
    private var ignoreTabsListener = true

    /**
     * Pending actions are held here until tab data is loaded, because the activity may deliver
     * them before the adapter has any tabs.
     */
    private var deeplinkSelectTab: MainActivityViewModel.UserAction.DeeplinkSelectHomeTab? = null
    private var tooltipHighlightTab: MainActivityViewModel.UserAction.TooltipHighlightHomeTab? = null

    abstract val filterUserEntityTabs: Boolean
    abstract val crashlyticsTabName: String

    private val analyticsManager: AnalyticsManager2 by lazy { MyApplication.getInstance().analyticsManager }
    private val gamesRepository: GamesRepository by lazy { MyApplication.getInstance().gamesRepository }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Re-arms the skip so the recreated view ignores its first tab selection again.
        ignoreTabsListener = true
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initTopButtons()
        initTabsLayout()
        registerTabLayoutListeners()
        observeViewModels()
        maskFullStoryElements()
    }

    /**
     * Resolves the target in priority order: tabKey matched exactly against tab type
     * (case-insensitive), then tabName as a case-insensitive prefix of the tab name, then a raw
     * position; with none of these it returns. For example, tabName "Fav" matches a tab named
     * "Favorites". The tooltip appears only when the tab exists and is not already current, and
     * its completion lambda switches the pager to that tab.
     */
    fun showTooltipHomeTab(action: MainActivityViewModel.UserAction.TooltipHighlightHomeTab) {
        // Wait until tab data is loaded
        val adapter = tabsPagerAdapter ?: return

        // Resolve target tab index
        val targetIndex = when {
            action.type.tabKey != null -> {
                val tabKey = action.type.tabKey
                adapter.findTab { it.type.equals(tabKey, ignoreCase = true) }
            }
            action.type.tabName != null -> {
                val tabName = action.type.tabName
                adapter.findTab { it.name.startsWith(tabName, ignoreCase = true) }
            }
            action.type.tabPosition != null -> {
                // The position is not range-checked here; an out-of-range index makes getTabAt
                // return null, so no tooltip is shown.
                action.type.tabPosition
            }
            else -> return
        }
        // -1 is treated as the not-found result of findTab.
        if (targetIndex != -1) {
            val tab = binding.crHomeTabs.getTabAt(targetIndex)
            if (tab != null && binding.crHomeViewPager.currentItem != targetIndex) {
                TooltipUtils.showTooltip(
                    this,
                    action.message,
                    R.drawable.icon_stations_white,
                    tab.view,
                    action.preferenceName) {
                    binding.crHomeViewPager.currentItem = targetIndex
                }
            }
        }
    }

    /**
     * Inside apply, listingType and the listener setters belong to the header. The initial toggle
     * state comes from comparing the stored listing type with GRID, and changes go through
     * ChangeListingTypeUseCase, which also receives the analytics manager.
     */
    private fun initTopButtons(): MainActivityDynamicHeader = binding.dynamicHeader.apply {
        val app = requireActivity().application
        setOnSearchClickListener { _ ->
            activityViewModel.userClickedSearchBar()
        }

        val changeListingTypeUseCase = ChangeListingTypeUseCase(app, analyticsManager)
        listingType.setOnListTypeSelected { listingTypeIsGrid: Boolean ->
            changeListingTypeUseCase(listingTypeIsGrid)
        }
        listingType.setListType(
            GetListingTypeUseCase(app) == ListingType.GRID,
            false
        )
    }

    fun initTabsLayout() {
        tabsPagerAdapter = HomeTabsPagerAdapter(childFragmentManager, lifecycle)
        // Because the adapter is dropped when the view is destroyed, every later use goes through
        // a safe call or an early return.
        observeOnDestroyView {
            // Ensure we don't keep a reference to the adapter and its internal state
            tabsPagerAdapter = null
        }
        binding.crHomeViewPager.adapter = tabsPagerAdapter

        val tabLayout = binding.crHomeTabs
        val viewPager = binding.crHomeViewPager
        // With auto-refresh on, the mediator reruns this title lambda whenever the adapter's data
        // changes; an empty title is used once the adapter is gone.
        TabLayoutMediator(tabLayout, viewPager, true) { tab, position ->
            tab.text = tabsPagerAdapter?.getItemTitle(position) ?: ""
        }.attach()
    }

    fun observeViewModels() {
        viewModel.remoteTabs.observe(viewLifecycleOwner) { asyncRequest ->
            when (asyncRequest) {
                AppAsyncRequest.Loading -> {
                    binding.tvError.visibility = View.GONE
                    binding.emptyContentShadow.visibility = View.VISIBLE
                    binding.crHomeProgress.visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the tabs' layout space while loading.
                    binding.crHomeTabsContainer.visibility = View.INVISIBLE
                }
                is AppAsyncRequest.Success -> {
                    // Tabs are updated before any selection so that indexes resolve against the
                    // new data.
                    tabsPagerAdapter?.updateTabs(asyncRequest.data)

                    // Verify deeplink tab selection if any
                    if (deeplinkSelectTab == null) {
                        selectLastUsedTab()
                        verifyTooltip()
                    } else {
                        verifyDeeplinkSelection()
                    }

                    binding.tvError.visibility = View.GONE
                    binding.emptyContentShadow.visibility = View.GONE
                    binding.crHomeProgress.visibility = View.GONE
                    binding.crHomeTabsContainer.visibility = View.VISIBLE
                }
                is AppAsyncRequest.Failed -> {
                    // The tabs container keeps whatever visibility it had, INVISIBLE after Loading
                    // or VISIBLE after an earlier success.
                    binding.crHomeProgress.visibility = View.GONE
                    binding.emptyContentShadow.visibility = View.VISIBLE

                    val error = getString(R.string.TRANS_NETWORK_ERROR)
                    binding.tvError.text = error
                    binding.tvError.visibility = View.VISIBLE

                    // Log for crashlytics
                    val ex = RuntimeException("Unexpected error loading tabs ($crashlyticsTabName)", asyncRequest.throwable)
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
            }
        }
        // Each action is stored and then tried at once; if tabs are not loaded yet, the verify
        // methods return early and the Success branch retries them.
        activityViewModel.userActions.observe(viewLifecycleOwner) { input ->
            when (input) {
                null, MainActivityViewModel.UserAction.ClickedSearchBar -> {} // ignore
                is MainActivityViewModel.UserAction.ClickedItem -> {} // ignore
                is MainActivityViewModel.UserAction.DeeplinkSelectHomeTab -> {
                    this.deeplinkSelectTab = input
                    verifyDeeplinkSelection()
                }
                is MainActivityViewModel.UserAction.TooltipHighlightHomeTab -> {
                    this.tooltipHighlightTab = input
                    verifyTooltip()
                }
            }
        }
    }

    fun registerTabLayoutListeners() {
        binding.crHomeTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab also clears the flag, so it counts as the skipped first selection.
                if (tab == null || ignoreTabsListener) {
                    // Skip the first selection after the view was (re)created
                    ignoreTabsListener = false
                    return
                }
                // When the adapter has no type for the position, nothing is saved or reported.
                tabsPagerAdapter?.getTabType(tab.position)?.let { tabType ->
                    updateLastUsedTab(tabKey = tabType, tabDisplayText = tab.text)
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    /**
     * Saves the key, reports the click when display text exists (also as a first-session click
     * when sessionsCount is at most 1), then maps the key to a game tab type by case-sensitive
     * match. For example "REGIONAL_APP_COUNTRY_TOP" maps to TOP_STATIONS, and any unlisted key,
     * such as a user tab, maps to CUSTOM.
     */
    fun updateLastUsedTab(tabKey: String, tabDisplayText: CharSequence?) {
        PreferencesHelpers.setStringSetting(requireContext(), R.string.pref_key_other_home_tab_key, tabKey)
        tabDisplayText?.let {
            analyticsManager.clickedHomeTab(it)
            val sessionsCount = MyApplication.getInstance().appUsageTrackerModule.sessionsCount
            if (sessionsCount <= 1) {
                analyticsManager.firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.HomeTab(it.toString()))
            }
        }

        val gameTabType = when (tabKey) {
            "NEAR_ME",
            -> GameTopTabType.NEAR_ME
            "FAVORITES",
            -> GameTopTabType.FAVORITES
            "RECENTS",
            -> GameTopTabType.RECENTS
            "COUNTRY_TOP",
            "REGIONAL_APP_COUNTRY_TOP",
            -> GameTopTabType.TOP_STATIONS
            else -> GameTopTabType.CUSTOM
        }
        gamesRepository.registerTopTabClick(gameTabType)
    }

    fun selectLastUsedTab() {
        val adapter = tabsPagerAdapter ?: return
        // A null default means no tab has been saved yet.
        val lastTabKey = PreferencesHelpers.getStringSetting(requireActivity().application, R.string.pref_key_other_home_tab_key, null)
        val targetIndex = if (lastTabKey != null) {
            // User tab or cached last visited tab
            adapter.findTabWithType(lastTabKey)
        } else {
            // Default to the first non-user tab
            adapter.findFirstNonUserTab()
        }.let {
            // Any index outside 0 until itemCount, including -1, falls back to 0; for example,
            // with 5 tabs and a saved key that is no longer present, findTabWithType gives -1 and
            // the first tab is chosen.
            if (it in 0 until adapter.itemCount) it else 0
        }
        if (binding.crHomeViewPager.currentItem != targetIndex) {
            // Passing false jumps without animation, which suits restoring state rather than a
            // user action.
            binding.crHomeViewPager.setCurrentItem(targetIndex, false)
        }
    }

    fun verifyDeeplinkSelection() {
        val launchData = deeplinkSelectTab ?: return

        // Wait until tab data is loaded
        val adapter = tabsPagerAdapter ?: return
        // Returning here leaves deeplinkSelectTab pending, so the next successful load can apply
        // it.
        if (adapter.itemCount <= 0) {
            return
        }

        // Resolve target tab index
        val targetIndex = if (launchData.tabKey == null) {
            // Fallback to a default tab
            //  - Attempt regional top by default
            var fallbackIndex = adapter.findTabWithType("REGIONAL_APP_COUNTRY_TOP")
            if (fallbackIndex == -1) {
                //  - If no regional top exists, default to country top
                fallbackIndex = adapter.findTabWithType("COUNTRY_TOP")
            }
            fallbackIndex
        } else {
            // Find explicit tab
            adapter.findTabWithType(launchData.tabKey)
        }
        if (targetIndex != -1) {
            // The single-argument setCurrentItem animates the change, so the deeplink switch is
            // visible.
            binding.crHomeViewPager.setCurrentItem(targetIndex)
        }
        // Clear deeplink selection as we already dealt with it
        deeplinkSelectTab = null
    }

    fun verifyTooltip() {
        // The stored tooltip is not cleared here, so it is offered again after each successful
        // load that has no deeplink.
        tooltipHighlightTab?.let { tooltip ->
            showTooltipHomeTab(tooltip)
        }
    }

    /** Unmasks the header and the tabs so they are visible in Session Replays */
    private fun maskFullStoryElements() {
        FSWrapper.unmask(binding.dynamicHeader)
        FSWrapper.unmask(binding.crHomeTabs)
    }
}
