/*
 * Shows a list of recommended playables inside a parent fragment and shares
 * FavoritesRecentsViewModel with that parent. onViewCreated binds the views and builds the
 * adapter, then observes three LiveData streams: recommended results drive render, player state
 * marks the playing item, and generic events switch between grid and list layout or refresh rows.
 * The latest player state is cached in fields so each render can apply it again after replacing
 * the items. Favorite toggles run in lifecycleScope, and removing a favorite offers an undo
 * snackbar.
 */
package com.tordato.countryradios.screens.favoritesrecents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.garlano.fullstory.FSWrapper
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.SnackbarUtils
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.screens.common.UiGenericEvent
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.main.MainActivityViewModel
import kotlinx.coroutines.launch

class RecommendedFragment : Fragment() {

    private val activityViewModel: MainActivityViewModel by activityViewModels()
    /**
     * This view model is scoped to the parent fragment, so it is shared with any sibling that uses
     * the same owner. requireParentFragment throws if this fragment is not nested in another
     * fragment.
     */
    private val viewModel: FavoritesRecentsViewModel by viewModels(ownerProducer = { requireParentFragment() })

    private lateinit var pbLoading: ProgressBar
    private lateinit var emptyMessage: TextView
    private lateinit var listTitle: TextView
    private lateinit var adapter: HomeTabItemAdapter
    private lateinit var resultsShortList: RecyclerView
    /**
     * These two fields are copied from the latest player state, because setItems replaces the rows
     * and render has to apply the selection again.
     */
    private var currentPlayable: MediaServiceMediaId? = null
    private var isPlaying = false
    private lateinit var analyticsManager: AnalyticsManager2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.cr_fragment_playables_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listTitle = view.findViewById(R.id.listTitle)
        resultsShortList = view.findViewById(R.id.resultsShortList)
        emptyMessage = view.findViewById(R.id.emptyMessage)
        pbLoading = view.findViewById(R.id.pbLoading)

        analyticsManager = MyApplication.getInstance().analyticsManager

        listTitle.text = getString(R.string.TRANS_HOME_HEADER_RECOMMENDED)

        // This call must come before the observers, because they use the lateinit adapter that it
        // assigns.
        initRecyclerView()

        viewModel.recommended.observe(viewLifecycleOwner) { render(it) }
        viewModel.playerState.observe(viewLifecycleOwner) { state ->
            isPlaying = state.isPlaying
            currentPlayable = state.currentPlayable
            adapter.updateSelected(isPlaying, currentPlayable)
        }
        viewModel.genericEvent.observe(viewLifecycleOwner) { event ->
            when (event) {
                is UiGenericEvent.ListPresentationTypeChanged -> listFormatChanged()
                is UiGenericEvent.UserSelectableChanged -> {
                    // The preference defaults to true, so the layout is grid unless the setting
                    // has been stored as false. Only list mode refreshes every row; grid mode
                    // ignores this event.
                    val useGrid =
                        PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
                    if (!useGrid) {
                        adapter.updateAllViews()
                    }
                }
            }
        }

        maskFullStoryElements()
    }

    private fun initRecyclerView() {
        val context = requireContext()
        adapter = PlayableAdapters.bindHomeTabItemAdapter(context, resultsShortList)
        adapter.onItemActionListener = (object : HomeTabItemAdapter.OnItemActionListener<UserSelectable> {
            override fun onItemClicked(item: UserSelectable) {
                activityViewModel.userClickedItem(item, null)
            }

            override fun onItemLongClicked() {
                // Currently not used
            }

            override fun onFavoriteClicked(item: UserSelectable) {
                // toggleFavorite suspends and returns the new favorite state, so false means the
                // item was just removed.
                lifecycleScope.launch {
                    val newState = viewModel.toggleFavorite(item)
                    if (!newState) {
                        // The view can be null if it was destroyed while the coroutine was
                        // suspended, because lifecycleScope follows the fragment and not its view.
                        // In that case no snackbar is shown.
                        view?.let {
                            // Undo re-toggles the favorite
                            SnackbarUtils.showAction(
                                it,
                                getString(R.string.TRANS_FAVORITE_DELETED),
                                10000,
                                getString(R.string.TRANS_FAVORITE_DELETED_UNDO),
                                { onFavoriteClicked(item) },
                            )
                        }
                    }
                }
            }

        })
        // Applies the stored grid or list preference as soon as the adapter exists.
        listFormatChanged()
    }

    private fun listFormatChanged() {
        val useGrid = PreferencesHelpers.getBooleanSetting(context, R.string.pref_key_best_list_is_grid, true)
        adapter.isGridModeEnabled = (useGrid)
        adapter.refreshLayoutForNativeAds(requireContext())
    }

    /**
     * Only Loading, Success and Failed are handled, and any other state leaves the views
     * unchanged. For example, a Success with two items hides both the spinner and the empty
     * message.
     */
    private fun render(state: AppAsyncRequest<*>) {
        val context = requireContext()
        if (state is AppAsyncRequest.Loading) {
            emptyMessage.visibility = View.GONE
            pbLoading.visibility = View.VISIBLE
        } else if (state is AppAsyncRequest.Success<*>) {
            // The data is cast to List without a check, so a Success that carries something else
            // throws ClassCastException here.
            emptyMessage.visibility = if ((state.data as List<*>).isEmpty())
                View.VISIBLE else View.GONE
            pbLoading.visibility = View.GONE

            // An empty list is still passed to setItems, so the rows from an earlier result are
            // cleared while the empty message shows.
            adapter.setItems(context, state.data as List<UserSelectable>)
            adapter.updateSelected(isPlaying, currentPlayable)

        } else if (state is AppAsyncRequest.Failed) {
            emptyMessage.visibility = View.VISIBLE
            pbLoading.visibility = View.GONE

            // A failure looks the same as an empty result: the rows are cleared and the empty
            // message is shown.
            adapter.setItems(context, emptyList())
            adapter.updateSelected(isPlaying, currentPlayable)
        }
    }

    private fun maskFullStoryElements() {
        // Only the title and the empty message are passed to FSWrapper.unmask; the list rows are
        // not.
        FSWrapper.unmask(listTitle)
        FSWrapper.unmask(emptyMessage)
    }
}
