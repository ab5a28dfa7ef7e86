/*
 * Shows the podcast list screen: it inflates the layout, sets up a header with search and a
 * list/grid toggle, and binds a recycler adapter that follows the view model's podcasts LiveData
 * through loading, success and failure. Subscription to that LiveData can start from onViewCreated
 * or from the activity's first onStart, and the isObservingNavGraph flag makes only the first call
 * that finds a view subscribe. The flag is reset when the view is destroyed. Between onStart and
 * onStop, a broadcast receiver and a purchase listener are registered. Broadcasts either re-apply
 * grid mode or redraw rows, and a purchase reloads the data.
 */
package com.tordato.countryradios.screens.podcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.navGraphViewModels
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrFragmentPodcastsBinding
import com.tordato.countryradios.base.customviews.MainActivityDynamicHeader
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.garlano.ituner.preference.Preferences
import android.database.sqlite.SQLiteException
import java.io.IOException

class PodcastsFragment : Fragment() {

    companion object

    private val activityViewModel by activityViewModels<MainActivityViewModel>()
    /**
     * Scoped to the cr_nav_graph_main navigation graph, so the instance outlives this fragment's
     * view. The factory reads the default country code only when the instance is first created.
     */
    val viewModel by navGraphViewModels<PodcastsListViewModel>(R.id.cr_nav_graph_main) {
        PodcastsListViewModel.Factory(Preferences.getDefaultCountryCode(), PodcastsRepository)
    }

    /**
     * Assigned in onCreateView, so it must not be read before that point.
     */
    var binding: CrFragmentPodcastsBinding by viewBinding()
    /**
     * Null before initRecyclerView runs and again after the view is destroyed, so callbacks that
     * can arrive outside that window use safe calls.
     */
    var adapter: HomeTabItemAdapter? = null
    /**
     * True only while the current view has observers attached; the destroy-view hook resets it so
     * a recreated view subscribes again.
     */
    var isObservingNavGraph = false

    private val analyticsManager by lazy { MyApplication.getInstance().analyticsManager }
    private val billingModule by lazy { MyApplication.getInstance().billingModule }
    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(
            userContentRepository = UserContentRepository(),
            podcastsRepository = PodcastsRepository,
            analyticsManager = analyticsManager,
        )
    }

    var fsPage: FSWrapperPage? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = CrFragmentPodcastsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new page is created for each view, and onResume and onPause then mark it started and
        // ended.
        fsPage = FSWrapper.page("Podcasts")
        initTopButtons()
        initRecyclerView()
        // One of two entry points to subscription; the check inside decides whether this call or
        // the onAttach hook actually subscribes.
        verifyObserveViewModel()
        maskFullStoryElements()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A one-shot observer that removes itself at the activity's first onStart. If the activity
        // has already started, the lifecycle registry replays onStart at once. At that point the
        // view is still null, so the check declines and onViewCreated does the subscribing.
        val lc = requireActivity().lifecycle
        lc.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                lc.removeObserver(this)
                verifyObserveViewModel()
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Registration happens in onStart and unregistration in onStop, so broadcasts are handled
        // only while the fragment is started.
        EventsHelper.registerReceiver(
            context = requireContext(),
            receiver = eventsReceiver,
            events = arrayOf(
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED",
            )
        )

        // Paired with the removal in onStop, so purchases are heard only while the fragment is
        // started.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()

        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        billingModule.removePurchaseListener(purchaseListener)
    }

    fun sendAnalyticsFirstSessionClick(favoritable: UserSelectable) {
        val tracker = MyApplication.instance.appUsageTrackerModule
        // Fires only in the first session and only once: the first-click flag is disabled before
        // the event is sent, so later clicks fail the check.
        if (tracker.sessionsCount <= 1 && !tracker.hasExecutedFirstClick()) {
            tracker.disableFirstClick()
            analyticsManager.firstSessionFirstClickInPodcasts()
        }
    }

    /**
     * Returns the configured header so it can be used in an expression.
     */
    private fun initTopButtons(): MainActivityDynamicHeader {
        return binding.dynamicHeader.apply {
            setOnSearchClickListener {
                activityViewModel.userClickedSearchBar()
            }

            val application = requireActivity().application
            val changeListingTypeUseCase = ChangeListingTypeUseCase(application, analyticsManager)
            listingType.setOnListTypeSelected {
                changeListingTypeUseCase.invoke(it)
            }
            // The when below is exhaustive over LIST and GRID, so a new ListingType value would
            // need a branch here.
            val type = GetListingTypeUseCase.invoke(application = requireActivity().application)
            val isGridMode = when (type) {
                ListingType.LIST -> false
                ListingType.GRID -> true
            }
            // Sets the stored mode without notifying, so showing it does not record it as a new
            // choice.
            listingType.setListType(isGridMode, notifyListener = false)
        }
    }

    private fun initRecyclerView() {
        // The adapter is built and attached to rvPodcasts first, because applyAdapterChanges below
        // needs a non-null adapter.
        adapter = PlayableAdapters.bindHomeTabItemAdapter(
            context = requireContext(),
            recyclerView = binding.rvPodcasts,
        ).apply {

            // Clicks send the first-session analytics event before handing the podcast to the
            // activity view model. Favorite taps toggle the favorite state synchronously through
            // the use case.
            onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<Podcast> {
                override fun onItemClicked(f: Podcast) {
                    sendAnalyticsFirstSessionClick(f)
                    activityViewModel.userClickedItem(f, statisticsOpenSource = null)
                }

                override fun onItemLongClicked() {
                }

                override fun onFavoriteClicked(f: Podcast) {
                    favoritesUseCase.toggleFavoriteSync(f)
                }
            })
        }

        binding.rvPodcasts.apply {
            setHasFixedSize(true)
            // Keeps up to 30 off-screen item views, so scrolling back does not rebind them.
            setItemViewCacheSize(30)

            applyAdapterChanges()
        }

        // Releases the adapter when the view goes away. Later broadcasts or observer calls then
        // find null and skip their work.
        observeOnDestroyView {
            adapter?.onDestroy()
            adapter = null
        }
    }

    /**
     * Reads the grid setting, which means grid when the setting is absent, and refreshes the
     * layout for native ads. It is also called again when the presentation type changes.
     */
    fun applyAdapterChanges() {
        adapter?.apply {
            val isGrid = PreferencesHelpers.getBooleanSetting(
                context,
                R.string.pref_key_best_list_is_grid,
                true,
            )
            isGridModeEnabled = (isGrid)
            refreshLayoutForNativeAds(requireContext())
        }
    }

    fun verifyObserveViewModel() {
        // Subscribes only when the activity is at least CREATED, a view exists and no subscription
        // is active for it. For example, a second call on the same view finds the flag true and
        // does nothing.
        if (requireActivity().lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
            && view != null && !isObservingNavGraph
        ) {
            observeViewModel()
            isObservingNavGraph = true
            observeOnDestroyView {
                isObservingNavGraph = false
            }
        }
    }

    private fun maskFullStoryElements() {
        FSWrapper.unmask(binding.dynamicHeader)
    }

    private fun observeViewModel() {
        // Bound to viewLifecycleOwner, so the observer is removed together with the view, in step
        // with the flag reset.
        viewModel.podcasts.observe(viewLifecycleOwner) {
            val context = requireContext()
            when (it) {
                AppAsyncRequest.Loading -> {
                    binding.pbLoading.visibility = View.VISIBLE
                    binding.tvEmpty.visibility = View.INVISIBLE
                    // Clears the rows while loading so stale items do not show under the spinner.
                    adapter?.setItems(context, emptyList())
                }

                is AppAsyncRequest.Success -> {
                    binding.pbLoading.visibility = View.GONE
                    binding.tvEmpty.apply {
                        adapter!!.apply {
                            when {
                                // An empty success clears the list and shows the empty-list text.
                                // Data that is not empty fills the adapter and hides the text.
                                it.data.isEmpty() -> {
                                    setItems(context, emptyList())
                                    text = getString(R.string.TRANS_GENERAL_LIST_EMPTY)
                                    visibility = View.VISIBLE
                                }

                                else -> {
                                    setItems(context, it.data)
                                    visibility = View.GONE
                                }
                            }
                        }
                    }
                }

                is AppAsyncRequest.Failed -> {
                    binding.pbLoading.visibility = View.GONE
                    binding.tvEmpty.apply {
                        // Picks a message from the error type: SQLiteException gives the database
                        // error, IOException gives the network error, and anything else gives the
                        // unknown error. The current rows are left in place.
                        val msgRes = when (it.throwable) {
                            is SQLiteException -> R.string.TRANS_DATABASE_ERROR
                            is IOException -> R.string.TRANS_NETWORK_ERROR
                            else -> R.string.TRANS_LOGIN_ERROR_UNKNOWN
                        }
                        text = getString(msgRes)
                        visibility = View.VISIBLE
                    }
                }
            }
        }

    }

    val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(price: AppSkuPrice?, restored: Boolean) {
            // Posts to the main looper so loadData runs on the main thread whatever thread
            // delivers the purchase.
            Handler(Looper.getMainLooper()).post {
                viewModel.loadData()
            }
        }
    }

    val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored.
            val action = intent.action ?: return
            when (action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // Redraws all rows only when the grid setting is false, meaning list mode; in
                    // grid mode this event is skipped.
                    if (!PreferencesHelpers.getBooleanSetting(
                            context,
                            R.string.pref_key_best_list_is_grid,
                            true,
                        )
                    ) {
                        adapter?.updateAllViews()
                    }
                }

                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    // Re-reads the grid setting and applies it to the adapter.
                    applyAdapterChanges()
                }
            }
        }
    }
}
